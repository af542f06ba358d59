/* Stand-in for OkGo's store of download records: kept in memory from save() until delete(). */
package com.lzy.okgo.db;

import com.lzy.okgo.model.Progress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();
    /**
     * Records live only in this map and vanish with the process, unlike OkGo's database-backed
     * manager.
     */
    private final Map<String, Progress> records = new ConcurrentHashMap<>();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public void save(Progress progress) {
        records.put(progress.tag, progress);
    }

    public Progress get(String tag) {
        return records.get(tag);
    }

    public void delete(String tag) {
        records.remove(tag);
    }
}
