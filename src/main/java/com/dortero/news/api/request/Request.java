package com.dortero.news.api.request;

import com.dortero.news.api.response.ResponseData;

/**
 * One API call: its type, the response class Gson reads (null for raw JSON) and its parameters.
 */
public class Request {
    public RequestType type;
    public Class<? extends ResponseData> target;
    public int page;
    public int limit;
    public String searchString;
    public String categoryId;
    public String alias;
    public String msAppId;
    public String msVersionName;
    public String msPlatform;
    public String cacheName;

    public Request(RequestType type, Class<? extends ResponseData> target) {
        this.type = type;
        this.target = target;
    }
}
