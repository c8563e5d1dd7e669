/*
 * A view that shows a like image and count for one object id. setLikeObject reads the locally
 * stored liked state and starts getLikes, which disables the button, shows progress and fetches
 * the count, retrying through the handler after 1 s if the request is not sent and after 3 s on
 * error. A click disables the button and sends like or unlike; on success the listener flips
 * isLike, stores it, moves the count by one and redraws. displayLikes posts its work to the
 * handler, which shows the count text and enables the button again.
 */
package com.valvobex;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexLikeButton extends RelativeLayout {
	private LayoutInflater inflater;
	private String objectId;
	private ValvobexLikeObjectType objectType;
	protected boolean isLike;
	private String objectDesc;
	private int numLikes;
	/**
	 * Bound to the constructing thread's looper, normally the UI thread, so posted runnables
	 * update views there.
	 */
	protected Handler handler = new Handler();
	/**
	 * One wrapper serves every click; getLikes builds its own with a different listener.
	 */
	private ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
		
		@Override
		public void onDone() {
			isLike = !isLike;
			ValvobexPreferences.instance.userInfo.setObjectLiked(ValvobexLikeButton.this.getContext(), objectId ,isLike);
			// The count moves by one locally instead of being fetched again.
			if (isLike)
				numLikes++;
			else
				numLikes--;
			displayLikes();
		}
		
		@Override
		public void onError() {
			// The like is unchanged; the button is given back.
			displayLikes();
		}
	});

	public static enum ValvobexLikeObjectType { NONE, IMAGE, VIDEO, POST, OTHER };
	
	public ValvobexLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(getContext());
		ValvobexResources.instance.initResourceIds(getContext());
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_like_button"),
				this);
		
		this.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stays disabled until displayLikes runs from the listener, so no second request
				// is sent meanwhile.
				setEnabled(false);
				setProgressVisibility(true);				
				
				if (isLike) {
					protocolWrapper.unlike(objectId);
				} else {
					protocolWrapper.like(objectId, objectType, objectDesc);
				}
			}
		});
	}
	
	protected void displayLikes() {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				updateLikeImage();
				
				((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"))).setText("" + numLikes);
				setEnabled(true);
				setProgressVisibility(false);
			}
		});
	}

	public void setLikeObject(String objectId) {
		// Type and description stay null; they are passed only when liking.
		setLikeObject(objectId, null, null);
	}
	
	// set the object id for like button
	public void setLikeObject(String objectId, ValvobexLikeObjectType objectType, String objectDesc) {
		this.objectId = objectId;
		this.objectType = objectType;
		this.objectDesc = objectDesc;
		
		// The liked state comes from local preferences, not from the fetched like object.
		isLike = ValvobexPreferences.instance.userInfo.getObjectLiked(objectId);
		getLikes();
	}

	// gets the number of likes
	private void getLikes() {
		setEnabled(false);
		setProgressVisibility(true);
		
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void onError() {
				// Nothing limits the attempts, so fetching repeats until a count arrives.
				retry(3000);
			}
			
			@Override
			public void gotLikes(final ValvobexLikeObject likeObject) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						numLikes = likeObject.numLikes;
						displayLikes();
					}
				});
			}
		});
		
		// A false return means the request was not sent, so the shorter delay is used.
		if (!protocolWrapper.getLikes(objectId)) {
			retry(1000);
		}
		// Shows the stored liked state at once, before the count arrives.
		updateLikeImage();
	}

	private void updateLikeImage() {
		ImageView likeImage = ((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage")));
		if (isLike) {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		} else {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
		}
	}

	private void retry(int millis) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getLikes();
			}
		}, millis);
	}
	
	private void setProgressVisibility(boolean visible) {
		if (visible) {
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.VISIBLE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.GONE);			
		}
	}
}
