/*
 * Callback that receives each URL's new cache status.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * Told of every status change of a URL in an AudioCacheMap.
 */
public interface StatusListener {
    void onStatusChanged(String url, CacheItem.Status status);
}
