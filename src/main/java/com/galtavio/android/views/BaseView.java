package com.galtavio.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galtavio.android.activities.BaseActivity;

/**
 * Wraps an inflated or given ViewGroup; subclasses look up their controls inside it.
 */
public abstract class BaseView {

	private ViewGroup mRoot;

	/**
	 * Create a view when there is no root available, by inflating the layout
	 * def.
	 * 
	 * @param context
	 * @param layoutToInflate
	 */
	public BaseView(Context context, int layoutToInflate) {
		// Inflated with no parent, so the view is not attached to any container yet.
		mRoot = (ViewGroup) LayoutInflater.from(context).inflate(layoutToInflate, null);

	}

	/**
	 * Create view with existing root
	 * 
	 * @param root
	 */
	public BaseView(ViewGroup root) {
		mRoot = root;
	}

	public View getViewRoot() {
		return mRoot;
	}
	
	public abstract void initControls();

	public abstract void loadData();
	
	public BaseActivity getBaseViewActivity() {
		// The root's context must be a BaseActivity, or this throws ClassCastException.
		return (BaseActivity) getViewRoot().getContext();
	}

	public void setOnClickListener(View.OnClickListener onClickListener) {
		mRoot.setOnClickListener(onClickListener);
		
	}
	
	public View findViewById(int id) {
		return mRoot.findViewById(id);
	}
	
	public void onDestroy() {		
		// Disconnecting from container
		ViewGroup vg = (ViewGroup) getViewRoot().getParent();
		vg.removeView(getViewRoot());
		mRoot = null;
	}
}
