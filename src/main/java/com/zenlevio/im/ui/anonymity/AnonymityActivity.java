/*
 * Collects a nickname, age, sex, area and personal description for an anonymous profile and posts
 * them as JSON to the server. Sex and area are held as integer positions on InfoTextView fields:
 * the sex dialog stores 1 or 2, and the area picker returns ids, of which the most specific
 * non-zero one is kept. Submitting runs verify first, then builds the request from the typed text
 * and those positions. On success the activity closes; on failure it stays open so the form can be
 * sent again.
 */
package com.zenlevio.im.ui.anonymity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.SelectAreaForSearchActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.volley.ObjectResult;

/**
 * 创建匿名用户
  */

public class AnonymityActivity extends BaseActivity implements View.OnClickListener {

    private EditText name,age,personalized;
    private InfoTextView sex,area;
    private Button submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anonymity_user);
        setActionBarTitle(R.string.anonymity_friend);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        name = findEditTextById(R.id.name);
        age = findEditTextById(R.id.age);
        personalized = findEditTextById(R.id.personalized);
        sex = findInfoTextView(R.id.sex);
        area = findInfoTextView(R.id.area);
        submit = findButtonById(R.id.submit);
        // Only the button is wired here; the two InfoTextViews get this listener inside
        // findInfoTextView.
        submit.setOnClickListener(this);
    }

    private InfoTextView findInfoTextView(int infoTextView) {
        InfoTextView tv = (InfoTextView) findViewById(infoTextView);
        tv.setOnClickListener(this);
        return tv;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sex:
                showSelectSexDialog();
                break;
            case R.id.area:
                // The same leve_deep value is sent as the depth extra and used as the request
                // code, so onActivityResult recognises the reply by it.
                Intent intent = new Intent(this,SelectAreaForSearchActivity.class);
                intent.putExtra("area_type", 2);
                intent.putExtra("area_parent_id", 1);
                intent.putExtra("area_deep",leve_deep);
                startActivityForResult(intent,leve_deep);
                break;
            case R.id.submit:
                createAnonymityUser();
                break;
        }
    }

    /**
     * 选择性别弹出框
     */
    private void showSelectSexDialog() {
        final int[] sex_res = new int[]{R.string.sex_man,R.string.sex_woman};
        // Stored positions are 1-based codes while the dialog index is 0-based. A position below
        // 1, meaning nothing has been chosen yet, is set to 1 so the dialog preselects index 0,
        // the first entry.
        int defult_sex = sex.getPostion()-1;
        if(defult_sex < 0){
            sex.setPostion(1);
        }
        CustomDialogUtil.show(this, R.string.select_sex, sex_res, sex.getPostion()-1, new CustomDialogUtil.ListenerSex() {
            @Override
            public void executeOption(int option) {
                // Maps the dialog index back to the stored code: option 1 gives code 2 and the
                // woman label, and any code other than 1 or 2 falls back to the man label.
                int sex_code = option +1;
                sex.setPostion(sex_code);
                if(sex_code == 1){
                    sex.setText(R.string.sex_man);
                }else if(sex_code == 2){
                    sex.setText(R.string.sex_woman);
                }else{
                    sex.setText(R.string.sex_man);
                }
            }
        });
    }

    final int leve_deep = 4;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == leve_deep && resultCode == RESULT_OK && data != null){
            int country_id = data.getIntExtra("country_id", 0);
            int province_id = data.getIntExtra("province_id", 0);
            int city_id = data.getIntExtra("city_id", 0);
            int county_id = data.getIntExtra("county_id", 0);
            // Keeps the most specific id: with county 0 and city 12 the position becomes 12. If
            // county, city and province are all 0, the old position and its name are kept.
            if (county_id != 0){
                area.setPostion(county_id);
            }else if(city_id != 0){
                area.setPostion(city_id);
            }else if (province_id != 0){
                area.setPostion(province_id);
            }
            area.setText(Area.getFullName(area.getPostion()));
        }
    }

    /**
     * 验证
     */
    private boolean verify() {
        // Fields are checked in screen order and only the first empty one is reported. The
        // personal description is not required and may be sent empty.
        if (TextUtils.isEmpty(name.getText().toString())) {
            showMsg(R.string.anonymity_nickname_no_null);
            return false;
        } else if (TextUtils.isEmpty(age.getText().toString())) {
            showMsg(R.string.anonymity_age_no_null);
            return false;
        } else if (TextUtils.isEmpty(sex.getText().toString())) {
            showMsg(R.string.anonymity_sex_no_null);
            return false;
        } else if (TextUtils.isEmpty(area.getText().toString())) {
            showMsg(R.string.anonymity_area_no_null);
            return false;
        }
        return true;
    }

    private void createAnonymityUser(){
        if (!verify()) {
            return;
        }
        JSONObject json = new JSONObject();
        // Sex and area are sent as their stored integer codes rather than the shown labels, while
        // age is sent as the raw typed text.
        json.put("accessToken", Master.getInstance().mAccessToken);
        json.put("userId", Master.getInstance().mLoginUser.getUserId());
        json.put("anonymousName", name.getText().toString());
        json.put("anonymousArea", area.getPostion());
        json.put("anonymousDesc", personalized.getText().toString());
        json.put("anonymousSex", sex.getPostion());
        json.put("anonymousAge", age.getText().toString());
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<Void>();
        client.post(mConfig.URL_UPDATE_ANONYMOUS, json.toJSONString(), new StringAsyncHttpClient.Listener<Void>(){

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String resultStr) {
                showMsg(R.string.save_success);
                // Closing only on success leaves the entered data in place after a failure.
                finish();
            }

            @Override
            public void onFailure(int code, String message) {
                showMsg(R.string.save_failed);
            }
        },Void.class);
    }
}
