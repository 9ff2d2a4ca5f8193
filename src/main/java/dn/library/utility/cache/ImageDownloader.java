/*
 * Loads images for callers either as decoded bitmaps or as local file paths. downloadAsync answers
 * at once from an in-memory bitmap map or an existing file. Otherwise it queues a DownloadHolder;
 * holders run one at a time as AsyncTasks in the order requested, and each starts the next when it
 * ends. Files live at CacheManager.getLocalPath, so CacheManager must be initialized first.
 * Decoded bitmaps are downsampled toward a target size and counted against a memory budget, and
 * reaching the budget empties the whole map; local-path downloads are shrunk to at most 1024 px
 * wide.
 */
package dn.library.utility.cache;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Handler;

import dn.library.utility.DNUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ImageDownloader {
    private static final int MAX_SIZE = 1024;
    private Activity mActivity;
    private Handler mHandler;
    /**
     * Holds pending and running requests: new ones go in at index 0 and the running one is always
     * the last element, which gives first-in, first-out order.
     */
    private ArrayList<DownloadHolder> mStack;
    /**
     * Access-ordered map (third argument true), so iteration runs from least to most recently
     * used. The wrapper synchronizes single calls, not iteration.
     */
    private Map<String, Bitmap> mData;
    /**
     * Sum of getSizeInBytes over the map's values; putBitmap, remove, release and the
     * out-of-memory handler keep it in step.
     */
    private long mCurrentSize;
    private long mMaxSize;
    private int mTargetSize = 350;

    /**
     * per divides the maximum heap into the memory budget, e.g. a 256 MB heap with per 8 gives 32
     * MB, and per must not be 0. Tablets get 1.5 times the target, so 350 becomes 525 dp.
     */
    public ImageDownloader(Activity activity, int targetSize, int per) {
        mActivity = activity;
        mHandler = new Handler();
        mStack = new ArrayList<DownloadHolder>();
        mData = Collections.synchronizedMap(new LinkedHashMap<String, Bitmap>(10, 1.5f, true));
        mCurrentSize = 0;
        mMaxSize = Runtime.getRuntime().maxMemory() / per;
        this.mTargetSize = DNUtility.isTablet() ? (int) (targetSize * 1.5f) : targetSize;
    }

    /**
     * Runs on the main thread after a decode. Once the total reaches the budget, every entry, the
     * new one included, is removed and its size subtracted, which brings the total back to zero,
     * and a garbage-collection request is posted. For example, with a 32 MB budget and 31.5 MB
     * held, adding a 1 MB bitmap reaches 32.5 ≥ 32 and clears everything.
     */
    private void putBitmap(String url, Bitmap bitmap) {
        long size = getSizeInBytes(bitmap);
        mCurrentSize += size;
        // A bitmap this replaces no longer counts.
        mCurrentSize -= getSizeInBytes(mData.put(url, bitmap));

        DNUtility.logInfo("Memory used: " + mCurrentSize + "/" + mMaxSize);

        if (mCurrentSize >= mMaxSize) {
            while (mData.size() > 0) {
                Iterator<Map.Entry<String, Bitmap>> iter = mData.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, Bitmap> entry = iter.next();
                    mCurrentSize -= getSizeInBytes(entry.getValue());
                    iter.remove();
                }

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        System.gc();
                        Runtime.getRuntime().gc();
                        Runtime.getRuntime().freeMemory();
                    }
                });
            }
        }
    }

    /**
     * Drops the entry and its size from the memory map without recycling the bitmap, so a caller
     * still holding it can keep drawing it.
     */
    public void remove(String url) {
        if (mData.containsKey(url)) {
            Bitmap bm = mData.get(url);
            mCurrentSize -= getSizeInBytes(bm);
            mData.remove(url);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    System.gc();
                    Runtime.getRuntime().gc();
                    Runtime.getRuntime().freeMemory();
                }
            });
        }
    }

    /**
     * Null or recycled bitmaps count as 0; otherwise 300 rows of 800 row bytes, for example, count
     * as 240,000.
     */
    private long getSizeInBytes(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return 0;
        }
        return bitmap.getRowBytes() * bitmap.getHeight();
    }

    /**
     * A null response makes this a no-op. Only a miss calls onStarted before queuing; a hit
     * answers synchronously. A new holder starts only when it is the sole entry, because otherwise
     * the running one starts the next when it ends. The same URL requested twice is queued twice.
     */
    public void downloadAsync(ResponseType responseType, String url, DownloadResponse response) {
        if (response != null) {
            switch (responseType) {
                case BITMAP:
                    Bitmap bitmap = mData.get(url);
                    if (bitmap == null || bitmap.isRecycled()) {
                        response.onStarted();
                        mStack.add(0, new DownloadHolder(responseType, url, response));
                        if (mStack.size() == 1) {
                            mStack.get(0).start();
                        }
                    } else {
                        response.onFinishedWithBitmap(bitmap);
                    }
                    break;
                case LOCAL_PATH:
                    File file = new File(CacheManager.getLocalPath(url));
                    if (file.exists()) {
                        response.onFinishedWithLocalPath(file.getAbsolutePath());
                    } else {
                        response.onStarted();
                        mStack.add(0, new DownloadHolder(responseType, url, response));
                        if (mStack.size() == 1) {
                            mStack.get(0).start();
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Decodes the bounds only, fits the longer side to the target in pixels, then picks the
     * largest power-of-two sample size that keeps both sides at or above the desired ones. For
     * example, 4000×3000 with a 700 px target wants 700×525: halving gives 2000×1500 and then
     * 1000×750, and 500 < 700 stops it at scale 4, so about 1000×750 is decoded. Any exception
     * gives null.
     */
    private Bitmap decodeFile(File f) {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();

            o.inJustDecodeBounds = true;
            FileInputStream stream1 = new FileInputStream(f);
            BitmapFactory.decodeStream(stream1, null, o);
            stream1.close();

            int scale = 1;
            int REQUIRED_SIZE = DNUtility.dpToPixel(mTargetSize);

            int actualWidth = o.outWidth;
            int actualHeight = o.outHeight;
            int desiredWidth = 0;
            int desiredHeight = 0;

            if (actualWidth > actualHeight) {
                desiredWidth = REQUIRED_SIZE;
                desiredHeight = (int) ((actualHeight * 1.00f) * desiredWidth / actualWidth);
            } else {
                desiredHeight = REQUIRED_SIZE;
                desiredWidth = (int) ((actualWidth * 1.00f) * desiredHeight / actualHeight);
            }

            while (true) {
                if ((actualWidth / 2 < desiredWidth) || (actualHeight / 2 < desiredHeight)) {
                    break;
                }
                actualWidth /= 2;
                actualHeight /= 2;
                scale *= 2;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;

            FileInputStream stream2 = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
            stream2.close();
            return bitmap;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 30 s connect and read timeouts. HTTP error statuses throw from getInputStream before the
     * file is created. A copy that fails deletes the part written, and the error is thrown on.
     */
    private void downloadImage(String urlString, File file) throws Exception {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            connection.setInstanceFollowRedirects(true);
            InputStream is = connection.getInputStream();
            try {
                OutputStream os = new FileOutputStream(file);
                try {
                    copyStream(is, os);
                } catch (RuntimeException e) {
                    file.delete();
                    throw e;
                } finally {
                    os.close();
                }
            } finally {
                is.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * An unreadable cached file is downloaded again over the same path. Out of memory empties the
     * memory cache, on the main thread where the cache is used.
     */
    private Bitmap getBitmap(String url) {
        File file = new File(CacheManager.getLocalPath(url));
        Bitmap b = null;
        if (file.exists()) {
            b = decodeFile(file);
        }
        if (b == null) {
            try {
                downloadImage(url, file);
                b = decodeFile(file);
            } catch (Throwable ex) {
                ex.printStackTrace();
                if (ex instanceof OutOfMemoryError)
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mData.clear();
                            mCurrentSize = 0;
                        }
                    });
            }
        }
        return b;
    }

    /**
     * Images wider than 1024 are scaled to width 1024 and rewritten as JPEG at quality 100, e.g.
     * 2048 wide gives ratio 0.5. An existing file is returned unchecked; any failure deletes the
     * file and gives null.
     */
    private String getLocalPath(String url) {
        String localPath;
        File file = new File(CacheManager.getLocalPath(url));
        if (!file.exists()) {
            localPath = null;
            try {
                downloadImage(url, file);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                FileInputStream stream = new FileInputStream(file);
                // With inJustDecodeBounds set, this returns null and only fills options.outWidth.
                Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                stream.close();

                int width = options.outWidth;
                if (width > MAX_SIZE) {
                    String filePath = file.getAbsolutePath();
                    // The bounds-only decode gives no pixels, so decode the full image before scaling
                    FileInputStream fullStream = new FileInputStream(file);
                    bitmap = BitmapFactory.decodeStream(fullStream);
                    fullStream.close();
                    float ratio = (float) MAX_SIZE / width;
                    Matrix matrix = new Matrix();
                    matrix.postScale(ratio, ratio);
                    Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix,
                            false);
                    // The full-size original is freed before the JPEG is built.
                    bitmap.recycle();

                    ByteArrayOutputStream stream2 = new ByteArrayOutputStream();
                    resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream2);

                    // Same path, so the JPEG bytes replace the downloaded file whatever its format
                    // was.
                    File f = new File(filePath);
                    FileOutputStream fo = new FileOutputStream(f);
                    fo.write(stream2.toByteArray());
                    fo.close();
                    resizedBitmap.recycle();
                }

                localPath = file.getAbsolutePath();
            } catch (Throwable e) {
                // A file left unscaled or half written would be returned unchecked next time.
                file.delete();
            }
        } else {
            localPath = file.getAbsolutePath();
        }
        return localPath;
    }

    /**
     * A read or write error is logged and thrown on, so the caller can drop what was written.
     */
    private void copyStream(InputStream is, OutputStream os) {
        try {
            final int bufferSize = 512;
            byte[] bytes = new byte[bufferSize];
            for (; ; ) {
                int count = is.read(bytes, 0, bufferSize);
                if (count == -1) break;
                os.write(bytes, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            DNUtility.logError(ex.getMessage());
            throw new RuntimeException(ex);
        }
    }

    /**
     * Recycles every cached bitmap and resets the total. Bitmaps already handed to listeners are
     * recycled too and must not be drawn afterwards. A NullPointerException here is logged.
     */
    public void release() {
        try {
            Iterator<Map.Entry<String, Bitmap>> iter = mData.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Bitmap> entry = iter.next();
                entry.getValue().recycle();
                iter.remove();
            }
            mData.clear();
            mCurrentSize = 0;
            System.gc();
            Runtime.getRuntime().gc();
            Runtime.getRuntime().freeMemory();
        } catch (NullPointerException ex) {
            ex.printStackTrace();
            DNUtility.logError(ex.getMessage());
        }
    }

    /**
     * One queued request: doInBackground fills bitmap or localPath on a worker thread, and
     * onPostExecute reports on the main thread. The Boolean result is always true; success is read
     * from those fields.
     */
    private class DownloadHolder extends AsyncTask<String, Void, Boolean> {
        private Bitmap bitmap = null;
        private String localPath = null;
        private ResponseType type;
        private String url;
        private Response listener;

        public DownloadHolder(ResponseType type, String url, Response listener) {
            this.type = type;
            this.url = url;
            this.listener = listener;
        }

        public void start() {
            execute();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            switch (type) {
                case BITMAP:
                    bitmap = getBitmap(url);
                    break;
                case LOCAL_PATH:
                    localPath = getLocalPath(url);
                    break;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            switch (type) {
                case BITMAP:
                    // onPostExecute already runs on the main thread, where runOnUiThread runs the
                    // block at once, so the listener hears back before the queue moves on.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (bitmap == null || bitmap.isRecycled()) {
                                if (listener != null) listener.onError();
                            } else {
                                // Only a decoded, unrecycled bitmap enters the memory map.
                                putBitmap(url, bitmap);
                                if (listener != null) listener.onFinishedWithBitmap(bitmap);
                            }
                        }
                    });
                    break;
                case LOCAL_PATH:
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                if (localPath != null) {
                                    listener.onFinishedWithLocalPath(localPath);
                                } else {
                                    listener.onError();
                                }
                            }
                        }
                    });
                    break;
            }

            // Removes this holder, which is the last element, then starts the oldest waiting one.
            // For example, A runs as [A]; B then C arrive, giving [C, B, A]; when A ends the list
            // is [C, B] and B starts.
            mStack.remove(mStack.size() - 1);
            if (!mStack.isEmpty()) {
                DownloadHolder dh = mStack.get(mStack.size() - 1);
                if (dh != null) dh.start();
            }
        }
    }
}
