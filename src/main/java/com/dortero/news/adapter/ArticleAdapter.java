/*
 * Feeds a list view with article rows, one row per element of the array. When isTopLarge is set,
 * row 0 uses a separate top layout whose thumbnail height follows the screen width captured at
 * construction. Title and summary are rendered from HTML, and thumbnails load through Picasso into
 * the row's image view.
 */
package com.dortero.news.adapter;

import android.app.Activity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortero.news.R;
import com.dortero.news.model.Article;
import com.squareup.picasso.Picasso;

import dn.library.utility.model.Size;

public class ArticleAdapter extends BaseAdapter {

    private Activity activity;
    private boolean isTopLarge;
    private LayoutInflater inflater;
    private Article[] data;
    /**
     * Screen size read once in the constructor; only its width is used, to size the top thumbnail.
     */
    private Size mSize;

    public ArticleAdapter(Activity activity, boolean isTopLarge, Article[] data) {
        this.activity = activity;
        this.isTopLarge = isTopLarge;
        this.inflater = LayoutInflater.from(activity);
        this.data = data;
        this.mSize = Size.getScreenSize(activity);
    }

    @Override
    public int getCount() {
        // A null array gives zero rows, so the list shows empty instead of failing.
        return data == null ? 0 : data.length;
    }

    @Override
    public Object getItem(int i) {
        return data == null ? null : data[i];
    }

    @Override
    public long getItemId(int i) {
        // Rows are identified by position alone, so an id does not stay with an article if the
        // array changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        Article article = (Article) getItem(i);
        // A new view is inflated for every row instead of reusing the passed one, so a recycled
        // top-layout view can never appear in a normal row.
        View mView = inflater.inflate(i == 0 && isTopLarge ? R.layout.cell_article_top : R.layout.cell_article, null);

        TextView tvTitle = (TextView) mView.findViewById(R.id.title);
        TextView tvSummary = (TextView) mView.findViewById(R.id.lead);
        ImageView ivThumbnail = (ImageView) mView.findViewById(R.id.thumbnail);

        tvTitle.setText(Html.fromHtml(article.articleTitle));

        // The top cell layout may have no summary view.
        if (tvSummary != null) {
            tvSummary.setText(Html.fromHtml(article.articleSummary));
        }

        Picasso.with(activity).load(article.articleThumbnail).into(ivThumbnail);

        // Large top thumbnail keeps a 5:3 aspect ratio across the screen width.
        if (i == 0 && isTopLarge) {
            // Height is three fifths of the screen width, for example 1080 px wide gives 648 px;
            // it is set on the layout params before the new view is laid out.
            ivThumbnail.getLayoutParams().height = (int)(3.0 * mSize.width / 5.0);
        }

        return mView;
    }
}
