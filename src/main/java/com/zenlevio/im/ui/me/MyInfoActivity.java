/*
 * Profile home screen: shows the nickname and avatar of the in-memory login user and sends each
 * menu row to another screen or a system viewer. onCreate registers the activity with Master,
 * binds the rows and draws the cached values at once. Each onResume posts a user request for the
 * user's own record, copies the returned nickname into Master's login user and redraws. MeFragment
 * reads that same nickname in its own onResume.
 */
package com.zenlevio.im.ui.me;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.User;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.TwoDimensionCodeActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.circle.BusinessCircleActivity;
import com.zenlevio.im.ui.money.MyMoney;
import com.zenlevio.im.ui.tool.SingleImagePreviewActivity;
import com.zenlevio.im.volley.ObjectResult;

/**
 * 我的主页
 */
public class MyInfoActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Captured once in onCreate and used for the QR code extras.
     */
    private LoginUser mLoginUser;
    private TextView mAddr;
    private TextView mAge;
    private ImageView mSex;
    private ImageView mAvatarImg;
    private TextView mNickNameTv;
    /**
     * Alias of this activity, used as the Intent context in onClick.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_info_activity);
        mLoginUser = Master.getInstance().mLoginUser;
        Master.getInstance().addAty(this);
        initView();
        // Drawn right away from cached values, so the screen is filled before the network reply.
        UpdateUi();
    }

    private void initView() {
        setActionBarTitle(R.string.my_info);
        context = this;
        findRelativeLayoutById(R.id.user_info);// 基本信息
        findRelativeLayoutById(R.id.my_money);// 我的钱包
        findRelativeLayoutById(R.id.my_space);// 我的空间
        findRelativeLayoutById(R.id.my_phone);// 我的相册
        findRelativeLayoutById(R.id.my_video);// 我的视频
        findRelativeLayoutById(R.id.wealth_sharing_ideas);// 共享思想
        findRelativeLayoutById(R.id.two_code);// 二维码
        findRelativeLayoutById(R.id.shared);
        findRelativeLayoutById(R.id.setting);// 设置

        mAvatarImg = (ImageView) findViewById(R.id.avatar_img);
        mNickNameTv = (TextView) findViewById(R.id.nick_name_tv);
        mSex = (ImageView) findViewById(R.id.sex);
        mAge = findTextViewById(R.id.age);
        mAddr = findTextViewById(R.id.addr);
        mAvatarImg.setOnClickListener(new View.OnClickListener() {

            // Tapping the avatar opens a full preview of the avatar URL for this user;
            // overridePendingTransition(0, 0) turns off the switch animation.
            @Override
            public void onClick(View view) {

                String loginUserId = Master.getInstance().mLoginUser
                        .getUserId();
                Intent intent = new Intent(MyInfoActivity.this,
                        SingleImagePreviewActivity.class);

                intent.putExtra("image_uri",
                        ImgHelper.getAvatarUrl(loginUserId, false));
                MyInfoActivity.this.startActivity(intent);
                MyInfoActivity.this.overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refetched on every resume, so returning from BasicInfoEditActivity or any other screen
        // redraws with server data.
        downloadUserInfo();
    }

    /**
     * Attaches this activity as the click handler of the row and returns the layout.
     */
    private RelativeLayout findRelativeLayoutById(int resId) {
        RelativeLayout layoutView = (RelativeLayout) findViewById(resId);
        layoutView.setOnClickListener(this);
        return (RelativeLayout) findViewById(resId);
    }

    /**
     * 个人信息
     */
    private void downloadUserInfo() {
        JSONObject jsonObject = new JSONObject();
        // JSON body with the access token, and userId and toUserId both set to the login user, to
        // ask for the user's own record.
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", Master.getInstance().mLoginUser.getUserId());
        jsonObject.put("toUserId", Master.getInstance().mLoginUser.getUserId());
        StringAsyncHttpClient<User> client = new StringAsyncHttpClient<User>();
        client.post(mConfig.USER_GET_URL, jsonObject.toJSONString(),
                new StringAsyncHttpClient.Listener<User>() {
                    @Override
                    public void onSuccess(int statusCode,
                                          ObjectResult<User> objectResult, String t) {
                        // Only a status of 0 with non-null data is applied, and only the nickname
                        // is copied; onFailure ignores errors, leaving the cached values shown.
                        if (statusCode == 0) {
                            User data = objectResult.getData();
                            if (data != null) {
                                Master.getInstance().mLoginUser.setNickname(data.getNickName());
                                UpdateUi();
                            }
                        }
                    }

                    @Override
                    public void onFailure(int errorNo, String strMsg) {
                    }
                }

                , User.class);
    }

    private void UpdateUi() {
        // Both the nickname and the avatar come from Master's login user, not from the copy
        // captured in onCreate.
        mNickNameTv.setText(Master.getInstance().mLoginUser.getNickname());
        ImgHelper.startNetWork(Master.getInstance().mLoginUser.getUserId(), true, R.drawable.default_user_icon,
                mAvatarImg, true, true, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.user_info:// 基本信息
                Intent openLeftInfo = new Intent(context,
                        BasicInfoEditActivity.class);
                // Opened for a result with request code 1, which onActivityResult checks.
                startActivityForResult(openLeftInfo, 1);
                break;
            case R.id.my_phone:// 相册
                // Starts a view intent that has only an image MIME type set and no data; the video
                // row does the same with a video type.
                Intent photoIntent = new Intent(Intent.ACTION_VIEW);
                photoIntent.setType("image/*");
                startActivity(photoIntent);
                break;
            case R.id.my_money:// 钱包
                openActivity(MyMoney.class);
                break;
            case R.id.my_space:// 我的空间
                Intent intent = new Intent(MyInfoActivity.this,
                        BusinessCircleActivity.class);
                intent.putExtra("circle_type", BusinessCircleActivity.CIRCLE_TYPE_USER);
                startActivity(intent);
                break;

            case R.id.two_code:// 二维码
                Intent intentqr = new Intent(MyInfoActivity.this, TwoDimensionCodeActivity.class);
                intentqr.putExtra("userId", mLoginUser.getUserId());
                intentqr.putExtra("telephone", mLoginUser.getTelephone());
                intentqr.putExtra("name", mLoginUser.getNickname());
                startActivity(intentqr);

                break;
            case R.id.my_video:// 我的视频
                Intent videoIntents = new Intent(Intent.ACTION_VIEW);
                videoIntents.setType("video/*");
                startActivity(videoIntents);
                break;

            // This row and the shared row have no action.
            case R.id.wealth_sharing_ideas:
                break;
            case R.id.setting:// 设置
                Intent openSetting = new Intent(context, SettingActivity.class);
                startActivity(openSetting);
                break;

            case R.id.shared:// 合作
                break;
            default:
                break;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Reloads the avatar with true as the last flag, unlike the other calls, and re-reads the
        // nickname.
        if (requestCode == 1 || resultCode == RESULT_OK) {
            ImgHelper.startNetWork(Master.getInstance().mLoginUser
                            .getUserId(), true, R.drawable.default_user_icon,
                    mAvatarImg, true, true, true);
            mNickNameTv.setText(Master.getInstance().mLoginUser.getNickname());
        }
    }

    @Override
    public void onBackPressed() {
        // Back returns to the main screen that opened this one.
        finish();
    }
}
