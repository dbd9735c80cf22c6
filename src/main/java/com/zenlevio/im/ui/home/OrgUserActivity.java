/*
 * Shows a profile screen for one organization member, who is passed in the launching intent under
 * "orgUser", and lets the user preview the avatar, open the member's detail screen or start a chat
 * with them. onCreate registers the activity with Master and then calls initView, which reads the
 * member, wires the click handlers and fills the text fields. onClick routes the back, more and
 * send-message buttons. The member is held in aUser, which both click paths and the avatar
 * listener read.
 */
package com.zenlevio.im.ui.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.account.ShowUserDetailInfo;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.message.ChatActivity;
import com.zenlevio.im.ui.tool.SingleImagePreviewActivity;

public class OrgUserActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv, back_btn;
    ImageView more_btn;
    ImageView avatar_img;
    TextView nickName_tv;
    TextView remark_tv;
    TextView sex_tv;
    TextView birthday_tv;
    TextView city_tv;
    Button sendMsgBtn;
    TextView account_tv;
    /**
     * Member read from the "orgUser" extra in initView; null when the intent carries no such
     * extra.
     */
    OrganizationUser.Result aUser;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_user_info);

        Master.getInstance().addAty(this);

        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                // Opens the detail screen only when a member was passed, handing over its numeric
                // id as a string under "userId".
                if (aUser != null)
                    openActivity(ShowUserDetailInfo.class, "userId", String.valueOf(aUser.getUserId()));
                break;
            case R.id.sendMsgBtn:
                // 打开聊天界面

                Friend toFriend = new Friend();

                // Builds a Friend from the member so ChatActivity receives it under "friend". The
                // member's name fills both the nickname and the remark name.
                toFriend.setUserId(String.valueOf(aUser.getUserId()));
                toFriend.setNickName(aUser.getName());
                toFriend.setRemarkName(aUser.getName());
                toFriend.setOrgId(aUser.getOrgId());
                toFriend.setRoomId(aUser.getRoomId());
                Intent intent1 = new Intent(mContext, ChatActivity.class);
                intent1.putExtra("friend", toFriend);

                startActivity(intent1);
                break;

        }
    }


    private void initView() {
        hideActionBar();
        // Read before any views are set up, because the avatar listener and onClick both use this
        // value later.
        aUser = (OrganizationUser.Result) getIntent().getSerializableExtra("orgUser");
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText("好友信息");
        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);

        avatar_img = (ImageView) findViewById(R.id.avatar_img);
        account_tv = (TextView) findViewById(R.id.account_tv);
        nickName_tv = (TextView) findViewById(R.id.nickName_tv);
        remark_tv = (TextView) findViewById(R.id.remark_tv);
        sex_tv = (TextView) findViewById(R.id.sex_tv);
        birthday_tv = (TextView) findViewById(R.id.birthday_tv);
        city_tv = (TextView) findViewById(R.id.city_tv);

        avatar_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SingleImagePreviewActivity.class);
                // Builds the full-size preview URL from the member id, passing the same false flag
                // that the thumbnail load below uses.
                intent.putExtra("image_uri", ImgHelper.getAvatarUrl(String.valueOf(aUser.getUserId()), false));
                startActivity(intent);
            }
        });
        sendMsgBtn = (Button) findViewById(R.id.sendMsgBtn);
        sendMsgBtn.setOnClickListener(this);
        // With no member, the method stops here, after every click handler is attached. The title
        // keeps "好友信息" and the remaining fields keep their layout text.
        if (aUser == null) {
            return;
        }
        center_tv.setText(R.string.basic_info);
        // 更新头像
        ImgHelper.startNetWork(String.valueOf(aUser.getUserId()),
                false, R.drawable.default_user_icon,
                avatar_img, true, true, true);
        nickName_tv.setText(aUser.getName());
        remark_tv.setText("");

        // Phone and birth date are written only when non-empty, so an empty value leaves the
        // layout's default text in place.
        if (!TextUtils.isEmpty(aUser.getTelephone())) {
            account_tv.setText(aUser.getTelephone());
        }
        // Gender 1 shows the man label, 2 shows the woman label, and any other value, such as 0,
        // shows the secrecy label.
        if (aUser.getGender() == 1) {
            sex_tv.setText(R.string.sex_man);
        } else if (aUser.getGender() == 2) {
            sex_tv.setText(R.string.sex_woman);
        } else {
            sex_tv.setText(R.string.sex_secrecy);
        }

        if (!TextUtils.isEmpty(aUser.getBirthDate())) {
            birthday_tv.setText(aUser.getBirthDate());
        }
    }
}
