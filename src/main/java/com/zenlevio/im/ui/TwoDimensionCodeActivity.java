/*
 * Shows a scannable QR code for a user or discussion group, with its avatar, name and area.
 * onCreate sets up the title bar and reads the id, name, area code and telephone from the
 * launching intent. initView then builds the code text. That text is the configured QR URL prefix
 * followed by the Base64 of a relative path, and it is rendered into the image view.
 */
package com.zenlevio.im.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.Base64;
import com.zxing.qrcode.EncodingHandler;

public class TwoDimensionCodeActivity extends BaseActivity implements View.OnClickListener {
    public static final String EXTRA_USERID = "userId";
    public static final String EXTRA_AREA = "area";
    public static final String EXTRA_TEL = "telephone";
    public static final String EXTRA_NAME = "name";
    //控件
    TextView center_tv;
    ImageView msg_search_btn;
    ImageView more_btn; //右上角的更多按钮
    TextView back_btn;

    private String mUserId;// 用户id
    private String mName;// 姓名
    private int mArea;// 地区
    private String mTelephone;// 电话
    private ImageView avatarIimg;// 头像
    private TextView name;// 姓名
    private TextView area;// 地区
    private ImageView two_code;// 二维码
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.two_dimension_code);
        hideActionBar();
        Master.getInstance().addAty(this);
        //初始化组件
        center_tv = (TextView) findViewById(R.id.center_tv);
        center_tv.setText(R.string.two_dimension_code);
        msg_search_btn = (ImageView) findViewById(R.id.msg_search_btn);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        more_btn.setVisibility(View.GONE);
        back_btn.setOnClickListener(this);
        if (getIntent() != null) {
            mUserId =  getIntent().getStringExtra(TwoDimensionCodeActivity.EXTRA_USERID);
            mName =  getIntent().getStringExtra(TwoDimensionCodeActivity.EXTRA_NAME);
            // Defaults to 0 when the extra is absent, and initView treats 0 as no area, leaving
            // the area label untouched.
            mArea = getIntent().getIntExtra(TwoDimensionCodeActivity.EXTRA_AREA,0);
            mTelephone = getIntent().getStringExtra(TwoDimensionCodeActivity.EXTRA_TEL);
            // finish() only schedules the close, so initView still runs afterwards; only a null id
            // makes it skip the avatar and QR steps.
            if("".equals(mUserId) || mUserId ==null){
                finish();
            }
        }
        initView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                this.finish();
                break;
        }

    }

    private void initView(){
        name = findTextViewById(R.id.name);
        area =  findTextViewById(R.id.area);
        avatarIimg =(ImageView) findViewById(R.id.avatar_img);
        two_code = (ImageView) findViewById(R.id.two_code);
        String url = "";
        if (mUserId != null) {
            ImgHelper.startNetWork(mUserId, true, R.drawable.default_user_icon, avatarIimg, true, true, true);
            // The id length picks the path: an id of length 24 yields room/<id>/join.do, while an
            // id of length 6 yields friends/<telephone>/add.do. The telephone extra is used only
            // in the second case.
            if(mUserId.length() == 24){//讨论组
                url = mConfig.URL_QCODE+ Base64.encode(("room/" + mUserId + "/join.do").getBytes());
            }else{
                url = mConfig.URL_QCODE + Base64.encode(("friends/" + mTelephone + "/add.do").getBytes());
            }
            Log.i("lyl","URL ="+url);
            try {
                // 350 is passed as the bitmap size; a WriterException is caught below, which
                // leaves the image view empty and the refresh flag unset.
                Bitmap qrCodeBitmap = EncodingHandler.createQRCode(url,350);
                if(qrCodeBitmap == null){
                    Log.i("lyl","qrCodeBitmap == null");
                }
                two_code.setImageBitmap(qrCodeBitmap);
                // The shared refresh flag on Master is raised only when encoding did not throw,
                // even if the returned bitmap was null.
                Master.getInstance().isRefresh = true;
            } catch (WriterException e) {
                e.printStackTrace();
            }
        }
        if(mName != null){
            name.setText(mName);
        }
        if(mArea != 0){
            area.setText(Area.getFullName(mArea));
        }
    }


}
