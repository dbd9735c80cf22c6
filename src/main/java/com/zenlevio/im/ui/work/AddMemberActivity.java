/*
 * Adds a member with name, phone, duty and email to an organization path passed in by the
 * launching intent. initView reads a department name, three numeric ids and three unique ids from
 * the extras, and shows the department name. onClick requires a name and a phone number before
 * calling addMember. addMember builds the JSON body from the Master session and those ids, shows
 * the progress dialog, and posts it to ADD_USER_INFO. The screen closes only when the reply yields
 * a Member whose return code is 0.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Member;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.List;

public class AddMemberActivity extends BaseActivity implements View.OnClickListener {
    EditText memberName_edit;
    EditText phone_num_edit;
    EditText job_edit;
    EditText mail_edit;
    TextView memberName;
    TextView depart;
    TextView sure_btn;
    //部门一级二级id orgid
    int level2Id;
    /**
     * Each numeric id falls back to 0 when its extra is missing. Only level2Id reaches the
     * request, as "orgId".
     */
    int level0Id;
    int level1Id;
    //部门名称
    String orgName;
    //一级 二级 三级 uniqueid
    String level0UniqueId, level1UniqueId, level2UniqueId;


    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_org_add_member);
        Master.getInstance().addAty(this);
        initView();
    }

    /**
     * Created in initView. addMember shows it, and both callbacks dismiss it.
     */
    ProgressDialog mProgressDialog;

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        orgName = getIntent().getStringExtra("orgName");
        level0Id = getIntent().getIntExtra("level0Id", 0);
        level1Id = getIntent().getIntExtra("level1Id", 0);
        level2Id = getIntent().getIntExtra("level2Id", 0);
        // The three unique ids keep their level order and are sent together as the "orgUniqueId"
        // array. A missing extra stays null in its slot.
        level0UniqueId = getIntent().getStringExtra("level0UniqueId");
        level1UniqueId = getIntent().getStringExtra("level1UniqueId");
        level2UniqueId = getIntent().getStringExtra("level2UniqueId");
        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        center_tv.setText("增加成员");

        memberName_edit = (EditText) findViewById(R.id.memberName_edit);
        phone_num_edit = (EditText) findViewById(R.id.phone_num_edit);
        job_edit = (EditText) findViewById(R.id.job_edit);
        mail_edit = (EditText) findViewById(R.id.mail_edit);
        memberName = (TextView) findViewById(R.id.memberName);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        depart = (TextView) findViewById(R.id.depart);


        sure_btn.setOnClickListener(this);
        if (!TextUtils.isEmpty(orgName)) {
            depart.setText(orgName);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.sure_btn:
                // This local memberName hides the memberName TextView field inside this case.
                String memberName = memberName_edit.getEditableText().toString();
                if (TextUtils.isEmpty(memberName)) {
                    ToastUtil.showToast(this, "成员名不可为空");
                    return;
                }
                // Name and phone are the only required fields. Job and email are passed on even
                // when empty.
                String phone = phone_num_edit.getEditableText().toString();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtil.showToast(this, "手机号码不可为空");
                    return;
                }
                addMember(memberName, phone, job_edit.getEditableText().toString(), mail_edit.getEditableText().toString());
                break;
        }
    }

    private void addMember(String name, String phoneNumber, String job, String mail) {
        // manageOrgList is not filled anywhere in this method, so "manageOrg" goes out as an empty
        // array.
        List<Integer> manageOrgList = new ArrayList<>();
        List<String> orgUniqList = new ArrayList<>();
        // The slot order is level 0, 1, 2. If only the level 0 and level 1 ids were supplied, the
        // list is [id0, id1, null].
        orgUniqList.add(level0UniqueId);
        orgUniqList.add(level1UniqueId);
        orgUniqList.add(level2UniqueId);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("name", name);
        // The single phone value fills both "telephone" and "mobile".
        jsonObject.put("telephone", phoneNumber);
        jsonObject.put("mobile", phoneNumber);
        // Serializing to a string and parsing back turns the Java list into a fastjson JSONArray
        // before it is put into the body.
        jsonObject.put("manageOrg", JSONArray.parseArray(JSON.toJSONString(manageOrgList)));
        jsonObject.put("orgUniqueId", JSONArray.parseArray(JSON.toJSONString(orgUniqList)));
        jsonObject.put("category", 100);
        jsonObject.put("email", mail);
        jsonObject.put("duty", job);
        jsonObject.put("orgId", level2Id);
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<Member> client = new StringAsyncHttpClient<>();
        client.post(mConfig.ADD_USER_INFO, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Member>() {
            @Override
            public void onFailure(int status, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
                // The failure message is logged as well as the generic network toast being shown.
                NSLog.d(6,message);
            }

            @Override
            public void onSuccess(int code, ObjectResult<Member> result, String orgname) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                Member org = result.getData();
                // A non-empty third callback argument is parsed as a Member and takes priority
                // over result.getData().
                org = !TextUtils.isEmpty(orgname) ? JSON.parseObject(orgname, Member.class) : org;
                // Unlike the organization screens, success here also needs getReturncode() == 0. A
                // null member or any other code dismisses the dialog but keeps the form and its
                // input on screen. No broadcast is sent and no update flag is set.
                if (org != null && org.getReturncode() == 0) {
                    finish();
                }
            }
        }, Member.class);
    }
}
