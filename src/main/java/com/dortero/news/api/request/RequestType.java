/*
 * Names the kinds of API call a Request can make.
 */
package com.dortero.news.api.request;

public enum RequestType {
    CATEGORY_LIST, ARTICLE_LIST, ARTICLE_DETAIL, UPDATE_VERSION, FAN_LIST
}
