/*
 * Collects a user's name, ID number and three photos, then submits them for identity certification
 * in two chained requests. Tapping one of the three image slots opens a picker, and its request
 * code routes the result back to the matching file field and preview. Submit validates the form
 * and uploads all three files as multipart. Only when the upload response carries the expected
 * codes does it post the returned image URLs with the name, number, access token and user ID. A
 * successful certification marks the cached login user's status "1" and closes the screen.
 */
package com.zenlevio.im.ui.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.helper.DisplayHelper;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.CameraUtil;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.volley.ObjectResult;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

public class IdentityActivity extends BaseActivity implements View.OnClickListener {
    private ImageView idcard1;
    private ImageView idcard2;
    private ImageView idcard3;
    private EditText name;
    private EditText idCard;
    private Button submit;
    private LinearLayout layout1;
    private LinearLayout layout2;
    private LinearLayout layout3;
    /**
     * Size in pixels of each photo slot, set once in initView and reused by showImg to size the
     * preview thumbnails.
     */
    private int width;
    private int height;
    /**
     * Each stays null until a photo is picked for its slot, and verify refuses to submit while any
     * is null. In postMsg, path1 maps to idCardUserUrl, path2 to idCardFrontUrl and path3 to
     * idCardBackUrl.
     */
    private File path1;
    private File path2;
    private File path3;
    /**
     * Each request code pairs one slot with its file field and preview; onClick sends the code and
     * onActivityResult switches on it.
     */
    private final int REQUEST_CODE_PICK_CROP_PHOTO1 = 1;
    private final int REQUEST_CODE_PICK_CROP_PHOTO2 = 2;
    private final int REQUEST_CODE_PICK_CROP_PHOTO3 = 3;
    protected ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.identity);
        Master.getInstance().addAty(this);
        // Cancelable so the user can dismiss the wait dialog while a request is still running.
        mProgressDialog = ProgressDialogUtil.init(mContext,null,getString(R.string.please_wait));
        mProgressDialog.setCancelable(true);
        showTipDialog();
        initView();
    }

    private void showTipDialog() {
        CustomDialogUtil.showTipOneButtonDialog(this, R.string.verify_id_card_title, R.string.verify_id_card_tip);
    }


    private boolean verifyIdcard (String idcard) {
        // Accepts 15 characters (14 digits plus a digit or letter) or 18 characters (17 digits
        // plus a digit or letter). Because matches() tests the whole string, "12345678901234567X"
        // passes while 16 digits fails both branches.
        String regex = "(\\d{14}[0-9a-zA-Z])|(\\d{17}[0-9a-zA-Z])";
        return Pattern.compile(regex).matcher(idcard).matches();
    }

    private void initView() {
        setActionBarTitle(R.string.identit);
        layout1 = (LinearLayout) findViewById(R.id.layout1);
        layout2 = (LinearLayout) findViewById(R.id.layout2);
        layout3 = (LinearLayout) findViewById(R.id.layout3);
        // Each slot is half the screen wide with a height of 0.6 times that width; on a 1080 px
        // wide screen, width is 540 and height is (int)324.0 = 324.
        width = DisplayHelper.getWidth(this)/2;

        height = (int)(width*0.6);

        // All three slot layouts get the same computed height.
        LinearLayout.LayoutParams params1  = (LinearLayout.LayoutParams) layout1.getLayoutParams();
        params1.height = height;
        LinearLayout.LayoutParams params2  = (LinearLayout.LayoutParams) layout2.getLayoutParams();
        params2.height = height;
        LinearLayout.LayoutParams params3  = (LinearLayout.LayoutParams) layout3.getLayoutParams();
        params3.height = height;

        name = findEditTextById(R.id.name);
        idCard = findEditTextById(R.id.idcard);
        idcard1 = findImageView(R.id.idcard1);
        idcard2 = findImageView(R.id.idcard2);
        idcard3 = findImageView(R.id.idcard3);
        submit = findButtonById(R.id.submit);
        submit.setOnClickListener(this);

    }

    /**
     * Builds the certification body from the uploaded-file entries, each carrying oFileName and
     * oUrl, plus the form fields. It then posts the body and finishes the progress dialog that
     * postImg opened.
     */
    private void postMsg(JSONArray array) {
        JSONObject params = new JSONObject();
        for (int i = 0; i < array.size(); i++) {
            JSONObject object = array.getJSONObject(i);
            // An entry is assigned to the first local path whose text contains its oFileName,
            // checked in the order path1, path2, path3. Entries that match none are ignored, and a
            // URL key is left out if no entry matches its path.
            if (path1.getPath().contains(object.getString("oFileName"))) {
                params.put("idCardUserUrl", object.getString("oUrl"));
            } else if (path2.getPath().contains(object.getString("oFileName"))) {
                params.put("idCardFrontUrl", object.getString("oUrl"));
            } else if (path3.getPath().contains(object.getString("oFileName"))) {
                params.put("idCardBackUrl", object.getString("oUrl"));
            }
        }
        params.put("accessToken", Master.getInstance().mAccessToken);
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("name", name.getText().toString());
        params.put("idCard", idCard.getText().toString());
        StringAsyncHttpClient<Void> client = new StringAsyncHttpClient();

        client.post(mConfig.USER_CERTIFICATION, params.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String message) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                showLongMessage(message);

            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> result, String response) {

                // Only status 0 counts as success; any other code shows the failure message and
                // keeps the screen open so the user can retry.
                if(statusCode == 0){
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    // Updates the in-memory login user directly, so the new status is visible
                    // without fetching the user again.
                    Master.getInstance().getLoginUser().setCertificationStatus("1");
                    showLongMessage(R.string.save_success);
                    finish();
                }else{
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    showLongMessage(R.string.save_failed);
                }
            }

        }, Void.class);

    }

    /**
     * Checks run in order, and the first failure shows its own message and returns, so one tap
     * reports at most one problem.
     */
    private boolean verify(){
        // Compares the raw text without trimming, so a name of only spaces passes this check.
        if("".equals(name.getText().toString())){
            showMsg(R.string.identit_name_null);
            return false;
        }
        if("".equals(idCard.getText().toString())){
            showMsg(R.string.identit_idcard_null);
            return false;
        }
        if(!verifyIdcard(idCard.getText().toString())){
            showMsg(R.string.verifyIdcard);
            return false;
        }
        if(path1 == null){
            showMsg(R.string.please_identit_tip1);
            return false;
        }
        if(path2 == null){
            showMsg(R.string.please_identit_tip2);
            return false;
        }
        if(path3 == null){
            showMsg(R.string.please_identit_tip3);
            return false;
        }
        return true;
    }

    /**
     * First step of submission: validate, upload the three photos, and on an accepted response
     * pass the returned file list on to postMsg.
     */
    private void postImg() {
        if(!verify()){
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        // Timeout in milliseconds for this upload client.
        client.setTimeout(10000);
        try {
            // Attaching a File that does not exist throws here, so the method stops before the
            // progress dialog is shown.
            params.put("file1", path1);
            params.put("file2", path2);
            params.put("file3", path3);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            showLongMessage(R.string.save_failed);
            return;
        }

        ProgressDialogUtil.show(mProgressDialog, getString(R.string.upload_idcard_tip));
        print(new String(mConfig.UPlOADIDCARD));
        client.post(mConfig.UPlOADIDCARD, params, new AsyncHttpResponseHandler() {
            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                // no response body on network errors or timeouts
                if (bytes != null) {
                    print(new String(bytes));
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {

                JSONObject jsonObject = JSONObject.parseObject(new String(bytes));
                // Two codes must match: returncode 0 and success 3; a nonzero returncode dismisses
                // the dialog without a message.
                if (jsonObject.getIntValue("returncode") == 0) {
                    if (jsonObject.getIntValue("success") == 3) {
                        JSONArray array = jsonObject.getJSONObject("data").getJSONArray("idCards");
                        // Reading entries 0 to 2 throws if the array holds fewer than three
                        // entries, so postMsg is reached only with at least three.
                        array.getJSONObject(0);
                        array.getJSONObject(1);
                        array.getJSONObject(2);
                        postMsg(array);
                    } else {
                        ProgressDialogUtil.dismiss(mProgressDialog);
                        showLongMessage(R.string.save_failed);
                    }
                } else {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                }

            }
        });

    }

    /**
     * Loads the picked image, scales and center-crops it to 80% of the slot size (432 × 259 for a
     * 540 × 324 slot), shows it, then recycles the full-size bitmap. A load error is only logged,
     * and the preview keeps its previous image.
     */
    private void showImg(ImageView view, Uri data) {

        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), data);
            Bitmap cropbitmap = ThumbnailUtils.extractThumbnail(bitmap, (int) (width * 0.8), (int) (height * 0.8));
            view.setImageBitmap(cropbitmap);
            bitmap.recycle();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Also registers this activity as the view's click listener, so each photo slot acts as its
     * own picker button.
     */
    private ImageView findImageView(int resId) {
        ImageView view = (ImageView) findViewById(resId);
        view.setOnClickListener(this);
        return view;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed pick returns early, leaving any earlier choice for that slot in
        // place.
        if (resultCode != RESULT_OK) {
            return;
        }
        String imagePath = "";
        switch (requestCode) {
            case REQUEST_CODE_PICK_CROP_PHOTO1:
                // The file path is stored before the preview is drawn, so the slot counts as
                // filled even if showImg fails to load the image.
                imagePath = CameraUtil.getImagePathFromUri(this, data.getData());
                path1 = new File(imagePath);
                showImg(idcard1, data.getData());
                break;
            case REQUEST_CODE_PICK_CROP_PHOTO2:
                imagePath = CameraUtil.getImagePathFromUri(this, data.getData());
                path2 = new File(imagePath);
                showImg(idcard2, data.getData());
                break;
            case REQUEST_CODE_PICK_CROP_PHOTO3:
                imagePath = CameraUtil.getImagePathFromUri(this, data.getData());
                path3 = new File(imagePath);
                showImg(idcard3, data.getData());
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.idcard1:
                CameraUtil.pickImageSimple(this, REQUEST_CODE_PICK_CROP_PHOTO1);
                break;
            case R.id.idcard2:
                CameraUtil.pickImageSimple(this, REQUEST_CODE_PICK_CROP_PHOTO2);
                break;
            case R.id.idcard3:
                CameraUtil.pickImageSimple(this, REQUEST_CODE_PICK_CROP_PHOTO3);
                break;
            case R.id.submit:
                postImg();
                break;
        }
    }

    /**
     * Back only closes this screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
