/*
 * Collects a problem report typed by the logged-in user and sends it to the feedback URL. Tapping
 * ok runs post, which refuses blank text and shows a progress dialog while the request runs. On
 * code 0, it shows a success message and closes the screen. A failure or any other code only
 * dismisses the dialog, so the text stays for another try.
 */
package com.zenlevio.im.ui.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.volley.ObjectResult;

/**
 * 报告问题
 */
public class ReportProblem extends BaseActivity implements View.OnClickListener {

	TextView center_tv;

	TextView back_btn;

	ImageView more_btn;

	private EditText edit;

	private Button ok;

	private ProgressDialog mProgressDialog;

	private boolean isPosting=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report_problem);
		// The layout's own title bar replaces the action bar: back_btn closes the screen and
		// more_btn is hidden.
		hideActionBar();

		center_tv = (TextView)findViewById(R.id.center_tv);
		more_btn = (ImageView) findViewById(R.id.more_btn);
		back_btn = (TextView)findViewById(R.id.back_btn);

		back_btn.setOnClickListener(this);
		more_btn.setVisibility(View.GONE);

		center_tv.setText(R.string.report_a_problem);

		initView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
         case R.id.back_btn:
             finish();
             break;
         default:break;
         }
	}

	private void initView() {
		// Built once here and reused by every post call.
		mProgressDialog = ProgressDialogUtil.init(this, null,
				getString(R.string.please_wait));
		ok = (Button)this.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				post();
			}
		});
		edit = (EditText)findViewById(R.id.edit);

	}

	private void post() {
		if (!verify()) {
			return;
		}
		isPosting=true;
		ProgressDialogUtil.show(mProgressDialog);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("accessToken", Master.getInstance().mAccessToken);
		jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
		// Sent as typed, with any leading or trailing spaces; trimming happens only in verify.
		jsonObject.put("content", edit.getText().toString());
		StringAsyncHttpClient<Void> myHttpClient = new StringAsyncHttpClient<Void>();
		myHttpClient.setTimeout(3000);
		myHttpClient.post(mConfig.USER_FEEDBACK, jsonObject.toJSONString(),
				new StringAsyncHttpClient.Listener<Void>() {

					@Override
					public void onFailure(int statusCode, String errMsg) {
						isPosting=false;
						ProgressDialogUtil.dismiss(mProgressDialog);
					}

					@Override
					public void onSuccess(int code, ObjectResult<Void> result,String resultCode) {
						isPosting=false;
						ProgressDialogUtil.dismiss(mProgressDialog);
						// A nonzero code leaves the screen open with no message.
						if (code == 0) {
							showLongMessage(R.string.report_a_problem_success);
							postSuccess();
						}
					}
				}, Void.class);
	}

	private void postSuccess() {
		finish();
	}

	private boolean verify() {
		// Whitespace-only input such as "   " trims to empty, so the hint is shown and nothing is
		// sent.
		String text = edit.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			showLongMessage(R.string.report_a_problem_hint1);
			return false;
		}
		return true;
	}
}
