/*
 * Serves as the entry screen for adding friends, offering three ways to search plus a back button.
 * It adds itself to the activity list kept by the Master singleton, hides the default action bar
 * and fills in the custom title bar. Every tap funnels through the single onClick switch keyed by
 * view id. A view that should react must both receive this listener in initView and have a case in
 * that switch.
 */
package com.zenlevio.im.ui.find;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.addressbook.InviteFriendActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.wiget.InfoTextView;
import com.zenlevio.im.view.ClearEditText;

/**
 * 查找好友界面
 */
public class FindActivity extends BaseActivity implements View.OnClickListener {
    TextView back_btn;
    ImageView more_btn;
    TextView center_tv;
    private ClearEditText key;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_friend_layout);
        Master.getInstance().addAty(this);
        initView();
    }
    
    private void initView() {
        hideActionBar();
        // 更新Actionbar
        back_btn = (TextView)findViewById(R.id.back_btn);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        center_tv = (TextView)findViewById(R.id.center_tv);
        center_tv.setText(R.string.add_friend_str);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        key = (ClearEditText)findViewById(R.id.key);
        // The keyword field is only tapped on this screen, never typed into. A tap opens the
        // keyword search screen through the key case below.
        key.setOnClickListener(this);
        findInfoTextViewById(R.id.find);
        findInfoTextViewById(R.id.phone_contact);
    }
    
    /**
     * Looks up an InfoTextView and attaches this activity's onClick to it. Both callers ignore the
     * returned view and rely only on the listener being set.
     */
    private InfoTextView findInfoTextViewById(int id) {
        InfoTextView v = (InfoTextView)findViewById(id);
        v.setOnClickListener(this);
        return v;
    }
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.find:
                // 按条件查找
                openActivity(FindFriendByCondition.class);
                break;
            case R.id.key:
                // 按关键词查找
                openActivity(FindByKeyActivity.class);
                break;
            case R.id.phone_contact:
                // 导入手机通信录
                openActivity(InviteFriendActivity.class);
                break;
            // Any other id does nothing.
            default:
                break;
        }
    }
    
}
