/*
 * Exercises AudioCacheMap directly under Robolectric, covering path building, file name choice,
 * merging, and the file delete when the downloaded flag is cleared. The host's runUntilQuiet lets
 * the asynchronous delete finish before the assertions run.
 */
package com.mivorio.dev844351.app984305;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final ServiceHost host = new ServiceHost();

    @Test
    public void pathIsEmptyUntilTheItemHasAFile() {
        AudioCacheMap map = new AudioCacheMap(null);
        // setStatus creates the item with an empty file name, so the path is empty even though the
        // item exists.
        map.setStatus("http://x/a.mp3", CacheItem.Status.QUEUED);
        assertEquals("", map.getPath("http://x/a.mp3"));

        map.setFileName("http://x/a.mp3", "a.mp3");
        assertEquals(new File(map.getDirectory(), "a.mp3").getPath(), map.getPath("http://x/a.mp3"));
    }

    @Test
    public void makeFileNameTakesNoNameInUse() throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("http://x/a.mp3", map.makeFileName("http://x/a.mp3"));
        // The first item holds a.mp3, so the second URI gets a numbered name such as a-1.mp3.
        String second = map.makeFileName("http://y/a.mp3");
        new File(map.getDirectory()).mkdirs();
        // The second name is claimed only by a file on disk, not by any item, so the third check
        // shows that existing files block names too.
        new File(map.getDirectory(), second).createNewFile();

        assertEquals("a.mp3", map.getItem("http://x/a.mp3").fileName);
        assertNotEquals("a.mp3", second);
        String third = map.makeFileName("http://z/a.mp3");
        assertNotEquals("a.mp3", third);
        assertNotEquals(second, third);
    }

    @Test
    public void mergeFromCopiesTheOtherMapsEntriesIn() {
        AudioCacheMap map = new AudioCacheMap(null);
        map.setFileName("http://x/a.mp3", "old.mp3");
        map.setFileName("http://x/b.mp3", "b.mp3");
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFileName("http://x/a.mp3", "a.mp3");
        other.setDownloaded("http://x/a.mp3", true);

        map.mergeFrom(other);
        // Changed after the merge to show that the merged entry is a copy and is not shared with
        // other.
        other.setFileName("http://x/a.mp3", "later.mp3");

        assertEquals("a.mp3", map.getItem("http://x/a.mp3").fileName);
        assertTrue(map.isDownloaded("http://x/a.mp3"));
        assertTrue(map.contains("http://x/b.mp3"));
    }

    @Test
    public void noLongerDownloadedDeletesTheFileAndReportsIt() throws IOException {
        List<String> reports = new ArrayList<>();
        // The listener records each delete report as one string, so the result can be compared
        // exactly.
        AudioCacheMap map = new AudioCacheMap((uri, path, success) -> reports.add(uri + " " + path + " " + success));
        map.setFileName("http://x/a.mp3", "a.mp3");
        // Setting the flag to true never deletes, so the file created below survives until the
        // flag is cleared.
        map.setDownloaded("http://x/a.mp3", true);
        File file = new File(map.getPath("http://x/a.mp3"));
        file.getParentFile().mkdirs();
        file.createNewFile();

        map.setDownloaded("http://x/a.mp3", false);
        // The delete runs in a FileDeleteTask, so the main looper must run before the file is gone
        // and the report has arrived.
        host.runUntilQuiet();

        assertFalse(file.exists());
        assertEquals(List.of("http://x/a.mp3 " + file.getPath() + " true"), reports);
    }
}
