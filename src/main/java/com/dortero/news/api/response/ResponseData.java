package com.dortero.news.api.response;

import com.google.gson.annotations.SerializedName;

/**
 * The news API envelope: {"ErrorCode":0,"Data":...}; a non-zero ErrorCode is an error.
 */
public class ResponseData {
    @SerializedName("ErrorCode")
    public int errorCode;

    public Object getData() {
        return null;
    }

    public static ResponseData getResponseError() {
        ResponseData response = new ResponseData();
        response.errorCode = 1;
        return response;
    }
}
