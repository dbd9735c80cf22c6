/*
 * Creates a new organization node under a parent node passed in by the launching intent, using a
 * name the user types. initView reads the "name" and "parentUniqueId" extras, wires the back and
 * confirm buttons and shows the parent's name. onClick checks the typed name and passes it to
 * addOrg. addOrg posts a JSON request built from the Master session and the stored parent id. On a
 * usable reply it broadcasts an organization refresh, raises Master's update flag and closes the
 * screen.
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

public class AddDepartActivity extends BaseActivity implements View.OnClickListener {

    EditText departName_edit;
    TextView orgName;


    TextView sure_btn;

    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;

    /**
     * Both values come from the intent in initView. name is only displayed, while parentUniqueId
     * is sent unchanged as the new node's parent.
     */
    String name;
    String parentUniqueId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_org_add_depart);
        Master.getInstance().addAty(this);
        initView();
    }

    /**
     * Built once in initView, so it exists before any request. addOrg shows it, and both HTTP
     * callbacks dismiss it.
     */
    ProgressDialog mProgressDialog;

    private void initView() {
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        hideActionBar();
        // Either extra may be absent. A missing name leaves the layout's own text in orgName
        // because of the check below, and a missing parentUniqueId is put into the request as
        // null.
        name = getIntent().getStringExtra("name");
        parentUniqueId = getIntent().getStringExtra("parentUniqueId");
        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        center_tv.setText("创建部门");

        departName_edit = (EditText) findViewById(R.id.departName_edit);
        orgName = (TextView) findViewById(R.id.orgName);
        sure_btn = (TextView) findViewById(R.id.sure_btn);
        sure_btn.setOnClickListener(this);

        if (!TextUtils.isEmpty(name)) {
            orgName.setText(name);
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.sure_btn:
                // Only a zero-length entry is rejected here. The text is sent exactly as typed,
                // without trimming.
                String depart = departName_edit.getEditableText().toString();
                if (TextUtils.isEmpty(depart)) {
                    ToastUtil.showToast(this,"部门名不可为空");
                    return;
                }
                addOrg(depart);
                break;

        }
    }

    private void addOrg(String name){
        ProgressDialogUtil.show(mProgressDialog);

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("name", name);
        jsonObject.put("parentUniqueId", parentUniqueId);
        // Both "category" and "type" are fixed at 1 for this screen. The office screen sends 2 for
        // both against the same ADD_ORG_INFO endpoint.
        jsonObject.put("category", 1);
        jsonObject.put("type", 1);
        NSLog.d(6,mConfig.ADD_ORG_INFO);
        NSLog.d(6, JSON.toJSONString(jsonObject));
        ProgressDialogUtil.show(mProgressDialog);
        // The last argument of post tells the client which class to map the reply's data into.
        StringAsyncHttpClient<HospitalOrganization.Result.Childrens> client = new StringAsyncHttpClient<>();
        client.post(mConfig.ADD_ORG_INFO, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<HospitalOrganization.Result.Childrens>() {
            @Override
            public void onFailure(int status, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
            }

            @Override
            public void onSuccess(int code, ObjectResult<HospitalOrganization.Result.Childrens> result, String orgname) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                HospitalOrganization.Result.Childrens org = result.getData();
                // When the third callback argument is non-empty, it is parsed as JSON into the
                // node class and replaces result.getData(). For example, an empty string keeps the
                // result's data. If neither yields an object, the dialog closes but the form stays
                // open with no message.
                org = !TextUtils.isEmpty(orgname) ? JSON.parseObject(orgname, HospitalOrganization.Result.Childrens.class) : org;
                if(org!=null){
                    // The refresh broadcast and the shared update flag are set only after a node
                    // object was obtained, and both happen before finish().
                    DataHelper.broadcastUpdateOrgUser(AddDepartActivity.this);
                    Master.getInstance().update = true;
                    finish();
                }
            }


        }, HospitalOrganization.Result.Childrens.class);
    }
}
