/* Stand-in for OkGo's GET request: the URL to fetch. */
package com.lzy.okgo.request;

public class GetRequest<T> {
    /**
     * Only the URL is held; OkGo's request also carries headers and parameters.
     */
    public final String url;

    public GetRequest(String url) {
        this.url = url;
    }
}
