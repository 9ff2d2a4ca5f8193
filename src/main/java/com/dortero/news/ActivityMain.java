/*
 * Runs the main screen: a ViewPager of category pages, with the home page first and then the
 * top-level categories from the news API. onCreate starts two requests. The ad placement list goes
 * to Utilities. The category list is folded into a parent/child tree, stored in the static
 * sDefaultCategories and handed to showPages, which builds the adapter. Selecting a page retitles
 * the toolbar, logs an analytics event and asks the adapter to load that page's data. A result
 * from a child screen can turn the pager to a category's page, and every result is also passed to
 * SendToDialog.
 */
package com.dortero.news;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import com.google.analytics.tracking.android.EasyTracker;
import com.dortero.news.adapter.CategoryAdapter;
import com.dortero.news.api.APIHelper;
import com.dortero.news.app.Utilities;
import com.dortero.news.model.Category;
import com.dortero.news.model.SendToDialog;

import dn.library.utility.task.CallBack;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class ActivityMain extends ActionBarActivity
{
    /**
     * Shared with other screens through getDefaultCategories, and replaced each time a category
     * response arrives.
     */
    private static ArrayList<Category> sDefaultCategories;

    private ViewPager mViewPager;
    private CategoryAdapter mAdapter;
    /**
     * Pages in pager order: index 0 is the home category, and index i above 0 is
     * sDefaultCategories[i - 1]. It is null until showPages runs.
     */
    private ArrayList<Category> mPages;

    /**
     * The top-level categories, without the home page; null until they have loaded.
     */
    public static ArrayList<Category> getDefaultCategories()
    {
        return sDefaultCategories;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                getSupportActionBar().setTitle(mPages.get(position).categoryName);
                Utilities.sentEventGA(ActivityMain.this, "ActivityMain", "PageSelected", mPages.get(position).categoryName, null);
                // A page loads its data only when it is selected, not when the adapter creates it.
                mAdapter.loadData(mViewPager, position);
            }
        });

        APIHelper.getFANAsync(this, getPackageName(), "android", new CallBack<JSONObject>()
        {
            @Override
            public void onResponse(JSONObject response)
            {
                // Until this response arrives, the ad helpers in Utilities find no placement ids
                // and show no ads.
                Utilities.setPlacementIds(response);
            }
        });

        APIHelper.getCategoriesAsync(this, new CallBack<Category[]>()
        {
            @Override
            public void onResponse(Category[] response)
            {
                // A null response leaves this list empty, so the pager shows only the home page.
                ArrayList<Category> categories = new ArrayList<>();
                if (response != null)
                {
                    HashMap<String, Category> map = new HashMap<>();
                    for (Category c : response)
                        map.put(c.categoryId, c);
                    // A category whose parent is in the list becomes one of its children.
                    for (Category c : response)
                    {
                        Category parent = c.parentId == null ? null : map.get(c.parentId);
                        // Example: A(id 1, no parent), B(id 2, parent 1) and C(id 3, parent 9)
                        // give the top list [A, C], with A.children = [B]. C stays on top because
                        // 9 is not in the map. A category naming itself as its parent also stays
                        // on top. When two entries share an id, only the later one is kept in the
                        // map.
                        if (parent == null || parent == c)
                            categories.add(c);
                        else
                        {
                            if (parent.children == null)
                                parent.children = new ArrayList<>();
                            parent.children.add(c);
                        }
                    }
                }
                // Only top-level categories are stored here; children are reachable only through
                // their parent's children list.
                sDefaultCategories = categories;
                showPages();
            }
        });
    }

    private void showPages()
    {
        mPages = new ArrayList<>();
        mPages.add(Category.getHomeCategory());
        mPages.addAll(sDefaultCategories);
        // The adapter is kept in mAdapter for onPageSelected, the posted load and onDestroy.
        mViewPager.setAdapter(mAdapter = new CategoryAdapter(this, getSupportFragmentManager(), mPages));
        getSupportActionBar().setTitle(mPages.get(0).categoryName);
        // The page views exist once the pager has laid them out.
        mViewPager.post(new Runnable()
        {
            @Override
            public void run()
            {
                mAdapter.loadData(mViewPager, mViewPager.getCurrentItem());
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A category link tapped in an article turns to that category's page (or its parent's).
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("id") && mPages != null)
        {
            String id = data.getStringExtra("id");
            // The first page whose own id or a direct child's id matches wins. With no match, the
            // pager stays where it is.
            for (int i = 0; i < mPages.size(); i++)
            {
                Category c = mPages.get(i);
                boolean found = id.equals(c.categoryId);
                if (c.children != null)
                    for (Category sub : c.children)
                        found |= id.equals(sub.categoryId);
                if (found)
                {
                    // Passing false turns the page without animation. A change of page fires
                    // onPageSelected, which loads that page's data.
                    mViewPager.setCurrentItem(i, false);
                    break;
                }
            }
        }
        // Runs for every result, including the category one above, so SendToDialog sees its own
        // request codes.
        SendToDialog.onSendToDialogResponse(this, requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.action_offline:
                Utilities.sentEventGA(this, "ActivityMain", "Offline", "offline", null);
                startActivity(new Intent(this, ActivityOffline.class));
                return true;
            case R.id.action_send_to:
                Utilities.sentEventGA(this, "ActivityMain", "SendTo", "sendTo", null);
                new SendToDialog(this).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mAdapter is still null if the category response never arrived.
        if (mAdapter != null)
            mAdapter.shutdown();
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
}
