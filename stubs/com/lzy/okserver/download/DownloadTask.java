/*
 * Stand-in for OkServer's download task: fetches the request's URL with OkGo's client into
 * folder/fileName on a background thread, trying again as many times as OkGo's retry count, and
 * reports to its listeners on the main thread.
 */
package com.lzy.okserver.download;

import android.os.Handler;
import android.os.Looper;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.request.GetRequest;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadTask {
    private final GetRequest<File> request;
    private final Progress progress;
    private final List<DownloadListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String folder;
    private String fileName;

    public DownloadTask(String tag, GetRequest<File> request) {
        this.request = request;
        this.progress = new Progress(tag);
    }

    public DownloadTask fileName(String name) {
        fileName = name;
        return this;
    }

    public DownloadTask folder(String path) {
        folder = path;
        return this;
    }

    public DownloadTask save() {
        DownloadManager.getInstance().save(progress);
        return this;
    }

    public DownloadTask register(DownloadListener listener) {
        listeners.add(listener);
        return this;
    }

    /**
     * Starts a new thread on each call, whereas OkServer queues tasks on its own thread pool.
     */
    public void start() {
        new Thread(this::download).start();
    }

    public void remove() {
        DownloadManager.getInstance().delete(progress.tag);
        post(l -> l.onRemove(progress));
    }

    private void download() {
        post(l -> l.onStart(progress));
        File file = new File(folder, fileName);
        IOException error = null;
        for (int attempt = 0; attempt <= OkGo.getInstance().getRetryCount(); attempt++) {
            try {
                fetch(file);
                post(l -> l.onFinish(file, progress));
                return;
            } catch (IOException e) {
                error = e;
            }
        }
        progress.exception = error;
        post(l -> l.onError(progress));
    }

    private void fetch(File file) throws IOException {
        // No Range header is sent and the file is rewritten from the start, so a download never
        // resumes a partial file as OkServer's does.
        Request httpRequest = new Request.Builder().url(request.url).build();
        try (Response response = OkGo.getInstance().getOkHttpClient().newCall(httpRequest).execute()) {
            if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " for " + request.url);
            file.getParentFile().mkdirs();
            progress.totalSize = response.body().contentLength();
            progress.currentSize = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    progress.currentSize += n;
                    // Posted after every buffer read, whereas OkServer limits how often progress
                    // is reported.
                    post(l -> l.onProgress(progress));
                }
            }
        }
    }

    /** Hands the event to every listener on the main thread. */
    private void post(Consumer<DownloadListener> event) {
        mainHandler.post(() -> listeners.forEach(event));
    }
}
