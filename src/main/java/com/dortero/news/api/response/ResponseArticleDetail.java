/*
 * Gson envelope whose "Data" field holds one article's full detail.
 */
package com.dortero.news.api.response;

import com.dortero.news.model.ArticleDetail;
import com.google.gson.annotations.SerializedName;

public class ResponseArticleDetail extends ResponseData {
    @SerializedName("Data")
    public ArticleDetail data;

    @Override
    public ArticleDetail getData() {
        return data;
    }
}
