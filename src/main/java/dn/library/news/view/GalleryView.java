/*
 * A full-screen black pager for gallery items, with a page counter such as "3/10" and a caption,
 * both fed by a GalleryAdapter. initialize inflates the layout and looks up each optional subview,
 * and it must come before setAdapter, which wires the adapter into the pager only when a pager was
 * found. Page changes refresh the counter and caption. Tapping an item toggles the caption's
 * scroll view, the counter and the support action bar, using 100 ms fades. release is passed on to
 * the adapter.
 */
package dn.library.news.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dn.library.news.R;
import dn.library.news.adapter.GalleryAdapter;
import dn.library.news.model.ScrollViewLimitHeight;
import dn.library.news.model.TextViewAutoHidden;
import dn.library.utility.anim.Animations;
import dn.library.utility.anim.CallBack;

public class GalleryView extends RelativeLayout {
    private ViewPager mViewPager;
    private TextView mNumberView;
    private ScrollViewLimitHeight mScrollView;
    private TextViewAutoHidden mContentView;
    private GalleryAdapter mAdapter;
    private LayoutInflater mInflater;
    /**
     * Flipped only when the counter's fade finishes, so a tap during a fade takes the same branch
     * again.
     */
    private boolean mIsTextShowed = true;
    /**
     * The context must be an AppCompatActivity for this cast, and the layout must provide both the
     * scroll view and the counter, because they are used here without null checks.
     */
    private final OnClickListener mTappedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            AppCompatActivity activity = ((AppCompatActivity) GalleryView.this.getContext());
            // Hiding sets each view GONE when its fade ends; showing makes each view VISIBLE when
            // its fade starts, so it can be seen while it fades in.
            if (mIsTextShowed) {
                if (activity != null && activity.getSupportActionBar() != null)
                    activity.getSupportActionBar().hide();
                mScrollView.startAnimation(Animations.getAlphaAnimation(1f, 0f, 100, new CallBack() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onFinished() {
                        mScrollView.setVisibility(GONE);
                    }
                }));
                mNumberView.startAnimation(Animations.getAlphaAnimation(1f, 0f, 100, new CallBack() {
                    @Override
                    public void onStarted() {

                    }

                    @Override
                    public void onFinished() {
                        mNumberView.setVisibility(GONE);
                        mIsTextShowed = false;
                    }
                }));
            } else {
                if (activity != null && activity.getSupportActionBar() != null)
                    activity.getSupportActionBar().show();
                mScrollView.startAnimation(Animations.getAlphaAnimation(0f, 1f, 100, new CallBack() {
                    @Override
                    public void onStarted() {
                        mScrollView.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onFinished() {

                    }
                }));
                mNumberView.startAnimation(Animations.getAlphaAnimation(0f, 1f, 100, new CallBack() {
                    @Override
                    public void onStarted() {
                        mNumberView.setVisibility(VISIBLE);
                    }

                    @Override
                    public void onFinished() {
                        mIsTextShowed = true;
                    }
                }));
            }
        }
    };

    public GalleryView(Context context) {
        super(context);
    }

    public GalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The pager sits on item 0 right after setAdapter, and no page-selected event fires for it, so
     * labels are filled here directly. For any other valid index, setCurrentItem fires
     * onPageSelected: startIndex 3 of 10 shows "4/10". An index that is negative or past the end
     * leaves the pager on item 0 with no labels set.
     */
    public void setAdapter(GalleryAdapter adapter, int startIndex) {
        this.mAdapter = adapter;

        if (mAdapter != null && mViewPager != null) {
            mAdapter.setItemClickListener(mTappedListener);
            mViewPager.setAdapter(mAdapter);
            if (startIndex == 0) {
                if (mNumberView != null)
                    mNumberView.setText((mViewPager.getCurrentItem() + 1) + "/" + mAdapter.getCount());
                if (mContentView != null)
                    mContentView.setText(mAdapter.getContent(mViewPager.getCurrentItem()));
            } else if (startIndex >= 0 && startIndex < mAdapter.getCount()) {
                mViewPager.setCurrentItem(startIndex, false);
            }
        }
    }

    /**
     * Uses the page currently shown and returns null when no adapter has been set.
     */
    public String getShareUrl() {
        return mAdapter != null ? mAdapter.getShareUrl(mViewPager.getCurrentItem()) : null;
    }

    public void release() {
        if (this.mAdapter != null) {
            this.mAdapter.release();
        }
    }

    public void initialize() {
        initialize(R.layout.gallery_view);
    }

    /**
     * removeAllViews lets a second call replace the earlier layout instead of stacking it on top.
     * Each subview is looked up by id and kept only if the layout contains it, which is why later
     * code null-checks them.
     */
    public void initialize(int layoutID) {

        removeAllViews();

        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setBackgroundColor(Color.BLACK);

        final View rootView = mInflater.inflate(layoutID, null);
        rootView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));


        addView(rootView);

        if (rootView.findViewById(R.id.gallery_number_view) != null) {
            mNumberView = (TextView) rootView.findViewById(R.id.gallery_number_view);
            mNumberView.startAnimation(Animations.getAlphaAnimation(1f, 1f, 1, null));
        }
        if (rootView.findViewById(R.id.gallery_view) != null) {
            mViewPager = (ViewPager) rootView.findViewById(R.id.gallery_view);
            mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // The fields are read when the event fires, so a caption view found after this
                    // listener is attached is still updated.
                    if (mAdapter != null) {
                        if (mNumberView != null)
                            mNumberView.setText((position + 1) + "/" + mAdapter.getCount());
                        if (mContentView != null)
                            mContentView.setText(mAdapter.getContent(position));
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
        if (rootView.findViewById(R.id.gallery_content_view) != null) {
            mContentView = (TextViewAutoHidden) rootView.findViewById(R.id.gallery_content_view);
        }
        if (rootView.findViewById(R.id.gallery_scroll_view) != null) {
            mScrollView = (ScrollViewLimitHeight) rootView.findViewById(R.id.gallery_scroll_view);
            mScrollView.startAnimation(Animations.getAlphaAnimation(1f, 1f, 1, null));
        }
    }
}
