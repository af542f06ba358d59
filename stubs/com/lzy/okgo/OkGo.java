/*
 * Stand-in for the OkGo HTTP library: holds the OkHttp client and the settings the app gives it,
 * and makes the GET requests that OkDownload runs.
 */
package com.lzy.okgo;

import android.app.Application;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.request.GetRequest;
import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private final OkHttpClient client = new OkHttpClient();
    private Application context;
    private CacheMode cacheMode;
    private long cacheTime;
    private int retryCount;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public static <T> GetRequest<T> get(String url) {
        return new GetRequest<>(url);
    }

    public OkGo init(Application app) {
        context = app;
        return this;
    }

    public OkGo setCacheMode(CacheMode mode) {
        cacheMode = mode;
        return this;
    }

    public OkGo setCacheTime(long time) {
        cacheTime = time;
        return this;
    }

    public OkGo setRetryCount(int count) {
        // The count is stored with no check, whereas OkGo itself throws on a negative retry count.
        retryCount = count;
        return this;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
