/*
 * Builds a full-width dialog from an inflated layout with two text buttons and forwards each click
 * to an optional callback. The constructor inflates the view, sets it as content, finds both
 * buttons and wires handlers that read the listener fields at click time. Because of that,
 * listeners can be set any time before a click. show() sets animation, position and size before
 * the dialog appears.
 */
package com.zenlevio.im.view;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.util.DisplayUtil;

/**
 * 群或讨论组管理员管理群
 *
 */
public class BottomDialog extends Dialog {

	View view;
	Activity context;
	TextView group_manager_btn;
	TextView cancel_btn;

	OnSureClickListener onSureClickListener;
	OnCancelClickListener onCancelClickListener;

	public BottomDialog(Activity context, int theme) {
		super(context, theme);
		initVars(context);
		// Content must be set before findViewById, or both buttons come back null and wiring them
		// fails.
		setContentView(view, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		group_manager_btn = (TextView) findViewById(R.id.group_manager_btn);
		cancel_btn = (TextView) findViewById(R.id.cancel_btn);
		initClickEvent();
	}

	private void initVars(Activity context) {
		this.context = context;
		// Inflating with a null parent drops the root's XML layout params, so the params passed to
		// setContentView supply width and height.
		view = LayoutInflater.from(context).inflate(R.layout.bottom_group_dialog, null);
	}

	private void initClickEvent() {
		group_manager_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onSureClickListener != null) {
					onSureClickListener.onClickListener();
				}
			}
		});

		cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (onCancelClickListener != null) {
					onCancelClickListener.onClickListener();
				}
			}
		});
	}

	public void setOnSureClickListener(OnSureClickListener onSureClickListener) {
		this.onSureClickListener = onSureClickListener;
	}

	public void setOnCancelClickListener(OnCancelClickListener onCancelClickListener) {
		this.onCancelClickListener = onCancelClickListener;
	}
	
	@Override
	public void show() {
		Window window = getWindow();
		window.setWindowAnimations(R.style.bottom_dialog_anim_style);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		// The vertical offset is whatever height DisplayUtil reports for the activity.
		int y = DisplayUtil.getHeight(context);
		lp.y = y;
		//屏幕宽度
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT; 	//对话框的高度
		lp.alpha = 1.0f;
		// Window settings are made here rather than in the constructor, so they are applied again
		// on every show call.
		onWindowAttributesChanged(lp);
		setCanceledOnTouchOutside(true);
		super.show();
	}

	public interface OnSureClickListener {
		void onClickListener();
	}

	public interface OnCancelClickListener {
		void onClickListener();
	}
}
