/*
 * A static check of external storage state; the private constructor prevents instances.
 */
package unnamed;

import android.os.Environment;

public final class StorageState {
    private StorageState() {
    }

    /**
     * True when external storage is mounted for reading and writing.
     */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
