package com.galtavio.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

public class RatingTypeAdapter extends BaseAdapter {

	public static int defaultIndex = 0;
	/**
	 * Values ascend and pair with mNames by index; userMaturityLevel must not exceed 9.
	 */
	private static int[] mValues = new int[] { 1, 3, 5, 7, 9 };
	private static String[] mNames = new String[] { "Everyone", "Low Maturity", "Medium Maturity", "High Maturity", "Adult" };
	
	public static int userMaturityLevel = 5;

	/**
	 * Sets defaultIndex to the first value at or above userMaturityLevel: level 5 gives index
	 * 2.
	 */
	public RatingTypeAdapter() {
		defaultIndex = 0;
		while (mValues[defaultIndex] < userMaturityLevel) {
			defaultIndex++;
		}
	}

	@Override
	public int getCount() {
		//with this adapter elements are in desc order
		return defaultIndex + 1;
	}

	@Override
	public Object getItem(int pos) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		//with this adapter elements are in desc order
		return mValues[defaultIndex  - position];
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final Context ctx = parent.getContext();
        CheckedTextView tv = (CheckedTextView)convertView;
        if (tv == null) {
            LayoutInflater li = LayoutInflater.from(ctx);
            tv = (CheckedTextView)li.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        }

        tv.setText(mNames[defaultIndex  - position]);
        return tv;
	}
}
