/*
 * Shows the logged-in user's profile card and a menu of entries, and lets the user replace the
 * avatar. The card is filled once in initView from the login user stored in the local database:
 * name, title, specialities, the first org name and the avatar. Each menu click opens another
 * screen, and the article and video pages get a URL with the access token in it. A new avatar can
 * come from the TakePhoto callback (takeSuccess) or from the capture or pick, then crop, chain in
 * onActivityResult, where mNewPhotoUri carries the current output file between steps; both paths
 * end in uploadAvatar, a multipart POST. A receiver registered in initView and unregistered in
 * onDestroy reloads the avatar when an update broadcast arrives.
 */
package com.zenlevio.im.ui.me;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.jph.takephoto.model.TResult;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.helper.CameraHelper;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.TwoDimensionCodeActivity;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.ui.work.MyServiceActivity;
import com.zenlevio.im.util.CameraUtil;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.FileUtil;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.Result;
import com.nostra13.universalimageloader.core.ImageLoader;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class MeFragment extends EasyFragment implements View.OnClickListener {
    /**
     * Title bar views; initView hides all of them except the centered title.
     */
    TextView center_tv;//标题栏
    ImageView more_btn;//标题栏
    TextView back_btn;
    View line;

    RelativeLayout info_btn;

    private ImageView mAvatarImg;//头像
    private TextView mNickNameTv;//昵称
    private TextView zw_tv;//职位
    private TextView zc_tv;//职称
    private TextView hospital_tv;//医院名称
    private ImageView code_btn;//二维码_

    /**
     * Request codes for the activity-result chain: a capture or a pick leads to a crop request,
     * and the crop result triggers the upload.
     */
    private static final int REQUEST_CODE_CAPTURE_CROP_PHOTO = 1;
    private static final int REQUEST_CODE_PICK_CROP_PHOTO = 2;
    private static final int REQUEST_CODE_CROP_PHOTO = 3;

    private ProgressDialog mProgressDialog;
    /**
     * File built from the cropped image's URI path and handed to uploadAvatar.
     */
    private File mCurrentFile;
    /**
     * Output URI of the current photo step, kept between callbacks: the capture writes here, then
     * it is swapped for the crop output, which the crop-result branch reads.
     */
    private Uri mNewPhotoUri;
    /**
     * Snapshot of the login user read from the local database in initView; used for the card text
     * and for the personal-info userId.
     */
    private LoginUser userInfo;

    @Override
    public void onResume() {
        // The nickname is re-read from the in-memory login user, which MyInfoActivity updates from
        // the server, so the card follows edits made elsewhere; the null check skips this until
        // initView has bound the view.
        super.onResume();
        if (mNickNameTv != null) {
            mNickNameTv.setText(Master.getInstance().mLoginUser.getNickname());
        }
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean create) {
        if (create) {
            initView();
        }
    }

    private void initView() {
        // One progress dialog is built here and reused by every uploadAvatar call.
        mProgressDialog = ProgressDialogUtil.init(getActivity(), null, getString(R.string.please_wait), true);
        center_tv = (TextView) findViewById(R.id.center_tv);
        more_btn = (ImageView) findViewById(R.id.more_btn);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line = (View) findViewById(R.id.line);
        more_btn.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
        line.setVisibility(View.GONE);
        center_tv.setText("个人中心");

        info_btn = (RelativeLayout) findViewById(R.id.info_btn);
        info_btn.setOnClickListener(this);

        findViewById(R.id.article_rl).setOnClickListener(this);//我的文章
        findViewById(R.id.video_rl).setOnClickListener(this);//我的视频
        findViewById(R.id.service_rl).setOnClickListener(this);//我的服务
        findViewById(R.id.self_info_rl).setOnClickListener(this);//个人资料
        findViewById(R.id.setting_rl).setOnClickListener(this);//设置

        userInfo = Master.getInstance().dbCoreData.getLoginUser();
        mAvatarImg = (ImageView) findViewById(R.id.avatar_img);// 头像
        mNickNameTv = (TextView) findViewById(R.id.nick_name_tv);//名称
        zw_tv = (TextView) findViewById(R.id.zw_tv);//职位
        zc_tv = (TextView) findViewById(R.id.zc_tv);//职称
        hospital_tv = (TextView) findViewById(R.id.hospital_tv);//医院
        code_btn = (ImageView) findViewById(R.id.code_btn);//二维码
        code_btn.setOnClickListener(this);

        // The avatar is loaded by user id, not by URL; the flags are passed unchanged, as in the
        // later reload calls.
        ImgHelper.startNetWork(userInfo.getUserId(), true, R.drawable.default_user_icon, mAvatarImg, true, true, false);

        // Each text is set only when it is non-empty, so the layout's default text stays
        // otherwise. The name shown here comes from getName, while onResume later overwrites it
        // with the in-memory nickname.
        if(!TextUtils.isEmpty(userInfo.getName())){
            mNickNameTv.setText(userInfo.getName());//登录名
        }
        if(!TextUtils.isEmpty(userInfo.getTitle())){
            zw_tv.setText(userInfo.getTitle());
        }
        if(!TextUtils.isEmpty(userInfo.getSpecialities())){
            zc_tv.setText(userInfo.getSpecialities());
        }

        // Only the first org is shown; a null or empty list, or a blank name, leaves the default
        // text.
        List<Org> orgList = Master.getInstance().dbCoreData.getLoginOrgList();
        if(orgList!=null&&orgList.size()>0){
            String orgName = orgList.get(0).getName();
            if(!TextUtils.isEmpty(orgName)){
                hospital_tv.setText(orgName);
            }
        }

        mAvatarImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-option dialog: option 1 takes a photo and option 2 picks one from the
                // gallery, both through CameraHelper with a 300 by 300 size; the image comes back
                // through takeSuccess.
                CustomDialogUtil.show(getActivity(), R.string.select_avatar, new CustomDialogUtil.Listener() {

                    @Override
                    public void executeOption1() {
                        CameraHelper.getInstance().takePhoto(getTakePhoto(), 300, 300);
                    }

                    @Override
                    public void executeOption2() {
                        CameraHelper.getInstance().selectPhoto(getTakePhoto(), 300, 300);
                    }
                });
            }
        });

        if (getActivity() != null) {
            // Registered with the chat filter from DataHelper; onDestroy unregisters it through
            // the same activity.
            getActivity().registerReceiver(broadcastReceiver, DataHelper.getChatFilter());
        }
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        uploadAvatar(new File(result.getImage().getCompressPath()));
    }

    private void takePhoto(int requestCode) {
        // The output URI is created before the camera starts, so the capture branch of
        // onActivityResult can find the photo through mNewPhotoUri.
        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(getActivity(), 1);
        CameraUtil.captureImage(getActivity(), mNewPhotoUri, requestCode);
    }

    private void selectPhoto(int requestCode) {
        CameraUtil.pickImageSimple(getActivity(), requestCode);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.info_btn:
                startActivity(new Intent(getActivity(), MyInfoActivity.class));
                break;
            case R.id.self_info_rl:
                //个人资料
                Bundle bundle = new Bundle();
                // The user id comes from the database snapshot and is passed as a string extra
                // along with isEnter set to true.
                String userId = String.valueOf(userInfo.getUserId());
                bundle.putString("userId", userId);
                bundle.putBoolean("isEnter",true);
                openActivity(SelfInfoActivity.class, bundle);
                break;
            case R.id.article_rl:
                //我的文章
                String access_token= Master.getInstance().mAccessToken;
                String loginUserId=Master.getInstance().mLoginUser.getUserId();
                // URL built by plain concatenation: MY_ARTICLE + user id + RT2 + TOKENSTR + token
                // + USERIDSTR + user id. For user id u1 and token t that gives MY_ARTICLE, u1,
                // RT2, TOKENSTR, t, USERIDSTR, u1 in that order. The log line below prints only
                // the base and the user id.
                String articleUrl=Master.getInstance().getConfig().MY_ARTICLE+loginUserId+Master.getInstance().getConfig().RT2+Master.getInstance().getConfig().TOKENSTR+access_token+Master.getInstance().getConfig().USERIDSTR+loginUserId;
                Intent articleIntent = new Intent(getActivity(), WebActivity.class);
                articleIntent.putExtra("url", articleUrl);
                articleIntent.putExtra("title", "");
                startActivity(articleIntent);
                NSLog.d(6,"我的文章--->"+Master.getInstance().getConfig().MY_ARTICLE+loginUserId);
                break;
            case R.id.video_rl:
                //我的视频
                String access_token2= Master.getInstance().mAccessToken;
                String loginUserId2=Master.getInstance().mLoginUser.getUserId();
                // Same pattern as the article URL, with MY_VIDEO as the base.
                String videoUrl=Master.getInstance().getConfig().MY_VIDEO+loginUserId2+Master.getInstance().getConfig().RT2+Master.getInstance().getConfig().TOKENSTR+access_token2+Master.getInstance().getConfig().USERIDSTR+loginUserId2;
                Intent videoIntent = new Intent(getActivity(), WebActivity.class);
                videoIntent.putExtra("url", videoUrl);
                videoIntent.putExtra("title", "");
                startActivity(videoIntent);
                NSLog.d(6,"我的视频--->"+Master.getInstance().getConfig().MY_VIDEO+loginUserId2);
                break;
            case R.id.service_rl:
                //我的服务
                openActivity(MyServiceActivity.class);
                break;
            case R.id.setting_rl:
                //设置
                Intent intent1 = new Intent(getActivity(), SettingActivity.class);
                startActivity(intent1);
                break;
            case R.id.code_btn:
                //个人二维码
                LoginUser loginUser = Master.getInstance().mLoginUser;

                Intent intentqr = new Intent(getActivity(), TwoDimensionCodeActivity.class);
                intentqr.putExtra("userId", loginUser.getUserId());
                intentqr.putExtra("telephone", loginUser.getTelephone());
                intentqr.putExtra("name", loginUser.getNickname());
                startActivity(intentqr);

                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK continues the chain; a cancelled step does nothing and leaves
        // mNewPhotoUri as it was.
        switch (requestCode) {
            case REQUEST_CODE_CAPTURE_CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (mNewPhotoUri != null) {
                        // crop the captured photo into a fresh output file
                        Uri capturedUri = mNewPhotoUri;
                        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(getActivity(), 1);
                        CameraUtil.cropImage(getActivity(), capturedUri, mNewPhotoUri, REQUEST_CODE_CROP_PHOTO,
                                1, 1, 300, 300);
                    } else {
                        ToastUtil.showToast(getActivity(), R.string.c_photo_album_failed);
                    }
                }
                break;
            case REQUEST_CODE_PICK_CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null && data.getData() != null) {
                        // The picked content URI is resolved to a file path and turned back into a
                        // Uri by FileUtil.checkAndroidNUri before it is cropped into a new output
                        // file.
                        String imagePath = CameraUtil.getImagePathFromUri(getActivity(), data.getData());
                        Uri imgUri = FileUtil.checkAndroidNUri(getActivity(), new File(imagePath));
                        mNewPhotoUri = CameraUtil.getOutputMediaFileUri(getActivity(), 1);
                        CameraUtil.cropImage(getActivity(), imgUri, mNewPhotoUri, REQUEST_CODE_CROP_PHOTO,
                                1, 1, 300, 300);
                    } else {
                        ToastUtil.showToast(getActivity(), R.string.c_photo_album_failed);
                    }
                }
                break;
            case REQUEST_CODE_CROP_PHOTO:
                if (resultCode == Activity.RESULT_OK) {

                    if (mNewPhotoUri != null) {
                        // The cropped file is shown at once from its local URI, before the upload
                        // finishes, so the new picture is visible even when the upload then
                        // reports failure.
                        mCurrentFile = new File(mNewPhotoUri.getPath());

                        ImageLoader.getInstance().displayImage(mNewPhotoUri.toString(), mAvatarImg);
                        uploadAvatar(mCurrentFile);
                    } else {
                        ToastUtil.showToast(getActivity(), R.string.c_crop_failed);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void uploadAvatar(final File file) {
        // A missing file returns at once, without showing the dialog or a toast.
        if (!file.exists()) {
            return;
        }

        ProgressDialogUtil.show(mProgressDialog, getString(R.string.upload_avataring));

        // Multipart form with two parts: the login user id as userId and the image as file1.
        RequestParams params = new RequestParams();
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        try {
            if (file.exists()) {
                NSLog.d(6, "uploadAvatar() file.getAbsolutePath() =" + file.getAbsolutePath());
            }
            params.put("file1", file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        AsyncHttpClient client = new AsyncHttpClient();

        client.post(Master.getInstance().getConfig().AVATAR_UPLOAD_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                // Success needs HTTP 200 and a body that parses as a Result with resultCode 0; a
                // parse exception leaves resultMsg null, which counts as failure.
                boolean res = false;
                if (statusCode == 200) {
                    Result resultMsg = null;
                    try {
                        resultMsg = JSON.parseObject(new String(bytes), Result.class);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (resultMsg != null) {
                        if (resultMsg.getResultCode() == 0) {
                            res = true;
                        }
                    }
                }
                // The dialog is dismissed on both the success and the failure callback.
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (res) {
                    // The cached image for this user is cleared first, so the reload fetches the
                    // new avatar instead of the old cached copy.
                    ImgHelper.clearImageLoaderURLCache(Master.getInstance().mLoginUser.getUserId(), true);
                    ImgHelper.startNetWork(Master.getInstance().mLoginUser.getUserId(), true, R.drawable.default_icon, mAvatarImg, true, true, false);
                    ToastUtil.showToast(getActivity(), R.string.upload_avatar_success);
                } else {
                    ToastUtil.showToast(getActivity(), R.string.upload_avatar_failed);
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(getActivity(), R.string.upload_avatar_failed);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the image helper cache and unregisters the receiver registered in initView.
        ImgHelper.clearCache();
        if (getActivity() != null && broadcastReceiver != null) {
            getActivity().unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_me;
    }

    /**
     * Handles only the avatar-update action: it clears the cached avatar and reloads it the same
     * way a successful upload does; other actions are ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "com.zenlevio.im.ACTION_UPDATE_IMG":
                    NSLog.d(6, "更新图像-->");
                    ImgHelper.clearImageLoaderURLCache(Master.getInstance().mLoginUser.getUserId(), true);
                    ImgHelper.startNetWork(Master.getInstance().mLoginUser.getUserId(), true, R.drawable.default_icon, mAvatarImg, true, true, false);
                    break;
            }

        }
    };

}
