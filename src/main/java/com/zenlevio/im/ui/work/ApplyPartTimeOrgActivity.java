/*
 * Shows one part-time application, passed in as a Serializable ApplyOrg extra, and lets the
 * reviewer approve or refuse it while it is pending. initView fills the applicant, time,
 * organisation and reason fields. From the status it shows either the action buttons (0) or a
 * coloured result (1 approved, 2 refused with the refusal reason). Each button opens a confirm
 * dialog whose yes handler calls sendApplyResult, which posts the decision. On a zero code that
 * method updates the stored system message when the screen was opened from one, broadcasts the
 * change and closes the screen.
 */
package com.zenlevio.im.ui.work;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ApplyOrg;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.volley.ObjectResult;

public class ApplyPartTimeOrgActivity extends BaseActivity implements View.OnClickListener {
    ProgressDialog mProgressDialog;
    TextView back_btn;
    TextView center_tv;
    TextView line_web_btn;
    ImageView msg_search_btn;

    ImageView img;
    TextView applyUser;
    TextView name;
    TextView applyTime;
    TextView applyPartTimeOrg;
    TextView applyReason;
    TextView agree_btn, refuse_btn;
    ApplyOrg applyOrg;
    SelfDialog selfDialog;
    LinearLayout apply_btn_group_rl;
    TextView applyResult;
    /**
     * Both come from the intent. _id is the stored message row that is rewritten after a decision,
     * and it is used only when isFromSysMsg is true.
     */
    boolean isFromSysMsg;
    int _id;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_apply_manage_detail);
        Master.getInstance().addAty(this);
        initView();

    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        applyOrg = (ApplyOrg) getIntent().getSerializableExtra("applyOrg");
        isFromSysMsg = getIntent().getBooleanExtra("isFromSysMsg", false);
        _id = getIntent().getIntExtra("_id", 0);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("审批详情");
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        line_web_btn.setVisibility(View.GONE);
        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        img = (ImageView) findViewById(R.id.img);
        name = (TextView) findViewById(R.id.name);
        applyUser = (TextView) findViewById(R.id.applyUser);
        applyTime = (TextView) findViewById(R.id.applyTime);
        applyPartTimeOrg = (TextView) findViewById(R.id.applyPartTimeOrg);
        applyReason = (TextView) findViewById(R.id.applyReason);
        agree_btn = (TextView) findViewById(R.id.agree_btn);
        refuse_btn = (TextView) findViewById(R.id.refuse_btn);
        agree_btn.setOnClickListener(this);
        refuse_btn.setOnClickListener(this);
        ImgHelper.startNetWork(applyOrg.getUserId(), false, R.drawable.default_user_icon, img, true, true, true);


        apply_btn_group_rl = (LinearLayout) findViewById(R.id.apply_btn_group_rl);
        applyResult = (TextView) findViewById(R.id.applyResult);
        name.setText(applyOrg.getUserName());
        applyUser.setText("申请人：" + applyOrg.getUserName());
        applyTime.setText("申请时间：" + applyOrg.getApplytime());
        // Joins the names with no separator, using the longest chain whose parts are all
        // non-empty: org A, depart B and an empty section give 兼职机构：AB. With no org name the view
        // keeps its layout text.
        if (!TextUtils.isEmpty(applyOrg.getOrgName()) && !TextUtils.isEmpty(applyOrg.getDepartName()) && !TextUtils.isEmpty(applyOrg.getSectionName())) {
            applyPartTimeOrg.setText("兼职机构：" + applyOrg.getOrgName() + applyOrg.getDepartName() + applyOrg.getSectionName());
        } else if (!TextUtils.isEmpty(applyOrg.getOrgName()) && !TextUtils.isEmpty(applyOrg.getDepartName())) {
            applyPartTimeOrg.setText("兼职机构：" + applyOrg.getOrgName() + applyOrg.getDepartName());
        } else if (!TextUtils.isEmpty(applyOrg.getOrgName())) {
            applyPartTimeOrg.setText("兼职机构：" + applyOrg.getOrgName());
        }
        applyReason.setText("申请理由：" + applyOrg.getApplyMessage());
        // Statuses other than 0, 1 and 2 leave both the button group and the result label as the
        // layout defines them.
        if(applyOrg.getStatus()==0){
            //申请中
            apply_btn_group_rl.setVisibility(View.VISIBLE);
            applyResult.setVisibility(View.GONE);
        }else if(applyOrg.getStatus()==1){
            apply_btn_group_rl.setVisibility(View.GONE);
            applyResult.setVisibility(View.VISIBLE);
            applyResult.setTextColor(getResources().getColor(R.color._20c786));
            applyResult.setText("已通过");
        }else if(applyOrg.getStatus()==2){
            apply_btn_group_rl.setVisibility(View.GONE);
            applyResult.setVisibility(View.VISIBLE);
            applyResult.setTextColor(getResources().getColor(R.color.my_red_press));
            applyResult.setText("未通过");
            // For refused requests the reason line shows the refusal reason stored in the ApplyOrg
            // record instead of the applicant's message.
            applyReason.setText("拒绝理由："+applyOrg.getResultMessage());
        }


    }


    @Override
    public void onClick(View item) {
        switch (item.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.agree_btn:
                //兼职审批
                showAgreeDialog();
                break;
            case R.id.refuse_btn:
                //拒绝兼职申请
                showRefuseDialog();
                break;
        }

    }

    /**
     * The reason is read from the dialog after it is dismissed and passed on as is; this code does
     * not check that it is non-empty.
     */
    private void showRefuseDialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("拒绝提示");
        selfDialog.setYesOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                String reason = selfDialog.getRefuseReason();
                sendApplyResult(false, reason);
            }
        });
        selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
        selfDialog.showRefuse();
        selfDialog.showTwoBtn();
    }

    /**
     * Confirmation only: approving carries no message, so sendApplyResult gets a null reason.
     */
    private void showAgreeDialog() {
        selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage("你确定要同意" + applyOrg.getUserName() + "的兼职申请吗？");
        selfDialog.setYesOnclickListener("确定", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                sendApplyResult(true, null);
            }
        });
        selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
        selfDialog.showTwoBtn();
    }

    /**
     * Posts the decision for application applyOrg.getId(): status 1 for approval, or 2 plus
     * resultMessage for refusal. A failure toasts the error and keeps the screen open; a nonzero
     * code only hides the progress dialog.
     */
    private void sendApplyResult(final boolean isAgree, final String reason) {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("id", applyOrg.getId());
        if (isAgree) {
            //status:  1-审批通过     2-审批不通过
            jsonObject.put("status", 1);
        } else {
            //status:  1-审批通过     2-审批不通过
            jsonObject.put("status", 2);
            jsonObject.put("resultMessage", reason);
        }
        StringAsyncHttpClient<Void> httpClient = new StringAsyncHttpClient<>();
        httpClient.post(mConfig.ORG_APPLY_DETAIL, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int errorCode, String errMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(ApplyPartTimeOrgActivity.this, errMsg);
            }

            @Override
            public void onSuccess(int code, ObjectResult<Void> result, String resultMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (code == 0) {
                    //成功
                    if(isFromSysMsg){
                        //系统消息列表进入的，更新消息状态
                        int status=0;
                        if(isAgree){
                            status=1;
                        }else{
                            status=2;
                            applyOrg.setResultMessage(reason);
                        }
                        applyOrg.setStatus(status);
                        NSLog.d(6,"更新审批消息--->"+JSON.toJSONString(applyOrg));
                        NSLog.d(6,"status--->"+applyOrg.getStatus());
                        FriendDao.getInstance().updateApplyMsgStatus(_id,JSON.toJSONString(applyOrg));
                    }
                    // The broadcast goes out for every successful decision, whether or not a
                    // stored message was updated, and is sent before the screen closes.
                    MsgBroadcast.broadcastApply(ApplyPartTimeOrgActivity.this);
                    finish();
                }
            }
        }, Void.class);
    }
}
