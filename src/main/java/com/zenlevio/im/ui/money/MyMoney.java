/*
 * Shows the logged-in user's avatar, nickname and blue coin balance, with entries to the exchange,
 * rules and transaction-history screens. The balance lives in blueCoin: it starts at 0, and each
 * onResume fetches the user record and writes the returned value into the field and the first
 * money label. The exchange entry passes that same field to CoinXchangeActivity, so it hands over
 * the last fetched value.
 */
package com.zenlevio.im.ui.money;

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
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.volley.ObjectResult;

public class MyMoney extends BaseActivity implements View.OnClickListener {

    ImageView avatarImg;
    TextView name;
    TextView money1;
    TextView money2;
    TextView money3;
    TextView detail;
    /**
     * Last fetched balance; 0 until the first successful fetch.
     */
    private int blueCoin;



    LoginUser mLoginUser;

    /**
     * Requests the user's own record by sending the logged-in id as both userId and toUserId; only
     * a zero status with data updates the balance, and a failure keeps the old value without any
     * message.
     */
    private void downloadUserInfo() {
        JSONObject json = new JSONObject();
        json.put("accessToken", Master.getInstance().mAccessToken);
        json.put("userId", Master.getInstance().mLoginUser.getUserId());
        json.put("toUserId", Master.getInstance().mLoginUser.getUserId());
        // 从网络中更新
        StringAsyncHttpClient.Listener<User> listener = new StringAsyncHttpClient.Listener<User>() {
            @Override
            public void onSuccess(int statusCode, ObjectResult<User> response, String rawResponse) {
                if (0 == statusCode && response.getData() != null) {
                    blueCoin = response.getData().getBlueCoin();
                    UpdateUi();
                }
            }

            @Override
            public void onFailure(int statusCode, String errorMsg) {
            }
        };
        new StringAsyncHttpClient<User>().post(
                mConfig.USER_GET_URL,
                json.toJSONString(),
                listener,
                User.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_money);
        setActionBarTitle(R.string.title_activity_my_money);
        mLoginUser = Master.getInstance().mLoginUser;
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView(){

        avatarImg = (ImageView)findViewById(R.id.avatar_img);
        ImgHelper.startNetWork(mLoginUser.getUserId(),true,
                R.drawable.default_user_icon,avatarImg,true,true,true);

        name = findTextViewById(R.id.nick_name_tv);
        name.setText(mLoginUser.getNickname());

        detail = findTextViewById(R.id.money_detail);
        detail.setOnClickListener(this);

        money1 = findTextViewById(R.id.money1);
        money2 = findTextViewById(R.id.money2);
        money3 = findTextViewById(R.id.money3);

        // Shows the starting 0 until the fetch started in onResume returns.
        UpdateUi();

        findRelativeLayoutById(R.id.pay);
        findRelativeLayoutById(R.id.exchange);
        findRelativeLayoutById(R.id.rule);
    }

    /**
     * Re-reads the logged-in user from Master and writes the current balance into money1.
     */
    private void UpdateUi(){
        mLoginUser = Master.getInstance().mLoginUser;
        money1.setText(String.valueOf(blueCoin));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, so the balance is fetched again after the exchange
        // screen finishes.
        downloadUserInfo();
    }

    /**
     * Makes the row clickable and routes its taps to onClick; the view itself is not kept.
     */
    private void findRelativeLayoutById(int id) {
        RelativeLayout rl = (RelativeLayout) findViewById(id);
        rl.setClickable(true);
        rl.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.pay:
                break;
            case R.id.exchange:
                // The balance goes in the "blueCoin" extra, which CoinXchangeActivity reads as its
                // upper limit.
                startActivity(new Intent(this, CoinXchangeActivity.class).putExtra("blueCoin", blueCoin));
                break;
            case R.id.rule:
                openActivity(MoneyRuleActivity.class);
                break;
            case R.id.money_detail:
                openActivity(CoinXchangeListAcitity.class);
                break;
        }
    }
}
