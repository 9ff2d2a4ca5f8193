/*
 * Gson envelope whose "Data" field holds an array of article list items.
 */
package com.dortero.news.api.response;

import com.dortero.news.model.Article;
import com.google.gson.annotations.SerializedName;

public class ResponseArticles extends ResponseData {
    @SerializedName("Data")
    public Article[] data;

    @Override
    public Article[] getData() {
        return data;
    }
}
