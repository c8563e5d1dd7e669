/*
 * Loads a vertically scrolling list page by page. onCreateView registers as scroll listener and
 * starts the first load. loadListData appends a loading row, blocks further paging with endReached
 * and calls the subclass's loadListDataProcess. When a reply arrives, onResultProcess drops the
 * loading row; the subclass then adds item views through addObjectView and calls afterListLoaded,
 * which advances skipNo and unblocks paging. Reaching the bottom of the scroll view loads the next
 * page, and mDataSource is kept index-aligned with the item views.
 */
package com.galtavio.android.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.galtavio.android.R;
import com.galtavio.android.controls.IScrollViewListener;
import com.galtavio.android.controls.ScrollViewExt;
import com.galtavio.android.remoting.RemoteCallHolder;
import com.galtavio.android.views.BaseView;

import java.util.ArrayList;

public abstract class BaseGenericListFragment extends BaseFragment implements IScrollViewListener {

	/**
	 * This is the child limit that removeExtraObjectViews trims down to.
	 */
	protected int maxScrollItems =  40;
	
	//helper to calculate scrolling
	protected boolean endReached = false;
	/**
	 * skipNo is the item offset for the next page, initialized through the same overridable
	 * skipNoReset used by resetList.
	 */
	protected int skipNo = skipNoReset();
	protected ScrollViewExt svGenericRoot;
	protected LinearLayout llGenericList;
	protected ArrayList<BaseView> mDataSource = new ArrayList<BaseView>();
	
	protected int mStarterId = starterIdReset();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NORMAL, 0);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	protected int skipNoReset()
	{
		return 0;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_generic_list, container, false);
	
		svGenericRoot = (ScrollViewExt) v.findViewById(R.id.svGenericRoot);
		llGenericList = (LinearLayout) v.findViewById(R.id.llGenericList);
		svGenericRoot.setScrollViewListener(this);
		
		loadListData(false);
		return v;
	}
	
	protected void addObjectView(BaseView bv, int insertAt, int id)
	{
		bv.initControls();
		// The first item added with a positive id becomes mStarterId; for example, a first item
		// with id 57 makes getStarterId return 57 until the list is reset.
		if (mDataSource.size() == 0 && id > 0)
			mStarterId = id;
		
		// An insertAt of -1 appends; any other index inserts at that same position in both
		// mDataSource and the layout, keeping them aligned.
		if (insertAt == -1)
		{
			mDataSource.add(bv);
			llGenericList.addView(bv.getViewRoot());
		}
		else
		{
			mDataSource.add(insertAt, bv);
			llGenericList.addView(bv.getViewRoot(), insertAt);
		}
	}
	
	protected int removeExtraObjectViews()
	{
		int outItems = 0;
		// With 45 children and a limit of 40, five views are removed from the top, and each
		// removal scrolls up by that view's height so the visible content stays in place.
		while (llGenericList.getChildCount() > maxScrollItems) {
			outItems++;
			View vl = llGenericList.getChildAt(0);
			int vlHeight = vl.getHeight();
			removeViewAt(0);
			svGenericRoot.scrollBy(0,  -vlHeight);
		}	
		return outItems;
	}
	
	protected void removeViewAt(int i)
	{
		mDataSource.remove(i);
		llGenericList.removeViewAt(i);
	}
	
	protected void removeAllViews()
	{
		llGenericList.removeAllViews();
		mDataSource.clear();
	}
	
	protected BaseView getDataAt(int i)
	{
		// An index past the end returns null instead of throwing.
		return i < mDataSource.size() ? mDataSource.get(i) : null;
	}

	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
			int oldx, int oldy) {
	}

	@Override
	public void onEndReached(ScrollViewExt scrollViewExt) {
		// endReached blocks repeated end-of-scroll events from starting more loads while one is in
		// flight.
		if (!endReached)
		{
			endReached = true;
			Log.d("AppUserNoticeFragment", "End reached, loading after object #: " + skipNo);
			loadListData(true);
		}
	}

	
	@Override
	public void onResultProcess(RemoteCallHolder rch) {
		// This relies on the loading row being the last child, so it has to run before new item
		// views are appended.
		if (llGenericList.getChildCount() > 0)
			llGenericList.removeViewAt(llGenericList.getChildCount() - 1);
	}

	protected void resetList()
	{
		endReached = false;
		skipNo = skipNoReset();
		mStarterId = starterIdReset();
		removeAllViews();
	}
	
	protected void refreshList()
	{
		resetList();
		loadListData(false);
	}

	public void loadListData(boolean scrollToBottom) {
		// Paging is blocked here until afterListLoaded sees a non-empty page.
		endReached = true;
		View v = getActivity().getLayoutInflater().inflate(R.layout.control_loading, llGenericList, false);
		llGenericList.addView(v);
		loadListDataProcess();
		// When paging, the scroll view moves to the new loading row.
		if (scrollToBottom)
			svGenericRoot.scrollTo(v);
	}
	
	//must override this
	protected abstract void loadListDataProcess();
	
	protected void afterListLoaded(ArrayList da)
	{
		// For example, skipNo 20 plus a page of 10 gives 30 and allows another load; an empty page
		// leaves endReached true, so no further pages are requested.
		if (da.size() > 0)
		{
			skipNo += da.size();
			endReached = false;
		}
		else
			endReached = true;
	}

	public int starterIdReset()
	{
		// Integer.MAX_VALUE marks that no starter id has been taken yet.
		return Integer.MAX_VALUE;
	}
	
	protected int getStarterId()
	{
		return mStarterId;
	}
}
