/*
 * Shows another user's profile as a read-only form. onCreate reads the target userId and calls
 * initView, which finds the views, disables each input, fills it with the secrecy text and calls
 * loadInfo to post a user lookup. On success updateUI overwrites the name only when publishName is
 * 1 and the detail fields only when publishDetail is 1. The description and interests are always
 * shown. Fields it does not fill keep the secrecy text.
 */
package com.zenlevio.im.ui.account;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.UserInfo;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.ui.wiget.MyTextView;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;

import java.util.List;

public class ShowUserDetailInfo extends BaseActivity implements View.OnClickListener {
    TextView center_tv, back_btn;
    ImageView more_btn;
    private InfoTextView hometown;
    private InfoTextView industry_txt;
    private InfoTextView income_txt;
    private InfoTextView education_txt;
    private EditText description;
    private EditText name;
    private EditText addr;
    private EditText email;
    private EditText company;
    private EditText position;
    private EditText school;
    private TextView verify;
    private TextView is_open_name_tip;
    private TextView base_is_open;
    private ToggleButton publishName;
    private ToggleButton publishDetail;
    /**
     * Parallel to value: the code at value[i] selects the view interestId[i], so "003" marks
     * R.id.interest2.
     */
    private int[] interestId = new int[]{R.id.interest0, R.id.interest1, R.id.interest2, R.id.interest3, R.id.interest4,
            R.id.interest5, R.id.interest6, R.id.interest7, R.id.interest8, R.id.interest9, R.id.interest10,
            R.id.interest11};
    private String[] value = new String[]{"001", "002", "003", "004", "005", "006", "007", "008", "009", "010",
            "011", "012"};
    /**
     * Source of the education, income and industry string arrays that updateUI indexes.
     */
    private Resources mRs;
    private String mUserId;
    /**
     * Written by the radio group listener: unmarried 1, married 0, divorced 2, secrecy 3.
     */
    private int relationship;
    private RadioGroup relationship_status;
    private UserInfo mUserInfo;
    private UserInfo mTmpUserInfo;

    /**
     * Runs only from the success callback of loadInfo; a null result leaves the secrecy
     * placeholders in place.
     */
    private void updateUI() {
        if (mUserInfo == null) {
            return;
        }
        // The toggles mirror the publish flags but are hidden, so the flags act only through the
        // checks below.
        publishDetail.setChecked(mUserInfo.getPublishDetail() == 1);
        publishName.setChecked(mUserInfo.getPublishName() == 1);
        publishDetail.setVisibility(View.GONE);
        publishName.setVisibility(View.GONE);

        is_open_name_tip.setVisibility(View.GONE);

        // Without publishName equal to 1 the name field keeps the secrecy text set by
        // findEditTextById.
        if (mUserInfo.getPublishName() == 1) {
            name.setText(mUserInfo.getName());
        }
        if (mUserInfo.getPublishDetail() == 1) {
            addr.setText(mUserInfo.getAddress());
            email.setText(mUserInfo.getEmail());
            company.setText(mUserInfo.getCompany());
            position.setText(mUserInfo.getPosition());
            school.setText(mUserInfo.getSchool());
            education_txt.setPostion(mUserInfo.getEducation());
            // The stored education, income and industry values are used directly as indexes into
            // their string arrays, so each must fall within its array's bounds.
            education_txt.setText(mRs.getStringArray(R.array.education)[mUserInfo.getEducation()]);
            income_txt.setPostion(mUserInfo.getIncome());
            income_txt.setText(mRs.getStringArray(R.array.income)[mUserInfo.getIncome()]);
            industry_txt.setPostion(mUserInfo.getIndustry());
            industry_txt.setText(mRs.getStringArray(R.array.industry)[mUserInfo.getIndustry()]);
        }

        // The description and interests are shown whatever the publish flags are.
        description.setText(mUserInfo.getDescription());
        setInterest(mUserInfo.getInterest());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_detail_info);
        Master.getInstance().addAty(this);
        // If the extra is absent, mUserId stays null and is sent as a null toUserId.
        if (getIntent() != null) {
            mUserId = getIntent().getStringExtra("userId");
        }
        mRs = getResources();
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void initView() {
        hideActionBar();
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText(R.string.user_detail_info_title);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        // loadInfo runs before most views are found below; updateUI writes to those views, so this
        // order relies on the response arriving after initView returns.
        loadInfo();
        verify = findViewById(R.id.verify);
        verify.setVisibility(View.GONE);
        is_open_name_tip = findViewById(R.id.is_open_name_tip);
        is_open_name_tip.setVisibility(View.GONE);
        base_is_open = findViewById(R.id.base_is_open);
        base_is_open.setVisibility(View.GONE);
        findLinearLayoutById(R.id.is_open_name_layout).setVisibility(View.GONE);
        findLinearLayoutById(R.id.is_open_layout).setVisibility(View.GONE);

        publishDetail = (ToggleButton) findViewById(R.id.is_open);
        publishName = (ToggleButton) findViewById(R.id.is_open_name);
        relationship_status = findViewById(R.id.relationship_status);
        relationship_status.setClickable(false);
        // Children 0 to 3 are made unclickable and the one at index 3 is checked. The listener is
        // attached afterwards, so this initial check does not change relationship.
        for (int i = 0; i <= 3; i++) {
            RadioButton raidio = (RadioButton) relationship_status.getChildAt(i);
            raidio.setClickable(false);
            if (i == 3) {
                raidio.setChecked(true);
            }
        }
        relationship_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.unmarried:
                        relationship = 1;
                        break;
                    case R.id.married:
                        relationship = 0;
                        break;
                    case R.id.divorced:
                        relationship = 2;
                        break;
                    case R.id.secrecy:
                        relationship = 3;
                        break;
                }
            }
        });

        // The returned layouts are discarded; the calls exist only for setClickable(false).
        findLinearLayoutById(R.id.city);
        findLinearLayoutById(R.id.education);
        findLinearLayoutById(R.id.income);
        findLinearLayoutById(R.id.industry);
        hometown = findInfoTextViewById(R.id.city_txt);
        education_txt = findInfoTextViewById(R.id.education_txt);
        income_txt = findInfoTextViewById(R.id.income_txt);
        industry_txt = findInfoTextViewById(R.id.industry_txt);

        name = findEditTextById(R.id.name);
        addr = findEditTextById(R.id.addr);
        email = findEditTextById(R.id.emai);
        company = findEditTextById(R.id.work_unit_txt);
        position = findEditTextById(R.id.position);
        school = findEditTextById(R.id.school);

        description = findEditTextById(R.id.introduce);

        // Called only to make each interest view unclickable; setInterest finds them again to
        // check them.
        findMyTextViewById(R.id.interest0);
        findMyTextViewById(R.id.interest1);
        findMyTextViewById(R.id.interest2);
        findMyTextViewById(R.id.interest3);
        findMyTextViewById(R.id.interest4);
        findMyTextViewById(R.id.interest5);
        findMyTextViewById(R.id.interest6);
        findMyTextViewById(R.id.interest7);
        findMyTextViewById(R.id.interest8);
        findMyTextViewById(R.id.interest9);
        findMyTextViewById(R.id.interest10);
        findMyTextViewById(R.id.interest11);

    }

    /**
     * Every EditText found through this method becomes disabled and shows the secrecy text until
     * updateUI replaces it.
     */
    @Override
    protected EditText findEditTextById(int resId) {
        EditText view = findViewById(resId);
        view.setEnabled(false);
        view.setText(R.string.user_detail_base_secrecy);
        return view;
    }

    /**
     * Drops the compound drawables and click handling, so the selector rows cannot be opened.
     */
    private InfoTextView findInfoTextViewById(int resId) {
        InfoTextView view = (InfoTextView) findViewById(resId);
        view.hideCompoundDrawables();
        view.setClickable(false);
        view.setText(R.string.user_detail_base_secrecy);
        return view;
    }

    private MyTextView findMyTextViewById(int resId) {
        MyTextView view = (MyTextView) findViewById(resId);
        view.setClickable(false);
        return view;
    }

    private LinearLayout findLinearLayoutById(int resId) {
        LinearLayout linearLayout = (LinearLayout) findViewById(resId);
        linearLayout.setClickable(false);
        return linearLayout;
    }

    private void loadInfo() {

        // Request body: the session token, the user being viewed as toUserId, and the logged-in
        // user's id as userId.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("toUserId", mUserId);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        StringAsyncHttpClient<UserInfo> client = new StringAsyncHttpClient<>();
        client.post(mConfig.USER_GET_URL, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<UserInfo>() {
            @Override
            public void onFailure(int errorNo, String strMsg) {
                ToastUtil.showErrorNet(mContext);
            }

            @Override
            public void onSuccess(int code, ObjectResult<UserInfo> result, String resultString) {
                // The UI is filled only when Result.defaultParser accepts the result and it
                // carries data; otherwise the placeholders remain.
                if (Result.defaultParser(mContext, result, true)) {
                    if (result.getData() != null) {
                        mUserInfo = result.getData();
                        updateUI();
                    }
                }
            }
        }, UserInfo.class);
    }

    /**
     * Each interest code is mapped to its view and checked; a null list leaves every interest
     * unchecked.
     */
    private void setInterest(List<String> interestStr) {
        if (interestStr == null) {
            return;
        }
        int size = interestStr.size();
        for (int i = 0; i < size; i++) {
            findMyTextViewById(getInterestId(interestStr.get(i))).setChecked(true);
        }
    }

    /**
     * A linear scan over value; a code with no match leaves position at 0, so it checks interest0.
     * For example, "012" gives position 11 and R.id.interest11.
     */
    private int getInterestId(String value) {
        int position = 0;
        int length = this.value.length;
        for (int i = 0; i < length; i++) {
            if (value.equals(this.value[i])) {
                position = i;
            }
        }
        return interestId[position];
    }

    /**
     * Back only closes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }


}
