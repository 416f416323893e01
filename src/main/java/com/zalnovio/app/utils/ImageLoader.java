package com.zalnovio.app.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.zalnovio.app.Utils;
import com.zalnovio.app.core.SyncHttpRequest;
import com.larvalabs.svgandroid.SVG;
import com.larvalabs.svgandroid.SVGParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class ImageLoader {

    public final static String TAG = "ImageLoader";

    /**
     * Holds only SVG silhouettes; other images are cached by AQuery. Guarded by synchronizing on
     * itself.
     */
    private final static LruCache<String, Bitmap> mSVGCache;

    // Key is image URL and Value is request image view map
    private static final Map<String, List<ImageLoadingRequest>> mRequestsList;

    public interface ImageLoaderCallback {

        int STATUS_OK = 200;

        void success(String url, ImageView iv, Bitmap bitmap, int code);

    }

    private static class ImageLoadingRequest {

        /**
         * A weak reference lets a pending download outlive a destroyed view without keeping it
         * in memory. The callback is also held strongly until the request is notified.
         */
        private final WeakReference<ImageView> mImageView;

        private final WeakReference<ImageLoaderCallback> mCallback;

        private final ImageLoaderCallback mStrongCallback;

        private int mFallbackResId;

        public ImageLoadingRequest(ImageView imageView,
                ImageLoaderCallback callback) {
            this(imageView, callback, 0);
        }

        public ImageLoadingRequest(ImageView imageView,
                ImageLoaderCallback callback, int fallbackResId) {
            if (imageView != null)
                mImageView = new WeakReference<ImageView>(imageView);
            else
                mImageView = null;

            if (callback != null)
                mCallback = new WeakReference<ImageLoaderCallback>(callback);
            else
                mCallback = null;

            mStrongCallback = callback;

            mFallbackResId = fallbackResId;
        }

        /**
         * Get ImageView.
         *
         * @return If the ImageView was collected by GC it return null else it
         *         return a not null object.
         */
        public ImageView getImageView() {
            return mImageView != null && mImageView.get() != null ? mImageView
                    .get() : null;
        }

        /**
         * Get ImageLoaderCallback.
         *
         * @return If the callback was collected by GC it return null else it
         *         return a not null object.
         */
        public ImageLoaderCallback getCallback() {
            return mCallback != null && mCallback.get() != null ? mCallback.get() : null;
        }

        /**
         * Get fallback resource ID.
         *
         * @return resource ID.
         */
        public int getFallbackResId() {
            return mFallbackResId;
        }
    }

    public static final String EXTENSION_SVG = ".svg";

    static {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;

        mSVGCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.

                // The new API getByteCount() supported only in Honeycomb
                // MR1 (API >= 12).
                return Build.VERSION.SDK_INT >= 12 ? bitmap.getByteCount() / 1024
                        : bitmap.getHeight() * bitmap.getWidth();
            }
        };

        mRequestsList = new HashMap<String, List<ImageLoadingRequest>>();
    }

    private static ImageLoader mInstance = null;

    private ImageLoader() {
    }

    /**
     * Get a singleton instance of {@link ImageLoader}.
     *
     * @return {@link ImageLoader}
     */
    public static ImageLoader getInstance() {
        // Not synchronized; creating the instance from more than one thread at once may build two,
        // which is harmless since all state is static.
        if (mInstance == null)
            mInstance = new ImageLoader();
        return mInstance;
    }

    /**
     * Load a drawable or SVG image from resources.
     *
     * @param iv {@link ImageView}
     * @param imageResourceId resource ID of the image
     */
    public void loadImage(final ImageView iv, int imageResourceId) {

        if (iv != null) {
            // Any resource type other than drawable is parsed as SVG, so a non-SVG raw resource
            // fails in the parser.
            String resType = iv.getResources().getResourceTypeName(
                    imageResourceId);
            if ("drawable".equalsIgnoreCase(resType))
                iv.setImageResource(imageResourceId);
            else {
                SVG svgImage = SVGParser.getSVGFromResource(iv.getResources(),
                        imageResourceId);
                iv.setImageDrawable(svgImage.createPictureDrawable());
            }
        }

    }

    /**
     * Asynchronously load the image from url.
     *
     * @param iv {@link ImageView}
     * @param imageUrl image URL
     */
    public void loadImage(final ImageView iv, String imageUrl) {
        loadImage(iv, imageUrl, null, null, 0, 0, 0);
    }

    /**
     * Asynchronously load the image from url.
     *
     * @param iv {@link ImageView}
     * @param imageUrl image URL
     * @param callback {@link ImageLoaderCallback}
     */
    public void loadImage(final ImageView iv, String imageUrl, ImageLoaderCallback callback) {
        loadImage(iv, imageUrl, callback, null, 0, 0, 0);
    }

    /**
     * Asynchronously load the image from url.
     *
     * @param iv {@link ImageView}
     * @param imageUrl image URL
     * @param fallbackResourceId resource ID of image which will be set to
     *            {@link ImageView} if the image was not loaded successfully
     */
    public void loadImage(final ImageView iv, String imageUrl,
            int fallbackResourceId) {
        loadImage(iv, imageUrl, null, null, 0, 0, fallbackResourceId);
    }

    /**
     * Asynchronously load the image from url.
     *
     * @param iv {@link ImageView}
     * @param imageUrl image URL
     * @param preset preset bitmap to display before actual resource is loading
     * @param animId resource ID of animation that to run when new bitmap is
     *            set. Fade-in for network loads by default.
     */
    public void loadImage(final ImageView iv, String imageUrl, Bitmap preset,
                          int animId) {
        loadImage(iv, imageUrl, null, preset, 0, animId, 0);
    }

    /**
     * Asynchronously load the image from url.
     *
     * @param iv {@link ImageView}
     * @param imageUrl image URL
     * @param callback {@link ImageLoaderCallback} notifies the caller
     *            that image was loaded successfully
     * @param placeHolderResId resource ID to display while image is loading
     */
    public void loadImage(final ImageView iv, String imageUrl,
            final ImageLoaderCallback callback, int placeHolderResId) {
        loadImage(iv, imageUrl, callback, null, placeHolderResId, 0, 0);
    }

    /**
     * Load image with defined properties.
     *
     * @param iv
     * @param imageUrl
     * @param callback
     * @param preset
     * @param placeHolderResId
     * @param animId
     * @param fallbackResourceId
     */
    private void loadImage(final ImageView iv, String imageUrl,
                           final ImageLoaderCallback callback, Bitmap preset, int placeHolderResId,
                           int animId, int fallbackResourceId) {

        if (iv != null) {

            if (imageUrl != null) {

                AQuery aq = new AQuery(iv).id(iv); // id() sets the cache policy, which AQuery 0.25.9 leaves null until then

                // The extension test ignores case but sees query strings, so "a.svg?x=1" goes the
                // bitmap path.
                if (imageUrl.toLowerCase().endsWith(EXTENSION_SVG)) {

                    // SVG images require separate way to load images
                    loadSvg(iv, imageUrl, callback, preset, placeHolderResId, fallbackResourceId);
                } else {

                    // With a callback AQuery is handed the placeholder, and the preset, animation
                    // and fallback are not used; the caller must handle failure from the status
                    // code.
                    if (callback != null) {

                        BitmapAjaxCallback cb = new BitmapAjaxCallback() {
                            @Override
                            protected void callback(String url, ImageView iv,
                                                    Bitmap bm, AjaxStatus status) {
                                callback.success(url, iv, bm, status.getCode());
                            }
                        };

                        aq.image(imageUrl, true, true, 0, placeHolderResId,
                                cb);
                    } else
                        aq.image(imageUrl, true, true, 0, fallbackResourceId,
                                //If the preset was not provided use the placeholder as the preset.
                                preset == null && placeHolderResId != 0 ?
                                        (((BitmapDrawable)iv.getResources().getDrawable(placeHolderResId)).getBitmap()) : preset,
                                animId == 0 ? AQuery.FADE_IN_NETWORK : animId);

                }

            } else if (fallbackResourceId != 0)
                iv.setImageResource(fallbackResourceId);

        }

    }

    private Bitmap getBitmapFromMemCache(String key) {

        Bitmap bitmap = null;

        synchronized (mSVGCache) {
            bitmap = mSVGCache.get(key);
        }

        return bitmap;
    }

    private void addBitmapToMemCache(String key, Bitmap bitmap) {

        // An entry already cached for the key is kept, not replaced.
        if (getBitmapFromMemCache(key) == null && bitmap != null)
            synchronized (mSVGCache) {
                mSVGCache.put(key, bitmap);
            }

    }

    /**
     * Load SVG from the given image URL.
     *
     * @param iv {@link ImageView}
     * @param imageUrl image URL
     * @param callback {@link ImageLoaderCallback} notifies the caller that
     *            image was loaded successfully
     * @param placeHolderResId
     */
    private void loadSvg(final ImageView iv, String imageUrl,
                         ImageLoaderCallback callback, Bitmap preset, int placeHolderResId, int fallbackResourceId) {

        // The preset wins over the placeholder while the SVG loads.
        if (preset != null) {
            iv.setImageBitmap(preset);
        } else if (placeHolderResId != 0) {
            iv.setImageResource(placeHolderResId);
        }

        Bitmap siluet = getBitmapFromMemCache(imageUrl);

        if (siluet != null) {

            // A cache hit is delivered right away on the calling thread with status 200.
            notifyImageLoader(callback, iv, imageUrl, siluet, ImageLoaderCallback.STATUS_OK, fallbackResourceId);

            Utils.Log.i(TAG, "loadSvg - loaded from memory: " + imageUrl);

        } else {

            Utils.Log.i(TAG, "loadSvg - creating request: " + imageUrl);

            ImageLoadingRequest request = new ImageLoadingRequest(iv, callback, fallbackResourceId);

            // Checking and adding under one lock ensures only the first request for a URL starts a
            // task.
            synchronized (mRequestsList) {

                if (mRequestsList.containsKey(imageUrl)) {

                    Utils.Log.i(TAG, "loadSvg - adding to exist queue: " + imageUrl);

                    mRequestsList.get(imageUrl).add(request);

                } else {

                    Utils.Log.i(TAG, "loadSvg - creating queue and running network request: " + imageUrl);

                    List<ImageLoadingRequest> requestQueue = new ArrayList<ImageLoadingRequest>();

                    requestQueue.add(request);

                    mRequestsList.put(imageUrl, requestQueue);

                    SVGWorkerTask svgWorkerTask = new SVGWorkerTask();

                    svgWorkerTask.execute(imageUrl);
                }

            }

        }

    }

    private void notifyRequests(String imageUrl, Bitmap image,
                                int statusCode) {

        synchronized (mRequestsList) {

            // Runs on the main thread after the task, so all views are touched from the UI thread.
            List<ImageLoadingRequest> requestQueue = mRequestsList.get(imageUrl);

            for (ImageLoadingRequest request : requestQueue) {

                notifyImageLoader(request.getCallback(), request.getImageView(), imageUrl, image,
                        statusCode, request.getFallbackResId());

            }

            // Removing the key lets the next request for this URL download again, which matters
            // after a failure since failures are not cached.
            mRequestsList.remove(imageUrl);
        }

    }

    private void notifyImageLoader(ImageLoaderCallback callback,
                                   ImageView imageView, String imageUrl, Bitmap image, int statusCode, int fallbackResId) {

        // A collected view means no one is notified, even if its callback is still alive.
        if (imageView != null) {

            // On failure the callback is never called; only the fallback is shown.
            if (image == null) {

                if (fallbackResId != 0)
                    imageView.setImageResource(fallbackResId);

            } else {

                if (callback == null) {

                    BitmapDrawable bitmapDrawable = new BitmapDrawable(
                            imageView.getResources(), image);

                    imageView.setImageDrawable(bitmapDrawable);

                    // Software layers are turned on from API 11; with a callback the caller sets
                    // up the view itself.
                    if (Build.VERSION.SDK_INT >= 11)
                        imageView.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

                    imageView.setVisibility(View.VISIBLE);

                } else {

                    callback.success(imageUrl, imageView, image, statusCode);
                }
            }
        }

    }

    /**
     * Create siluet for SVG image. Siluet is a Bitmap that keeps the alpha
     * channel of the image while every visible pixel is painted white, so
     * the color is left to the caller.
     *
     * @param svg - parsed SVG image.
     */
    private Bitmap createSiluet(SVG svg) {

        Bitmap bitmap = null;

        if (svg != null) {

            Drawable svgDrawable = svg.createPictureDrawable();
            int width = svgDrawable.getIntrinsicWidth();
            int height = svgDrawable.getIntrinsicHeight();

            bitmap = Bitmap.createBitmap(width, height,
                    Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(bitmap);

            // The picture is drawn at its intrinsic size with no scaling, so the bitmap matches
            // the SVG's declared size.
            canvas.drawPicture(svg.getPicture());

            for (int i = 0; i < width; ++i)
                for (int j = 0; j < height; ++j) {

                    int color = bitmap.getPixel(i, j);
                    // Color.TRANSPARENT is 0, so only fully blank pixels are skipped; every other
                    // pixel becomes white with its alpha kept, such as 0x80FF0000 becoming
                    // 0x80FFFFFF.
                    if (color != Color.TRANSPARENT) {
                        int alpha = Color.alpha(color);
                        color = Color.argb(alpha, 255, 255, 255);
                        bitmap.setPixel(i, j, color);
                    }
                }

        }

        return bitmap;

    }


    /**
     * This task downloads the SVG from the URL passed as argument. Usage:
     * task.execute(SVG URL). The SVG is turned into a siluet, cached and
     * delivered to all requests waiting for this URL.
     *
     */
    private class SVGWorkerTask extends AsyncTask<String, Void, Bitmap> {

        private String mImageUrl;

        /**
         * Set to -1 in the constructor, so a request that never gets a response reports -1 rather
         * than 200.
         */
        private int mStatusCode = ImageLoaderCallback.STATUS_OK;

        public SVGWorkerTask() {
            mStatusCode = -1;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            Bitmap bitmap = null;

            // Check is there any input parameters and image url exists
            if (params != null && params.length > 0) {

                mImageUrl = params[0];

                if (mImageUrl != null) {

                    Object siResponse = SyncHttpRequest.http(mImageUrl);

                    if (siResponse != null) {

                        try {

                            if (siResponse instanceof HttpResponse) {

                                HttpResponse httpResponse = (HttpResponse) siResponse;

                                // A non-200 code is passed on with a null bitmap, which shows the
                                // fallback.
                                mStatusCode = httpResponse.getStatusLine().getStatusCode();

                                if (HttpStatus.SC_OK == httpResponse
                                        .getStatusLine().getStatusCode()) {

                                    SVG svg = SVGParser
                                            .getSVGFromInputStream(httpResponse.getEntity()
                                                    .getContent());

                                    bitmap = createSiluet(svg);

                                    // Only successful downloads are cached; a null silhouette is
                                    // skipped by the cache method.
                                    addBitmapToMemCache(mImageUrl, bitmap);
                                }

                            }

                        } catch (IOException e) {

                        }

                    }
                }
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);

            // A thrown IOException leaves a null result, so waiting requests still get notified
            // and the queue is cleared.
            notifyRequests(mImageUrl, result, mStatusCode);
        }


    }

}
