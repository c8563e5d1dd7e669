/*
 * Serves as the base for fragments hosted in a BaseActivity, with a focus flag that gates remote
 * results and menu selections. gainingFocus and losingFocus set hasFocus, and onDetach clears it.
 * The final onResult and onOptionsItemSelected forward to onResultProcess and
 * onOptionsItemSelectedProcess only while the fragment is focused, so subclasses override those
 * instead. Before each menu preparation, showActions shows the always-visible items and then the
 * fragment's own mActions. Helper methods read string-encoded bundle values and inflate name/value
 * rows.
 */
package com.galtavio.android.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.galtavio.android.R;
import com.galtavio.android.activities.BaseActivity;
import com.galtavio.android.dataholders.BaseDataHolder;
import com.galtavio.android.remoting.IRemoteCallback;
import com.galtavio.android.remoting.RemoteCallHolder;

import java.util.ArrayList;

public abstract class BaseFragment extends SherlockDialogFragment implements IRemoteCallback {

	public boolean allowBackgroundData;
	public boolean hasFocus;
	protected ArrayList<Integer> mActions = new ArrayList<Integer>();
	protected Integer[] mActionsAlwaysVisible = new Integer[] { R.id.bar_profile, R.id.bar_messages, R.id.bar_shareapp, R.id.bar_settings };
	
	public BaseFragment()
	{
		super();
		// Turning the options menu on is what makes onPrepareOptionsMenu, and through it
		// showActions, run for each fragment.
		setHasOptionsMenu(true);
	}
	
	protected BaseActivity getBaseActivity()
	{
		BaseActivity ba = (BaseActivity) getActivity();
		// The activity is reached through the support action bar's themed context, so this needs
		// the fragment to be attached.
		return (BaseActivity) ba.getSupportActionBar().getThemedContext();
	}
	
	/**
	 * Bundle values are stored as strings: "true" in any case gives true, while any other text or
	 * a missing key gives false.
	 */
	protected static boolean getBoolean(Bundle b, String key)
	{
		boolean value = false;
		String text = b.getString(key);
		if (text != null)
			value = Boolean.parseBoolean(text);
		return value;
	}
	
	/**
	 * A missing key gives 0; non-numeric text makes Integer.parseInt throw NumberFormatException.
	 */
	protected int getInt(Bundle b, String key)
	{
		int value = 0;
		String text = b.getString(key);
		if (text != null)
			value = Integer.parseInt(text);
		return value;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// These run before super.onDetach while the activity is still reachable; clearing focus
		// makes late remote results get dropped.
		getBaseActivity().loadingEnded();
		losingFocus(getBaseActivity());
		super.onDetach();
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	    super.onPrepareOptionsMenu(menu);
	    showActions(getBaseActivity());
	}
	
	public void showActions(BaseActivity act)
	{
		// Items are shown only when menuHideAllItems returns true.
		if (!act.menuHideAllItems())
			return;
		// The shared items are shown first, then the fragment-specific actions added to mActions.
		if (mActionsAlwaysVisible != null)
			act.menuItemsVisibility(true, mActionsAlwaysVisible);
		if (mActions.size() > 0)
			act.menuItemsVisibility(true, mActions);
	}
	
	public void gainingFocus(BaseActivity baseActivity) {
		hasFocus = true;
	}
	
	public void setBaseData(BaseDataHolder baseDataHolder)
	{
	}

	public void refocused(BaseActivity baseActivity) {
	}
	
	public void losingFocus(BaseActivity baseActivity) {
		hasFocus = false;
	}
	
	@Override
	public final void onResult(RemoteCallHolder rch) {
		//only deliver results to the focused fragment, unless background data is allowed
		if (hasFocus || allowBackgroundData)
			onResultProcess(rch);
	}
	
	public void onResultProcess(RemoteCallHolder rch)
	{
		//override this
	}
	
	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// An unfocused fragment reports false, leaving the selection for other handlers.
		if (!hasFocus)
			return false;
		
		boolean success = onOptionsItemSelectedProcess(item);
		if (!success)
			success = super.onOptionsItemSelected(item);
		return success;
	}
	
	public boolean onOptionsItemSelectedProcess(MenuItem item)
	{
		return false;
	}
	
	@Override
	public void dismiss() {
		// The back stack is popped before the dialog itself is dismissed.
		getBaseActivity().getSupportFragmentManager()
		.popBackStack();
		super.dismiss();
	}
	

	
	protected View inflateListItemNew(LinearLayout root, String name, Object value)
	{
		return inflateListItemNew(root, name, value, R.style.NormalTextViewStyle, R.style.NormalTextViewStyle);
	}
	
	protected View inflateListItemNew(LinearLayout root, String name, Object value, int nameStyle, int valueStyle)
	{
		View rowView = getBaseActivity().getLayoutInflater().inflate(R.layout.view_appusernoticesingle, root, false);
		TextView nameView = (TextView) rowView.findViewById(R.id.txtAppUserNoticeName);
		nameView.setTextAppearance(getActivity(), nameStyle);
		nameView.setText(name);

		TextView valueView = (TextView) rowView.findViewById(R.id.txtAppUserNoticeTime);
		valueView.setTextAppearance(getActivity(), valueStyle);
		// Concatenating with an empty string turns numbers into text and null into "null".
		valueView.setText(value + "");
		
		root.addView(rowView);
		if (value != Integer.valueOf(0))
			rowView.setTag(name);
		
		return rowView;
	}
}
