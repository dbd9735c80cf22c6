/*
 * Shows a receipt for a finished payment from the PayResult passed in the launching intent under
 * the key "payResult", filling each labelled text view only when its value is non-empty, while the
 * back button closes the screen.
 */
package com.zenlevio.im.ui.pay;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.PayResult;
import com.zenlevio.im.ui.base.BaseActivity;

public class PayActivity extends BaseActivity implements View.OnClickListener{

    TextView pay_money,shop_name,pay_account,pay_date,pay_order,back_btn;
    PayResult payResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.action_pay);
        hideActionBar();
        // May be null when the intent carries no such extra; the check below then leaves every
        // field at its layout default.
        payResult = (PayResult)getIntent().getSerializableExtra("payResult");

        pay_money = (TextView)findViewById(R.id.pay_money);
        shop_name = (TextView)findViewById(R.id.shop_name);
        pay_account = (TextView)findViewById(R.id.pay_account);
        pay_date = (TextView)findViewById(R.id.pay_date);
        pay_order = (TextView)findViewById(R.id.pay_order);

        back_btn = (TextView)findViewById(R.id.back_btn);

        // Attached before the null check so the back button still works on an empty receipt.
        back_btn.setOnClickListener(this);
        if(payResult == null){
            return;
        }

        if(!TextUtils.isEmpty(payResult.getBalance())){
            pay_money.setText(payResult.getBalance() + " 元");
        }

        if(!TextUtils.isEmpty(payResult.getShop())){
            shop_name.setText("商店名称：" + payResult.getShop());
        }

        // The account label shows the value returned by getAmount.
        if(!TextUtils.isEmpty(payResult.getAmount())){
            pay_account.setText("支付账号：" + payResult.getAmount());
        }

        if(!TextUtils.isEmpty(payResult.getDate())){
            pay_date.setText("支付日期：" + payResult.getDate());
        }

        if(!TextUtils.isEmpty(payResult.getBill_id())){
            pay_order.setText("支付订单：" + payResult.getBill_id());
        }
    }

    @Override
    public void onClick(View v) {
        finish();
    }
}
