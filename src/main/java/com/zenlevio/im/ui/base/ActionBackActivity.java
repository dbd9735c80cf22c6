package com.zenlevio.im.ui.base;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.zenlevio.im.AppConfig;
import com.zenlevio.im.Master;

/**
 * The app's AppCompat activity; hands every screen the server configuration in mConfig before its
 * own onCreate body runs.
 */
public class ActionBackActivity extends AppCompatActivity {
    public AppConfig mConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfig = Master.getInstance().getConfig();
    }
}
