/*
 * Shows a profile as an editable form and saves it back to the server. onCreate binds the views
 * and fills the title, two-level occupation and industry spinners from Master's local dbCoreData,
 * then sends a message that makes the shared handler fetch the profile 50 ms later. initUserInfo
 * pushes the fetched record into the widgets. Each spinner reports its chosen name to the handler,
 * which keeps it in zcStr, zyStr, zyItemStr or zyDataStr and, for the first occupation spinner,
 * rebuilds the second one. The save button sends those names, the text boxes, gender, public flag
 * and four fixed education rows as one JSON post, caches the reply in UserSp and closes the
 * screen.
 */
package com.zenlevio.im.ui.me;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.FriendDetailInfo;
import com.zenlevio.im.bean.InduBean;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.ProfBean;
import com.zenlevio.im.bean.RankBean;
import com.zenlevio.im.bean.UserDetail;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.TimeUtils;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * 个人信息
 */
public class SelfInfoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Taken from the "isEnter" intent extra (false when absent). While true, the handler's
     * ZY_ITEM_WHAT branch selects the loaded occupationItem in the second occupation spinner once,
     * then clears the flag.
     */
    boolean isEnter;
    ProgressDialog mProgressDialog;
    TextView center_tv, back_btn;
    TextView line_web_btn;
    EditText zw_edit;
    EditText hy_edit;
    TextView sex_tv;
    EditText hz_edit, address_edit, phone_edit, mail_edit, QQ_edit,
            weChat_edit;
    TextView birth_tv;
    CheckBox show_btn;
    /**
     * Value sent as publishDetail on save; "1" or "0", kept in step with show_btn by its check
     * listener.
     */
    String publicFlag = "1";
    Spinner zc_spinner, zy_one_spinner, zy_two_spinner, zhy_spinner;
    EditText xx_edit, cz_edit, gz_edit, dx_edit, introduce_edit, shortNumber_edit;
    TextView xx_bysj_tv, cz_bysj_tv, gz_bysj_tv, dx_bysj_tv;

    /**
     * Names last reported by the title, first occupation, second occupation and industry spinners
     * through the handler; saveInfo sends them as they are, null if a spinner has never reported.
     */
    private String zcStr, zyStr, zyItemStr, zyDataStr;

    /**
     * Profile fetched by loadSelfInfo; it stays null until the fetch ends, and while null
     * selectSex and saveInfo do nothing. saveInfo reads the gender set by selectSex from this
     * object.
     */
    FriendDetailInfo.Result.UserInfo user;
    LoginUser.Educations education;
    /**
     * Rebuilt from scratch on each save, so it only ever holds the four rows built in saveInfo.
     */
    List<LoginUser.Educations> aList = new ArrayList<LoginUser.Educations>();
    /**
     * Sent as toUserId when fetching, while the requester and the saved userId both come from the
     * logged-in user in Master.
     */
    String userId;

    /**
     * Message codes for the handler: three spinner name reports, the first-occupation change that
     * also rebuilds the second spinner, and the delayed profile load.
     */
    private final int ZC_WHAT = 0;
    private final int ZY_WHAT = 1;
    private final int ZY_ITEM_WHAT = 2;
    private final int ZY_DATA_WHAT = 3;
    private final int LOAD_DATA_WHAT = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_self_info);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        hideActionBar();
        // Both extras are read before anything is loaded, since the handler branches depend on
        // isEnter.
        userId = getIntent().getStringExtra("userId");
        isEnter = getIntent().getBooleanExtra("isEnter", false);
        // 创建进度条对话框
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);

        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);
        center_tv.setText("个人信息");
        line_web_btn.setText("保存");

        zw_edit = (EditText) findViewById(R.id.zw_edit);
        zc_spinner = (Spinner) findViewById(R.id.zc_spinner);
        hy_edit = (EditText) findViewById(R.id.hy_edit);

        sex_tv = (TextView) findViewById(R.id.sex_tv);
        sex_tv.setOnClickListener(this);

        zy_one_spinner = (Spinner) findViewById(R.id.zy_one_spinner);
        zy_two_spinner = (Spinner) findViewById(R.id.zy_two_spinner);
        zhy_spinner = (Spinner) findViewById(R.id.zhy_spinner);

        show_btn = (CheckBox) findViewById(R.id.show_btn);
        // Starts checked so the switch matches the initial publicFlag of "1" before any profile
        // arrives.
        show_btn.setChecked(true);
        show_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // Re-setting a CompoundButton to the state it already has does not notify
                // listeners again, so these setChecked calls do not recurse; the listener also
                // runs when initUserInfo calls setChecked, which keeps publicFlag in step with the
                // loaded profile.
                if (isChecked) {
                    publicFlag = "1";
                    show_btn.setChecked(true);
                    show_btn.setBackgroundResource(R.drawable.show_btn);

                } else {
                    publicFlag = "0";
                    show_btn.setChecked(false);
                    show_btn.setBackgroundResource(R.drawable.close_btn);

                }

            }
        });

        birth_tv = (TextView) findViewById(R.id.birth_tv);
        birth_tv.setOnClickListener(this);
        hz_edit = (EditText) findViewById(R.id.hz_edit);
        address_edit = (EditText) findViewById(R.id.address_edit);
        phone_edit = (EditText) findViewById(R.id.phone_edit);
        mail_edit = (EditText) findViewById(R.id.mail_edit);
        QQ_edit = (EditText) findViewById(R.id.QQ_edit);
        weChat_edit = (EditText) findViewById(R.id.weChat_edit);

        xx_edit = (EditText) findViewById(R.id.xx_edit);
        xx_bysj_tv = (TextView) findViewById(R.id.xx_bysj_tv);
        xx_bysj_tv.setOnClickListener(this);
        cz_edit = (EditText) findViewById(R.id.cz_edit);
        cz_bysj_tv = (TextView) findViewById(R.id.cz_bysj_tv);
        cz_bysj_tv.setOnClickListener(this);
        gz_edit = (EditText) findViewById(R.id.gz_edit);
        gz_bysj_tv = (TextView) findViewById(R.id.gz_bysj_tv);
        gz_bysj_tv.setOnClickListener(this);
        dx_edit = (EditText) findViewById(R.id.dx_edit);
        dx_bysj_tv = (TextView) findViewById(R.id.dx_bysj_tv);
        dx_bysj_tv.setOnClickListener(this);

        introduce_edit = (EditText) findViewById(R.id.introduce_edit);

        shortNumber_edit = (EditText) findViewById(R.id.shortNumber_edit);

        // Adapters are filled before the delayed load is posted, so initUserInfo has lists to
        // match names against; the second occupation spinner gets its adapter only after the first
        // one's selection reaches the handler.
        setZCSpinner();
        setZYOneSpinner();
        setZHYSpinner();

        // 加载数据
        handler.sendEmptyMessageDelayed(LOAD_DATA_WHAT, 50);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    // 初始化职称
    private void setZCSpinner() {
        // Every title from the local store's getRank(0) list, shown by each bean's toString, which
        // is also what initUserInfo matches the saved title against.
        final List<RankBean> zc = Master.getInstance().dbCoreData
                .getRank(0);
        //   实现下拉菜单
        ArrayAdapter<RankBean> zc_adapter = new ArrayAdapter<RankBean>(this,
                android.R.layout.simple_spinner_item, zc);
        zc_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zc_spinner.setAdapter(zc_adapter);//设置spinner显示内容
        zc_spinner.setSelection(0);//设置默认选中项
        zc_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The view can be null, so the text style is only applied when a row view exists;
                // the name is handed to the handler rather than stored directly, so every spinner
                // update goes through one place.
                RankBean code = (RankBean) parent.getItemAtPosition(position);//获得所选择的内容
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12.0f);
                }
                Message msg = new Message();
                msg.what = ZC_WHAT;
                msg.obj = code.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    // 初始化职业(第一个)
    private void setZYOneSpinner() {
        // The list fetched with 0; each item's id is later passed back to getProf to fill the
        // second spinner.
        final List<ProfBean> zc = Master.getInstance().dbCoreData
                .getProf(0);
        //   实现下拉菜单
        ArrayAdapter<ProfBean> zc_adapter = new ArrayAdapter<ProfBean>(this,
                android.R.layout.simple_spinner_item, zc);
        zc_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zy_one_spinner.setAdapter(zc_adapter);//设置spinner显示内容
        zy_one_spinner.setSelection(0);//设置默认选中项
        zy_one_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                ProfBean code = (ProfBean) parent.getItemAtPosition(position);//获得所选择的内容
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12.0f);
                }
                Message msg = new Message();
                msg.what = ZY_WHAT;
                // arg1 carries the chosen item's id so the handler can load the matching
                // second-level list, while obj carries the name to save.
                msg.arg1 = code.getId();
                msg.obj = code.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    // 初始化职业(第二个)
    private void setZYTwoSpinner(int pId) {
        // Called again on every first-spinner change, so each call replaces the adapter and
        // listener and resets the selection to the first child; the child list is whatever getProf
        // returns for the given parent id.
        final List<ProfBean> zc = Master.getInstance().dbCoreData.getProf(pId);
        //   实现下拉菜单
        ArrayAdapter<ProfBean> zc_adapter = new ArrayAdapter<ProfBean>(this,
                android.R.layout.simple_spinner_item, zc);
        zc_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zy_two_spinner.setAdapter(zc_adapter);//设置spinner显示内容
        zy_two_spinner.setSelection(0);//设置默认选中项
        zy_two_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // Reports the chosen second-level name, and also opens the one-time restore in the
                // handler while isEnter is set.
                ProfBean code = (ProfBean) parent.getItemAtPosition(position);//获得所选择的内容
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12.0f);
                }
                Message msg = new Message();
                msg.what = ZY_ITEM_WHAT;
                msg.obj = code.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    // 初始化从事行业
    private void setZHYSpinner() {
        final List<InduBean> zc = Master.getInstance().dbCoreData
                .getIndu(0);
        //   实现下拉菜单
        ArrayAdapter<InduBean> zc_adapter = new ArrayAdapter<InduBean>(this,
                android.R.layout.simple_spinner_item, zc);
        zc_adapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        zhy_spinner.setAdapter(zc_adapter);//设置spinner显示内容
        zhy_spinner.setSelection(0);//设置默认选中项
        zhy_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                // The industry name goes to zyDataStr in the handler and is saved as specialities.
                InduBean code = (InduBean) parent.getItemAtPosition(position);//获得所选择的内容
                TextView tv = (TextView) view;
                if (tv != null) {
                    tv.setTextColor(getResources().getColor(R.color._999999));
                    tv.setTextSize(12.0f);
                }
                Message msg = new Message();
                msg.what = ZY_DATA_WHAT;
                msg.obj = code.getName();
                handler.sendMessage(msg);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
    }

    /**
     * Created on the activity's thread, so every spinner message and the load request run on the
     * UI thread in the order they were sent.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case ZC_WHAT:
                    zcStr = (String) msg.obj;
                    NSLog.d(6, "职称--->" + zcStr);
                    break;
                case ZY_WHAT:
                    zyStr = (String) msg.obj;
                    // Swapping in the children of the new parent triggers a fresh selection on the
                    // second spinner, which comes back here as ZY_ITEM_WHAT.
                    setZYTwoSpinner(msg.arg1);
                    NSLog.d(6, "职业1--->" + zyStr);
                    break;
                case ZY_ITEM_WHAT:
                    zyItemStr = (String) msg.obj;
                    NSLog.d(6, "职业2--->" + zyItemStr);
                    // setZYTwoSpinner resets the second spinner to position 0 after initUserInfo
                    // has picked a value, so on first entry the saved occupationItem is picked
                    // again here. If the profile has not arrived yet the flag is set back to true
                    // and the restore waits for a later ZY_ITEM_WHAT message.
                    if (isEnter) {
                        isEnter = false;
                        if (user == null) {
                            isEnter = true;
                            return;
                        }
                        zyItemStr = user.getOccupationItem();
                        NSLog.d(6, "第一次进来职业2--->" + zyItemStr);
                        if (!TextUtils.isEmpty(zyItemStr)) {
                            SpinnerAdapter adapter = zy_two_spinner.getAdapter();
                            if (adapter != null) {
                                // Matches by each item's toString; with no match the spinner keeps
                                // its first child.
                                for (int i = 0; i < adapter.getCount(); i++) {
                                    String item = adapter.getItem(i).toString();
                                    if (zyItemStr.equals(item)) {
                                        zy_two_spinner.setSelection(i, true);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    break;
                case ZY_DATA_WHAT:
                    zyDataStr = (String) msg.obj;
                    NSLog.d(6, "专业--->" + zyDataStr);
                    break;
                case LOAD_DATA_WHAT:
                    loadSelfInfo();
                    break;
            }
        }
    };

    /**
     * 加载个人信息
     */
    private void loadSelfInfo() {
        // The dialog is dismissed in both callbacks, so it closes whether or not the fetch
        // succeeds.
        mProgressDialog.show(); // 显示进度条
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        // userId is the logged-in account and toUserId the profile being viewed; the same token
        // and userId are sent again on save.
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("toUserId", userId);
        StringAsyncHttpClient<FriendDetailInfo> client = new StringAsyncHttpClient<>();
        client.post(mConfig.USER_GET_URL, params.toJSONString(), new StringAsyncHttpClient.Listener<FriendDetailInfo>() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                // On failure the form keeps its defaults over an empty profile.
                mProgressDialog.dismiss(); // 取消进度条显示
                // A non-null user lets selectSex and saveInfo run, since both return early while
                // user is null.
                user = new FriendDetailInfo.Result.UserInfo();
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<FriendDetailInfo> result, String resultStr) {
                mProgressDialog.dismiss(); // 取消进度条显示
                JSONObject object = JSON.parseObject(resultStr);
                // A reply without a userInfo object leaves user null, so the form keeps its
                // defaults and cannot be saved.
                if (object.getJSONObject("userInfo") == null) {
                    return;
                }
                // The raw reply is parsed again so only the userInfo object is mapped onto
                // UserInfo, instead of relying on the typed result.
                user = JSONObject.parseObject(object.getJSONObject("userInfo").toJSONString(), FriendDetailInfo.Result.UserInfo.class);
                initUserInfo(user);
            }
        }, FriendDetailInfo.class);
    }


    // 初始化用户数据
    private void initUserInfo(FriendDetailInfo.Result.UserInfo user) {
        // Each text field is only overwritten when the profile has a non-empty value, so empty
        // values leave whatever the layout shows.
        if (user == null) {
            return;
        }
        String duty;
        if (!TextUtils.isEmpty(user.getDuty())) {
            duty = user.getDuty();
            zw_edit.setText(duty);
        }

        String married;
        if (!TextUtils.isEmpty(user.getMarried())) {
            married = user.getMarried();
            hy_edit.setText(married);
        }

        String sNumber;
        if (!TextUtils.isEmpty(user.getShortNumber())) {
            sNumber = user.getShortNumber();
            shortNumber_edit.setText(sNumber);
        }


        String title;
        title = user.getTitle();
        if (!TextUtils.isEmpty(title)) {
            // Finds the first list entry whose toString equals the saved title; selecting it fires
            // the spinner listener, which updates zcStr through the handler. No match leaves
            // position 0 selected.
            SpinnerAdapter adapter = zc_spinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                String item = adapter.getItem(i).toString();
                if (title.equals(item)) {
                    zc_spinner.setSelection(i, true);
                    break;
                }
            }
        }

        String occupation;
        occupation = user.getOccupation();
        // Selecting the first occupation posts ZY_WHAT, which later rebuilds the second spinner
        // with that occupation's children.
        if (!TextUtils.isEmpty(occupation)) {
            SpinnerAdapter adapter = zy_one_spinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                String item = adapter.getItem(i).toString();
                if (occupation.equals(item)) {
                    zy_one_spinner.setSelection(i, true);
                    adapter.getItem(i);
                    break;
                }
            }
        }

        String zyItem;
        zyItem = user.getOccupationItem();
        if (!TextUtils.isEmpty(zyItem)) {
            // The adapter may still be null, or may hold the children of the previous first-level
            // pick; the handler's isEnter branch picks this value again after the rebuild.
            SpinnerAdapter adapter = zy_two_spinner.getAdapter();
            if (adapter != null) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    String item = adapter.getItem(i).toString();
                    if (zyItem.equals(item)) {
                        zy_two_spinner.setSelection(i, true);
                        break;
                    }
                }
            }
        }

        String sp;
        sp = user.getSpecialities();
        if (!TextUtils.isEmpty(sp)) {
            // Matched against the industry list; the listener then stores the name in zyDataStr.
            SpinnerAdapter adapter = zhy_spinner.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                String item = adapter.getItem(i).toString();
                if (sp.equals(item)) {
                    zhy_spinner.setSelection(i, true);
                    break;
                }
            }
        }

        int gender;
        gender = user.getGender();
        // Codes 0, 1 and 2 map to the three labels; any other code leaves the layout's text. The
        // same codes index the sex array in selectSex.
        if (gender == 0) {
            sex_tv.setText("保密");
        } else if (gender == 1) {
            sex_tv.setText("男");
        }
        if (gender == 2) {
            sex_tv.setText("女");
        }

        String publishDetail;
        publishDetail = user.getPublishDetail();
        // Only the exact string "1" counts as public; null or any other value unchecks the switch,
        // and the check listener sets publicFlag to match.
        if ("1".equals(publishDetail)) {
            show_btn.setChecked(true);
            show_btn.setBackgroundResource(R.drawable.show_btn);
        } else {
            show_btn.setChecked(false);
            show_btn.setBackgroundResource(R.drawable.close_btn);
        }

        String birth;
        birth = user.getBirthDate();
        // The placeholder "请选择" is what selectFinishTime and saveInfo test for to mean no date.
        if (TextUtils.isEmpty(birth)) {
            birth_tv.setText("请选择");
        } else {
            birth_tv.setText(birth);
        }

        if (!TextUtils.isEmpty(user.getHometown())) {
            hz_edit.setText(user.getHometown());
        }
        if (!TextUtils.isEmpty(user.getAddress())) {
            address_edit.setText(user.getAddress());
        }
        if (!TextUtils.isEmpty(user.getMobile())) {
            phone_edit.setText(user.getMobile());
        }
        if (!TextUtils.isEmpty(user.getEmail())) {
            mail_edit.setText(user.getEmail());
        }
        if (!TextUtils.isEmpty(user.getQqCode())) {
            QQ_edit.setText(user.getQqCode());
        }
        if (!TextUtils.isEmpty(user.getWechart())) {
            weChat_edit.setText(user.getWechart());
        }
        if (!TextUtils.isEmpty(user.getDescription())) {
            introduce_edit.setText(user.getDescription());
        }

        // Education rows come last, so leaving early here skips nothing else.
        List<FriendDetailInfo.Result.UserInfo.Educations> educations = user
                .getEducations();
        if (educations == null) {
            return;
        }

        // order 0 to 3 fills the xx, cz, gz and dx rows; other orders are ignored, and if two
        // entries share an order the later one wins.
        for (int i = 0; i < educations.size(); i++) {
            FriendDetailInfo.Result.UserInfo.Educations education = educations
                    .get(i);
            if (education.getOrder() == 0) {
                // 设置信息
                if (!TextUtils.isEmpty(education.getName())) {
                    xx_edit.setText(education.getName());
                }
                // Only null shows the placeholder; an empty finishTime leaves the label empty,
                // which selectFinishTime then opens as today.
                xx_bysj_tv
                        .setText(education.getFinishTime() == null ? "请选择"
                                : education.getFinishTime());
            } else if (education.getOrder() == 1) {
                // 设置信息
                if (!TextUtils.isEmpty(education.getName())) {
                    cz_edit.setText(education.getName());
                }
                cz_bysj_tv
                        .setText(education.getFinishTime() == null ? "请选择"
                                : education.getFinishTime());
            } else if (education.getOrder() == 2) {
                // 设置信息
                if (!TextUtils.isEmpty(education.getName())) {
                    gz_edit.setText(education.getName());
                }
                gz_bysj_tv
                        .setText(education.getFinishTime() == null ? "请选择"
                                : education.getFinishTime());
            } else if (education.getOrder() == 3) {
                // 设置信息
                if (!TextUtils.isEmpty(education.getName())) {
                    dx_edit.setText(education.getName());
                }
                dx_bysj_tv
                        .setText(education.getFinishTime() == null ? "请选择"
                                : education.getFinishTime());
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Every date label uses one picker method and passes its own current text, so the dialog
        // opens on the date already shown.
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.line_web_btn:
                saveInfo();
                break;
            case R.id.sex_tv:
                selectSex();
                break;
            case R.id.birth_tv:
                selectFinishTime(birth_tv.getText().toString(), birth_tv);
                break;
            case R.id.xx_bysj_tv:
                selectFinishTime(xx_bysj_tv.getText().toString(), xx_bysj_tv);
                break;
            case R.id.cz_bysj_tv:
                selectFinishTime(cz_bysj_tv.getText().toString(), cz_bysj_tv);
                break;
            case R.id.gz_bysj_tv:
                selectFinishTime(gz_bysj_tv.getText().toString(), gz_bysj_tv);
                break;
            case R.id.dx_bysj_tv:
                selectFinishTime(dx_bysj_tv.getText().toString(), dx_bysj_tv);
                break;
        }
    }


    private void selectSex() {
        // Index into this array equals the gender code: 0 secrecy, 1 man, 2 woman.
        final int[] sex = {R.string.sex_secrecy, R.string.sex_man, R.string.sex_woman};
        if (user == null) {
            return;
        }
        // Opens with the current gender highlighted; nothing happens before the profile exists.
        CustomDialogUtil.show(this, R.string.select_sex, sex, user.getGender(), new CustomDialogUtil.ListenerSex() {
            @Override
            public void executeOption(int position) {
                sex_tv.setText(sex[position]);
                // Only the in-memory profile changes here; the server sees it when saveInfo reads
                // user.getGender().
                user.setGender(position);
            }
        });
    }

    /**
     * 选择日期
     *
     * @param date 日期字符串(yyyy-MM-dd)
     * @param tv   显示的tv
     */
    private void selectFinishTime(String date, final TextView tv) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date mDate = null;
            // An empty label or the placeholder opens the picker on today; any other text must
            // parse as yyyy-MM-dd.
            if (TextUtils.isEmpty(date) || date.contains("请选择")) {
                mDate = new Date();
            } else {
                // Text in another format throws ParseException, the catch below takes it, and no
                // dialog is shown.
                mDate = sdf.parse(date);
            }
            // Date.getYear() counts from 1900 and months start at 0, as DatePickerDialog expects;
            // for "1990-05-20" the picker opens with year 90+1900 = 1990, month 4 and day 20.
            DatePickerDialog dpd = new DatePickerDialog(this,
                    new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            // DatePicker and GregorianCalendar both count months from 0, so
                            // monthOfYear needs no shift; the time is local midnight of the chosen
                            // day.
                            GregorianCalendar c = new GregorianCalendar(year, monthOfYear, dayOfMonth);
                            // The chosen day goes to TimeUtils as epoch seconds along with the
                            // label to update, before the future check, so a future date is still
                            // passed on.
                            TimeUtils.getSpecialBeginTime(tv, c.getTime().getTime() / 1000);
                            // 判断选择出来的日期是否比现在的时间要大--》大了给提示
                            long sysCurTime = System.currentTimeMillis() / 1000;
                            long selectBegTime = c.getTime().getTime() / 1000;
                            // Both sides are whole seconds, so any day after the current instant
                            // triggers the warning toast; it only warns and does not undo the
                            // pick.
                            if (selectBegTime > sysCurTime) {
                                ToastUtil.showToast(mContext, "亲!您的出生日期已经超过现在了哦!");
                            }
                        }
                    }, mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate());
            dpd.show();
        } catch (ParseException e) {
        }
    }

    /**
     * 保存修改的信息
     */
    private void saveInfo() {
        // Without a loaded or fallback profile there is no gender to send, so the save is skipped.
        if (user == null) {
            return;
        }
        JSONObject params = new JSONObject();
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());

        params.put("duty", zw_edit.getEditableText().toString());
        // These come from the handler fields, not from the spinners at save time, so they hold
        // whatever each spinner last reported.
        params.put("title", zcStr);
        params.put("married", hy_edit.getEditableText().toString());
        params.put("gender", user.getGender());
        params.put("occupation", zyStr);
        params.put("occupationItem", zyItemStr);
        params.put("specialities", zyDataStr);
        // 判断是公开或不公开
        params.put("publishDetail", publicFlag);
        // 判断时间
        if (!birth_tv.getText().toString().trim().equals("请选择")) {
            // The label's text is sent as is; when it still shows the placeholder, a fixed
            // 1970-01-01 is sent instead.
            params.put("birthDate", birth_tv
                    .getText().toString());
        } else {
            params.put("birthDate", "1970-01-01");
        }

        params.put("hometown", hz_edit.getEditableText().toString());
        params.put("address", address_edit.getEditableText().toString());
        params.put("mobile", phone_edit.getEditableText().toString());
        params.put("email", mail_edit.getEditableText().toString());
        params.put("qqCode", QQ_edit.getEditableText().toString());
        params.put("wechart", weChat_edit.getEditableText().toString());
        params.put("shortNumber", shortNumber_edit.getEditableText().toString());

        // 重新保存时不带上次的教育经历
        aList.clear();

        // Four rows are always sent, orders 0 to 3 matching the xx, cz, gz and dx fields, even
        // when a name is empty; an unpicked date becomes 1970-01-01 as with the birth date.
        education = new LoginUser.Educations();
        education.setOrder(0);
        education.setName(xx_edit.getEditableText().toString());
        if (!xx_bysj_tv.getText().toString().trim().equals("请选择")) {
            education.setFinishTime(xx_bysj_tv
                    .getText().toString());
        } else {
            education.setFinishTime("1970-01-01");
        }
        aList.add(education);

        education = new LoginUser.Educations();
        education.setOrder(1);
        education.setName(cz_edit.getEditableText().toString());
        if (!cz_bysj_tv.getText().toString().trim().equals("请选择")) {
            education.setFinishTime(cz_bysj_tv
                    .getText().toString());
        } else {
            education.setFinishTime("1970-01-01");
        }
        aList.add(education);

        education = new LoginUser.Educations();
        education.setOrder(2);
        education.setName(gz_edit.getEditableText().toString());
        if (!gz_bysj_tv.getText().toString().trim().equals("请选择")) {
            education.setFinishTime(gz_bysj_tv
                    .getText().toString());
        } else {
            education.setFinishTime("1970-01-01");
        }
        aList.add(education);

        education = new LoginUser.Educations();
        education.setOrder(3);
        education.setName(dx_edit.getEditableText().toString());
        if (!dx_bysj_tv.getText().toString().trim().equals("请选择")) {
            education.setFinishTime(dx_bysj_tv
                    .getText().toString());
        } else {
            education.setFinishTime("1970-01-01");
        }
        aList.add(education);
        // Turning the list into JSON text and parsing it back makes it a JSON array inside params,
        // so toJSONString nests it instead of quoting it as a string.
        params.put("education", JSONArray.parseArray(JSON.toJSONString(aList)));
        // 个人简介
        params.put("description", introduce_edit.getEditableText().toString());

        // Dismissed in both callbacks below.
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<UserDetail> asyncHttpClient = new StringAsyncHttpClient<>();
        asyncHttpClient.post(mConfig.USER_DETAIL, params.toJSONString(), new StringAsyncHttpClient.Listener<UserDetail>() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showErrorNet(mContext);
                NSLog.d(6, "-->" + statusCode + "----" + errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, final ObjectResult<UserDetail> result, String resultStr) {
                // The whole reply is parsed as UserDetail.Result; only a non-null result is cached
                // in UserSp as JSON and closes the screen, otherwise the user stays on the form.
                UserDetail.Result userInfo = JSON.parseObject(resultStr, UserDetail.Result.class);
                if (userInfo != null) {
                    UserSp.getInstance(SelfInfoActivity.this).setUserInfo(JSON.toJSONString(userInfo));
                    ToastUtil.showToast(SelfInfoActivity.this, "保存用户信息成功");
                    SelfInfoActivity.this.finish();
                }
                // Runs whether or not the parse produced a result, so the dialog never stays open
                // after a reply.
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        }, UserDetail.class);
    }
}
