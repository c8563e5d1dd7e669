/*
 * Shows bitmaps from drawable resources or content URIs through one shared memory-only cache built
 * on first use. Each setter builds a string key, shows the cached drawable on a hit, and on a miss
 * decodes the bitmap, stores it and reads back the cache's wrapper drawable. Decoding picks a
 * power-of-two sample size from the target width.
 */
package com.util.img;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import java.io.InputStream;

import uk.co.senab.bitmapcache.BitmapLruCache;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;
import uk.co.senab.bitmapcache.CacheableImageView;

public class MemoryImageView extends CacheableImageView {

	/**
	 * Fallback width when the view has not been laid out yet (getWidth() returns 0); this class
	 * reads it but never assigns it.
	 */
	public static int mScreenWidth;
	public static int mScreenHeight;
	public static boolean mDownsampleImages;
	/**
	 * Zero leaves BitmapFactory's default sample size; resource decodes that downsample replace it
	 * with the computed scale.
	 */
	public static int defaultInSampleSize;
	private static BitmapLruCache mCache;
	private static Object _syncLock = new Object();
	

	/**
	 * Must run only once, under _syncLock via getBitmapCache, because it replaces the shared cache
	 * and sets the downsample flag.
	 */
	private static void initBitmapCache() {
		BitmapLruCache.Builder builder = new BitmapLruCache.Builder(); 

		builder.setMemoryCacheEnabled(true)
			   .setMemoryCacheMaxSizeUsingHeapSize(0.35f);
		
		mCache = builder.build();
		
		long maxMemory = Runtime.getRuntime().maxMemory();
		Log.d("maxMemory", "maxMemory: " + maxMemory);
		//Return the maximum amount of memory that the virtual machine will attempt to use, 
		// measured in bytes. 
		if(maxMemory < 40000000)
		{
			Log.d("MemoryImageView", "Images will be downsampled");
			mDownsampleImages = true;
		}
		
	}
	
	/**
	 * Lazily creates the shared cache; the second null check inside the lock stops two threads
	 * that both saw null from building it twice.
	 */
	public static BitmapLruCache getBitmapCache() {
		if(mCache == null) {
			synchronized (_syncLock) {
				if(mCache == null)
					initBitmapCache();
			}
		}
		
		return mCache;
	}
	
	public MemoryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	protected void onDetachedFromWindow(){

        super.onDetachedFromWindow();
    }
	
	
	@Override
	public void setImageResource(int resId) {
		int width = this.getWidth();
		if (width==0)
			 width = mScreenWidth;
		setImageResource(resId, width);
	}
	
	public void setImageResource(int resId, int maxWidth) {

		// The key joins the id and the resource name, e.g. 12-com.app:drawable/logo, so resource
		// entries do not collide with the uri- keys.
		String url = new StringBuilder().append(resId).append("-").append(getResources().getResourceName(resId)).toString();
		CacheableBitmapDrawable wrapper = getBitmapCache().getFromMemoryCache(url);
		
		if (wrapper == null) {

			Bitmap bitmap = getBitmap(resId, maxWidth);

			getBitmapCache().put(url, bitmap);
			// Read back after put because the view needs the cache's wrapper drawable rather than
			// the raw bitmap.
			wrapper = getBitmapCache().getFromMemoryCache(url);

		}
		super.setImageDrawable(wrapper);
	}
	
	
	@Override
	public void setImageURI(Uri imageUri) {
		int width = this.getWidth();
		if (width==0)
			 width = mScreenWidth;
		setImageURI(imageUri, width);
	}
	
	/**
	 * This method defines a placeholder URL (in the cache) for a bitmap coming from anywhere in the system
	 */
	public void setImageURI(Uri imageUri, int maxWidth) {

		
		String url = "uri-"+imageUri.toString();
		CacheableBitmapDrawable wrapper = getBitmapCache().getFromMemoryCache(url);
		
		if (wrapper == null) {

			// A null bitmap skips the put, so wrapper stays null and the view is cleared.
			Bitmap bitmap = decodeImageForMaxSize(imageUri, maxWidth);

			if ( bitmap != null )
			{
				getBitmapCache().put(url, bitmap);
				wrapper = getBitmapCache().getFromMemoryCache(url);
			}
		}

		super.setImageDrawable(wrapper);
	}
	


    @Override
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
    	
    	// Setting a bitmap directly is not supported; fail on purpose
    	String url = null;
		url.toString();
    }
    
  	private BitmapFactory.Options getOptions(){
        BitmapFactory.Options o = new BitmapFactory.Options();
      
        if (defaultInSampleSize!=0)
        	o.inSampleSize = defaultInSampleSize;
        return o;
  	}
  	
    

  	
  	public CacheableBitmapDrawable getCacheableDrawable()
  	{
  		return (CacheableBitmapDrawable)this.getDrawable();
  	}
	
	private Bitmap getBitmap(int resID, int maxWidth) {
		BitmapFactory.Options o = getOptions();
		
		if(mDownsampleImages && mScreenWidth > 0 && mScreenHeight > 0) {
			
	        o.inJustDecodeBounds = true;
	        // The bounds-only pass fills outWidth and outHeight without allocating pixels.
	        BitmapFactory.decodeResource( this.getResources(), resID, o);

	        //Find the correct scale value. It should be the power of 2.
	        o.inJustDecodeBounds = false;
	        int width_tmp = o.outWidth, height_tmp = o.outHeight;
	        int scale = 1;

	 
		// Halves until either side divided by 1.6 drops below maxWidth: 2000x1500 with maxWidth
		// 480 gives 1250/937.5, then 625/468.75, so scale is 2.
		while (!((width_tmp / 1.6) < maxWidth || (height_tmp / 1.6) < maxWidth)) {
		   width_tmp /= 2;
		   height_tmp /= 2;
		   scale *= 2;
		}
	
	        o.inSampleSize = scale;
		}
 
        return BitmapFactory.decodeResource( this.getResources(), resID, o);
	}
	
	public Bitmap decodeImageForMaxSize(Uri imageUri, int maxWidth) {

            Bitmap b = null;
            try {
                // Decode image size only
            	InputStream is = getContext().getContentResolver().openInputStream(imageUri);
            	if (is==null)
            		return null;
            	
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // This pass consumes the stream, so a second stream is opened for the real decode.
                BitmapFactory.decodeStream(is, null, o);


    
                //Find the correct scale value. It should be the power of 2.
                
                int width_tmp = o.outWidth, height_tmp = o.outHeight;
                int scale = 1;
    
     
	         // A maxWidth of 0 (width and screen width not known yet) decodes at full size.
	         while (maxWidth > 0 && !((width_tmp / 1.6) < maxWidth || (height_tmp / 1.6) < maxWidth)) {
	 		   width_tmp /= 2;
	 		   height_tmp /= 2;
	 		   scale *= 2;
	         }

 
	    is.close();
         
	    is = getContext().getContentResolver().openInputStream(imageUri);
	    
	    BitmapFactory.Options o2 = new BitmapFactory.Options();
	    o2.inSampleSize = scale;
	    b = BitmapFactory.decodeStream(is, null, o2);         
	    is.close();

      
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while opening or decoding is logged and reported as null, which
            // setImageURI treats as nothing to show.
            return null;
        }

        return b;

    }
	
}
