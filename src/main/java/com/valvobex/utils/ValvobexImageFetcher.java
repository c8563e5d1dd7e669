/*
 * Downloads one image on its own thread: run fetches the url, decodes it, optionally rounds its
 * corners and passes the result, along with this fetcher, to the listener. The listener is called
 * on the fetcher's thread, not the UI thread. It gets null when the url is null or empty, or when
 * the download or the decoding fails. userData lets the caller attach its own object to a fetch
 * and read it back in the callback.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ValvobexImageFetcher extends Thread 
{
	protected String url;
	protected ValvobexImageFetcherListener imageFetcherHandler = null;
	@SuppressWarnings("unused")
	protected ImageView imageView = null;
	private Object userData  = null;
	private boolean cancelled = false;
	protected boolean roundCorners;
	
	public ValvobexImageFetcher(String url, ValvobexImageFetcherListener handler, boolean roundCorners)
	{
		this.imageFetcherHandler = handler;
		this.url = url;
		this.roundCorners = roundCorners;
	}
	
	public Object getUserData()
	{
		return this.userData;
	}
	
	public void setUserData(Object obj)
	{
		this.userData = obj;
	}
	
	/** {@inheritDoc} */
    public void run() 
    {
    	Bitmap bitmap = getImageFromWeb();        
        // Rounding is skipped when the download gave no bitmap, so the listener then gets null.
        if(this.roundCorners && bitmap != null)
        {
        	bitmap = ValvobexImageUtils.getRoundedCornerBitmap(bitmap,5);
        }
        handleResponse(bitmap);
    }
	
	protected void handleResponse(Bitmap bitmap)
	{
		(imageFetcherHandler).onImageFetched(this, bitmap);
	}
	
	protected Bitmap getImageFromWeb()
	{
		Bitmap bitmap = null;
		try 
        {
			ValvobexLogger.d("ImageFetcher: " + url);
			if (url != null && ! url.equals("")) 
			{
				URL tmpUrl = new URL(url);
	            URLConnection conn = tmpUrl.openConnection();
	            // Caching is turned off, so each fetch reads the image from the server again.
	            conn.setUseCaches(false);
	            BufferedInputStream bis = 
	                new BufferedInputStream(
	                    conn.getInputStream(), 8192
	                );
	
	            // decodeStream returns null when the data is not an image it can decode.
	            bitmap  = BitmapFactory.decodeStream(bis);
	            bis.close();
			}
		}
		catch (IOException e) 
		{
			ValvobexLogger.e("Cannot get url content for image", e);
		}
        
        return bitmap;
	}
	
	
}
