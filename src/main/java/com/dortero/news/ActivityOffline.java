/*
 * Lets the user tick news categories for offline download and start or stop that download from a
 * toggle button. The list holds an "all" entry with id "0" at index 0, followed by the default
 * categories. Each row is inflated once into mViews at the same index as its Cell in mData, and
 * the adapter hands those views out directly. Checkbox listeners keep the Cell ticks, the
 * mSelected list and the "all" row in step. The downloader lives in the static
 * DownloadOffline.INSTANCE, so it outlives this activity. Its stop callback clears that instance
 * and resets the screen, and the next start builds a new one.
 */
package com.dortero.news;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.analytics.tracking.android.EasyTracker;
import com.dortero.news.app.DownloadOffline;
import com.dortero.news.model.Category;

import dn.library.utility.DNUtility;

import java.util.ArrayList;

public class ActivityOffline extends ActionBarActivity
{
    private Toolbar mToolbar;
    private ProgressBar mProgressBar;
    private ListView mListView;
    private ToggleButton mDownloadButton;
    private TextView mTitleView;
    private TextView mLastView;
    private TextView mStatusView;
    private TextView mNumberView;
    private TextView mNotificationView;

    /**
     * Index 0 is the "all" option, and every loop pairs these positions with mData and mViews.
     */
    private ArrayList<Category> mCategories;
    /**
     * Categories passed to the downloader; besides real categories it can hold the "all" category,
     * which is added only when every real category is ticked.
     */
    private ArrayList<Category> mSelected;
    /**
     * One pre-inflated row per Cell, in the same order; checkAll and the listeners reach the "all"
     * box through index 0.
     */
    private ArrayList<View> mViews;
    private ArrayList<Cell> mData;
    private LayoutInflater mInflater;

    /**
     * Runs when a download ends. Clearing the shared instance makes the next start build a new
     * downloader. The instance is cleared and the UI reset through runOnUiThread because the
     * callback can arrive off the main thread, where a toggle tap could meet no instance.
     */
    private final Runnable mDownloadStoppedAction = new Runnable()
    {
        @Override
        public void run()
        {
            ActivityOffline.this.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    DownloadOffline.INSTANCE = null;
                    mNotificationView.setVisibility(View.GONE);
                    mTitleView.setVisibility(View.GONE);
                    mStatusView.setVisibility(View.GONE);
                    mNumberView.setVisibility(View.GONE);
                    mProgressBar.setVisibility(View.GONE);
                    mDownloadButton.setChecked(false);
                    // The list is unlocked so the ticks can be changed before the next start.
                    mListView.setEnabled(true);
                    mSelected.clear();
                    // The ticks stay on screen, so they stay the selection for the next start.
                    for (Cell cell : mData)
                        if (cell.isChecked)
                            mSelected.add(cell.category);
                    mListView.setAdapter(new Adapter());
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);

        mInflater = LayoutInflater.from(this);
        ArrayList<Category> categories = ActivityMain.getDefaultCategories();
        // Without default categories nothing is bound, and the screen stays an empty layout.
        if (categories != null)
        {
            mCategories = new ArrayList<>();
            mCategories.add(Category.getOptionAllCategory());
            for (Category c : categories)
                mCategories.add(c);

            mViews = new ArrayList<>();
            mSelected = new ArrayList<>();
            mData = new ArrayList<>();

            mToolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            mListView = (ListView) findViewById(R.id.listView);
            mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
            mLastView = (TextView) findViewById(R.id.last);
            mTitleView = (TextView) findViewById(R.id.title);
            mStatusView = (TextView) findViewById(R.id.status);
            mNumberView = (TextView) findViewById(R.id.number);
            mNotificationView = (TextView) findViewById(R.id.notification);
            // An instance left by an earlier visit is reused, so a running download keeps its
            // state when this screen is reopened.
            if (DownloadOffline.INSTANCE == null)
                DownloadOffline.INSTANCE = new DownloadOffline(this);

            mDownloadButton = (ToggleButton) findViewById(R.id.download);
            for (Category c : mCategories)
            {
                // Ticks are restored from the downloader's current choice.
                boolean isChecked = DownloadOffline.INSTANCE.isCurrentChecked(c.categoryId);
                if (isChecked)
                    mSelected.add(c);
                mData.add(new Cell(c, isChecked));
            }

            // Example: with five real categories there are six cells; if all five are ticked,
            // mSelected holds five, which equals 6 - 1, so the "all" category joins the selection.
            if (mSelected.size() == mData.size() - 1)
                mSelected.add(mData.get(0).category);

            reloadViews();
            mListView.setAdapter(new Adapter());
            mLastView.setText(DownloadOffline.INSTANCE.getStatus());
            mProgressBar.getProgressDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
            mProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.SRC_IN);
            // The downloader receives the progress bar, toggle and text views; the same wiring is
            // repeated whenever a new instance is built below.
            DownloadOffline.INSTANCE.setControls(mProgressBar, mDownloadButton, mLastView, mTitleView, mStatusView, mNumberView, mNotificationView);
            mDownloadButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The ToggleButton has already flipped when onClick runs, so checked means the
                    // user asked to start.
                    if (mDownloadButton.isChecked())
                    {
                        if (mSelected.size() > 0)
                        {
                            // The instance is null after the stop callback ran, so a new
                            // downloader is built and wired to these views and the callback.
                            if (DownloadOffline.INSTANCE == null)
                            {
                                DownloadOffline.INSTANCE = new DownloadOffline(ActivityOffline.this);
                                DownloadOffline.INSTANCE.setControls(mProgressBar, mDownloadButton, mLastView, mTitleView, mStatusView, mNumberView, mNotificationView);
                                DownloadOffline.INSTANCE.setCallBack(mDownloadStoppedAction);
                            }
                            DownloadOffline.INSTANCE.download(mSelected);
                        }
                        else
                        {
                            // An empty selection turns the toggle back off and shows a message
                            // instead of starting.
                            mDownloadButton.setChecked(false);
                            DNUtility.showMessage(ActivityOffline.this, "Bạn chưa chọn chuyên mục để tải.");
                        }
                    }
                    else
                        DownloadOffline.INSTANCE.stop();
                }
            });
            // Registered on an existing instance too, so a download already running reports its
            // end to this screen.
            DownloadOffline.INSTANCE.setCallBack(mDownloadStoppedAction);
            // The list stays locked while a download runs.
            if (DownloadOffline.INSTANCE.isDownloading())
                mListView.setEnabled(false);
        }
    }

    /**
     * Rebuilds every row view from mData; a row's box starts disabled while a download is running.
     */
    private void reloadViews()
    {
        mViews.clear();
        for (final Cell c : mData)
        {
            View view = mInflater.inflate(R.layout.cell_notification, null);
            TextView tvTitle = (TextView) view.findViewById(R.id.title);
            final CheckBox chkBox = (CheckBox) view.findViewById(R.id.check);

            tvTitle.setText(c.category.categoryName);
            chkBox.setChecked(c.isChecked);

            if (DownloadOffline.INSTANCE != null && DownloadOffline.INSTANCE .isDownloading())
                chkBox.setEnabled(false);

            chkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The "all" row is recognised by id "0" and ticks or clears every row.
                    if (c.category.categoryId.equals("0"))
                        checkAll(chkBox.isChecked());
                    else
                    {
                        if (chkBox.isChecked())
                        {
                            if (!mSelected.contains(c.category))
                            {
                                c.isChecked = true;
                                mSelected.add(0, c.category);//Add category moi vao dau DS
                            }
                            // Once every real category is picked, the "all" row is ticked as well;
                            // only its tick and Cell change, and the "all" category is not added
                            // to the selection here.
                            if (mSelected.size() == mData.size() - 1)
                            {
                                CheckBox box = (CheckBox) mViews.get(0).findViewById(R.id.check);
                                mData.get(0).isChecked = true;
                                box.setChecked(true);
                            }
                        }
                        else
                        {
                            if (mSelected.contains(c.category))
                            {
                                c.isChecked = false;
                                mSelected.remove(c.category);
                            }
                            // "all" leaves the selection too, as it may have been counted in.
                            mSelected.remove(mData.get(0).category);

                            // Example: with six cells, unticking one of five picked categories
                            // leaves four, below 5, so the "all" row is unticked.
                            if (mSelected.size() < mData.size() - 1)
                            {
                                CheckBox box = (CheckBox) mViews.get(0).findViewById(R.id.check);
                                mData.get(0).isChecked = false;
                                box.setChecked(false);
                            }
                        }
                    }
                }
            });
            mViews.add(view);
        }
    }

    /**
     * Ticking adds each missing real category and ticks its box; clearing empties the whole
     * selection, including any "all" entry. Every Cell, the "all" one included, takes the new
     * state, but the "all" box is skipped because the user has just toggled it.
     */
    private void checkAll(boolean isAll)
    {
        if (!isAll)
            mSelected.clear();

        for (int i = 0; i < mData.size(); i++)
        {
            Cell cell = mData.get(i);
            cell.isChecked = isAll;
            if (!cell.category.categoryId.equals("0"))
            {
                if (isAll && !mSelected.contains(cell.category))
                    mSelected.add(cell.category);
                CheckBox box = (CheckBox) mViews.get(i).findViewById(R.id.check);
                box.setChecked(isAll);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // No menu is inflated, so the toolbar shows only the up arrow.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EasyTracker.getInstance(this).activityStop(this);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        EasyTracker.getInstance(this).activityStart(this);
    }

    /**
     * Holds a row's tick apart from its CheckBox, so the stop callback can rebuild the selection
     * from these flags.
     */
    private class Cell
    {
        public Category category;
        public boolean isChecked;

        public Cell(Category category, boolean isChecked)
        {
            this.category = category;
            this.isChecked = isChecked;
        }
    }

    /**
     * Returns the pre-inflated rows and ignores the recycled view, so each row keeps its own
     * checkbox and listener; the item id is the position.
     */
    private class Adapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int i)
        {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i)
        {
            return i;
        }

        @Override
        public View getView(int i, View v, ViewGroup viewGroup)
        {
            return mViews.get(i);
        }
    }
}
