/*
 * Keeps two lists: mImages holds every device image from the MediaStore, and mSelected is the
 * working pick. onCreate seeds mSelected from Bimp.tempSelectBitmap and asks for storage
 * permission if needed. loadImages then fills mImages and the grid. Taps toggle an image in
 * mSelected by comparing paths, capped at MAX_SELECT. The adapter draws mImages and ticks each
 * cell whose path is in mSelected. Only the OK button copies mSelected back to the shared Bimp
 * list.
 */
package com.zenlevio.im.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.king.photo.util.Bimp;
import com.king.photo.util.ImageItem;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks up to 9 images of the device's MediaStore into Bimp.tempSelectBitmap and answers RESULT_OK; Back leaves
 * the selection as it was.
 */
public class AlbumActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    /** The caller's grid holds at most 9 pictures. */
    private static final int MAX_SELECT = 9;
    /**
     * Matched in onRequestPermissionsResult; results for other request codes are ignored there.
     */
    private static final int REQUEST_STORAGE = 1;

    /**
     * The grid's data: a grid position indexes straight into this list.
     */
    private final List<ImageItem> mImages = new ArrayList<>();
    /** The working selection, written to Bimp.tempSelectBitmap only on OK. */
    private final List<ImageItem> mSelected = new ArrayList<>();

    private GridView mGridView;
    private TextView mOkBtn;
    private TextView mEmptyTv;
    private AlbumAdapter mAdapter;
    private DisplayImageOptions mOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        hideActionBar();

        // Copies the list's references, so earlier picks show ticked while Bimp's own list stays
        // unchanged until OK.
        mSelected.addAll(Bimp.tempSelectBitmap);
        // A failed load shows default_icon, decoded bitmaps are kept in memory, and EXIF
        // orientation is applied.
        mOptions = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_icon)
                .cacheInMemory(true)
                .considerExifParams(true)
                .build();

        findViewById(R.id.back_btn).setOnClickListener(this);
        mOkBtn = findViewById(R.id.ok_btn);
        mOkBtn.setOnClickListener(this);
        mEmptyTv = findViewById(R.id.empty_tv);
        mGridView = findViewById(R.id.grid_view);
        mAdapter = new AlbumAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(this);
        // Shows the count of carried-over picks before any image loads, for example (3, 9) when
        // three were already chosen.
        updateOkButton();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            // With permission already granted the grid fills at once; otherwise loading waits for
            // the permission result.
            loadImages();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // An empty grantResults (an interrupted request) counts as a denial, and the screen
        // closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            showMsg(R.string.tool_permission_denied);
            finish();
        }
    }

    /** Reads the device's images, newest first. */
    private void loadImages() {
        // Clearing first keeps a second load, such as one after a late grant, from duplicating the
        // grid.
        mImages.clear();
        Cursor cursor = null;
        try {
            // Only the DATA column (the file path) is asked for, so column 0 is the path; rows
            // come newest-modified first.
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Images.Media.DATA}, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " DESC");
            // query can return null; the loop is then skipped and the empty text is shown.
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with an empty path are skipped, so positions in mImages match only drawable
                // images.
                if (!TextUtils.isEmpty(path)) {
                    ImageItem item = new ImageItem();
                    item.setImagePath(path);
                    mImages.add(item);
                }
            }
        } catch (Exception e) {
            // A failure keeps whatever rows were read so far; finally still closes the cursor.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        mEmptyTv.setVisibility(mImages.isEmpty() ? View.VISIBLE : View.GONE);
        mGridView.setVisibility(mImages.isEmpty() ? View.GONE : View.VISIBLE);
        mAdapter.notifyDataSetChanged();
    }

    /** Index in mSelected of the image with this path, or -1. */
    private int indexOfSelected(String path) {
        // Matches by path, not object identity, because items carried over from Bimp are different
        // objects from those the query creates. This is a linear scan, run once per bound cell and
        // per tap.
        for (int i = 0; i < mSelected.size(); i++) {
            if (path.equals(mSelected.get(i).getImagePath())) {
                return i;
            }
        }
        return -1;
    }

    private void updateOkButton() {
        mOkBtn.setText(getString(R.string.album_ok, mSelected.size(), MAX_SELECT));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ImageItem item = mImages.get(position);
        // Example: with 9 picked, tapping a ticked image removes it and leaves 8. Tapping an
        // unticked one shows the limit message and changes nothing.
        int index = indexOfSelected(item.getImagePath());
        if (index >= 0) {
            mSelected.remove(index);
        } else if (mSelected.size() >= MAX_SELECT) {
            showMsg(getString(R.string.album_max, MAX_SELECT));
            return;
        } else {
            mSelected.add(item);
        }
        updateOkButton();
        // A full redraw updates every cell's tick, since the adapter reads mSelected on each bind.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.ok_btn:
                // Clears, then copies, so Bimp holds exactly the final pick in tap order,
                // including removals of carried-over images.
                Bimp.tempSelectBitmap.clear();
                Bimp.tempSelectBitmap.addAll(mSelected);
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private class AlbumAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public Object getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id; the adapter does not claim stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, so every field below is set again on each bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(AlbumActivity.this)
                        .inflate(R.layout.item_album_image, parent, false);
            }
            ImageView imageView = convertView.findViewById(R.id.image_iv);
            CheckBox checkBox = convertView.findViewById(R.id.check_cb);
            // Square cells: as tall as the grid's column is wide.
            int size = mGridView.getColumnWidth();
            // getColumnWidth is 0 before the first layout, and then the height is left alone.
            // Setting it only when it differs avoids a layout request on every bind.
            if (size > 0 && imageView.getLayoutParams().height != size) {
                imageView.getLayoutParams().height = size;
                imageView.requestLayout();
            }
            String path = mImages.get(position).getImagePath();
            ImageLoader.getInstance().displayImage(Uri.fromFile(new File(path)).toString(), imageView, mOptions);
            // Set on every bind because a recycled cell still carries the previous image's tick.
            checkBox.setChecked(indexOfSelected(path) >= 0);
            return convertView;
        }
    }
}
