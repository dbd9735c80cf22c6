/*
 * Shows and edits the logged-in user's profile details. onCreate sends a request for the profile
 * and binds the views; when the reply arrives, updateUI fills the form and keeps an editable clone
 * in mTmpUserInfo. Picker screens return income, education, industry and area choices through
 * onActivityResult, which updates both the form and the clone. On back, loadLocalData copies the
 * remaining form fields into the clone. If the clone no longer equals the loaded profile, post
 * sends the form's values to the server while the screen closes.
 */
package com.zenlevio.im.ui.account;

import android.content.Intent;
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
import com.loopj.android.http.TextHttpResponseHandler;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.bean.UserInfo;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.InfoSelectActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.SelectAreaActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.ui.wiget.MyTextView;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

public class UserDetailInfo extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    private ToggleButton publishDetail;
    private ToggleButton publishName;
    private RadioGroup relationship_status;
    private EditText addr;
    private EditText email;
    private EditText name;
    private EditText company;
    private EditText position;
    private EditText school;
    private EditText description;
    private InfoTextView education_txt;
    private InfoTextView industry_txt;
    private InfoTextView hometown;
    private InfoTextView income_txt;
    private TextView verify;
    private ImageView verifyIcon;
    /**
     * Parallel to value: the chip at interestId[i] stands for the interest code value[i], so both
     * arrays must keep the same order and length of twelve.
     */
    private int[] interestId = new int[]{
            R.id.interest0,
            R.id.interest1,
            R.id.interest2,
            R.id.interest3,
            R.id.interest4,
            R.id.interest5,
            R.id.interest6,
            R.id.interest7,
            R.id.interest8,
            R.id.interest9,
            R.id.interest10,
            R.id.interest11
    };
    private String[] value = new String[]{
            "001",
            "002",
            "003",
            "004",
            "005",
            "006",
            "007",
            "008",
            "009",
            "010",
            "011",
            "012",
    };
    /**
     * Holds getResources(), set in onCreate; updateUI uses it to turn stored indexes into labels
     * from the education, income and industry arrays.
     */
    private Resources mRs;
    /**
     * Relationship code from the radio listener: 0 for married, 1 for unmarried, 2 for divorced, 3
     * for secrecy. It is sent as "married" and copied into the clone before the comparison.
     */
    private int relationship;
    /**
     * The profile as received from the server. It stays unedited so that onBackPressed can compare
     * the clone against it.
     */
    private UserInfo mUserInfo;
    /**
     * Edited copy of mUserInfo. It stays null until a profile loads, and every edit path returns
     * early while it is null.
     */
    private UserInfo mTmpUserInfo;

    /**
     * Fills the form from the loaded profile and takes the clone first, so the clone starts equal
     * to what is shown. Education, income and industry are used directly as array indexes, and
     * married is used as the index of the radio child. A stored value outside those ranges throws
     * while the form is being filled.
     */
    private void updateUI() {
        if (mUserInfo == null) {
            return;
        }

        // Cloning before the views are filled keeps the clone tied to the server data. If cloning
        // fails, mTmpUserInfo keeps its previous value, which on first load is null.
        try {
            this.mTmpUserInfo = (UserInfo) mUserInfo.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // A verified user's name is filled but locked, and the verify link is swapped for the
        // badge icon. An unverified user sees the link, which opens identity checking through
        // onClick.
        if (isVerify()) {
            name.setText(mUserInfo.getName());
            name.setEnabled(false);
            this.verify.setText(R.string.verifyed);
            this.verify.setVisibility(View.GONE);
            this.verifyIcon.setVisibility(View.VISIBLE);
            this.verifyIcon.setImageResource(R.drawable.verify);
        } else {
            name.setText(mUserInfo.getName());
            this.verify.setVisibility(View.VISIBLE);
            this.verifyIcon.setVisibility(View.GONE);
        }
        addr.setText(mUserInfo.getAddress());
        email.setText(mUserInfo.getEmail());
        this.company.setText(mUserInfo.getCompany());
        this.position.setText(mUserInfo.getPosition());
        this.school.setText(mUserInfo.getSchool());
        description.setText(mUserInfo.getDescription());
        this.publishDetail.setChecked(mUserInfo.getPublishDetail() == 1);
        this.publishName.setChecked(mUserInfo.getPublishName() == 1);
        description.setText(mUserInfo.getDescription());
        // Each InfoTextView stores the numeric choice as well as its label. loadLocalData and post
        // read the number back from getPostion, not from the text.
        education_txt.setPostion(mUserInfo.getEducation());
        education_txt.setText(mRs.getStringArray(R.array.education)[mUserInfo.getEducation()]);
        income_txt.setPostion(mUserInfo.getIncome());
        income_txt.setText(mRs.getStringArray(R.array.income)[mUserInfo.getIncome()]);
        industry_txt.setPostion(mUserInfo.getIndustry());
        industry_txt.setText(mRs.getStringArray(R.array.industry)[mUserInfo.getIndustry()]);
        setInterest(mUserInfo.getInterest());
        ((RadioButton) relationship_status.getChildAt(mUserInfo.getMarried())).setChecked(true);
        // The hometown keeps the area id as its position, and its label is the full name that Area
        // derives from that id.
        hometown.setPostion(mUserInfo.getAreaId());
        hometown.setText(Area.getFullName(mUserInfo.getAreaId()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initView sends the profile request before it looks up the views. updateUI writes into
        // those views once the response comes back.
        setContentView(R.layout.user_detail_info);
        mRs = getResources();
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        loadMyInfo();
        hideActionBar();
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText(R.string.user_detail_info_title);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        verify = (TextView) findViewById(R.id.verify);
        verify.setOnClickListener(this);
        verifyIcon = (ImageView) findViewById(R.id.verify_icon);
        publishDetail = findViewById(R.id.is_open);
        publishName = findViewById(R.id.is_open_name);
        relationship_status = findViewById(R.id.relationship_status);
        // Maps each radio button id to its relationship code. updateUI checks a button by child
        // index, so the children must be laid out in code order for a loaded value to select the
        // matching button.
        relationship_status.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.married:
                        relationship = 0;
                        break;
                    case R.id.unmarried:
                        relationship = 1;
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
        ((RadioButton) relationship_status.getChildAt(3)).setChecked(true);
        // These rows open the area, education, income and industry pickers. onClick tells them
        // apart by view id.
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
        // Binding each interest chip registers this activity as its click listener. onClick has no
        // case for these ids, so a tap does not reach any of its branches.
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
     * Returns the view typed as InfoTextView and adds no listener, unlike the other two finder
     * helpers.
     */
    private InfoTextView findInfoTextViewById(int id) {
        return findViewById(id);
    }

    /**
     * Also used by setInterest at load time, so the listener is set again on chips that are
     * already bound.
     */
    private MyTextView findMyTextViewById(int id) {
        MyTextView myTextView = findViewById(id);
        myTextView.setClickListener(this);
        return myTextView;
    }

    private void findLinearLayoutById(int id) {
        LinearLayout ll = findViewById(id);
        ll.setClickable(true);
        ll.setOnClickListener(this);
    }

    /**
     * The request code identifies the picker: 1 is income, 2 is education, 3 is industry and 4 is
     * the area selector. resultCode is not checked.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picker closed without a result returns null data, which leaves the current selection
        // unchanged; so does a pick while the profile has not loaded (nothing is saved then).
        if (data == null || mTmpUserInfo == null) {
            return;
        }
        int position;
        String txt;
        switch (requestCode) {
            case 1:
                // A missing position comes back as -1, and that value is stored in both the view
                // and the clone.
                position = data.getIntExtra(InfoSelectActivity.RESULT_POSITION, -1);
                txt = data.getStringExtra(InfoSelectActivity.RESULT_TXT);
                income_txt.setPostion(position);
                income_txt.setText(txt);
                mTmpUserInfo.setIncome(position);
                break;
            case 2:
                position = data.getIntExtra(InfoSelectActivity.RESULT_POSITION, -1);
                txt = data.getStringExtra(InfoSelectActivity.RESULT_TXT);
                education_txt.setPostion(position);
                education_txt.setText(txt);
                mTmpUserInfo.setEducation(position);
                break;
            case 3:
                position = data.getIntExtra(InfoSelectActivity.RESULT_POSITION, -1);
                txt = data.getStringExtra(InfoSelectActivity.RESULT_TXT);
                industry_txt.setPostion(position);
                industry_txt.setText(txt);
                mTmpUserInfo.setIndustry(position);
                break;
            case 4:
                int country_id = data.getIntExtra("country_id", 0);
                int province_id = data.getIntExtra("province_id", 0);
                int city_id = data.getIntExtra("city_id", 0);
                int county_id = data.getIntExtra("county_id", 0);
                String province_name = data.getStringExtra("province_name");
                String city_name = data.getStringExtra("city_name");
                String county_name = data.getStringExtra("county_name");
                // The deepest level chosen wins. For example, county 0 with city 52 stores 52, and
                // county 701 stores 701. Country and province ids, and all three names, are read
                // but not used.
                if (county_id != 0) {
                    hometown.setPostion(county_id);
                    mTmpUserInfo.setAreaId(county_id);
                } else {
                    hometown.setPostion(city_id);
                    mTmpUserInfo.setAreaId(city_id);
                }
                hometown.setText(Area.getFullName(hometown.getPostion()));
                break;

        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                onBackPressed();
                break;
            case R.id.income:
                Intent income = new Intent(this, InfoSelectActivity.class);
                income.putExtra(InfoSelectActivity.EXTRA_INFO, InfoSelectActivity.INFO_INCOME);
                startActivityForResult(income, 1);
                break;
            case R.id.education:
                Intent education = new Intent(this, InfoSelectActivity.class);
                education.putExtra(InfoSelectActivity.EXTRA_INFO, InfoSelectActivity.INFO_EDUCATION);
                startActivityForResult(education, 2);
                break;
            case R.id.industry:
                Intent industry = new Intent(this, InfoSelectActivity.class);
                industry.putExtra(InfoSelectActivity.EXTRA_INFO, InfoSelectActivity.INFO_BUSINESS);
                startActivityForResult(industry, 3);
                break;
            // The area selector is started with type 2, parent id 1 and a depth of 4 levels. Its
            // reply is handled under request code 4.
            case R.id.city:
                Intent mIntent = new Intent(this, SelectAreaActivity.class);
                mIntent.putExtra("area_type", 2);
                mIntent.putExtra("area_parent_id", 1);
                mIntent.putExtra("area_deep", 4);
                startActivityForResult(mIntent, 4);
                break;
            case R.id.verify:
                // Once the profile shows a certification, tapping verify does nothing. Before the
                // profile loads, isVerify is false, so the tap still opens IdentityActivity.
                if (!isVerify()) {
                    openActivity(IdentityActivity.class);
                }
                break;
        }
    }

    /**
     * Any non-zero certification status counts as verified. With no profile loaded, the user is
     * treated as unverified.
     */
    private boolean isVerify() {
        if (mUserInfo == null) {
            return false;
        }

        return mUserInfo.getCertificationStatus() != 0;
    }

    private void loadMyInfo() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        // The profile is requested for the logged-in user, who is both the requester and the
        // target.
        jsonObject.put("toUserId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        new StringAsyncHttpClient<UserInfo>().post(mConfig.USER_GET_URL
                , jsonObject.toJSONString()
                , new StringAsyncHttpClient.Listener<UserInfo>() {
                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        ToastUtil.showErrorNet(mContext);
                    }

                    @Override
                    public void onSuccess(int statusCode, ObjectResult<UserInfo> result, String responseString) {
                        // The form is filled only when Result.defaultParser accepts the reply and
                        // it carries data. Otherwise mUserInfo and mTmpUserInfo stay as they were.
                        if (Result.defaultParser(mContext, result, true)) {
                            if (result.getData() == null) {
                                return;
                            }
                            mUserInfo = result.getData();
                            updateUI();
                        }
                    }

                }
                , UserInfo.class);
    }

    /**
     * Collects the codes of the chips whose getValue is non-null and non-empty, in array order.
     * The result is used both for the clone and for the upload.
     */
    private ArrayList<String> getInterestStr() {
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < interestId.length; i++) {
            String value = ((MyTextView) findViewById(interestId[i])).getValue();
            if (value != null && !"".equals(value)) {
                list.add(value);
            }
        }

        return list;
    }

    /**
     * Checks the chip for each stored interest code. A null list leaves every chip as it is.
     */
    private void setInterest(List<String> values) {
        if (values == null) {
            return;
        }
        int size = values.size();
        for (int i = 0; i < size; i++) {
            int tagId = getInterestId(values.get(i));
            MyTextView myTextView = findMyTextViewById(tagId);
            myTextView.setChecked(true);
        }
    }

    /**
     * Finds the chip for a code by a full scan in which the last match wins. For example, "007"
     * matches index 6 and returns R.id.interest6. A code not in the table keeps index 0 and maps
     * to interest0.
     */
    private int getInterestId(String value) {
        int length = this.value.length;
        int index = 0;
        for (int i = 0; i < length; i++) {
            if (value.equals(this.value[i])) {
                index = i;
            }
        }

        return interestId[index];
    }

    /**
     * Copies the typed fields, chips, toggles and relationship into the clone so that
     * onBackPressed can compare it with the original. Hometown is left out here because
     * onActivityResult sets the area id directly.
     */
    private void loadLocalData() {
        if (mTmpUserInfo == null) {
            return;
        }
        mTmpUserInfo.setName(name.getText().toString());
        mTmpUserInfo.setDescription(description.getText().toString());
        mTmpUserInfo.setIndustry(industry_txt.getPostion());
        mTmpUserInfo.setAddress(addr.getText().toString());
        mTmpUserInfo.setEmail(email.getText().toString());
        mTmpUserInfo.setEducation(education_txt.getPostion());
        mTmpUserInfo.setIncome(income_txt.getPostion());
        mTmpUserInfo.setCompany(company.getText().toString());
        mTmpUserInfo.setPosition(position.getText().toString());
        mTmpUserInfo.setMarried(relationship);

        // Putting the list into a JSONObject and reading it back with getString produces the
        // string form that setInterest takes.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("interest", getInterestStr());
        mTmpUserInfo.setInterest(jsonObject.getString("interest"));
        mTmpUserInfo.setPublishDetail(publishDetail.isChecked() ? 1 : 0);
        mTmpUserInfo.setPublishName(publishName.isChecked() ? 1 : 0);
        mTmpUserInfo.setSchool(school.getText().toString());
    }

    /**
     * Builds the update from the live views, not from the clone. The hometown position defaults to
     * 0 until a profile load or area pick sets it.
     */
    private void post() {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("name", name.getText().toString());
        jsonObject.put("hometown", hometown.getPostion());
        jsonObject.put("description", description.getText().toString());
        jsonObject.put("industry", industry_txt.getPostion());
        jsonObject.put("married", relationship);
        jsonObject.put("address", addr.getText().toString());
        jsonObject.put("email", email.getText().toString());
        jsonObject.put("Education", education_txt.getPostion());
        jsonObject.put("income", income_txt.getPostion());
        jsonObject.put("company", company.getText().toString());
        jsonObject.put("position", position.getText().toString());
        jsonObject.put("interest", getInterestStr());
        jsonObject.put("publishDetail", publishDetail.isChecked() ? 1 : 0);
        jsonObject.put("publishName", publishName.isChecked() ? 1 : 0);
        jsonObject.put("school", school.getText().toString());
        // The request is asynchronous and the screen closes right after it is sent. The user
        // therefore learns of a failure only through the toast.
        new StringAsyncHttpClient<>().post(mConfig.USER_DETAIL, jsonObject.toJSONString(),
                new TextHttpResponseHandler() {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString,
                                          Throwable throwable) {
                        showLongMessage(R.string.save_failed);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, String responseString) {
                        // A reply that arrives but carries a positive returncode is treated as a
                        // failed save, the same as a transport failure.
                        if (StringAsyncHttpClient.stringToJSONObject(responseString).getIntValue("returncode") > 0) {
                            showLongMessage(R.string.save_failed);
                        }
                    }

                });
    }

    @Override
    public void onBackPressed() {
        // Form values are copied into the clone before the check. The clone is null when no
        // profile has loaded, and then the screen simply closes without saving.
        loadLocalData();
        if (mTmpUserInfo == null) {
            super.onBackPressed();
            return;
        }

        // UserInfo.equals decides whether anything changed. When the clone equals the loaded
        // profile, no request is sent.
        if (mTmpUserInfo.equals(mUserInfo)) {
            super.onBackPressed();
        } else {
            post();
            super.onBackPressed();
        }
    }
}
