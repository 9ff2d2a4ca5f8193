/*
 * Shows the articles passed in the launching intent as a swipeable pager, with a toolbar title, a
 * bookmark box, comment and share actions, a font size slider, and full-screen and native ads.
 * onCreate reads the "title", "data" and "position" extras, copies the articles into mArticles and
 * builds the adapter. From then on the pager's current item is the index into mArticles for
 * comment, share and bookmark actions. Page changes re-sync the bookmark box, slider changes
 * resize the visible page and then its neighbours, and finish releases those pages and the shared
 * bitmap cache. Most user actions also send an analytics event labelled with the upper-cased
 * title.
 */
package com.dortero.news;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.analytics.tracking.android.EasyTracker;
import com.dortero.news.adapter.ArticleDetailAdapter;
import com.dortero.news.app.AppManager;
import com.dortero.news.app.Utilities;
import com.dortero.news.library.ScaleImageView;
import com.dortero.news.model.Article;
import com.dortero.news.model.ArticleDetail;

import dn.library.news.view.FontSizeSlider;
import dn.library.news.view.NativeView;
import dn.library.utility.DNUtility;

public class ActivityArticleDetail extends ActionBarActivity
{
    /**
     * Indexed by the pager position, so mViewPager.getCurrentItem() selects the article for every
     * action; stays null if reading the extras fails.
     */
    private Article[] mArticles;
    private TextView mTitleView;
    private CheckBox mBookmarkButton;
    private ImageButton mCommentButton;
    private ImageButton mFontSizeButton;
    private FontSizeSlider mFontSizeSlider;
    private RelativeLayout mContainer;
    private Toolbar mToolbar;
    private ViewPager mViewPager;
    private ArticleDetailAdapter mAdapter;
    private NativeAd nativeAd;
    private ImageView mIvExitFan;
    private ImageView mIvFakeExitFan;
    private TextView mTvTitleFan;
    private TextView mTvDescFan;
    RelativeLayout mRlAdsFan;
    RelativeLayout mRlContentAds;
    TextView mtvAction;
    /**
     * Label attached to every analytics event; stays empty when the "title" extra cannot be read.
     */
    private String msTitle = "";
    private ScaleImageView mSivFan;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_detail);

        mTitleView = (TextView) findViewById(R.id.titleView);
        mBookmarkButton = (CheckBox) findViewById(R.id.bookmarkButton);
        mCommentButton = (ImageButton) findViewById(R.id.commentButton);
        mFontSizeButton = (ImageButton) findViewById(R.id.fontSizeButton);
        mContainer = (RelativeLayout) findViewById(R.id.container);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mFontSizeSlider = new FontSizeSlider(this);
        mFontSizeSlider.initialize();
        mFontSizeSlider.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        mFontSizeSlider.setBackgroundColor(this.getResources().getColor(R.color.font_slider_color));
        mFontSizeSlider.setDelayTime(5000);
        // Called by the slider when the user picks a new size; the nested posts keep the resizing
        // on the pager's message queue.
        mFontSizeSlider.setUpdateFontSizeHandler(new Runnable()
        {
            @Override
            public void run()
            {
                mViewPager.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The visible page is resized first; its neighbours, which ViewPager keeps
                        // built off screen, follow 250 ms later.
                        updateSize(mViewPager.getCurrentItem());
                        mViewPager.postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // On the first or last page one of these positions has no tagged
                                // view, and updateSize then does nothing.
                                updateSize(mViewPager.getCurrentItem() - 1);
                                updateSize(mViewPager.getCurrentItem() + 1);
                            }
                        }, 250);
                    }
                });
            }
        });
        mContainer.addView(mFontSizeSlider);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
                // Fires repeatedly during one swipe, so a single swipe can send many events.
                Utilities.sentEventGA(ActivityArticleDetail.this, "ActivityArticleDetail", "Scrolled", msTitle, null);
            }

            @Override
            public void onPageSelected(int position)
            {
                Utilities.sentEventGA(ActivityArticleDetail.this, "ActivityArticleDetail", "PageSelected", msTitle, null);
                // Keeps the bookmark box in step with the article now on screen.
                updateBookmarkView(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {
                Utilities.sentEventGA(ActivityArticleDetail.this, "ActivityArticleDetail", "ScrollChange", msTitle, null);
            }
        });

        mBookmarkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utilities.sentEventGA(ActivityArticleDetail.this, "ActivityArticleDetail", "BookMark", msTitle, null);
                if (mAdapter != null)
                {
                    // The CheckBox has already toggled itself before onClick runs; when
                    // updateBookmark reports false, or there is no adapter, the toggle is undone
                    // so the box keeps its previous state.
                    if (!mAdapter.getArticleManager().updateBookmark(ActivityArticleDetail.this, mViewPager.getCurrentItem()))
                        mBookmarkButton.setChecked(!mBookmarkButton.isChecked());
                }
                else
                    mBookmarkButton.setChecked(!mBookmarkButton.isChecked());
            }
        });

        mFontSizeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utilities.sentEventGA(ActivityArticleDetail.this, "ActivityArticleDetail", "EditFontSize", "fontSize", null);
                mFontSizeSlider.show();
            }
        });

        mCommentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Utilities.sentEventGA(ActivityArticleDetail.this, "ActivityArticleDetail", "Comment", msTitle, null);
                Intent intent = new Intent(ActivityArticleDetail.this, ActivityComment.class);
                // Passes the current article's title and a page URL built from its trimmed alias
                // to the comment screen.
                intent.putExtra("title", mArticles[mViewPager.getCurrentItem()].articleTitle);
                intent.putExtra("url", "http://news.example/" + mArticles[mViewPager.getCurrentItem()].articleAlias.trim() + ".html");
                startActivity(intent);
            }
        });

        try
        {
            // Any failure in this block, such as missing extras, is only printed; the pager is
            // then left without an adapter and mArticles stays null.
            msTitle = this.getIntent().getExtras().getString("title").toUpperCase();
            mTitleView.setText(this.getIntent().getExtras().getString("title").toUpperCase());
            Parcelable[] ps = this.getIntent().getParcelableArrayExtra("data");
            int position = this.getIntent().getIntExtra("position", 0);
            // A Parcelable[] cannot be cast to Article[], so arraycopy moves the elements into a
            // new Article[], checking each element's type as it goes.
            mArticles = new Article[ps.length];
            System.arraycopy(ps, 0, mArticles, 0, ps.length);
            mViewPager.setAdapter(mAdapter = new ArticleDetailAdapter(getSupportFragmentManager(), mArticles));
            // Jumps without animation to the requested article, for example position 3 of 10 opens
            // the fourth one; "position" defaults to 0 and the jump is skipped for an empty list.
            if (mArticles.length > 0)
                mViewPager.setCurrentItem(position, false);
            updateBookmarkView(position);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        // Asks Utilities to show a full-screen ad under the "FullScreen_Detail" placement name.
        Utilities.showFullPlacementID("FullScreen_Detail",this);


        mSivFan = (ScaleImageView) findViewById(R.id.sivFanIcon);
        mTvTitleFan = (TextView) findViewById(R.id.tvFanTitle1);
        mTvDescFan = (TextView) findViewById(R.id.tvFanTitle2);
        mIvExitFan = (ImageView) findViewById(R.id.ivFanExit);
        mIvFakeExitFan = (ImageView) findViewById(R.id.ivFanFakeExit);
        mRlAdsFan = (RelativeLayout) findViewById(R.id.layoutFan);
        mRlContentAds=(RelativeLayout)findViewById(R.id.rlContentAds);
        mtvAction=(TextView)findViewById(R.id.tvAction);

        try
        {
            // Utilities fills the given ad views and returns the native ad, which is then loaded;
            // any failure is only printed, and the rest of the screen works without the ad.
            nativeAd = Utilities.showNativeAd(this, "Banner_Detail",mRlAdsFan,mSivFan,mIvFakeExitFan,mIvExitFan, mTvTitleFan, mTvDescFan,mtvAction);
            nativeAd.loadAd();
        }
        catch (Exception e)
        {
            System.out.println("Load Fan Error::" + e.toString());
        }

    }

    /**
     * Looks the article up in the bookmark store by its alias; the box is checked exactly when a
     * stored detail is found.
     */
    private void updateBookmarkView(int position)
    {
        Article article = mArticles[position];
        ArticleDetail articleDetail = AppManager.getBookmarkContext().getArticle(article.articleAlias);
        mBookmarkButton.setChecked(articleDetail != null);
    }

    private void updateSize(int position)
    {
        // Pages are found by a tag equal to their position; findViewWithTag compares with equals,
        // so the boxed int matches an Integer tag of the same value. The match is assumed to be a
        // NativeView, and a missing page is skipped.
        if (mViewPager.findViewWithTag(position) != null)
            ((NativeView) mViewPager.findViewWithTag(position)).updateSize();
    }

    private void release(int position)
    {
        // Same tag lookup as updateSize, releasing the page's resources instead of resizing it.
        if (mViewPager.findViewWithTag(position) != null)
            ((NativeView) mViewPager.findViewWithTag(position)).release();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_article_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId())
        {
            case android.R.id.home:
                // The toolbar's up arrow acts like the back key.
                this.onBackPressed();
                return true;
            case R.id.action_share:
                // Sharing is skipped when the articles could not be read; the URL is built the
                // same way as for comments.
                if (mArticles != null)
                {
                    DNUtility.share(ActivityArticleDetail.this, "http://news.example/" + mArticles[mViewPager.getCurrentItem()].articleAlias.trim() + ".html");
                    Utilities.sentEventGA(this, "ActivityArticleDetail", "Share", msTitle, null);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void finish()
    {
        // Frees the current page and both neighbours, which are the pages ViewPager keeps built,
        // and clears NativeView's shared bitmap cache before the activity closes.
        release(mViewPager.getCurrentItem());
        release(mViewPager.getCurrentItem()-1);
        release(mViewPager.getCurrentItem()+1);
        NativeView.releaseBitmapCache();
        System.gc();
        Runtime.getRuntime().gc();
        Runtime.getRuntime().freeMemory();
        super.finish();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Paired with activityStart in onStart so the tracker records how long the screen was
        // visible.
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }
}
