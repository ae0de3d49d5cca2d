/*
 * Lets a bound client register the one StatusListener that receives the cache's status changes.
 */
package com.brameto.laguslamterbaikoffline;

/**
 * What a bound client uses to hand the cache its StatusListener.
 */
public interface CacheEventSource {
    void setStatusListener(StatusListener listener);
}
