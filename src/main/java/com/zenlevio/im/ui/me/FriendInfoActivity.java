/*
 * Shows a read-only profile of another user, whose id arrives in the "userId" intent extra.
 * onCreate binds the views first and then calls loadFriendInfo, which posts a JSON request holding
 * the access token, the logged-in user's id and the target id. The success callback parses the
 * "userInfo" object out of the raw response text and hands it to initUserInfo to fill the views.
 * Contact details, the introduction and education rows are filled and shown only when the
 * profile's publish flag is "1"; otherwise their container is hidden. The back button is the only
 * click that does anything.
 */
package com.zenlevio.im.ui.me;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.FriendDetailInfo;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.List;

public class FriendInfoActivity extends BaseActivity implements View.OnClickListener {
    String publicFlag = "1";
    TextView back_btn, line_web_btn, center_tv;

    // 我的医卫资料
    EditText zw_edit, hy_edit, hz_edit, address_edit, phone_edit;
    EditText zc_spinner;
    EditText zy_one_spinner;
    EditText zy_two_spinner;
    EditText zhy_spinner;

    EditText shortNumber_edit;

    TextView sex_tv, birth_tv;
    EditText mail_edit, QQ_edit, weChat_edit;

    // 教育经历
    EditText xx_edit, cz_edit, gz_edit, dx_edit;
    TextView xx_bysj_tv, cz_bysj_tv, gz_bysj_tv, dx_bysj_tv;

    EditText introduce_edit;

    // 详细资料区域
    LinearLayout isPublicLL;

    ProgressDialog mProgressDialog;
    String userId;

    FriendDetailInfo.Result user;
    FriendDetailInfo.Result.UserInfo.Educations education;
    List<FriendDetailInfo.Result.UserInfo.Educations> aList = new ArrayList<FriendDetailInfo.Result.UserInfo.Educations>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_info);
        // Registers this activity with the shared Master instance, the same object that later
        // supplies the access token and logged-in user for the request.
        Master.getInstance().addAty(this);
        // initView must run before loadFriendInfo, because the request needs mProgressDialog and
        // userId, and its callback writes into the view fields that initView assigns.
        initView();
        loadFriendInfo();
    }

    private void initView() {
        hideActionBar();
        // The target user's id is read once here and sent as toUserId. It is never read again
        // after the request is built.
        userId = getIntent().getStringExtra("userId");
        // This one dialog is shown when the request starts and is dismissed in both the failure
        // and the success callback, so it never stays on screen after a response.
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);

        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);

        back_btn.setOnClickListener(this);
        center_tv.setText("好友详情");
        // This screen has no use for the shared header's right-hand button, so it is hidden.
        line_web_btn.setVisibility(View.GONE);
        // 我的医卫资料
        zw_edit = (EditText) findViewById(R.id.zw_edit);
        hy_edit = (EditText) findViewById(R.id.hy_edit);
        sex_tv = (TextView) findViewById(R.id.sex_tv);
        sex_tv.setOnClickListener(this);

        zc_spinner = (EditText) findViewById(R.id.zc_spinner);

        zy_one_spinner = (EditText) findViewById(R.id.zy_one_spinner);//==从业情况
        zy_two_spinner = (EditText) findViewById(R.id.zy_two_spinner);
        zhy_spinner = (EditText) findViewById(R.id.zhy_spinner);
        birth_tv = (TextView) findViewById(R.id.birth_tv);
        birth_tv.setOnClickListener(this);
        hz_edit = (EditText) findViewById(R.id.hz_edit);
        address_edit = (EditText) findViewById(R.id.address_edit);
        phone_edit = (EditText) findViewById(R.id.phone_edit);
        mail_edit = (EditText) findViewById(R.id.mail_edit);
        QQ_edit = (EditText) findViewById(R.id.QQ_edit);
        weChat_edit = (EditText) findViewById(R.id.weChat_edit);
        // 教育经历
        xx_edit = (EditText) findViewById(R.id.xx_edit);
        xx_bysj_tv = (TextView) findViewById(R.id.xx_bysj_tv);
        xx_bysj_tv.setOnClickListener(this);

        cz_edit = (EditText) findViewById(R.id.cz_edit);
        cz_bysj_tv = (TextView) findViewById(R.id.cz_bysj_tv);
        cz_bysj_tv.setOnClickListener(this);

        gz_edit = (EditText) findViewById(R.id.gz_edit);
        gz_bysj_tv = (TextView) findViewById(R.id.gz_bysj_tv);
        gz_bysj_tv.setOnClickListener(this);
        dx_edit = (EditText) findViewById(R.id.dx_edit);
        dx_bysj_tv = (TextView) findViewById(R.id.dx_bysj_tv);
        dx_bysj_tv.setOnClickListener(this);

        introduce_edit = (EditText) findViewById(R.id.introduce_edit);
        shortNumber_edit = (EditText) findViewById(R.id.shortNumber_edit);//==短号

        // This container wraps the detail fields, and initUserInfo shows or hides it depending on
        // the publish flag.
        isPublicLL = (LinearLayout) findViewById(R.id.isPublicLL);

    }

    /**
     * 获取朋友信息
     */
    private void loadFriendInfo() {
        mProgressDialog.show();
        JSONObject jsonObject = new JSONObject();
        // The request body carries three keys: the session token, the caller's own id and the id
        // of the profile to fetch.
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("toUserId", userId);
        StringAsyncHttpClient<FriendDetailInfo> httpClient = new StringAsyncHttpClient<>();
        // The class passed as the last argument types the ObjectResult. The success callback
        // ignores that result and works from the raw string instead.
        httpClient.post(mConfig.USER_GET_URL, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<FriendDetailInfo>() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                // On failure the dialog closes and nothing else happens: no message is shown and
                // the views keep their layout defaults.
                mProgressDialog.dismiss();
            }

            @Override
            public void onSuccess(int code, ObjectResult<FriendDetailInfo> result, String resultString) {
                mProgressDialog.dismiss();
                JSONObject resObj = JSON.parseObject(resultString);
                // Only the top-level "userInfo" object is used. If it is absent the method returns
                // early and the screen stays unfilled.
                JSONObject resObjBody = resObj.getJSONObject("userInfo");
                if (resObjBody == null) {
                    return;
                }
                // The node is turned back into a string and parsed again to bind it to the
                // UserInfo bean.
                FriendDetailInfo.Result.UserInfo userInfo = JSONObject.parseObject(resObjBody.toJSONString(), FriendDetailInfo.Result.UserInfo.class);
                initUserInfo(userInfo);
            }
        }, FriendDetailInfo.class);
    }

    /**
     * Each text field is written only when its value is non-empty, so missing values leave the
     * layout's own text in place instead of clearing it.
     */
    private void initUserInfo(FriendDetailInfo.Result.UserInfo user) {
        if (user == null) {
            return;
        }
        // 我的医卫资料
        if (!TextUtils.isEmpty(user.getDuty())) {
            zw_edit.setText(user.getDuty());
        }
        if (!TextUtils.isEmpty(user.getMarried())) {
            hy_edit.setText(user.getMarried());
        }
        if (!TextUtils.isEmpty(user.getShortNumber())) {
            shortNumber_edit.setText(user.getShortNumber());
        }

        String zc = user.getTitle();
        if (!TextUtils.isEmpty(zc)) {
            zc_spinner.setText(zc);

        }
        String zy = user.getOccupation();
        if (!TextUtils.isEmpty(zy)) {
            zy_one_spinner.setText(zy);
        }
        String zyt = user.getOccupationItem();
        if (!TextUtils.isEmpty(zyt)) {
            zy_two_spinner.setText(zyt);
        }

        String zhy = user.getSpecialities();
        if (!TextUtils.isEmpty(zhy)) {
            zhy_spinner.setText(zhy);
        }

        // Gender codes map as follows: 0 shows "保密" (kept private), 1 shows male and 2 shows
        // female. Any other code leaves sex_tv untouched.
        int sex = user.getGender();
        if (sex == 0) {
            sex_tv.setText("保密");
        } else if (sex == 1) {
            sex_tv.setText("男");
        }
        if (sex == 2) {
            sex_tv.setText("女");
        }

        if (!TextUtils.isEmpty(user.getBirthDate())) {
            birth_tv.setText(user.getBirthDate());
        }
        if (!TextUtils.isEmpty(user.getHometown())) {
            hz_edit.setText(user.getHometown());
        }
        if (!TextUtils.isEmpty(user.getAddress())) {
            address_edit.setText(user.getAddress());
        }

        NSLog.d(6, "user.getPublishDetail()===>>" + user.getPublishDetail());
        // 是否公开 详细资料
        if ("1".equals(user.getPublishDetail())) {
            isPublicLL.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(user.getMobile())) {
                phone_edit.setText(user.getMobile());
            }
            if (!TextUtils.isEmpty(user.getEmail())) {
                mail_edit.setText(user.getEmail());
            }
            if (!TextUtils.isEmpty(user.getQqCode())) {
                QQ_edit.setText(user.getQqCode());
            }
            if (!TextUtils.isEmpty(user.getWechart())) {
                weChat_edit.setText(user.getWechart());
            }
            if (!TextUtils.isEmpty(user.getDescription())) {
                introduce_edit.setText(user.getDescription());
            }

            List<FriendDetailInfo.Result.UserInfo.Educations> educations = user.getEducations();

            // This early return sits inside the public branch after the contact fields are set, so
            // a null list skips only the education rows.
            if (educations == null) {
                return;
            }
            // Each entry is routed by its order value to one of four name/finish-time pairs, 0
            // through 3; any other order is ignored. If two entries share an order, the later one
            // wins. For example, entries {order 1, "A"} then {order 1, "B"} leave cz_edit showing
            // "B".
            for (int i = 0; i < educations.size(); i++) {
                FriendDetailInfo.Result.UserInfo.Educations education = educations.get(i);
                if (education.getOrder() == 0) {
                    if (!TextUtils.isEmpty(education.getName())) {
                        xx_edit.setText(education.getName());
                    }
                    // A null finish time is written as "", which clears the field. A name, by
                    // contrast, is skipped when empty and keeps its earlier text.
                    xx_bysj_tv.setText(education.getFinishTime() == null ? "" : education.getFinishTime());
                } else if (education.getOrder() == 1) {
                    if (!TextUtils.isEmpty(education.getName())) {
                        cz_edit.setText(education.getName());
                    }
                    cz_bysj_tv.setText(education.getFinishTime() == null ? "" : education.getFinishTime());
                } else if (education.getOrder() == 2) {
                    if (!TextUtils.isEmpty(education.getName())) {
                        gz_edit.setText(education.getName());
                    }
                    gz_bysj_tv.setText(education.getFinishTime() == null ? "" : education.getFinishTime());
                } else if (education.getOrder() == 3) {
                    if (!TextUtils.isEmpty(education.getName())) {
                        dx_edit.setText(education.getName());
                    }
                    dx_bysj_tv.setText(education.getFinishTime() == null ? "" : education.getFinishTime());
                }
            }
        } else {
            isPublicLL.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Only back_btn is handled here. Clicks from the other views given this listener in
        // initView fall through to the default case and do nothing.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            default:
                break;
        }
    }

}
