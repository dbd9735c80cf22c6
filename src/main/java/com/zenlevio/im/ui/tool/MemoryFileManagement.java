/*
 * Browses external storage folder by folder so the user can pick a file. The first listing waits
 * for the storage permission, and a denial closes the screen. showDir is the only place that
 * changes the current folder and the shown entries, and it changes them only when the folder can
 * be listed. Tapping a folder opens it. Tapping a file broadcasts its absolute path and closes the
 * screen. Back climbs toward the root before leaving.
 */
package com.zenlevio.im.ui.tool;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.ui.base.BaseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Browses the external storage from its root; the tapped file's path is sent with
 * DataHelper.broadFile (the chat screens' ACTION_SELECT_FILE receiver) and the screen closes.
 */
public class MemoryFileManagement extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Request code matched in onRequestPermissionsResult, so results for other requests are
     * ignored.
     */
    private static final int REQUEST_STORAGE = 1;

    /**
     * Fixed upper limit for back navigation; onBackPressed never climbs above it.
     */
    private File mRootDir;
    /**
     * Null until the first successful showDir, which onBackPressed checks before comparing.
     */
    private File mCurrentDir;
    private final List<File> mFiles = new ArrayList<>();
    private TextView mPathTv;
    private FileAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memory_file);
        hideActionBar();
        findViewById(R.id.back_btn).setOnClickListener(this);
        mPathTv = findViewById(R.id.file_path_tv);
        ListView listView = findViewById(R.id.file_list);
        mAdapter = new FileAdapter();
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // Set before the permission check so the permission callback can list the same root.
        mRootDir = Environment.getExternalStorageDirectory();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            showDir(mRootDir);
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // An empty grantResults array, as when the request is interrupted, counts as a denial: a
        // message is shown and the screen closes.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showDir(mRootDir);
        } else {
            showMsg(R.string.tool_permission_denied);
            finish();
        }
    }

    /** Lists dir without hidden entries: folders first, then files, each by name. */
    private void showDir(File dir) {
        // listFiles returns null when the folder can't be read. In that case a message is shown
        // and the previous folder, path text and list stay as they were.
        File[] files = dir.listFiles();
        if (files == null) {
            showMsg(R.string.file_pick_no_storage);
            return;
        }
        // Updated only after a successful listing, so back navigation always starts from a folder
        // that was really shown.
        mCurrentDir = dir;
        mPathTv.setText(dir.getAbsolutePath());
        mFiles.clear();
        for (File file : files) {
            // Names starting with a dot are skipped.
            if (!file.getName().startsWith(".")) {
                mFiles.add(file);
            }
        }
        // Example: folder "b", file "A.txt" and folder "a" sort as a, b, A.txt. Folders come
        // first, and names are compared ignoring case.
        Collections.sort(mFiles, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position matches the sorted mFiles, because the adapter reads the same list.
        File file = mFiles.get(position);
        if (file.isDirectory()) {
            showDir(file);
        } else {
            // The path is sent before finish, so the broadcast goes out before this screen closes.
            DataHelper.broadFile(this, file.getAbsolutePath());
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_btn) {
            finish();
        }
    }

    /** Back goes up one folder until the storage root. */
    @Override
    public void onBackPressed() {
        // Goes up while the current folder differs from the root and has a parent. Otherwise back
        // leaves the screen, and it also leaves when no folder was ever listed.
        if (mCurrentDir != null && !mCurrentDir.equals(mRootDir) && mCurrentDir.getParentFile() != null) {
            showDir(mCurrentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    private class FileAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mFiles.size();
        }

        @Override
        public Object getItem(int position) {
            return mFiles.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // The two-line platform row: the name on top, the detail below.
                convertView = mFlater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            // The second line reads "folder" for directories, or the file's length as a readable
            // size from Formatter.
            File file = mFiles.get(position);
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(file.getName());
            ((TextView) convertView.findViewById(android.R.id.text2)).setText(file.isDirectory()
                    ? getString(R.string.file_pick_folder)
                    : Formatter.formatFileSize(MemoryFileManagement.this, file.length()));
            return convertView;
        }
    }
}
