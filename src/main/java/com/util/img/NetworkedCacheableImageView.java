package com.util.img;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

/**
 * Shows a URL's image from the memory cache at once. Otherwise it checks the other cache levels or
 * downloads on a background thread.
 */
public class NetworkedCacheableImageView extends CacheableImageView {
    
    public static boolean DEBUG = false;
    
    
    /**
     * Holds the view weakly so a pending download does not keep a discarded view alive.
     */
    private static class ImageUrlAsyncTask extends AsyncTask<String, Void, CacheableBitmapDrawable> {
        
        private final BitmapLruCache mCache;
        private final WeakReference<NetworkedCacheableImageView> mImageViewRef;
        
        private final BitmapFactory.Options mDecodeOpts; 

        ImageUrlAsyncTask(NetworkedCacheableImageView imageView, BitmapLruCache cache, BitmapFactory.Options decodeOpts) {
            mCache = cache;
            mImageViewRef = new WeakReference<NetworkedCacheableImageView>(imageView);
            mDecodeOpts = decodeOpts;
        }
        
        @Override
        protected CacheableBitmapDrawable doInBackground(String... params) {
            try {
                // Skip the cache lookup and download if the view is already gone.
                if (mImageViewRef.get() == null) {
                    // The View no longer exists
                    return null;
                }
                
                final String url = params[0];
                
                // Now we're not on the main thread we can check all caches
                CacheableBitmapDrawable result = mCache.get(url, mDecodeOpts);
                
                if (result == null) {
                    if (DEBUG) Log.d("ImageUrlAsyncTask", "Downloading: " + url);
                    
                    // The bitmap isn't cached so download from the web
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    InputStream is = new BufferedInputStream(conn.getInputStream());
                    
                    // Add to cache
                    result = mCache.put(url, is, mDecodeOpts);
                } else {
                    if (DEBUG) Log.d("ImageUrlAsyncTask", "Got from Cache: " + url);
                }
                
                return result;
            } catch (IOException e) {
                // Failures give a null result, which clears the view in onPostExecute.
                Log.e("ImageUrlAsyncTask", e.toString());
            }
            return null;
        }
        
        @Override
        protected void onPostExecute(CacheableBitmapDrawable result) {
            super.onPostExecute(result);
            
            // The view may have been collected while the task ran.
            NetworkedCacheableImageView iv = mImageViewRef.get();
            if (iv != null) {
                iv.setImageDrawable(result);
            }
        }
        
    }
    
    private final BitmapLruCache mCache;

    private ImageUrlAsyncTask mCurrentTask;
    
    public NetworkedCacheableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCache = MemoryImageView.getBitmapCache();
    }
    
    private int mExpandToWidth;

    /**
     * Shows the image this wide, its height following its aspect ratio.
     */
    public void setExpandToWidth(int width) {
        mExpandToWidth = width;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();
        if (mExpandToWidth > 0 && d != null && d.getIntrinsicWidth() > 0) {
            setMeasuredDimension(mExpandToWidth, mExpandToWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth());
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
    
    /**
     * @param url - The URL of the image that will be retrieved from the cache or
     *            downloaded
     */
    public boolean loadImage(String url, boolean fullSize) {
        // cancel(false) lets a running download finish, but AsyncTask then skips onPostExecute. An
        // older URL therefore never replaces a newer one.
        if (mCurrentTask != null) {
            // Cancel any pending task
            mCurrentTask.cancel(false);
        }

        // Check the memory cache
        CacheableBitmapDrawable result = mCache.getFromMemoryCache(url);
        
        if (result != null) {
            // The cache has it, so just display it
            setImageDrawable(result);
            // True only when the image was shown immediately. False means it arrives later, or not
            // at all.
            return true;
        } else {
            // Memory Cache doesn't have the URL, do threaded request...
            setImageDrawable(null);
            
            // When not loading full size, decode as if the source had a fixed density of 320 dpi
            BitmapFactory.Options decodeOpts = null;
            
            // Null options decode at the source's own density.
            if ( !fullSize ) {
            	decodeOpts = new BitmapFactory.Options();
            	decodeOpts.inDensity = DisplayMetrics.DENSITY_XHIGH;
            }
            
            mCurrentTask = new ImageUrlAsyncTask(this, mCache, decodeOpts);
            
            // From API 11, execute() runs tasks one at a time, so the SDK11 path is used there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                SDK11.executeOnThreadPool(mCurrentTask, new String[]{url});
            } else {
                mCurrentTask.execute(url);
            }
        }
        
        return false;
    }

}
