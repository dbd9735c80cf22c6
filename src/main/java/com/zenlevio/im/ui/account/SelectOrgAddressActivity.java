/*
 * Lets the user choose a province, city and district for activating an organization, then passes
 * the chosen names on to ActivateOrgActivity. Tapping a row opens AreaActivity with a level type
 * and a parentId. The pick comes back as a broadcast to mAddressReceiver, which stores the bean,
 * updates the label and resets each lower level to the first child that
 * dbCoreData.getArea(parentId) returns. The "不选" label marks a level with no entries, and next_btn
 * turns it into an empty string. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.zenlevio.im.ui.account;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AreaBean;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ToastUtil;

import java.util.List;

/**
 * description :组织激活选择所在区域
 */
public class SelectOrgAddressActivity extends BaseActivity implements View.OnClickListener {
    TextView center_tv, back_btn;
    ImageView more_btn;
    RelativeLayout province_rl, city_rl, area_rl;
    TextView province_tv, city_tv, area_tv;
    Button next_btn;
    /**
     * Current selection at each level; each bean's id is the parentId used to list the level below
     * it.
     */
    AreaBean provinceBean, cityBean, areaBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_org_item);
        Master.getInstance().addAty(this);
        initView();
        // The field initializer has already run by this point, so the receiver exists, and
        // initView has found the views it writes to.
        if (mAddressReceiver != null)
            this.registerReceiver(mAddressReceiver, MsgBroadcast.AddressFilter());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so no selection broadcast reaches this
        // activity's views after it is destroyed.
        if (mAddressReceiver != null)
            unregisterReceiver(mAddressReceiver);
    }

    private void initView() {
        hideActionBar();
        center_tv = findViewById(R.id.center_tv);
        back_btn = findViewById(R.id.back_btn);
        more_btn = findViewById(R.id.more_btn);
        center_tv.setText("区域选择");
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);

        province_rl = findViewById(R.id.province_rl);
        city_rl = findViewById(R.id.city_rl);
        area_rl = findViewById(R.id.area_rl);
        next_btn = findViewById(R.id.next_btn);
        province_tv = findViewById(R.id.province_tv);
        city_tv = findViewById(R.id.city_tv);
        area_tv = findViewById(R.id.area_tv);
        province_rl.setOnClickListener(this);
        city_rl.setOnClickListener(this);
        area_rl.setOnClickListener(this);
        next_btn.setOnClickListener(this);

        // Parent id 0 lists the top level, matching the parentId 0 sent for the province row in
        // onClick.
        List<AreaBean> listProvince = Master.getInstance().dbCoreData.getArea(0);
        if (listProvince != null && listProvince.size() > 0) {
            provinceBean = listProvince.get(0);
            String provinceStr = provinceBean.getName();
            if (!TextUtils.isEmpty(provinceStr)) {
                province_tv.setText(provinceStr);
            }
            // Only the province label is written here; cityBean and areaBean are preselected
            // without touching city_tv or area_tv, which keep their layout text until a broadcast
            // arrives.
            List<AreaBean> listCity = Master.getInstance().dbCoreData.getArea(provinceBean.getId());
            if (listCity != null && listCity.size() > 0) {
                cityBean = listCity.get(0);
                List<AreaBean> listArea = Master.getInstance().dbCoreData.getArea(cityBean.getId());
                if (listArea != null && listArea.size() > 0) {
                    areaBean = listArea.get(0);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A single intent is shared by the three row cases; each case sets its own extras on it.
        Intent intent = new Intent(this, AreaActivity.class);
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.province_rl:
                // The type gives the level (0 province, 1 city, 2 district), and parentId says
                // whose children AreaActivity lists; the choice returns through mAddressReceiver
                // rather than an activity result.
                intent.putExtra("type", 0);
                intent.putExtra("name", "选择省份");
                intent.putExtra("parentId", 0);
                startActivity(intent);
                break;
            case R.id.city_rl:
                intent.putExtra("type", 1);
                intent.putExtra("name", "选择城市");
                intent.putExtra("parentId", provinceBean.getId());
                startActivity(intent);
                break;
            case R.id.area_rl:
                // The city label decides this case; it reads "不选" only after the receiver has
                // found no cities for the chosen province and set cityBean to null.
                String city = city_tv.getText().toString();
                if (city.equals("不选")) {
                    ToastUtil.showToast(this, "没有可选择地区");
                } else {
                    intent.putExtra("type", 2);
                    intent.putExtra("name", "选择地区");
                    intent.putExtra("parentId", cityBean.getId());
                    startActivity(intent);
                }
                break;
            case R.id.next_btn:
                // The labels, not the beans, are sent, so whatever text is shown is what
                // ActivateOrgActivity receives; only "不选" is turned into an empty string.
                String province = province_tv.getText().toString();
                String cityStr = city_tv.getText().toString();
                String area = area_tv.getText().toString();
                Intent intent1 = new Intent(this, ActivateOrgActivity.class);
                intent1.putExtra("province", province);
                if (cityStr.equals("不选")) {
                    intent1.putExtra("city", "");
                } else {
                    intent1.putExtra("city", cityStr);
                }
                if (area.equals("不选")) {
                    intent1.putExtra("area", "");
                } else {
                    intent1.putExtra("area", area);
                }
                startActivity(intent1);
                break;
        }

    }

    /**
     * The broadcast action names the level that was picked, and each case cascades downward only:
     * a province resets city and district, a city resets district, a district changes nothing
     * else.
     */
    private BroadcastReceiver mAddressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            switch (str) {
                case "com.zenlevio.im.PROVINCE_SELECT":
                    // The picked AreaBean arrives as a Serializable extra under "areaBean".
                    provinceBean = (AreaBean) intent.getSerializableExtra("areaBean");
                    if (!TextUtils.isEmpty(provinceBean.getName())) {
                        province_tv.setText(provinceBean.getName());
                    }
                    List<AreaBean> listCity = Master.getInstance().dbCoreData.getArea(provinceBean.getId());
                    // If the province has no cities, the city and area labels show "不选" and the
                    // beans are cleared.
                    if (listCity != null && listCity.size() > 0) {
                        // For example, a province whose first listed city is A sets cityBean to A,
                        // shows A, and then shows A's first district, or "不选" if A has none.
                        cityBean = listCity.get(0);
                        if (!TextUtils.isEmpty(cityBean.getName())) {
                            city_tv.setText(cityBean.getName());
                        }
                        List<AreaBean> listArea = Master.getInstance().dbCoreData.getArea(cityBean.getId());
                        if (listArea != null && listArea.size() > 0) {
                            areaBean = listArea.get(0);
                            if (!TextUtils.isEmpty(areaBean.getName())) {
                                area_tv.setText(areaBean.getName());
                            }
                        } else {
                            // The district is cleared because the new city has no districts.
                            areaBean = null;
                            area_tv.setText("不选");
                        }
                    } else {
                        cityBean = null;
                        areaBean = null;
                        city_tv.setText("不选");
                        area_tv.setText("不选");
                    }

                    break;
                case "com.zenlevio.im.CITY_SELECT":
                    cityBean = (AreaBean) intent.getSerializableExtra("areaBean");
                    if (!TextUtils.isEmpty(cityBean.getName())) {
                        city_tv.setText(cityBean.getName());
                    }
                    // The province is left untouched; only the district level is recomputed from
                    // the new city's id.
                    List<AreaBean> list = Master.getInstance().dbCoreData.getArea(cityBean.getId());
                    if (list != null && list.size() > 0) {
                        areaBean = list.get(0);
                        if (!TextUtils.isEmpty(areaBean.getName())) {
                            area_tv.setText(areaBean.getName());
                        }
                    } else {
                        // Only the label changes in this branch; areaBean keeps its earlier value,
                        // and next_btn reads the label, so the area sent is an empty string.
                        area_tv.setText("不选");
                    }

                    break;
                case "com.zenlevio.im.AREA_SELECT":
                    // A district has no level below it, so nothing cascades.
                    areaBean = (AreaBean) intent.getSerializableExtra("areaBean");

                    if (!TextUtils.isEmpty(areaBean.getName())) {
                        area_tv.setText(areaBean.getName());
                    }
                    break;
            }
        }
    };
}
