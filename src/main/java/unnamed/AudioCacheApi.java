/*
 * Declares what a bound client may call on the audio cache service beyond its public methods,
 * together with the callback used for status changes.
 */
package unnamed;

import com.mivorio.dev844351.app984305.CacheItem;

/**
 * What a bound client may ask of the audio cache service beside its public methods.
 */
public interface AudioCacheApi {
    /**
     * Sets the client's listener, which hears every status change of the active map; null removes it.
     */
    void setStatusListener(StatusListener listener);

    interface StatusListener {
        /**
         * AudioCacheMap.setStatus passes the item's URI as the first argument.
         */
        void onStatusChanged(String fileName, CacheItem.Status status);
    }
}
