/*
 * Creates a new organization node of the second kind under a parent passed in by the launching
 * intent, using a name the user types. initView reads the "orgName" and "parentUniqueId" extras,
 * wires the back and confirm buttons, and shows the parent's name. onClick checks the typed name
 * and hands it to addOrg. addOrg posts to ADD_ORG_INFO with category and type 2. On a usable reply
 * it broadcasts an organization refresh, raises Master's update flag and finishes.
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
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.HospitalOrganization;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

public class AddTechOfficesActivity extends BaseActivity implements View.OnClickListener {

    EditText techOffices_edit;
    TextView techOfficesOrgName;


    /**
     * manager is looked up in initView but never read or written anywhere in this class.
     */
    TextView manager;
    TextView sure_btn;

    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;

    /**
     * Both come from the intent. orgName is only displayed, while parentUniqueId is sent unchanged
     * as the new node's parent.
     */
    String orgName;
    String parentUniqueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_org_add_tech_offices);
        Master.getInstance().addAty(this);
        initView();
    }

    /**
     * Created in initView before any request. addOrg shows it, and both callbacks dismiss it.
     */
    ProgressDialog mProgressDialog;

    private void initView() {
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        hideActionBar();
        // The parent's name is read from the key "orgName" here, whereas the department screen
        // uses "name". A missing value leaves the layout's own text in place.
        orgName = getIntent().getStringExtra("orgName");
        parentUniqueId = getIntent().getStringExtra("parentUniqueId");
        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        center_tv.setText("创建科室");

        techOffices_edit = (EditText) findViewById(R.id.techOffices_edit);
        techOfficesOrgName = (TextView) findViewById(R.id.techOfficesOrgName);
        manager = (TextView) findViewById(R.id.manager);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);

        if (!TextUtils.isEmpty(orgName)) {
            techOfficesOrgName.setText(orgName);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.sure_btn:
                // Only a zero-length entry is rejected, and the text is sent untrimmed.
                String techOffices = techOffices_edit.getEditableText().toString();
                if (TextUtils.isEmpty(techOffices)) {
                    ToastUtil.showToast(this,"科室名不可为空");
                    return;
                }
                addOrg(techOffices);
                break;

        }
    }

    private void addOrg(String name){
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("name", name);
        jsonObject.put("parentUniqueId",parentUniqueId);
        // Both values are 2 here, against 1 on the department screen, on the same endpoint.
        jsonObject.put("category", 2);
        jsonObject.put("type", 2);
        ProgressDialogUtil.show(mProgressDialog);
        // The reply is mapped into the nested ChildrensX class rather than Childrens.
        StringAsyncHttpClient<HospitalOrganization.Result.Childrens.ChildrensX> client = new StringAsyncHttpClient<>();
        client.post(mConfig.ADD_ORG_INFO, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<HospitalOrganization.Result.Childrens.ChildrensX>() {
            @Override
            public void onFailure(int status, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
                // The failure message is logged in addition to the generic network toast.
                NSLog.d(6,message);
            }

            @Override
            public void onSuccess(int code, ObjectResult<HospitalOrganization.Result.Childrens.ChildrensX> result, String orgname) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                HospitalOrganization.Result.Childrens.ChildrensX org = result.getData();
                // A non-empty third callback argument is parsed as ChildrensX and overrides
                // result.getData(). An empty one keeps the result's data. If both are null, the
                // dialog closes but the form stays open.
                org = !TextUtils.isEmpty(orgname) ? JSON.parseObject(orgname, HospitalOrganization.Result.Childrens.ChildrensX.class) : org;
                if(org!=null){
                    // The broadcast and Master's update flag are set only when a node object was
                    // obtained, just before the screen closes.
                    DataHelper.broadcastUpdateOrgUser(AddTechOfficesActivity.this);
                    Master.getInstance().update = true;
                    finish();
                }
            }

        }, HospitalOrganization.Result.Childrens.ChildrensX.class);
    }
}
