/* Stand-in for OkGo's download progress record. */
package com.lzy.okgo.model;

public class Progress {
    /**
     * Only these fields exist; OkGo's record also carries status, fraction, speed and file path.
     */
    public final String tag;
    public long currentSize;
    public long totalSize = -1;
    public Throwable exception;

    public Progress(String tag) {
        this.tag = tag;
    }
}
