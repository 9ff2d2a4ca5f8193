/*
 * Pages a list of photos in a view pager, giving each page a zoomable image view that fills in
 * once the photo's thumbnail has been downloaded as a bitmap. instantiateItem inflates a page,
 * starts its download and adds the page to the container. The page view itself is the key the
 * pager keeps, which isViewFromObject matches by identity and destroyItem removes. One downloader
 * is shared by every page and is freed through release.
 */
package dn.library.news.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.rahatarmanahmed.cpv.CircularProgressView;

import dn.library.news.R;
import dn.library.news.model.IPhoto;
import dn.library.utility.DNUtility;
import dn.library.utility.cache.DownloadResponse;
import dn.library.utility.cache.ImageDownloader;
import dn.library.utility.cache.ResponseType;

import java.util.ArrayList;

public class GalleryAdapter extends PagerAdapter {
	private View.OnClickListener mItemClickListener;
	private Context mContext;
	private ArrayList<IPhoto> mData;
	private LayoutInflater mInflater;
	private ImageDownloader mImageDownloader;

	public void setItemClickListener(View.OnClickListener listener) {
		mItemClickListener = listener;
	}

	public String getShareUrl(int position) {
		return mData.get(position).getShareUrl();
	}
	public String getContent(int position) {
		return mData.get(position).getContent();
	}

	/**
	 * The context must be an Activity, because both the downloader and the error message cast it;
	 * targetSize goes straight to the downloader.
	 */
	public GalleryAdapter(Context context, int targetSize, ArrayList<IPhoto> data) {
		this.mData = data;
		this.mContext = context;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mImageDownloader = new ImageDownloader((Activity) mContext, targetSize, 4);
	}

	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == obj;
	}

	@Override
	public int getCount() {
		// A null list reads as zero pages rather than failing.
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final IPhoto photo = mData.get(position);
		View itemView = mInflater.inflate(R.layout.cell_gallery, null);
		final SubsamplingScaleImageView imageView = (SubsamplingScaleImageView) itemView
				.findViewById(R.id.image);
		final CircularProgressView progressView = (CircularProgressView) itemView
				.findViewById(R.id.progress);

		// maximum zoom level
		imageView.setMaxScale(3);

		// The listener is read when a page is built, so it must be set before pages are
		// instantiated; pages already built keep whatever they had.
		if (mItemClickListener != null) {
			imageView.setOnClickListener(mItemClickListener);
		}
		mImageDownloader.downloadAsync(ResponseType.BITMAP,
				photo.getThumbnailUrl(), new DownloadResponse() {
					@Override
					public void onFinishedWithBitmap(Bitmap bitmap) {
						imageView.setImage(ImageSource.bitmap(bitmap));
						progressView.setVisibility(View.GONE);
					}

					// On failure only a message is shown; the progress spinner stays visible on
					// that page.
					@Override
					public void onError() {
						DNUtility.showMessage((Activity) mContext, "Không thể hiển thị hình ảnh.");
					}
				});
		container.addView(itemView, 0);
		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void release() {
		mImageDownloader.release();
	}
}
