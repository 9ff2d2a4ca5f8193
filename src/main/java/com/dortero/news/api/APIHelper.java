/*
 * Runs the app's REST calls through Retrofit and hands results to callbacks, falling back to
 * cached bodies when offline. initialize must run first, since the services and Gson live in
 * static fields set only there. request does the fetch on a background task: a 200 body is parsed
 * into the request's target class and cached under its cache name, while offline the cached text
 * is read instead. On finish the callback gets the typed response's data, or for requests without
 * a target a JSONObject built from the raw text. getYouTubeMedia works apart from this path,
 * taking a video id from a link, fetching its info and picking a stream URL.
 */
package com.dortero.news.api;

import android.app.Activity;
import android.net.Uri;
import android.text.Html;

import com.google.gson.Gson;
import com.dortero.news.api.request.Request;
import com.dortero.news.api.request.RequestType;
import com.dortero.news.api.response.ResponseArticleDetail;
import com.dortero.news.api.response.ResponseArticles;
import com.dortero.news.api.response.ResponseCategories;
import com.dortero.news.api.response.ResponseData;
import com.dortero.news.model.Article;
import com.dortero.news.model.ArticleDetail;
import com.dortero.news.model.Category;
import com.dortero.news.model.YouTubeMedia;

import dn.library.utility.DNUtility;
import dn.library.utility.cache.CacheManager;
import dn.library.utility.task.CallBack;
import dn.library.utility.task.ITaskListener;
import dn.library.utility.task.Task;
import dn.library.utility.task.TaskType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class APIHelper {

    /**
     * Null until initialize runs.
     */
    private static APIService API_SERVICE;
    private static APIService OTHER_API_SERVICE;
    private static Gson GSON;

    public static APIService getOtherApiService() {
        return OTHER_API_SERVICE;
    }

    public static APIService getApiService() {
        return API_SERVICE;
    }

    public static void initialize() {
        // Categories, articles and details go to the first host; version checks and the FAN list
        // go to the second.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint("http://api.news.example").build();
        API_SERVICE = restAdapter.create(APIService.class);
        RestAdapter otherRestAdapter = new RestAdapter.Builder().setEndpoint("http://minigame.example").build();
        OTHER_API_SERVICE = otherRestAdapter.create(APIService.class);
        GSON = new Gson();
    }

    public static String stringFromTypedInput(TypedInput typedInput) {
        String bodyContent = "{}";

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(typedInput.in()));
            StringBuffer sb = new StringBuffer();
            String line = null;
            // readLine strips line endings, so each line, the last included, gets the platform
            // separator appended back.
            String newLine = System.getProperty("line.separator");

            while ((line = reader.readLine()) != null) {
                sb.append(line).append(newLine);
            }

            bodyContent = sb.toString();
        } catch (Exception e) {
            // A body cut short is a failed request, not an empty answer to cache.
            throw new RuntimeException(e);
        }

        return bodyContent;
    }

    private static Response getResponse(Request request) {
        // Any type not listed gives null; in request the resulting exception is caught, leaving
        // responseData unset, so the callback receives null.
        switch (request.type) {
            case CATEGORY_LIST:
                return API_SERVICE.getCategories();
            case ARTICLE_LIST:
                return API_SERVICE.getArticles(request.page, request.limit, request.searchString, request.categoryId);
            case ARTICLE_DETAIL:
                return API_SERVICE.getArticleDetail(request.alias);
            case UPDATE_VERSION:
                return OTHER_API_SERVICE.getNewVersion(request.msAppId, request.msVersionName, request.msPlatform);
            case FAN_LIST:
                return OTHER_API_SERVICE.getFAN(request.msAppId, request.msPlatform);
        }

        return null;
    }

    public static void request(final Activity activity, final Request request, final CallBack callBack) {
        Task.runAsync(TaskType.NORMAL, activity, new ITaskListener() {

            // Fields carry results from onRunning on the background thread to onFinished.
            JSONObject jsonData;
            String json;
            ResponseData responseData;
            Response response;

            @Override
            public void onRunning() {

                try {

                    // Online: fetch and cache the body; offline: fall back to the cached body.
                    if (DNUtility.isNetworkAvailable(activity)) {
                        response = getResponse(request);

                        // A non-200 answer is neither parsed nor cached, so any earlier cached
                        // body under the same name survives.
                        if (response.getStatus() == 200) {
                            json = stringFromTypedInput(response.getBody());

                            if (request.target != null) {
                                // Without a target the raw text stays in json and is turned into a
                                // JSONObject in onFinished.
                                responseData = GSON.fromJson(json, request.target);
                            }

                            // The body is cached even for untyped requests, keyed by cacheName, so
                            // each parameter set has its own entry.
                            CacheManager.saveText(request.cacheName, json);
                        } else {
                            responseData = ResponseData.getResponseError();
                        }
                    } else {
                        // Offline with an empty cache both json and responseData stay null and the
                        // callback gets null.
                        json = CacheManager.getText(request.cacheName);

                        if (json != null && json.length() > 0 && request.target != null) {
                            responseData = GSON.fromJson(json, request.target);
                        }
                    }
                } catch (Exception ex) {
                    // Any failure leaves the result fields as they were; onFinished still calls
                    // the callback.
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFinished() {
                if (callBack != null) {
                    if (request.target != null) {
                        // The message appears only when a parsed response reports a nonzero
                        // errorCode; a null response reaches the callback silently as null.
                        if (responseData != null && responseData.errorCode != 0) {
                            DNUtility.showMessage(activity, "Không tải được dữ liệu!");
                        }

                        callBack.onResponse(responseData != null ? responseData.getData() : null);
                    } else {
                        try {
                            if (json != null) {
                                // Text that is not valid JSON is ignored here, so the callback
                                // gets null.
                                jsonData = new JSONObject(json);
                            }
                        } catch (JSONException e) {
                        }

                        callBack.onResponse(jsonData);
                    }
                }
            }
        });
    }

    public static void getCategoriesAsync(Activity activity, CallBack<Category[]> callBack) {
        Request request = new Request(RequestType.CATEGORY_LIST, ResponseCategories.class);
        request.cacheName = "cache_category";
        request(activity, request, callBack);
    }

    public static void getFANAsync(Activity activity, String appId,String platform, CallBack<JSONObject> callBack) {
        Request request = new Request(RequestType.FAN_LIST, null);
        request.msPlatform = platform;
        request.msAppId = appId;
        request.cacheName = "cache_FAN";
        request(activity, request, callBack);
    }

    public static void getNewVersionAsync(Activity activity, String appId, String versionName, String platform, CallBack<JSONObject> callBack) {
        Request request = new Request(RequestType.UPDATE_VERSION, null);
        request.msVersionName = versionName;
        request.msPlatform = platform;
        request.msAppId = appId;
        request.cacheName = "cache_newVersion";
        request(activity, request, callBack);
    }

    public static void getArticlesAsync(Activity activity, int page, int limit, String searchString, String categoryId, CallBack<Article[]> callBack) {
        Request request = new Request(RequestType.ARTICLE_LIST, ResponseArticles.class);
        request.page = page;
        request.limit = limit;
        request.searchString = searchString;
        request.categoryId = categoryId;
        // All parameters go into the name, for example page 2, limit 10, null search and category
        // "5" give "cache_articles_2_10_null_5"; null parameters become the text "null".
        request.cacheName = "cache_articles" + "_" + page + "_" + limit + "_" + searchString + "_" + categoryId;
        request(activity, request, callBack);
    }

    public static void getArticleDetailAsync(Activity activity, String articleAlias, CallBack<ArticleDetail> callBack) {
        Request request = new Request(RequestType.ARTICLE_DETAIL, ResponseArticleDetail.class);
        request.alias = articleAlias;
        request.cacheName = "cache_article" + "_" + articleAlias;
        request(activity, request, callBack);
    }

    /**
     * Splits on "&" and each part on its first "=", so "a=1&b" gives a→"1" and b→""; values are
     * not decoded and a repeated key keeps its last value.
     */
    private static Map<String, String> queryMap(String s) {
        String[] ss = s.split("\\&");
        Map<String, String> map = new HashMap<>();

        for (String param : ss) {
            String[] pair = param.split("\\=", 2);
            String key = pair[0];
            String value = pair.length > 1 ? pair[1] : "";
            map.put(key, value);
        }

        return map;

    }

    public static void getYouTubeMedia(Activity activity, String url, CallBack<YouTubeMedia> callBack) {
        // The id is the text after "watch?v=", "/videos/" or "embed/" up to the next "#", "&" or
        // "?", so "watch?v=abc123&t=5" yields "abc123".
        Pattern compiledPattern = Pattern.compile("(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*");
        Matcher matcher = compiledPattern.matcher(url);
        String videoId = null;

        if (matcher.find()) {
            videoId = matcher.group();
        }

        if (videoId != null) {
            final String _videoId = videoId;
            final String INFO_URL = "http://www.youtube.com/get_video_info?video_id=" + videoId;

            Task.runAsync(TaskType.ONLINE_ONLY, activity, new ITaskListener() {

                YouTubeMedia media;

                @Override
                public void onRunning() {

                    try {
                        media = new YouTubeMedia();
                        media.videoId = _videoId;
                        // The thumbnail address is built from the id alone and is set even if the
                        // info fetch fails.
                        media.thumbnailUrl = "http://i1.ytimg.com/vi/" + _videoId + "/hqdefault.jpg";

                        String response = DNUtility.stringFromHttpGet(INFO_URL);
                        // The dummy base only lets Uri parse the response as a query string.
                        Uri uri = Uri.parse("http://abc.com?" + response);
                        // The info answer is form-encoded, so it is parsed as a query string and
                        // getQueryParameters decodes the stream map value.
                        List<String> videoUrls = uri.getQueryParameters("url_encoded_fmt_stream_map");

                        if (videoUrls.size() > 0) {
                            // The stream map is a comma-separated list whose entries are each
                            // query strings of their own.
                            String[] allUrls = videoUrls.get(0).split("\\,");

                            for (String s : allUrls) {

                                Map<String, String> map = queryMap(s);

                                // The first entry in server order whose quality is medium, small
                                // or large wins; its url is percent-decoded.
                                if (map.containsKey("quality")
                                        && (map.get("quality").equals("medium") || map.get("quality").equals("small") || map.get("quality").equals("large"))) {

                                    media.videoUrl = Uri.decode(map.get("url"));

                                    break;
                                }
                            }
                        } else {
                            // Without a stream map, the answer's reason field is decoded, stripped
                            // of HTML, has plus signs turned to spaces and a fixed label text
                            // removed.
                            Map<String, String> map = queryMap(response);

                            if (map.containsKey("reason")) {
                                media.reason = Html.fromHtml(Uri.decode(map.get("reason"))).toString().replaceAll("\\+", " ").replace("Xem trên YouTube", "").trim();
                            }
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onFinished() {
                    if (callBack != null) {
                        // media reaches the callback even when no stream matched, with videoUrl
                        // left unset.
                        callBack.onResponse(media);
                    }
                }
            });
        } else {
            if (callBack != null) {
                // With no id in the link the callback runs at once, on the caller's thread, with
                // null.
                callBack.onResponse(null);
            }
        }
    }
}
