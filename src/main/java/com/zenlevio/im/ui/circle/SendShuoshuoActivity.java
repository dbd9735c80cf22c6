/*
 * Composes and posts a short text or picture post. onCreate clears the shared
 * Bimp.tempSelectBitmap selection, reads the mode from the "type" extra and builds the grid
 * adapter, which shows the chosen pictures plus an add tile in up to nine cells. Pictures arrive
 * through onActivityResult from the camera or the album screen, and that handler, deletePhoto and
 * onCreate keep mPhotoList and the Bimp selection aligned by position. The release button posts
 * text straight through sendShuoshuo, or first runs UploadPhpto, which uploads mPhotoList in the
 * background, stores the returned image JSON in mImageData and then calls sendShuoshuo. When the
 * server accepts the post, the new message id goes back to the caller as the activity result and
 * the screen finishes.
 */
package com.zenlevio.im.ui.circle;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Area;
import com.zenlevio.im.bean.UploadFileResult;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.helper.UploadService;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.AlbumActivity;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.tool.MultiImagePreviewActivity;
import com.zenlevio.im.util.BitmapUtil;
import com.zenlevio.im.util.CameraUtil;
import com.zenlevio.im.util.CustomDialogUtil;
import com.zenlevio.im.util.DeviceInfoUtil;
import com.zenlevio.im.util.DisplayUtil;
import com.zenlevio.im.util.FileUtil;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.MyGridView;
import com.zenlevio.im.view.SquareCenterImageView;
import com.zenlevio.im.volley.ObjectResult;
import com.zenlevio.im.volley.Result;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SendShuoshuoActivity extends BaseActivity {

    /**
     * Request codes that onActivityResult tells apart, one result branch for each.
     */
    private final static int REQUEST_CODE_CAPTURE_PHOTO = 1;
    private final static int REQUEST_CODE_PICK_PHOTO = 2;
    private final static int REQUEST_CODE_PICK_MUL_PHOTO = 3;


    private EditText mTextEdit;
    private TextView mSelectImagePromptTv;
    private View mSelectImgLayout;
    private MyGridView mGridView;
    private Button mReleaseBtn;

    /**
     * Read from the "type" extra, defaulting to 0; 0 picks the text title and hides the picture
     * prompt and grid layout, and any other value picks the image title.
     */
    private int mType;// 0 纯文字， 1 图文

    /**
     * Paths shown in the grid and sent to the upload; camera and album picks store thumbnail paths
     * from BitmapUtil.extractThumbnail, while the single-pick branch stores the raw path.
     */
    private ArrayList<String> mPhotoList;

    // GridView Adapter
    private GridViewAdapter mAdapter;

    /**
     * One dialog is shared by the upload and the post, so it stays up from onPreExecute until the
     * post response when pictures are attached.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Decoded from the add-picture drawable on each onCreate; being static, the field is shared by
     * every instance of the activity.
     */
    public static Bitmap bimap ;//起添加位图

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_shuoshuo);
        Master.getInstance().addAty(this);
        // The album selection is shared state, so it is emptied here to start aligned with the
        // new, empty mPhotoList.
        Bimp.tempSelectBitmap.clear();

        if (getIntent() != null) {
            // A missing extra yields 0, the text-only mode.
            mType = getIntent().getIntExtra("type", 0);
        }
        bimap = BitmapFactory.decodeResource(
                getResources(),
                R.drawable.icon_addpic_unfocused);
        mPhotoList = new ArrayList<String>();
        mAdapter = new GridViewAdapter();

        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait));
        // The dialog cannot be dismissed with Back while an upload or post is still running.
        mProgressDialog.setCancelable(false);
        initView();
    }

    private void initView() {
        if (mType == 0) {
            setActionBarTitle(R.string.send_text);
        } else {
            setActionBarTitle(R.string.send_image);
        }

        mTextEdit = (EditText) findViewById(R.id.text_edit);
        mSelectImagePromptTv = (TextView) findViewById(R.id.select_img_prompt_tv);
        mSelectImgLayout = findViewById(R.id.select_img_layout);
        mGridView = (MyGridView) findViewById(R.id.grid_view);
        mReleaseBtn = (Button) findViewById(R.id.release_btn);

        mGridView.setAdapter(mAdapter);

        if (mType == 0) {
            mSelectImagePromptTv.setVisibility(View.GONE);
            mSelectImgLayout.setVisibility(View.GONE);
        }

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // View type 1 is the add tile and opens the camera-or-album choice; type 0 is a
                // picture whose position indexes mPhotoList.
                if (mAdapter.getItemViewType(position) == 1) {
                    showSelectPictureDialog();
                } else {
                    showPictureActionDialog(position);
                }
            }
        });

        mReleaseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when there are no pictures and the text is empty.
                if (mPhotoList.size() <= 0 && TextUtils.isEmpty(mTextEdit.getText().toString())) {
                    return;
                }

                if (mPhotoList.size() <= 0) {
                    sendShuoshuo();
                } else {
                    // With pictures, sendShuoshuo runs only from the task's onPostExecute after a
                    // full upload, so mImageData is filled before the post body is built.
                    UploadPhpto uploadPhpto = new UploadPhpto();
                    uploadPhpto.execute();
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * @param position 位置
     */
    private void showPictureActionDialog(final int position) {
        // Option index 0 opens the preview at this position over the whole path list with
        // "change_selected" false; any other index deletes the picture.
        CustomDialogUtil.show(this, R.string.pictures, new int[]{R.string.look_over, R.string.delete}, 0, new CustomDialogUtil.ListenerSex() {
            @Override
            public void executeOption(int which) {
                if (which == 0) {
                    Intent intent = new Intent(SendShuoshuoActivity.this, MultiImagePreviewActivity.class);
                    intent.putExtra("images", mPhotoList);
                    intent.putExtra("position", position);
                    intent.putExtra("change_selected", false);
                    startActivity(intent);
                } else {
                    deletePhoto(position);
                }
            }
        });
    }

    private void deletePhoto(int position) {
        // The position comes from a type-0 cell, so it is always below mPhotoList.size().
        mPhotoList.remove(position);
        // After an album pick mPhotoList holds thumbnail copies of the shared selection, in its
        // order, so the same position names the picture to drop from the selection.
        if (position < Bimp.tempSelectBitmap.size()) {
            Bimp.tempSelectBitmap.remove(position);
        }

        // The grid is rebuilt from scratch, so getCount brings the add tile back once fewer than
        // nine paths remain.
        mAdapter.notifyDataSetInvalidated();
    }

    /**
     * Lays out one cell per path followed by a trailing add tile, never more than nine cells.
     */
    private class GridViewAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Worked counts: 0 paths give 1 cell (the tile), 4 paths give 5 cells with the tile at
            // position 4, and 9 or more give 9 cells with no tile; with ten paths only the first
            // nine show.
            if (mPhotoList.size() >= 9) {
                return 9;
            } else {
                return mPhotoList.size() + 1;
            }
        }

        @Override
        public Object getItem(int position) {
            // The item is the position itself; callers index mPhotoList with it.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Log.i("lyl", "mPhotoList.size() =" + mPhotoList.size());
            // Matches getCount: below nine paths, positions past the last path are the tile; at
            // nine or more every cell is a picture.
            if (mPhotoList.size() == 0) {
                return 1;
            }
            if (mPhotoList.size() < 9) {
                if (position < mPhotoList.size()) {
                    return 0;
                } else {
                    return 1;
                }
            } else {
                return 0;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is built on every call without reusing convertView; picture cells decode
            // their file through showImg each time.
            if (getItemViewType(position) == 0) {
                SquareCenterImageView squareCenterImageView = new SquareCenterImageView(SendShuoshuoActivity.this);
                squareCenterImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String imagePath = mPhotoList.get(position);
                // A null path becomes an empty string so the File constructor, which rejects null,
                // does not throw; the cell then stays blank if the image cannot be opened.
                if (imagePath == null) {
                    imagePath = "";
                }
                Log.i("getView", "1");
                showImg(squareCenterImageView, FileUtil.checkAndroidNUri(SendShuoshuoActivity.this, new File(imagePath)));
                return squareCenterImageView;
            } else {
                Log.i("getView", "2");
                SquareCenterImageView squareCenterImageView = new SquareCenterImageView(SendShuoshuoActivity.this);
                squareCenterImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                squareCenterImageView.setBackgroundResource(R.drawable.icon_addpic_unfocused);
                return squareCenterImageView;
            }
        }
    }

    private void showSelectPictureDialog() {
        // The first option takes a photo with the camera, the second opens the multi-picture album
        // screen.
        CustomDialogUtil.show(this, R.string.send_image, new CustomDialogUtil.Listener() {
            @Override
            public void executeOption1() {
                doTakePhoto();
            }

            @Override
            public void executeOption2() {
                selectMulPhoto();
            }
        });

    }

    /**
     * 相机
     */
    private Uri mNewPhotoUri;

    /**
     * Inserts an empty JPEG entry into MediaStore to get a content URI for the camera to write
     * into; the URI is kept in mNewPhotoUri so onActivityResult can read the photo or remove the
     * entry, and any failure here only shows a toast.
     */
    private void doTakePhoto() {
        try {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            mNewPhotoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            takePhoto(REQUEST_CODE_CAPTURE_PHOTO, mNewPhotoUri);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showToast(this, R.string.c_take_picture_failed);
        }
    }

    public void takePhoto(int requestCode, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app needs read and write grants to fill the content URI passed as
        // EXTRA_OUTPUT.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // When doTakePhoto passes a null URI no output is requested, and onActivityResult then
        // finds mNewPhotoUri null and shows the failure toast.
        if (uri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        }
        startActivityForResult(intent, requestCode);
    }

    private void selectMulPhoto() {
        Intent pickPhotoIntent = new Intent(this, AlbumActivity.class);
        // The result handler rebuilds mPhotoList from Bimp.tempSelectBitmap rather than from the
        // returned Intent.
        startActivityForResult(pickPhotoIntent, REQUEST_CODE_PICK_MUL_PHOTO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CAPTURE_PHOTO) {
            if (resultCode == RESULT_OK) {
                if (mNewPhotoUri != null) {
                    // The content URI is turned back into a file path, which is both thumbnailed
                    // for the grid and stored unscaled in the Bimp selection.
                    String path = CameraUtil.getImagePathFromUri(this, mNewPhotoUri);
                    // A captured photo is appended only while fewer than 10 paths are held, and
                    // joins the album selection too, so a later multi-pick keeps it.
                    if (mPhotoList.size() < 10) {
                        mPhotoList.add(BitmapUtil.extractThumbnail(path));
                        ImageItem item = new ImageItem();
                        item.setImagePath(path);
                        Bimp.tempSelectBitmap.add(item);
                    }
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(this, R.string.c_take_picture_failed);
                }
            } else if (mNewPhotoUri != null) {
                getContentResolver().delete(mNewPhotoUri, null, null);
                mNewPhotoUri = null;
            }
        } else if (requestCode == REQUEST_CODE_PICK_PHOTO) {
            if (resultCode == RESULT_OK) {
                // A single pick appends the raw path and leaves the Bimp selection untouched.
                if (data != null && data.getData() != null) {
                    String path = CameraUtil.getImagePathFromUri(this, data.getData());
                    mPhotoList.add(path);
                    mAdapter.notifyDataSetChanged();
                } else {
                    ToastUtil.showToast(this, R.string.c_photo_album_failed);
                }
            }
        } else if (requestCode == REQUEST_CODE_PICK_MUL_PHOTO) {
            // The list is rebuilt only while the selection holds fewer than ten items; otherwise
            // the grid keeps its old contents.
            if (Bimp.tempSelectBitmap.size() < 10) {
                // A multi-pick result replaces the whole list with thumbnails built from the
                // shared Bimp selection, so that selection must mirror mPhotoList; the camera
                // branch, deletePhoto and onCreate keep it in step.
                if (resultCode == RESULT_OK) {
                    ArrayList<String> mPhotoList1 = new ArrayList<>();
                    // Worked case: a selection of three items yields three thumbnail paths in
                    // selection order; they are built in a separate list first, so an exception
                    // while thumbnailing leaves mPhotoList as it was.
                    for (int i = 0, bi = Bimp.tempSelectBitmap.size(); i < bi; i++) {
                        mPhotoList1.add(BitmapUtil.extractThumbnail(Bimp.tempSelectBitmap.get(i).getImagePath()));
                    }
                    mPhotoList.clear();
                    mPhotoList.addAll(mPhotoList1);
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * 发表说说
     */
    public void sendShuoshuo() {
        // Builds the JSON post body from the session, the text, any uploaded image data, device
        // details and the last location fix.
        JSONObject msgObject = new JSONObject();
        msgObject.put("accessToken", Master.getInstance().mAccessToken);
        msgObject.put("userId", Master.getInstance().mLoginUser.getUserId());

        // Type "1" marks a text-only post and "2" a post carrying mImageData.
        if (TextUtils.isEmpty(mImageData)) {
            msgObject.put("type", "1");
        } else {
            msgObject.put("type", "2");
        }
        msgObject.put("flag", "3");
        msgObject.put("visible", "3");

        msgObject.put("text", mTextEdit.getText().toString());
        if (!TextUtils.isEmpty(mImageData)) {
            msgObject.put("images", mImageData);
        }

        msgObject.put("model", DeviceInfoUtil.getModel());
        msgObject.put("osVersion", DeviceInfoUtil.getOsVersion());
        msgObject.put("serialNumber", DeviceInfoUtil.getDeviceId(mContext));

        double latitude = Master.getInstance().getBdLocationHelper().getLatitude();
        double longitude = Master.getInstance().getBdLocationHelper().getLongitude();
        // A coordinate of exactly 0 is treated as no fix and left out, so a genuine zero latitude
        // or longitude is omitted too.
        if (latitude != 0) {
            msgObject.put("latitude", String.valueOf(latitude));
        }
        if (longitude != 0) {
            msgObject.put("longitude", String.valueOf(longitude));
        }

        String address = Master.getInstance().getBdLocationHelper().getAddress();
        if (!TextUtils.isEmpty(address)) {
            msgObject.put("location", address);
        }

        // Without a default city the body carries cityId "0".
        Area area = Area.getDefaultCity();
        if (area != null) {
            msgObject.put("cityId", String.valueOf(area.getId()));
        } else {
            msgObject.put("cityId", "0");
        }

        // When called from UploadPhpto the dialog is already showing, so this only matters for
        // text-only posts.
        ProgressDialogUtil.show(mProgressDialog);
        new StringAsyncHttpClient<String>()
                .post(mConfig.MSG_ADD_URL, msgObject.toJSONString(), new StringAsyncHttpClient.Listener<String>() {
            @Override
            public void onFailure(int statusCode, String string) {
                ToastUtil.showErrorNet(SendShuoshuoActivity.this);
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<String> t, String response) {
                // The message id is returned only when Result.defaultParser accepts the response;
                // the dialog is dismissed in both cases.
                if (Result.defaultParser(SendShuoshuoActivity.this, t, true)) {
                    Intent intent = new Intent();
                    intent.putExtra("msg_id", t.getData());
                    setResult(RESULT_OK, intent);
                    finish();
                }
                ProgressDialogUtil.dismiss(mProgressDialog);
            }
        }, String.class);
    }

    /**
     * Null until an upload returns at least one image; written on the task's background thread and
     * read by sendShuoshuo on the main thread after onPostExecute.
     */
    private String mImageData;

    /**
     * Uploads the pictures and reports 1 for an invalid login, 2 for any upload or parse failure,
     * and 3 for success, which onPostExecute turns into the login screen, a toast, or the post.
     */
    private class UploadPhpto extends AsyncTask<Void, Integer, Integer> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressDialogUtil.show(mProgressDialog);
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            if (!LoginHelper.isTokenValidation()) {
                return 1;
            }

            Map<String, String> params = new HashMap<>();
            params.put("userId", Master.getInstance().mLoginUser.getUserId());
            params.put("accessToken", Master.getInstance().mAccessToken);
            UploadService uploadService = new UploadService();
            // Sends every path in mPhotoList with userId and accessToken as parameters, blocking
            // the background thread until the server answers.
            String json = uploadService.uploadFile(mConfig.UPLOAD_URL, params, mPhotoList);
            Log.d("roamer", "上传图片消息：" + json);
            if (TextUtils.isEmpty(json)) {
                return 2;
            }
            UploadFileResult urlResult = JSON.parseObject(json, UploadFileResult.class);
            if (!Result.defaultParser(SendShuoshuoActivity.this, urlResult, true)) {
                return 2;
            }

            // A partial upload counts as failure; for example 2 successes out of 3 returns 2, so
            // no post goes out with missing images.
            if (urlResult.getSuccess() != urlResult.getTotal()) {
                return 2;
            } else if (urlResult.getData() != null) {
                UploadFileResult.Data data = urlResult.getData();
                if (data.getImages() != null && data.getImages().size() > 0) {
                    // Only the fields allowed by sImagesFilter are written into the image JSON
                    // attached to the post.
                    mImageData = JSON.toJSONString(data.getImages(), UploadFileResult.sImagesFilter);
                }
                Log.d("roamer", "mImageData:" + mImageData);
                return 3;
            } else {
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // For an invalid login the login screen opens on top and this screen stays, with its
            // pictures kept.
            if (result == 1) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                startActivity(new Intent(SendShuoshuoActivity.this, LoginActivity.class));
            } else if (result == 2) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                ToastUtil.showToast(SendShuoshuoActivity.this, getString(R.string.upload_failed));
            } else {
                sendShuoshuo();
            }
        }
    }

    /**
     * Decodes the full bitmap, scales it to a 100dp square thumbnail for the cell and recycles the
     * full bitmap; read errors are only printed and leave the view empty.
     */
    private void showImg(ImageView iv, Uri uri) {
        try {
            Log.i("getView", "uri =" + uri.getPath());
            Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            iv.setImageBitmap(ThumbnailUtils.extractThumbnail(bitmap,
                    DisplayUtil.dip2px(SendShuoshuoActivity.this, 100), DisplayUtil.dip2px(SendShuoshuoActivity.this, 100)));
            bitmap.recycle();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Any message delivered here redraws the grid from mPhotoList on the looper of the thread that
     * built the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mAdapter.notifyDataSetChanged();
        }
    };
}
