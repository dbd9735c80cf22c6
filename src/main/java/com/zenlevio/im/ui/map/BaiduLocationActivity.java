/*
 * Shows the device's current position as latitude, longitude and address text and lets the user
 * send it to the chat screens. The position comes from the app-wide location helper. The screen
 * asks the helper for a fix, asking for the location permission first if needed, and each
 * ACTION_LOCATION_UPDATE broadcast redraws the text through updateView. The send button broadcasts
 * the coordinates and address through DataHelper.broadLocation and closes the screen, but only
 * once a fix exists.
 */
package com.zenlevio.im.ui.map;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.zenlevio.im.BdLocationHelper;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.ui.base.BaseActivity;

/**
 * Stand-in for a map screen: shows the current position from BdLocationHelper as text and sends it
 * with DataHelper.broadLocation (the chat screens' ACTION_SELECT_LOCATION receiver).
 */
public class BaiduLocationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION = 1;

    private BdLocationHelper mLocationHelper;
    private TextView mLatitudeTv;
    private TextView mLongitudeTv;
    private TextView mAddressTv;

    /**
     * Registered in onCreate and unregistered in onDestroy, so updates redraw the views only while
     * this screen exists.
     */
    private final BroadcastReceiver mLocationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_baidu_location);
        hideActionBar();
        findViewById(R.id.back_btn).setOnClickListener(this);
        findViewById(R.id.send_location_btn).setOnClickListener(this);
        mLatitudeTv = findViewById(R.id.latitude_tv);
        mLongitudeTv = findViewById(R.id.longitude_tv);
        mAddressTv = findViewById(R.id.address_tv);

        mLocationHelper = Master.getInstance().getBdLocationHelper();
        // Registered before the location request, so an update sent in answer to it is received.
        registerReceiver(mLocationReceiver, new IntentFilter(BdLocationHelper.ACTION_LOCATION_UPDATE));
        // Shows a fix the helper already holds, or the locating text.
        updateView();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            mLocationHelper.requestLocation();
        } else {
            // Both fine and coarse location are asked for; the answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION) {
            // requestLocation copes with a refused permission: the position just stays unknown.
            mLocationHelper.requestLocation();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(mLocationReceiver);
        super.onDestroy();
    }

    private void updateView() {
        // Until the helper reports a fix, the latitude line shows the locating text and the other
        // two are blank.
        if (!mLocationHelper.isLocationUpdate()) {
            mLatitudeTv.setText(R.string.location_locating);
            mLongitudeTv.setText("");
            mAddressTv.setText("");
            return;
        }
        // Each value is formatted into a string resource as text.
        mLatitudeTv.setText(getString(R.string.location_latitude, String.valueOf(mLocationHelper.getLatitude())));
        mLongitudeTv.setText(getString(R.string.location_longitude, String.valueOf(mLocationHelper.getLongitude())));
        mAddressTv.setText(getString(R.string.location_address, getAddress()));
    }

    /** The geocoded address, or the coordinates as text when there is none. */
    private String getAddress() {
        String address = mLocationHelper.getAddress();
        if (TextUtils.isEmpty(address)) {
            // Example: latitude 31.2 and longitude 121.5 with no address give "31.2,121.5".
            address = mLocationHelper.getLatitude() + "," + mLocationHelper.getLongitude();
        }
        return address;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.send_location_btn:
                // Without a fix, sending is refused with the locating message and the screen stays
                // open.
                if (!mLocationHelper.isLocationUpdate()) {
                    showMsg(R.string.location_locating);
                    return;
                }
                // The third argument is null; the address is the geocoded text or the coordinate
                // fallback from getAddress.
                DataHelper.broadLocation(this, mLocationHelper.getLatitude(), mLocationHelper.getLongitude(),
                        null, getAddress());
                finish();
                break;
        }
    }
}
