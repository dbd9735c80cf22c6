/*
 * Lets the signed-in user edit their profile, with every edit written into the user object taken
 * from Master when the screen is created. Gender choices go into that object at once; the nickname
 * field is copied in only when updateData runs on leaving, which posts token, user id, nickname,
 * gender and birthday as JSON to the user update URL. On result code 0 the nickname is copied to
 * Master's login user, nickname and gender go to UserDao, and the screen closes with RESULT_OK.
 * The avatar is taken or picked through the TakePhoto base class and uploaded on its own as soon
 * as the image arrives.
 */
package com.zenlevio.im.ui.me;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jph.takephoto.app.TakePhotoActivity;
import com.jph.takephoto.model.TResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.db.dao.UserDao;
import com.zenlevio.im.helper.CameraHelper;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.account.UserDetailInfo;
import com.zenlevio.im.util.CameraUtil;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 基本信息编辑页面
 */
public class BasicInfoEditActivity extends TakePhotoActivity implements View.OnClickListener {

    /**
     * Request codes for the CameraUtil launchers below, each with its own value so the requests
     * can be told apart.
     */
    private static final int REQUEST_CODE_CAPTURE_CROP_PHOTO = 1;
    private static final int REQUEST_CODE_PICK_CROP_PHOTO = 2;
    private static final int REQUEST_CODE_CROP_PHOTO = 3;

    private ImageView mAvatarImg;
    private TextView account_tv;
    private EditText mNameEdit;
    private TextView mSexTv;
    private TextView mBirthdayTv;
    private Button mNextStepBtn;

    private File mCurrentFile;
    /**
     * Output location created in takePhoto for the camera to write into.
     */
    private Uri mNewPhotoUri;

    private LoginUser mUser;
    private ProgressDialog mProgressDialog;
    TextView back_btn;
    TextView center_tv;
    ImageView more_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mUser is the object edits are written into and updateData later reads; it is taken once
        // here, before initView fills the views from it.
        mUser = Master.getInstance().getLoginUser();
        Master.getInstance().addAty(this);

        // One progress dialog serves both the profile update and the avatar upload; it is
        // cancelable, so the user can dismiss it while a request is pending.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        mProgressDialog.setCancelable(true);

        setContentView(R.layout.activity_basic_info_edit);
        initView();
    }

    private void initView() {

        back_btn = (TextView)findViewById(R.id.back_btn);
        more_btn = (ImageView)findViewById(R.id.more_btn);
        center_tv = (TextView)findViewById(R.id.center_tv);
        center_tv.setText(R.string.add_friend_by_key);

        back_btn.setOnClickListener(this);
        more_btn.setOnClickListener(this);
        more_btn.setVisibility(View.GONE);

        mAvatarImg = (ImageView) findViewById(R.id.avatar_img);
        mNameEdit = (EditText) findViewById(R.id.name_edit);
        account_tv = (TextView) findViewById(R.id.account_tv);
        mSexTv = (TextView) findViewById(R.id.sex_tv);
        mBirthdayTv = (TextView) findViewById(R.id.birthday_tv);
        mNextStepBtn = (Button) findViewById(R.id.next_step_btn);

        mAvatarImg.setOnClickListener(this);
        findViewById(R.id.sex_select_rl).setOnClickListener(this);
        findViewById(R.id.birthday_select_rl).setOnClickListener(this);
        findViewById(R.id.city_select_rl).setOnClickListener(this);
        mNextStepBtn.setOnClickListener(this);
        mNextStepBtn.setVisibility(View.GONE);

        updateUI();
    }

    private void updateUI() {

        // Gender 1 shows man, 2 woman, and any other value, 0 included, secrecy; the sex pickers
        // list their entries in the same order, so a list position is stored directly as the code.
        if (mUser.getGender() == 1) {
            mSexTv.setText(R.string.sex_man);
        } else if (mUser.getGender() == 2) {
            mSexTv.setText(R.string.sex_woman);
        } else {
            mSexTv.setText(R.string.sex_secrecy);
        }
        // Birthday and phone are set only when present, so empty values leave the layout's default
        // text.
        if(!TextUtils.isEmpty(mUser.getBirthDate()))
        mBirthdayTv.setText(mUser.getBirthDate());

        if(!TextUtils.isEmpty(mUser.getTelephone()))
        account_tv.setText(mUser.getTelephone());

        mNameEdit.setText(mUser.getNickname());

        /**
         * 头像下载
         */
        ImgHelper.startNetWork(Master.getInstance().mLoginUser.getUserId(), true,
                R.drawable.default_icon, mAvatarImg, true, true, false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.back_btn:
                onBackPressed();
                break;
            // Both options ask the base class's TakePhoto instance for a 300 by 300 image; the
            // result comes back in takeSuccess.
            case R.id.avatar_img:
                CustomDialogUtil.show(this, R.string.select_avatar, new CustomDialogUtil.Listener() {
                    @Override
                    public void executeOption1() {
                        CameraHelper.getInstance().takePhoto(getTakePhoto(), 300, 300);
                    }

                    @Override
                    public void executeOption2() {
                        CameraHelper.getInstance().selectPhoto(getTakePhoto(), 300, 300);
                    }
                });
                break;

            case R.id.sex_select_rl:
                // The array index equals the gender code, and the current gender preselects its
                // row. Example: choosing the third entry sets the label to woman and stores 2.
                // Nothing is sent until updateData runs.
                final int[] sex = {R.string.sex_secrecy, R.string.sex_man, R.string.sex_woman};
                CustomDialogUtil.show(this, R.string.select_sex, sex, mUser.getGender(),
                        new CustomDialogUtil.ListenerSex() {
                            @Override
                            public void executeOption(int position) {
                                mSexTv.setText(sex[position]);
                                mUser.setGender(position);
                            }
                        });
                break;
            case R.id.birthday_select_rl:
                showSelectBirthdayDialog();
                break;
            // This button is hidden in initView; its branch starts the update and opens
            // UserDetailInfo without waiting for the reply.
            case R.id.more_btn:
                updateData();
                Intent intent = new Intent(BasicInfoEditActivity.this, UserDetailInfo.class);
                startActivity(intent);

                break;
        }
    }

    /**
     * The base class delivers the taken or picked image here; the compressed file, not the
     * original, is uploaded at once, separately from the profile update.
     */
    @Override
    public void takeSuccess(TResult result) {

        super.takeSuccess(result);
        uploadAvatar(new File(result.getImage().getCompressPath()));
    }

    /**
     * 拍照
     */
    private void takePhoto() {
        // The output Uri is created before the camera starts so the capture has a place to write
        // to.
        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(this, 1);
        CameraUtil.captureImage(this, mNewPhotoUri, REQUEST_CODE_CAPTURE_CROP_PHOTO);
    }

    /**
     * 从相册获取照片
     */
    private void selectPhoto() {
        CameraUtil.pickImageSimple(this, REQUEST_CODE_PICK_CROP_PHOTO);
    }


    /**
     * 弹出性别对话框
     */
    private void showSelectSexDialog() {
        // Same index-to-gender order as updateUI; a choice updates the label and the user object,
        // then closes the dialog.
        final String[] sexs = {getString(R.string.sex_secrecy), getString(R.string.sex_man), getString(R.string.sex_woman)};

        new AlertDialog.Builder(this).setTitle(getString(R.string.select_sex)).setSingleChoiceItems(sexs,
                mUser.getGender(),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSexTv.setText(sexs[which]);
                        mUser.setGender(which);
                        dialog.dismiss();
                    }
                }).setCancelable(true).create().show();
    }

    private void showSelectBirthdayDialog() {
    }


    /**
     * 加载界面数据到对象
     */
    private void loadPageData() {

        // The nickname is trimmed; a blank one keeps the current name, as the server does.
        String nickname = mNameEdit.getText().toString().trim();
        if (!nickname.isEmpty()) {
            mUser.setNickname(nickname);
        }

    }

    /**
     * 更新个人信息
     */
    private void updateData() {

        // The nickname field is copied into mUser first, so the name typed on screen is what gets
        // sent.
        loadPageData();
        if (mUser == null) return;

        JSONObject userJson = new JSONObject();
        userJson.put("accessToken", Master.getInstance().mAccessToken);
        userJson.put("userId", Master.getInstance().mLoginUser.getUserId());
        // nickName is left out only when it is the empty string; sex goes as text, so gender 1
        // becomes "1".
        if (!"".equals(mUser.getNickname())) {
            userJson.put("nickName", mUser.getNickname());
        }
        userJson.put("sex", String.valueOf(mUser.getGender()));
        userJson.put("birthday", mUser.getBirthDate());

        // The dialog is shown before the post starts, and every listener branch dismisses it.
        ProgressDialogUtil.show(mProgressDialog);
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient<>();
        client.post(Master.getInstance().getConfig().USER_UPDATE, userJson.toJSONString(),

                new StringAsyncHttpClient.Listener<Void>() {
                    @Override
                    public void onFailure(int statusCode, String content) {
                        ProgressDialogUtil.dismiss(mProgressDialog);

                    }

                    @Override
                    public void onSuccess(int statusCode, ObjectResult<Void> result, String content) {

                        // Only result code 0 counts as saved; any other code shows the network
                        // error toast and closes without writing anything locally.
                        if (result.getResultCode() == 0) {
                            ProgressDialogUtil.dismiss(mProgressDialog);
                            saveData();
                            finish();
                        } else {
                            ProgressDialogUtil.dismiss(mProgressDialog);
                            ToastUtil.showErrorNet(BasicInfoEditActivity.this);
                            finish();
                        }

                    }
                }, Void.class);

    }

    /**
     * 保存信息到数据库
     */
    private void saveData() {
        // Gender is stored in UserDao as its decimal text, keyed by mUser's id.
        Master.getInstance().mLoginUser.setNickname(mUser.getNickname());
        UserDao.getInstance().updateNickName(mUser.getUserId(), mUser.getNickname());
        UserDao.getInstance().updateSex(mUser.getUserId(), mUser.getGender() + "");

        // The result is set before finish so the calling screen receives RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * 重写按返回键事件
     */
    @Override
    public void onBackPressed() {
        // Leaving by back always submits the profile; the request is started and the activity
        // finishes at once, so the listener handles the reply while the screen closes.
        updateData();
        finish();
    }


    protected boolean onHomeAsUp() {
        // The up button also submits the profile, and returning true reports the event as handled.
        updateData();
        return true;
    }

    private void uploadAvatar(File file) {
        // A missing file ends the upload with no progress dialog or toast.
        if (!file.exists()) {
            return;
        }

        ProgressDialogUtil.show(mProgressDialog, getString(R.string.upload_avataring));

        RequestParams params = new RequestParams();
        // The id is read once and kept final, so the callback clears the cache for the same user
        // the upload was made for.
        final String loginUserId = Master.getInstance().mLoginUser.getUserId();
        params.put("userId", loginUserId);
        try {
            if (file.exists()) {
                Log.i("AvatarUpload", "uploadAvatar() file.getAbsolutePath() =" + file.getAbsolutePath());
            }

            // The image goes as multipart part file1 next to the userId field.
            params.put("file1", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClient http = new AsyncHttpClient();
        http.post(Master.getInstance().getConfig().AVATAR_UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success needs HTTP 200, a body that parses as a Result, and result code 0. A
                // parse error leaves result null, and a 2xx code other than 200 skips the check,
                // so both end with the failure toast.
                boolean isSuccess = false;
                if (statusCode == 200) {
                    Result result = null;
                    try {
                        String content = new String(responseBody);
                        result = JSON.parseObject(content, Result.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (result != null && result.getResultCode() == 0) {
                        isSuccess = true;
                    }
                }

                // The dialog is dismissed before either branch, so it closes on every outcome.
                ProgressDialogUtil.dismiss(mProgressDialog);

                if (isSuccess) {
                    // The cached image for this user id is cleared just before the reload into
                    // mAvatarImg, so the new picture is fetched instead of the old one;
                    // DataHelper.broadUpdateImg is then called with this activity.
                    ImgHelper.clearImageLoaderURLCache(loginUserId, true);
                    ImgHelper.startNetWork(Master.getInstance().mLoginUser.getUserId(), true,
                            R.drawable.default_icon, mAvatarImg, true, true, false);
                    ToastUtil.showToast(BasicInfoEditActivity.this, R.string.upload_avatar_success);

                    DataHelper.broadUpdateImg(BasicInfoEditActivity.this);
                } else {
                    ToastUtil.showToast(BasicInfoEditActivity.this, R.string.upload_avatar_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Called for network errors and non-2xx replies; the dialog closes and the failure
                // toast is shown.
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(BasicInfoEditActivity.this, R.string.upload_avatar_failed);
            }
        });
    }
}
