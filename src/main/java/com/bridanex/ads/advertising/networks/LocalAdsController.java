/*
 * Shows a house banner from locally cached ad data instead of a remote network. loadBannerAd looks
 * up the "small1" item in the static AdCacher and decodes its image once into a static Bitmap
 * shared by all instances. It shows that bitmap in the ImageView built by init and opens the
 * item's link on tap. A static user count lets onDestroy recycle the bitmap only when the last
 * instance showing it goes, and a load reports success whenever a cacher is set, failure
 * otherwise.
 */
package com.bridanex.ads.advertising.networks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bridanex.ads.advertising.AdNetworkBase;
import com.bridanex.ads.advertising.IAdController;
import com.bridanex.ads.configuration.AdItem;
import com.bridanex.ads.configuration.AdsCacherOneItem;
import com.bridanex.ads.util.UtilFunctions;

public class LocalAdsController extends AdNetworkBase {
	/**
	 * Must be assigned before loadBannerAd; while it is null every load reports onAdFail.
	 */
	public static AdsCacherOneItem AdCacher;
	
	private ImageView _adImageView;
	/**
	 * Records whether this instance has counted itself in _adBitmapUsers, so repeated loads add it
	 * once and onDestroy removes it once.
	 */
	private boolean _imageSet;
	private static Bitmap _adBitmap;	
	/**
	 * The instances showing _adBitmap. The last one destroyed recycles it.
	 */
	private static int _adBitmapUsers;
	
	public LocalAdsController(int adIndex, int percRangeFrom, int percRangeTo, IAdController ctrl) {
		super(adIndex, percRangeFrom, percRangeTo, ctrl);
	}

	@Override
	public void init(Activity ctx, ViewGroup bannerHolder) {
		if(_adImageView == null){
			_adImageView = new ImageView(ctx);
			_adImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			bannerHolder.addView(_adImageView);
		}
	}
	
	@Override
	public void loadBannerAd() {
		if(AdCacher != null){
			final AdItem item = AdCacher.getAdItem("small1");
			if(item != null){
				if(!_imageSet){
					// Decodes only the first time; later instances reuse the same bitmap.
					if(_adBitmap == null)
						_adBitmap = UtilFunctions.openBitmap(item.imageSrcLocalPath());
					_adImageView.setImageBitmap(_adBitmap);
					_adBitmapUsers++;
					_adImageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(item.link));
							v.getContext().startActivity(i);
						}
					});
					_imageSet = true;
				}
			}
			// Reached even when "small1" is missing, so an empty image view still counts as a
			// success.
			onAdSuccess();
		}else
			onAdFail();
	}

	@Override
	public void show() {
		_adImageView.setVisibility(View.VISIBLE);
	}

	@Override
	public void hide() {
		_adImageView.setVisibility(View.GONE);
	}
	
	@Override
	public void loadFullScreenAd(Activity ctx) {
	}

	@Override
	public void onDestroy() {
		// The view's drawable is cleared before the shared bitmap may be recycled below.
		if(_adImageView != null)
			_adImageView.setImageDrawable(null);
		_adImageView = null;
		if(_imageSet)
			_adBitmapUsers--;
		
		// With two loaded instances the count is 2; destroying the first leaves 1 and keeps the
		// bitmap, and destroying the second reaches 0 and recycles it.
		if(_adBitmap != null && _adBitmapUsers == 0){
			_adBitmap.recycle();
			_adBitmap = null;
		}
		
		_imageSet = false;
		_ctrl = null;
	}
}
