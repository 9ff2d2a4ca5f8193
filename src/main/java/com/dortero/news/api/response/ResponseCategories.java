/*
 * Gson envelope whose "Data" field holds the flat array of categories.
 */
package com.dortero.news.api.response;

import com.dortero.news.model.Category;
import com.google.gson.annotations.SerializedName;

public class ResponseCategories extends ResponseData {
    @SerializedName("Data")
    public Category[] data;

    @Override
    public Category[] getData() {
        return data;
    }
}
