/*
 * Declares the blocking Retrofit calls, each returning the raw response. APIHelper binds it to two
 * hosts: categories, articles and details go through one, getFAN and getNewVersion through the
 * other.
 */
package com.dortero.news.api;

import retrofit.client.Response;
import retrofit.http.GET;
import retrofit.http.Query;

public interface APIService {

    @GET("/api/category.json")
    Response getCategories();

    @GET("/minigame/fan/index")
    Response getFAN(@Query("appid") String appId, @Query("platform") String platform);

    @GET("/minigame/index/check")
    Response getNewVersion(@Query("appid") String appId, @Query("version") String versionName, @Query("platform") String platform);

    @GET("/api/article.json")
    Response getArticles(@Query("Page") int page, @Query("Limit") int limit, @Query("Search") String searchString, @Query("CatID[]") String categoryId);

    @GET("/api/detail.json")
    Response getArticleDetail(@Query("ArticleAlias") String articleAlias);
}
