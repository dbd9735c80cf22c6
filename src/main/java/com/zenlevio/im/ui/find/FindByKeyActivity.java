/*
 * Looks up a single user by a typed keyword and opens that user's detail screen. initView builds
 * the wait dialog and binds the back and search buttons. A search tap calls find, which posts the
 * access token, the signed-in user's id and the keyword as JSON, and shows the dialog until a
 * callback arrives. The success callback rejects the user's own account and missing or deleted
 * users. It then chooses between the organization member screen and the general user screen.
 * Whenever window focus changes, the soft keyboard is requested for the keyword field.
 */
package com.zenlevio.im.ui.find;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.FriendInfo;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.circle.BasicInfoActivity;
import com.zenlevio.im.ui.home.OrgUserActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

public class FindByKeyActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    Button find;
    EditText key;
    ProgressDialog mProgressDialog;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend_by_key_layout);
        Master.getInstance().addAty(this);
        initView();
    }
    
    private void initView() {
        hideActionBar();
        
        // Created once here and reused for every search: find shows it and each callback dismisses
        // it.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        // 更新Actionbar
        back_btn = (TextView)findViewById(R.id.back_btn);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        center_tv = (TextView)findViewById(R.id.center_tv);
        center_tv.setText(R.string.add_friend_by_key);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        // 更新内容
        key = findEditTextById(R.id.key);
        // Making the field focusable in touch mode lets it take focus, which the keyboard request
        // in onWindowFocusChanged needs.
        key.setFocusable(true);
        key.setFocusableInTouchMode(true);
        // 搜索
        find = findButtonById(R.id.find);
        find.setOnClickListener(this);
    }
    
    private void find() {
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        // Requires a signed-in user, since mLoginUser is dereferenced here without a check.
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        // The keyword is sent exactly as typed, including empty text.
        jsonObject.put("key", key.getText().toString());
        StringAsyncHttpClient<FriendInfo> client = new StringAsyncHttpClient<FriendInfo>();
        client.post(mConfig.USER_FIND_BY_KEY, jsonObject.toJSONString(),
            new StringAsyncHttpClient.Listener<FriendInfo>() {
                
                @Override
                public void onFailure(int statusCode, String errorMessage) {
                    // Any failure of the request is reported to the user as no user found.
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    showLongMessage(R.string.find_no_user);
                }
                
                @Override
                public void onSuccess(int statusCode, ObjectResult<FriendInfo> result,
                    String errorMessage) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    // 对搜索结果进行处理（成功后）：
                    // 是自己的，不显示
                    // 没有此人，提示
                    // 是医护人员时，跳转医护人员详情，否则跳转用户详情
                    if (statusCode == 0) {
                        FriendInfo toAddFriend = result.getData();
                        // The own-account check runs first and needs both the login user and the
                        // result to be non-null. A match shows a toast and stops.
                        if (Master.getInstance().mLoginUser != null && toAddFriend != null
                            && toAddFriend.getUserId().equals(Master.getInstance().mLoginUser.getUserId())) {
                            ToastUtil.showToast(FindByKeyActivity.this, "这是你本人，请重新搜索");
                            return;
                        }
                        // A null result or a delFlag above zero counts as no such user.
                        if (toAddFriend == null || toAddFriend.getDelFlag() > 0) {
                            // 没有此人或已删除的用户
                            showLongMessage(R.string.find_no_user);
                            return;
                        }
                        // A user id that parses as an int is looked up locally. A local organization
                        // record for that id wins over the generic profile screen.
                        OrganizationUser.Result orgUser = null;
                        // Integer.valueOf throws NumberFormatException for an id that is not a
                        // plain integer, such as one containing letters. That case is caught,
                        // orgUser stays null, and the search falls through to the general user
                        // screen.
                        try {
                            orgUser = Master.getInstance().dbCoreData
                                .getOrganizationUser(Integer.valueOf(toAddFriend.getUserId()));
                        } catch (NumberFormatException e) {
                            orgUser = null;
                        }
                        // A local record counts only when it carries its own user id. Such a
                        // record takes precedence over the general user screen.
                        if (orgUser != null && orgUser.getUserId() != null) {
                            // 进入医护人员详情界面
                            Intent intent = new Intent(FindByKeyActivity.this, OrgUserActivity.class);
                            intent.putExtra("orgUser", orgUser);
                            startActivity(intent);
                        } else if (!"".equals(toAddFriend.getUserId())) {
                            // 进入用户详情界面
                            Intent intent = new Intent(FindByKeyActivity.this, BasicInfoActivity.class);
                            // Reached only when the id is not the empty string, so an empty id
                            // opens nothing.
                            intent.putExtra("userId", toAddFriend.getUserId());
                            startActivity(intent);
                        }
                    }
                }
                
            } , FriendInfo.class);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, whether focus is gained or lost. Each time, it asks the
        // input method to show the keyboard for the keyword field.
        InputMethodManager imm = (InputMethodManager)key.getContext()
            .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(key, 0);
    }
    
    private InfoTextView findInfoTextViewById(int id) {
        InfoTextView v = (InfoTextView)findViewById(id);
        v.setOnClickListener(this);
        return v;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button and the search button reach this switch with a matching case.
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.find:
                find();
                break;
            default:
                break;
        }
    }
    
}
