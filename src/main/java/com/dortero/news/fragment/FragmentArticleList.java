/*
 * Shows the article list for one category page of a pager, using lists held by the shared
 * CategoryAdapter at mPosition. mWorker fetches the first batch for the category, stores it in the
 * adapter and rebuilds the ListView; it runs on swipe-to-refresh or through the ListView's tag.
 * onCreateView shows a cached list at once, or leaves the progress view up until mWorker runs.
 * Tapping an item opens ActivityArticleDetail with the whole list and the tapped position.
 */
package com.dortero.news.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dortero.news.ActivityArticleDetail;
import com.dortero.news.R;
import com.dortero.news.adapter.ArticleAdapter;
import com.dortero.news.adapter.CategoryAdapter;
import com.dortero.news.api.APIHelper;
import com.dortero.news.model.Article;

import dn.library.utility.task.CallBack;

@SuppressWarnings("NullableProblems")
public class FragmentArticleList extends Fragment {

    /**
     * Shared adapter holding categories and the fetched article list for each position.
     */
    private CategoryAdapter mAdapter;
    private ListView mListView;
    private SwipeRefreshLayout mRefreshLayout;
    private int mPosition;
    private View mProgressView;
    private View mNotificationView;

    public FragmentArticleList() {
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public void setAdapter(CategoryAdapter adapter) {
        mAdapter = adapter;
    }

    /**
     * Fields are set directly; the position also goes into the Bundle, so a fragment recreated by
     * the system keeps it and gets its adapter again from CategoryAdapter.instantiateItem.
     */
    public static FragmentArticleList newInstance(CategoryAdapter adapter, int position) {
        // The adapter reaches only this instance, so a recreated fragment depends on the adapter
        // setting it again.
        FragmentArticleList fragment = new FragmentArticleList();
        fragment.setAdapter(adapter);
        fragment.setPosition(position);
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Stored as the ListView tag, so code holding the list can trigger a reload without a
     * reference to the fragment.
     */
    private Runnable mWorker = new Runnable() {

        @Override
        public void run() {
            mProgressView.setVisibility(View.VISIBLE);
            // Requests from offset 0 with an empty string argument: 40 articles for position 0 and
            // 30 for any other.
            APIHelper.getArticlesAsync(getActivity(), 0, (mPosition == 0 ? 40 : 30), "", mAdapter.getCategory(mPosition).categoryId, new CallBack<Article[]>() {
                @Override
                public void onResponse(Article[] articles) {
                    // A null reply keeps the previous cached list and shows the notification view
                    // instead.
                    if (articles != null) {
                        mAdapter.putArticleList(mPosition, articles);
                        mNotificationView.setVisibility(View.GONE);
                    } else
                        mNotificationView.setVisibility(View.VISIBLE);

                    // A new ArticleAdapter is always built, even on failure, from whatever list
                    // the adapter now holds.
                    mListView.setAdapter(new ArticleAdapter(getActivity(), true, mAdapter.getArticleList(mPosition)));
                    mRefreshLayout.setRefreshing(false);
                    mProgressView.setVisibility(View.GONE);
                }
            });
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_article_list, null);
        // The Bundle value wins over a value set directly, with the field as the fallback.
        if (getArguments() != null)
            mPosition = getArguments().getInt("position", mPosition);
        // The tag lets the pager find this page's root view by position.
        rootView.setTag(mPosition);

        mNotificationView = rootView.findViewById(R.id.notificationView);

        mProgressView = rootView.findViewById(R.id.progressView);
        mRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refreshView);
        mListView = (ListView) rootView.findViewById(R.id.listView);
        mListView.setTag(mWorker);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getActivity(), ActivityArticleDetail.class);
                intent.putExtra("title", mAdapter.getCategory(mPosition).categoryName);
                intent.putExtra("position", position);
                // The full list and tapped index go to the detail screen; request code 1 lets the
                // activity receive its result, such as the category id.
                intent.putExtra("data", mAdapter.getArticleList(mPosition));
                getActivity().startActivityForResult(intent, 1);
            }
        });
        mRefreshLayout.setEnabled(true);
        //noinspection deprecation
        mRefreshLayout.setColorSchemeColors(getActivity().getResources().getColor(R.color.primary));
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mWorker.run();
            }
        });

        // With no cached list the progress view stays visible, and the list stays empty until
        // mWorker runs.
        if (getActivity() != null && mAdapter != null)
            if (mAdapter.getArticleList(mPosition) != null) {
                mListView.setAdapter(new ArticleAdapter(getActivity(), true, mAdapter.getArticleList(mPosition)));
                mProgressView.setVisibility(View.GONE);
            }

        return rootView;
    }
}
