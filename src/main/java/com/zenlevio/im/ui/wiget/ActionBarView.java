/*
 * Custom title bar that inflates the action_bar layout into itself and exposes its title text and
 * its left and right menu slots to the host screen. Both constructors cast the context to
 * Activity, so the view has to be created with an Activity context. The back image is hidden as
 * soon as the child views are looked up.
 */
package com.zenlevio.im.ui.wiget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlevio.im.R;

public class ActionBarView extends LinearLayout {

	protected TextView title;

	protected LinearLayout mLeftMenu;
	protected LinearLayout mRightMenu;

	private Activity activity;

	int statusBarHeight = 0;
	int titleBarHeight = 0;

	private ImageView back;

	private Context mContext;

	public ActionBarView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.action_bar, this, true);
		mContext = context;
		activity = (Activity) context;

		initView();
	}

	public ActionBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.action_bar, this, true);

		activity = (Activity) context;
		mContext = context;
		initView();
	}

	/**
	 * Any of these lookups yields null if the layout lacks that id, which is why every public
	 * method checks for null before use.
	 */
	private void initView() {
		mLeftMenu = (LinearLayout) this.findViewById(R.id.leftMenu);
		mRightMenu = (LinearLayout) this.findViewById(R.id.rightMenu);
		title = (TextView) this.findViewById(R.id.title);
		back = (ImageView) this.findViewById(R.id.back);
		hideBack();
	}

	/**
	 * Clears the slot before adding, so each menu slot holds at most the one view passed in; the
	 * right-hand variant below works the same way.
	 */
	public void addLeftMenu(View v) {
		if (mLeftMenu != null) {
			mLeftMenu.removeAllViews();
			mLeftMenu.addView(v);
		}
	}

	public void addRightMenu(View v) {
		if (mRightMenu != null) {
			mRightMenu.removeAllViews();
			mRightMenu.addView(v);
		}
	}

	public void removeActionBarAllViews() {
		if (mRightMenu != null) {
			mRightMenu.removeAllViews();
		}

		if (mLeftMenu != null) {
			mLeftMenu.removeAllViews();
		}
	}

	public void setActionBarTitle(int titleId) {
		if (title != null) {
			title.setText(titleId);
		}
	}

	public void setActionBarTitle(String titleName) {
		if (title != null) {
			title.setText(titleName);
		}
	}

	public void hideBack() {
		if (back != null) {
			back.setVisibility(View.GONE);
		}

	}

}
