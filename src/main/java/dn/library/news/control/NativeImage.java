/*
 * Shows one image from a source string inside a RelativeLayout, optionally with an overlay icon
 * that marks it as a video or as zoomable and makes it tappable. The constructor strips the
 * "-_IMAGE_-" marker and builds the view at once. getNative reads a leading icon marker, calls
 * setDisplay to add the icon, removes the markers, and loads the image on the UI thread from a
 * remote URL, an asset-style URI or a local file. Icon resources, icon sizes and the remote
 * loading mode are static and shared by every instance.
 */
package dn.library.news.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.squareup.picasso.Picasso;

import dn.library.news.ILinkListener;
import dn.library.news.R;
import dn.library.news.option.ImageDisplay;
import dn.library.news.option.ImageType;
import dn.library.news.view.NativeView;
import dn.library.utility.DNUtility;
import dn.library.utility.cache.CacheManager;
import dn.library.utility.cache.DownloadResponse;
import dn.library.utility.cache.ResponseType;

import java.io.File;

public class NativeImage extends NativeControl<RelativeLayout> {
    /**
     * Read when each image starts loading: PICASSO serves remote images from the cache file
     * through Picasso, and any other value downloads a bitmap and sets it directly.
     */
    private static ImageDisplay DISPLAY_TYPE = ImageDisplay.DEFAULT;

    /**
     * Icon sizes, passed through DNUtility.dpToPixel for the icon's width and height when it is
     * added.
     */
    private static int mVideoIconLeftSize = 60;
    private static int mVideoIconCenterSize = 60;
    private static int mZoomIconSize = 40;

    private static int mVideoIconLeft = R.drawable.video_icon;
    private static int mVideoIconCenter = R.drawable.video_icon;
    private static int mZoomIcon = R.drawable.zoom_icon;

    /**
     * Changes apply only to icons added after the call.
     */
    public static void setVideoIconLeft(int videoIcon) {
        mVideoIconLeft = videoIcon;
    }
    public static void setVideoIconCenter(int videoIcon) {
        mVideoIconCenter = videoIcon;
    }
    public static void setZoomIcon(int zoomIcon) {
        mZoomIcon = zoomIcon;
    }

    public static int getVideoIconLeftSize() {
        return mVideoIconLeftSize;
    }
    public static int getVideoIconCenterSize() {
        return mVideoIconCenterSize;
    }
    public static int getZoomIconSize() {
        return mZoomIconSize;
    }

    public static int getVideoIconLeft() {
        return mVideoIconLeft;
    }
    public static int getVideoIconCenter() {
        return mVideoIconCenter;
    }
    public static int getZoomIcon() {
        return mZoomIcon;
    }
    public static void setDisplayType(ImageDisplay type) {
        DISPLAY_TYPE = type;
    }

    private ImageView mImageView;
    /**
     * DEFAULT leaves touches to other views; any other type makes the image react to taps.
     */
    private ImageType mImageType = ImageType.DEFAULT;
    public NativeImage(Context context, String source) {
        super(context, source);
        this.mSource = source.replaceAll("-_IMAGE_-", "");
        getNative();
    }

    /**
     * Also clears the link listener, so a listener set earlier through setLinkClickedListener is
     * lost; the two-argument form keeps one.
     */
    public void setDisplay(ImageType type) {
        setDisplay(type, null);
    }
    /**
     * Needs mNative to exist, which the constructor ensures. Any earlier icon is found by its id
     * and removed first, so at most one icon is shown, and DEFAULT leaves none. Each icon is a
     * square of its configured size, added after the image so it draws above it.
     */
    public void setDisplay(ImageType type, ILinkListener listener) {
        mImageType = type;
        mListener = listener;
        View imageIcon = mNative.findViewById(R.id.image_special_icon);
        if (imageIcon != null) {
            mNative.removeView(imageIcon);
        }
        switch (mImageType) {
            case HAS_VIDEO_ICON_LEFT:
                imageIcon = new ImageView(mContext);
                imageIcon.setId(R.id.image_special_icon);
                ((ImageView) imageIcon).setImageResource(mVideoIconLeft);
                RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(DNUtility.dpToPixel(mVideoIconLeftSize), DNUtility.dpToPixel(mVideoIconLeftSize));
                // The left icon keeps RelativeLayout's default left edge and is centred
                // vertically.
                layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
                imageIcon.setLayoutParams(layoutParams1);
                mNative.addView(imageIcon);
                break;
            case HAS_VIDEO_ICON_CENTER:
                imageIcon = new ImageView(mContext);
                imageIcon.setId(R.id.image_special_icon);
                ((ImageView) imageIcon).setImageResource(mVideoIconCenter);
                RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(DNUtility.dpToPixel(mVideoIconCenterSize), DNUtility.dpToPixel(mVideoIconCenterSize));
                layoutParams2.addRule(RelativeLayout.CENTER_IN_PARENT);
                imageIcon.setLayoutParams(layoutParams2);
                mNative.addView(imageIcon);
                break;
            case HAS_ZOOM_ICON:
                imageIcon = new ImageView(mContext);
                imageIcon.setId(R.id.image_special_icon);
                ((ImageView) imageIcon).setImageResource(mZoomIcon);
                RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(DNUtility.dpToPixel(mZoomIconSize), DNUtility.dpToPixel(mZoomIconSize));
                // The zoom icon sits at the top right: the default top edge plus the right rule.
                layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                imageIcon.setLayoutParams(layoutParams3);
                mNative.addView(imageIcon);
                break;
        }
    }

    @Override
    public RelativeLayout getNative() {
        if (mNative == null) {
            mNative = new RelativeLayout(mContext);
            // init imageView
            mImageView = new ImageView(mContext);
            // DEFAULT returns false, so the touch is not consumed. Otherwise down dims the image
            // to 0.7 alpha, and up restores it and sends the marker-free source to the listener.
            // Cancel and other actions restore the alpha without a click, and move keeps it
            // dimmed.
            mImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mImageType == ImageType.DEFAULT) {
                        return false;
                    }
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mImageView.setAlpha(0.7f);
                            break;
                        case MotionEvent.ACTION_MOVE:
                            break;
                        case MotionEvent.ACTION_UP:
                            mImageView.setAlpha(1f);
                            if (mListener != null) {
                                mListener.onLinkClicked(mSource);
                            }
                            break;
                        default:
                            mImageView.setAlpha(1f);
                            break;
                    }
                    return true;
                }
            });
            // Full width, with the height following the image's aspect ratio through
            // adjustViewBounds, drawn from the start edge.
            mImageView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mImageView.setScaleType(ImageView.ScaleType.FIT_START);
            mImageView.setAdjustViewBounds(true);
            mNative.addView(mImageView);

            // start customize layout
            if (mSource.startsWith("-_I_VIDEO_LEFT_-")) {
                setDisplay(ImageType.HAS_VIDEO_ICON_LEFT);
            }
            if (mSource.startsWith("-_I_VIDEO_CENTER_-")) {
                setDisplay(ImageType.HAS_VIDEO_ICON_CENTER);
            }
            if (mSource.startsWith("-_I_ZOOM_-")) {
                setDisplay(ImageType.HAS_ZOOM_ICON);
            }
            // Markers were tested only at the start and before this removal. So "-_I_ZOOM_-"
            // followed by an http URL gets a zoom icon and only the URL is loaded, while a marker
            // elsewhere is removed without adding an icon.
            mSource = mSource.replaceAll("-_I_VIDEO_LEFT_-", "")
                    .replaceAll("-_I_VIDEO_CENTER_-", "")
                    .replaceAll("-_I_ZOOM_-", "");

            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Sources starting with "http" are downloaded, others containing "asset" go to
                    // Picasso as a URI string, and anything else is read as a local file path.
                    if (mSource.startsWith("http") || mSource.contains("asset")) {
                        if (mSource.startsWith("http")) {
                            if (DISPLAY_TYPE == ImageDisplay.PICASSO) {
                                // In PICASSO mode, the cache file at CacheManager's local path is
                                // used straight away when it exists.
                                File file = new File(CacheManager.getLocalPath(mSource));
                                if (file.exists()) {
                                    Picasso.with(mContext).load(file).into(mImageView);
                                } else {
                                    // Otherwise the default_detail placeholder shows until the
                                    // shared NativeView downloader has fetched the file to a local
                                    // path, which Picasso then loads.
                                    mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_detail));
                                    // mNative exists here, so the base postDelayed always posts to
                                    // the view 50 ms later rather than running at once.
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            NativeView.getImageDownloader().downloadAsync(ResponseType.LOCAL_PATH, mSource, new DownloadResponse() {
                                                @Override
                                                public void onFinishedWithLocalPath(String localPath) {
                                                    if (mContext != null && mImageView != null)
                                                    Picasso.with(mContext).load(new File(localPath)).into(mImageView);
                                                }
                                            });
                                        }
                                    }, 50);
                                }

                            } else {
                                // Without PICASSO, the placeholder is replaced by a downloaded
                                // bitmap, set through mImageView.post so it is applied on the
                                // view's thread whatever thread the callback arrives on.
                                mImageView.setImageDrawable(mContext.getResources().getDrawable(R.drawable.default_detail));
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        NativeView.getImageDownloader().downloadAsync(ResponseType.BITMAP, mSource, new DownloadResponse() {
                                            @Override
                                            public void onFinishedWithBitmap(final Bitmap bitmap) {
                                                if (mContext != null && mImageView != null) {
                                                    mImageView.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mImageView.setImageBitmap(bitmap);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }, 50);
                            }

                        } else {
                            Picasso.with(mContext).load(mSource).into(mImageView);
                        }
                    } else {
                        Picasso.with(mContext).load(new File(mSource)).into(mImageView);
                    }
                }
            });
        }
        return super.getNative();
    }
}
