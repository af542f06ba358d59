/* Stand-in for OkGo's cache modes: only NO_CACHE is used. */
package com.lzy.okgo.cache;

public enum CacheMode {
    /**
     * Only NO_CACHE exists here; OkGo also defines modes that read the cache.
     */
    NO_CACHE
}
