/*
 * Holds this activity's Resources to a default configuration by pushing a shared, default-built
 * Configuration into them whenever they are fetched.
 */
package com.zenlevio.im.ui.base;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

/**
 * 恢复默认资源Activity
 */

public class DefaultResourceActivity extends AppCompatActivity {

    // 默认配置，保证该Activity的Resources保持默认
    private static Configuration config = new Configuration();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        // Runs on every call, so a changed system setting such as font scale is reset to its
        // default before the resources are used.
        res.updateConfiguration(config,res.getDisplayMetrics());
        return res;
    }
}
