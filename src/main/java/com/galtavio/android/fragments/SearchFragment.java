/*
 * Builds the search screen: quick-pick category and tag rows, plus a form with query text, tags,
 * item type, sort order and maturity rating. initViewAfterLoading wires the widgets and their
 * choice lists, restores the last saved search through loadFragmentData, and asks the server for
 * top tags. When that result arrives in onResultProcess, its rows are appended below the built-in
 * ones. Tapping a tagged row and submitting the form both end in popBackStackUntilRoot, with the
 * chosen search values passed as name/value pairs.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bridanex.ads.util.UtilSettings;
import com.galtavio.android.R;
import com.galtavio.android.controls.TextBox;
import com.galtavio.android.dataholders.Enums;
import com.galtavio.android.dataholders.enums.ItemType;
import com.galtavio.android.dataholders.enums.RatingType;
import com.galtavio.android.remoting.Communicator;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class SearchFragment extends BaseFragment implements View.OnClickListener, IRemoteCallback {

	/**
	 * Adds the submit action id to the inherited mActions list; onPrepareOptionsMenu then relabels
	 * that item with the search string.
	 */
	public SearchFragment() {
		mActions.add(R.id.bar_submit);
	}

	@Override
	public void setArguments(Bundle arguments) {
		super.setArguments(arguments);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.findItem(R.id.bar_submit).setTitle(R.string.search);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_search, container, false);
		initViewAfterLoading(v);
		return v;
	}
	
	/**
	 * Order matters here: each combo gets its data source before setComboId. The defaults chosen
	 * here are item type 0, Popularity and the account's top maturity; they are only fallbacks
	 * that loadFragmentData overwrites with saved values where present.
	 */
	public View initViewAfterLoading(View v) {
		txtSearchCategories = (TextView) v.findViewById(R.id.txtSearchCategories);
		llSearchCategories = (LinearLayout) v.findViewById(R.id.llSearchCategories);
		txtSearchTopTags = (TextView) v.findViewById(R.id.txtSearchTopTags);
		llSearchTopTags = (LinearLayout) v.findViewById(R.id.llSearchTopTags);
		llSearchCustom = (LinearLayout) v.findViewById(R.id.llSearchCustom);
		txtSearchQuery = (TextBox) v.findViewById(R.id.txtSearchQuery);
		txtSearchQuery.initClearButton();
		txtSearchTags = (TextBox) v.findViewById(R.id.txtSearchTags);
		txtSearchTags.initClearButton();
		
		txtSearchItemType = (TextBox) v.findViewById(R.id.txtSearchItemType);
		txtSearchOrderBy = (TextBox) v.findViewById(R.id.txtSearchOrderBy);
		
		txtSearchItemType.setDataSource(ItemType.generateList(true));
		txtSearchItemType.setComboFocusable(false);
		txtSearchItemType.setComboId(0);
		
		txtSearchOrderBy.setDataSource(
			Enums.SortOrder.Popularity, "Sort by Popularity",
			Enums.SortOrder.Newest, "Sort by Newest",
			Enums.SortOrder.Oldest, "Sort by Oldest",
			Enums.SortOrder.Featured, "Sort by Featured Date");
		txtSearchOrderBy.setComboFocusable(false);
		txtSearchOrderBy.setComboId(Enums.SortOrder.Popularity);
		
		txtSearchRatingType = (TextBox) v.findViewById(R.id.txtSearchRatingType);
		// Maturity choices are built from the logged-in account's RatingTypeFrom and RatingTypeTo
		// bounds, and the upper bound is preselected.
		LinkedHashMap<String, Object> maturity = RatingType.generateMaturityList(Communicator.getLoginData().RatingTypeFrom, Communicator.getLoginData().RatingTypeTo);
		txtSearchRatingType.setDataSource(maturity);
		txtSearchRatingType.setComboId(Communicator.getLoginData().RatingTypeTo);

		// Passes this fragment as the callback; the parsed top tags are later handled in
		// onResultProcess.
		Communicator.inst.facadeTagsSelectTop(this);
		
		loadFragmentData();
		return v;
	}
	
	/**
	 * Adds the fixed category and tag rows, then restores the last search from saved settings. A
	 * stored item type or sort order is applied only when greater than zero, so 0 keeps the
	 * defaults from initViewAfterLoading.
	 */
	public void loadFragmentData() {
		for (String cat : SearchCategories) {
			View v = inflateListItemNew(llSearchCategories, cat, "");
			v.setOnClickListener(this);
		}
		for (String tag : SearchTags) {
			View v = inflateListItemNew(llSearchTopTags, tag, "");
			v.setOnClickListener(this);
		}

		String searchQuery = UtilSettings.loadSettingsString(getBaseActivity(), "KEY_ITEMLIST_QUERY");
		txtSearchQuery.setText(searchQuery);
		
		String searchTags = UtilSettings.loadSettingsString(getBaseActivity(), "KEY_ITEMLIST_TAGS");
		txtSearchTags.setText(searchTags);
		
		Integer searchTypeId = UtilSettings.loadSettingsInt(getBaseActivity(), "KEY_ITEMLIST_ITEMTYPEID");
		if (searchTypeId > 0)
			txtSearchItemType.setComboId(searchTypeId);

		Integer searchOrderId = UtilSettings.loadSettingsInt(getBaseActivity(), "KEY_ITEMLIST_ORDERBY");
		if (searchOrderId > 0)
			txtSearchOrderBy.setComboId(searchOrderId);

		int prefMaturity = UtilSettings.loadSettingsInt(getBaseActivity(), "KEY_ITEMLIST_MATURITY");
		// A saved maturity is used only if it is non-zero and strictly below the account's
		// RatingTypeTo; otherwise the account maximum is selected. With RatingTypeTo 3, a saved 2
		// gives 2, while a saved 0, 3 or 5 gives 3.
		if (prefMaturity != 0 && prefMaturity < Communicator.getLoginData().RatingTypeTo)
			txtSearchRatingType.setComboId(prefMaturity);
		else
			txtSearchRatingType.setComboId(Communicator.getLoginData().RatingTypeTo);
	}
	
	@Override
	public void onResultProcess(RemoteCallHolder rch) {
		if (rch.method == "Facade/TagsSelectTop") {
			// parsedResult holds the ArrayList<String> that facadeTagsSelectTop asked executeCall
			// to parse.
			ArrayList<String> topTags = (ArrayList<String>) rch.parsedResult;
			for (String tag : topTags) {
				View v = inflateListItemNew(llSearchTopTags, tag, "");
				// Each server tag gets a view tag like "Newest - cats", so onClick searches that
				// tag sorted by newest, with no item type.
				v.setTag("Newest - " + tag);
				v.setOnClickListener(this);
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// Rows without a view tag are ignored. The tag is split on " - " into a kind word and an
		// optional tag name: "Images - funny" gives ItemType.Image, orderBy 0 and tags "funny".
		// "Newest - cats" gives itemTypeId 0, orderBy Newest and tags "cats". A tag with no
		// separator leaves tags null.
		if (v.getTag() != null) {
			String[] parts = ((String) v.getTag()).split(" - ");
			int itemTypeId = 0;
			if (parts[0].equalsIgnoreCase("Images")) {
				itemTypeId = ItemType.Image; 
			} else if (parts[0].equalsIgnoreCase("Links")) {
				itemTypeId = ItemType.Link; 
			} else if (parts[0].equalsIgnoreCase("Posts")) {
				itemTypeId = ItemType.Post; 
			}
			int orderBy = 0;
			if (parts[0].equalsIgnoreCase("Newest")) {
				orderBy = Enums.SortOrder.Newest;
			} else if (parts[0].equalsIgnoreCase("Newest")) {
				orderBy = Enums.SortOrder.Newest;
			} else if (parts[0].equalsIgnoreCase("Oldest")) {
				orderBy = Enums.SortOrder.Oldest;
			} else if (parts[0].equalsIgnoreCase("Featured")) {
				orderBy = Enums.SortOrder.Featured;
			}
			String tags = null;
			if (parts.length > 1) { 
				tags = parts[1];
			}
			// itemTypeId and orderBy stay 0 when the kind word matches none of the cases above.
			getBaseActivity().popBackStackUntilRoot(null, "tags", tags, "itemTypeId", itemTypeId, "orderBy", orderBy);
		}
	}
	
	@Override
	public boolean onOptionsItemSelectedProcess(MenuItem item) {
		// Handles only the submit action and returns true for it whether or not validation passes;
		// every other item returns false.
		if (item.getItemId() == R.id.bar_submit) {
			if (validateForm()) {
				String query = txtSearchQuery.getTextString();
				String tags = txtSearchTags.getTextString();
				Integer itemTypeId = (Integer) txtSearchItemType.getTextComboId();
				Integer orderBy = (Integer) txtSearchOrderBy.getTextComboId();
				Integer maturityRating = (Integer) txtSearchRatingType.getTextComboId();
				// Unlike a row tap, submit also passes the free-text query and the maturity
				// rating.
				getBaseActivity().popBackStackUntilRoot(null, 
						"query", query,
						"tags", tags,
						"itemTypeId", itemTypeId,
						"orderBy", orderBy,
						"maturityRating", maturityRating
				);
			}
		} else return false;
		return true;
	}

	private boolean validateForm() {
		TextBox.IsValid = true;
		return TextBox.IsValid;
	}
	
	/**
	 * SearchTags entries use the "Kind - tag" form that onClick splits on " - ".
	 */
	public static String[] SearchCategories = { "Popular", "Newest", "Images", "Links", "Posts" };
	public static String[] SearchTags = { "Images - wallpaper", "Images - funny", "Images - cool", "Links - fail", "Links - cool", "Links - useful", "Posts - faq", "Posts - forum", "Posts - fml", "Posts - question" };

	private LinearLayout llSearchCategories;
	private LinearLayout llSearchTopTags;
	private LinearLayout llSearchCustom;
	private TextView txtSearchCategories;
	private TextView txtSearchTopTags;

	private TextBox txtSearchQuery, txtSearchTags, txtSearchItemType, txtSearchOrderBy, txtSearchRatingType;
}
