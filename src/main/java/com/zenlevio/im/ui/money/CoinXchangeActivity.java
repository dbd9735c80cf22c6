/*
 * Lets the user exchange blue coins, with the available balance passed in the "blueCoin" intent
 * extra. A text watcher caps any typed number at that balance, and the exchange button posts the
 * count with type 1 to the exchange endpoint. A zero status shows a success message and finishes
 * the screen; a failure shows an error and keeps it open.
 */
package com.zenlevio.im.ui.money;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.view.ClearEditText;
import com.zenlevio.im.volley.ObjectResult;

import cz.msebera.android.httpclient.util.TextUtils;

public class CoinXchangeActivity extends BaseActivity{

    private LoginUser mLoginUser;

    /**
     * Balance passed in by the caller, 0 when the extra is absent; it bounds the input and blocks
     * posting when below 1.
     */
    private int blueCoin;
    private Button exchange;
    private ClearEditText exchange_count;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_xchange);
        setActionBarTitle(R.string.title_activity_coin_xchange);

        mLoginUser = Master.getInstance().getLoginUser();
        blueCoin = getIntent().getIntExtra("blueCoin", 0);
        Master.getInstance().addAty(this);

        initView();
    }

    private void initView(){
        exchange_count = (ClearEditText) findViewById(R.id.exchange_count);
        // The hint shows the available balance through the format string.
        exchange_count.setHint(String.format(mRs.getString(R.string.coin_xchange_mun_tip),""+blueCoin));
        exchange_count.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clearing the field gives an empty value, which is skipped so parseInt never sees
                // it.
                if(TextUtils.isEmpty(s)){
                    return;
                }
                // Example: with a balance of 30, typing 45 replaces the text with "30"; setText
                // re-enters this watcher, but 30 is not above the balance, so it stops there.
                if (Integer.parseInt(s.toString()) > blueCoin){
                    exchange_count.setText(""+blueCoin);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if(TextUtils.isEmpty(s.toString())){
                    return;
                }
                if (Integer.parseInt(s.toString()) > blueCoin){
                    exchange_count.setText(""+blueCoin);
                }
            }
        });

        exchange = (Button) findViewById(R.id.exchange);
        exchange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                post();
            }
        });
    }

    private void exchangeSuccess(){
        finish();
    }


    /**
     * Checks the balance and an empty input before sending; the count goes out as the entered
     * text, already capped by the watcher.
     */
    private void post(){

        if (blueCoin < 1){
            showLongMessage(R.string.coin_xchange_mun_not_enough);
            return;
        }
        if (TextUtils.isEmpty(exchange_count.getText().toString())){
            showLongMessage(R.string.input_coin_xchange_mun);
            return;
        }
        JSONObject json = new JSONObject();
        json.put("accessToken", Master.getInstance().mAccessToken);
        json.put("userId", mLoginUser.getUserId());
        json.put("type", 1);
        json.put("count", exchange_count.getText().toString());

        // 从网络中更新
        StringAsyncHttpClient.Listener<Void> listener = new StringAsyncHttpClient.Listener<Void>() {

            @Override
            public void onFailure(int statusCode, String errorMsg) {
                showLongMessage(R.string.coin_xchange_failed);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> response, String rawResponse) {
                // A non-zero status shows no message and keeps the screen open.
                if (0 == statusCode) {
                    // 更新成功了
                    showLongMessage(R.string.coin_xchange_success);
                    exchangeSuccess();

                }
            }
        };
        new StringAsyncHttpClient<Void>().post(
                mConfig.USER_COIN_EXCHANGE,
                json.toJSONString(),
                listener,
                Void.class);
    }

}
