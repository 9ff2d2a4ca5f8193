/*
 * Pages one article-list fragment per category and also acts as shared state for those pages.
 * Fetched article arrays are cached in a map keyed by page index, and background work runs on a
 * five-thread pool until shutdown is called. loadData finds a page's view by its tag and runs the
 * loader stored on its list view only when no articles are cached for that page. Fragments the
 * system recreates get this adapter reattached in instantiateItem.
 */
package com.dortero.news.adapter;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dortero.news.R;
import com.dortero.news.fragment.FragmentArticleList;
import com.dortero.news.model.Article;
import com.dortero.news.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CategoryAdapter extends FragmentPagerAdapter {

    private Activity activity;
    private ArrayList<Category> data;
    /**
     * Article arrays keyed by page index; a missing or null entry means the page is not loaded
     * yet, which loadData checks.
     */
    private HashMap<Integer, Article[]> map;
    private ExecutorService executorService;

    public Article[] getArticleList(int key){
        return map.get(key);
    }

    /**
     * Replaces any earlier array for the key; storing null makes loadData treat the page as
     * unloaded again.
     */
    public void putArticleList(int key, Article[] articles){
        if(map.containsKey(key)){
            map.remove(key);
        }

        map.put(key, articles);
    }

    /**
     * Tasks beyond five running at once wait in the pool's queue; after shutdown the executor
     * rejects new submissions.
     */
    public void submitAction(Runnable action){
        executorService.submit(action);
    }

    /**
     * Ends the worker threads; the screen that owns this adapter calls it when it is destroyed.
     */
    public void shutdown(){
        executorService.shutdown();
    }

    public CategoryAdapter(Activity activity, FragmentManager fragmentManager, ArrayList<Category> data){
        super(fragmentManager);
        this.activity = activity;
        this.data = data;
        this.map = new HashMap<>();
        // Five worker threads serve all pages of the pager.
        this.executorService = Executors.newFixedThreadPool(5);
    }

    public void loadData(ViewPager viewPager, int index){
        // The page's root view must carry its index as an Integer tag; if that page has no view
        // yet, nothing is loaded.
        View v = viewPager.findViewWithTag(index);

        if(v != null){
            ListView listView = (ListView) v.findViewById(R.id.listView);

            // The list view's tag holds the loader for this page.
            if(getArticleList(index) == null){
                ((Runnable)listView.getTag()).run();
            }
        }
    }

    public Category getCategory(int i) {
        return data == null ? null : data.get(i);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Fragment getItem(int index) {
        // Each page fragment gets this adapter and its index so it can reach the shared cache and
        // pool.
        return FragmentArticleList.newInstance(this, index);
    }

    /**
     * A page the system recreated is found again here, without its adapter; it gets this one.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        FragmentArticleList fragment = (FragmentArticleList) super.instantiateItem(container, position);
        fragment.setAdapter(this);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }
}
