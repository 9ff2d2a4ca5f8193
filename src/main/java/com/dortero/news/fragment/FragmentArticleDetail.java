/*
 * Shows one article's detail page inside a pager and caches it in a shared ArticleManager by page
 * index. onCreateView has to run first, because it binds the views that every other method uses
 * and then starts a short fade of the progress view. When that fade ends, a detail already cached
 * for mIndex is shown at once; otherwise mRequestAction is submitted to the manager.
 * mRequestAction fetches the detail by article alias, copies list-level fields onto it, caches it
 * and passes it to loadArticleDetail. That method rewrites the HTML so that YouTube iframes become
 * marked images, then hands the controls to NativeView, whose link clicks are routed by
 * getLinkListener.
 */
package com.dortero.news.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.dortero.news.ActivityBrowser;
import com.dortero.news.ActivityMain;
import com.dortero.news.ActivityPlayer;
import com.dortero.news.R;
import com.dortero.news.adapter.ArticleDetailAdapter;
import com.dortero.news.api.APIHelper;
import com.dortero.news.model.Article;
import com.dortero.news.model.ArticleDetail;
import com.dortero.news.model.ArticleManager;
import com.dortero.news.model.Category;
import com.dortero.news.model.YouTubeMedia;

import dn.library.news.ILinkListener;
import dn.library.news.view.NativeView;
import dn.library.utility.anim.Animations;
import dn.library.utility.task.CallBack;

import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Collaborators arrive through newInstance, or after recreation through the Bundle and the pager
 * adapter.
 */
@SuppressWarnings("NullableProblems")
public class FragmentArticleDetail extends Fragment {

    /**
     * Shared cache of details keyed by page index; it also runs mRequestAction through submit.
     */
    private ArticleManager mArticleManager;
    private Article mArticle;
    private NativeView mNativeView;
    /**
     * Pager position, used as the cache key and as the NativeView tag.
     */
    private int mIndex;
    private ArticleDetail mArticleDetail;
    private View mProgressView;
    private View mNotificationView;

    public void setArticleManager(ArticleManager articleManager) {
        mArticleManager = articleManager;
    }

    /**
     * A public no-argument constructor lets the system recreate the fragment; the fields are then
     * refilled in onCreate and onCreateView.
     */
    public FragmentArticleDetail() {
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public void setArticle(Article article) {
        mArticle = article;
    }

    /**
     * The collaborators go in through setters. Article and index also go into the Bundle, so a
     * fragment the system recreates from saved state gets them back, and its manager from the
     * pager's adapter in onCreateView.
     */
    public static FragmentArticleDetail newInstance(ArticleManager articleManager, Article article, int index) {
        FragmentArticleDetail fragment = new FragmentArticleDetail();
        fragment.setArticle(article);
        fragment.setIndex(index);
        fragment.setArticleManager(articleManager);
        Bundle args = new Bundle();
        args.putParcelable("article", article);
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Bundle is read only when the setters were not used, that is, for a fragment the
        // system recreated.
        if (mArticle == null && getArguments() != null) {
            mArticle = getArguments().getParcelable("article");
            mIndex = getArguments().getInt("index");
        }
    }

    /**
     * Mutates articleDetail in place (category, content, mediaMap) and always ends by rendering
     * and hiding progress, either at once or after the last media response.
     */
    private void loadArticleDetail(final ArticleDetail articleDetail) {
        ArrayList<Category> categories = ActivityMain.getDefaultCategories();
        // A match on a top-level category keeps the id as it is; a match on a child replaces the
        // id and name with its parent's, so a child id under parent "3" becomes "3".
        loop:
        for (Category category : categories) {
            if (articleDetail.categoryId.equals(category.categoryId)) break;
            if (category.children != null) {
                for (Category sub : category.children) {
                    if (articleDetail.categoryId.equals(sub.categoryId)) {
                        articleDetail.categoryId = category.categoryId;
                        articleDetail.categoryName = category.categoryName;
                        break loop;
                    }
                }
            }
        }
        // Prepending the video as an iframe lets the same scan below find it, and it becomes the
        // first URL fetched.
        if (articleDetail.youtubeUrl != null && articleDetail.youtubeUrl.contains("youtube"))
            articleDetail.articleContent = "<iframe src=\"" + articleDetail.youtubeUrl + "\"></iframe>" + articleDetail.articleContent;

        final Document doc = Jsoup.parse(articleDetail.articleContent);
        // iframe src values containing "youtube", in document order; duplicates are kept.
        final ArrayList<String> urls = new ArrayList<>();
        for (Element iframe : doc.select("iframe")) {
            if (iframe.attr("src") != null && iframe.attr("src").contains("youtube"))
                urls.add(iframe.attr("src"));
        }

        // The media fetch runs only once per detail object: mediaMap is created before the first
        // request, so a detail that already has a map goes straight to rendering.
        if (articleDetail.mediaMap == null && urls.size() > 0) {
            articleDetail.mediaMap = new HashMap<>();
            // The requests are chained one at a time: each response stores its result, drops the
            // head URL and re-issues this same callback for the next one. With two URLs that makes
            // two requests, and rendering happens after the second reply.
            APIHelper.getYouTubeMedia(getActivity(), urls.get(0), new CallBack<YouTubeMedia>() {

                @Override
                public void onResponse(YouTubeMedia response) {
                    // A null response is stored as well, and later leads to the placeholder image
                    // below.
                    articleDetail.mediaMap.put(urls.get(0), response);
                    urls.remove(0);
                    if (urls.size() > 0)
                        APIHelper.getYouTubeMedia(getActivity(), urls.get(0), this);
                    else {
                        // A second pass over the same parsed document swaps each YouTube iframe
                        // for an image element.
                        for (Element iframe : doc.select("iframe")) {
                            if (iframe.attr("src") != null && iframe.attr("src").contains("youtube")) {
                                final YouTubeMedia media = articleDetail.mediaMap.get(iframe.attr("src"));
                                if (media != null) {
                                    // The thumbnail URL becomes a second key, so a link click that
                                    // reports that URL finds the same media.
                                    articleDetail.mediaMap.put(media.thumbnailUrl, media);
                                    // The img src is the marker prefix followed by the thumbnail
                                    // URL.
                                    Element link = Jsoup.parse("<img src=\"-_I_VIDEO_CENTER_-" + media.thumbnailUrl + "\"/>").select("img").first();
                                    iframe.replaceWith(link);
                                } else {
                                    // With no media, a fixed placeholder URL follows the marker
                                    // and is not added to mediaMap.
                                    Element link = Jsoup.parse("<img src=\"-_I_VIDEO_CENTER_-http://abc.xyz\"/>").select("img").first();
                                    iframe.replaceWith(link);
                                }
                            }
                        }
                        // Serialising again means getControls builds its views from the images,
                        // not the iframes.
                        articleDetail.articleContent = doc.outerHtml();
                        mNativeView.setLinkListener(getLinkListener(articleDetail));
                        mNativeView.loadViews(articleDetail.getControls(getActivity()));
                        hideProgress();
                    }
                }
            });
        } else {
            mNativeView.setLinkListener(getLinkListener(articleDetail));
            mNativeView.loadViews(articleDetail.getControls(getActivity()));
            hideProgress();
        }
    }

    @SuppressWarnings({"UnnecessaryBoxing"})
    private ILinkListener getLinkListener(final ArticleDetail articleDetail) {
        return new ILinkListener() {
            @Override
            public void onLinkClicked(String url) {
                if (articleDetail.mediaMap != null && articleDetail.mediaMap.containsKey(url)) {
                    final YouTubeMedia media = articleDetail.mediaMap.get(url);
                    // Media with a playable videoUrl opens ActivityPlayer; otherwise a dialog
                    // shows media.reason or a default text, and its positive button opens the
                    // YouTube watch page for videoId with ACTION_VIEW.
                    if (media.videoUrl != null) {
                        Intent intent = new Intent(getActivity(), ActivityPlayer.class);
                        intent.putExtra("url", media.videoUrl);
                        startActivity(intent);
                    } else {
                        MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                                .content((media.reason != null ? media.reason : "Video này không xem được!") + "\n\nBạn có muốn xem video này trên YouTube không?")
                                .negativeText("Không")
                                .theme(Theme.LIGHT)
                                .positiveText("Có")
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        super.onPositive(dialog);

                                        Intent browserIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + media.videoId));
                                        startActivity(browserIntent);
                                    }

                                    @Override
                                    public void onNegative(MaterialDialog dialog) {
                                        super.onNegative(dialog);
                                        dialog.dismiss();
                                    }
                                }).build();
                        dialog.show();
                    }
                } else if (!url.contains("mecloud")) {
                    // The category id is the URL with "category:" removed; it is returned as the
                    // activity result before the activity finishes.
                    if (url.startsWith("category")) {
                        //noinspection AccessStaticViaInstance,ConstantConditions
                        getActivity().setResult(android.app.Activity.RESULT_OK, new Intent().putExtra("id", url.replace("category:", "")));
                        //noinspection ConstantConditions
                        getActivity().finish();
                    } else {
                        final Intent intent = new Intent(getActivity(), ActivityBrowser.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                    }
                }
            }
        };
    }

    /**
     * Needs onCreateView to have run, since mNativeView is bound there.
     */
    public void updateSize() {
        mNativeView.updateSize();
    }

    /**
     * Skipped when already visible; the view becomes visible as the 50 ms fade starts, so the fade
     * itself is seen.
     */
    private void showProgress() {
        if (mProgressView.getVisibility() != View.VISIBLE) {
            mProgressView.startAnimation(Animations.getAlphaAnimation(0.f, 1.f, 50, new dn.library.utility.anim.CallBack() {
                @Override
                public void onStarted() {
                    if (mProgressView != null) mProgressView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFinished() {
                }
            }));
        }
    }

    /**
     * The mirror of showProgress: visibility goes to GONE only when the 50 ms fade ends.
     */
    private void hideProgress() {
        if (mProgressView.getVisibility() != View.GONE) {
            mProgressView.startAnimation(Animations.getAlphaAnimation(1.f, 0.f, 50, new dn.library.utility.anim.CallBack() {
                @Override
                public void onStarted() {
                }

                @Override
                public void onFinished() {
                    if (mProgressView != null) mProgressView.setVisibility(View.GONE);
                }
            }));
        }
    }

    /**
     * Runs either through mArticleManager.submit or as NativeView's refresh listener.
     */
    private final Runnable mRequestAction = new Runnable() {
        @Override
        public void run() {
            mNativeView.stopRefresh();
            APIHelper.getArticleDetailAsync(getActivity(), mArticle.articleAlias, new CallBack<ArticleDetail>() {
                @Override
                public void onResponse(ArticleDetail articleDetail) {
                    // A reply that arrives after the fragment has detached is dropped.
                    if (getActivity() != null) {
                        if (articleDetail != null) {
                            mNotificationView.setVisibility(View.GONE);
                            mArticleDetail = articleDetail;
                            // Category, alias, id and thumbnail are taken from the list's Article,
                            // overriding the fetched values.
                            mArticleDetail.categoryName = mArticle.categoryName;
                            mArticleDetail.alias = mArticle.articleAlias;
                            mArticleDetail.articleId = mArticle.articleId;
                            mArticleDetail.articleThumbnail = mArticle.articleThumbnail;
                            // The detail is cached before rendering, so a recreated page at this
                            // index reuses it without a request.
                            mArticleManager.put(mIndex, mArticleDetail);
                            loadArticleDetail(mArticleDetail);
                        } else
                            mNotificationView.setVisibility(View.VISIBLE);
                        hideProgress();
                    }
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_article_detail, container, false);
        // A recreated fragment takes the manager from the pager's adapter; the cast expects an
        // ArticleDetailAdapter.
        if (mArticleManager == null && container instanceof ViewPager)
            mArticleManager = ((ArticleDetailAdapter) ((ViewPager) container).getAdapter()).getArticleManager();

        mProgressView = rootView.findViewById(R.id.progressView);
        mNotificationView = rootView.findViewById(R.id.notificationView);
        mNativeView = (NativeView) rootView.findViewById(R.id.nativeView);
        mNativeView.setRefreshListener(mRequestAction);
        mNativeView.setTag(mIndex);

        // The cache lookup waits for this 10 ms fade to finish, so loading always starts after the
        // progress view is shown.
        mProgressView.startAnimation(Animations.getAlphaAnimation(0.f, 1.f, 10, new dn.library.utility.anim.CallBack() {
            @Override
            public void onStarted() {
                mProgressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinished() {
                if (mArticleManager.contains(mIndex)) {
                    mArticleDetail = mArticleManager.get(mIndex);
                    mNativeView.setLinkListener(getLinkListener(mArticleDetail));
                    mNativeView.loadViews(mArticleDetail.getControls(getActivity()));
                    // Hiding is posted 10 ms later, after loadViews has been queued.
                    mProgressView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            mNativeView.stopRefresh();
                        }
                    }, 10);
                } else {
                    mArticleManager.submit(mRequestAction);
                }
            }
        }));

        return rootView;
    }

    /**
     * Releases NativeView, detaches it from its parent and then requests garbage collection.
     */
    public void release() {
        mNativeView.release();
        if (mNativeView.getParent() != null)
            ((ViewGroup) mNativeView.getParent()).removeView(mNativeView);
        System.gc();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
    }
}
