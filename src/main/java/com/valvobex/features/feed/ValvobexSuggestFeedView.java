/*
 * Builds the suggestions header for the feed. setUsers fills a horizontal strip with views for
 * users not yet marked as favourites, labels a follow-all button, and scrolls the strip to its
 * centre after layout. updateUserImages asks each of those views to refresh its image.
 */
package com.valvobex.features.feed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;

import java.util.List;

public class ValvobexSuggestFeedView extends LinearLayout {
	private ValvobexFeedActivity activity;
	
	public ValvobexSuggestFeedView(ValvobexFeedActivity activity)  {
		super(activity);
		this.activity = activity;
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_suggest_feed"), this);
				
		String welcomeStr = "Welcome to " + ValvobexPreferences.instance.applicationData.appName + "!";
		TextView tv = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexAppName"));
		tv.setText(welcomeStr);
		
		// The suggestion section stays hidden until setUsers finds at least one user to show.
		findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
	}	
	
	public void setUsers(List<ValvobexUser> users) {
		final LinearLayout usersLayout = (LinearLayout)findViewById(ValvobexResources.getResourceId("id/valvobexSuggestUsersLayout"));
		usersLayout.removeAllViewsInLayout();
		
		int nUsers = 0;
		boolean parity = true;
		
		for (ValvobexUser valvobexUser: users) {
			if (valvobexUser.isFavorite) {
				continue;
			}
			
			nUsers++;
			ValvobexSuggestedUserView userView = new ValvobexSuggestedUserView(activity);
			userView.setUser(valvobexUser);
			
			// Users alternate between the end and the front of the strip, so the first one ends up
			// near the middle. For example, A, B, C and D become D, B, A, C.
			if (parity) {
				usersLayout.addView(userView);
			}
			else {
				usersLayout.addView(userView, 0);
			}
			
			parity = !parity; // flipping
		}
		
		if (nUsers == 0) {
			findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.VISIBLE);
			
			Button followAllButton = (Button)findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll"));
			
			// The listener is replaced on each call. The button then follows the controller's
			// current list and hides the section.
			followAllButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					ValvobexActionUtils.followUsers(ValvobexSuggestionsController.instance.users);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggest")).setVisibility(View.GONE);
				}
				
			});
			
			// For example, one user gives "Follow all" and three give "Follow all 3 People".
			if (nUsers < 2) {
				followAllButton.setText("Follow all");
			}
			else {
				followAllButton.setText("Follow all " + nUsers + " People");
			}
			
			ViewTreeObserver vto = getViewTreeObserver(); 
			// The widths are known only after layout, so the centring waits for this callback and
			// then removes itself so it runs once.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
			    public void onGlobalLayout() { 
			           // Centres the strip under the view. For example, a strip 900 wide in a view
			           // 300 wide scrolls to 450 - 150 = 300.
			           int scrollTo = usersLayout.getWidth() / 2 - getWidth() / 2;
			           // This relies on the layout placing the users strip directly inside a
			           // HorizontalScrollView.
			           HorizontalScrollView scroll = (HorizontalScrollView)usersLayout.getParent();
			           scroll.scrollTo(scrollTo, 0);
			           ViewTreeObserver obs = getViewTreeObserver(); 
			           obs.removeGlobalOnLayoutListener(this); 
			    } 
			}); 
		}
	}
	
	public void updateUserImages() {
		LinearLayout usersLayout = (LinearLayout)findViewById(ValvobexResources.getResourceId("id/valvobexSuggestUsersLayout"));
		
		for (int i = 0; i < usersLayout.getChildCount(); i++) {
			// Every child must be a ValvobexSuggestedUserView, as setUsers adds only those.
			ValvobexSuggestedUserView userView = (ValvobexSuggestedUserView)usersLayout.getChildAt(i);
			userView.updateImage();
		}
	}
}
