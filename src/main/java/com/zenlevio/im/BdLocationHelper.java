/*
 * Gets the device position from the enabled platform location providers, reverse-geocodes it into
 * a city and address line, and broadcasts ACTION_LOCATION_UPDATE after each fix. requestLocation
 * first replays each provider's last known location through onLocationChanged, then asks that
 * provider for one fresh update on the main looper, so one request can produce several broadcasts.
 * The coordinate, city and address fields are the shared state: onLocationChanged overwrites them
 * and the getters read them. release unregisters this listener.
 */
package com.zenlevio.im;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

/**
 * The user's position from the platform's location service; each new fix is announced with the
 * broadcast "com.zenlevio.im.action.location_update".
 */
public class BdLocationHelper implements LocationListener {
    public static final String ACTION_LOCATION_UPDATE = "com.zenlevio.im.action.location_update";

    private Context mContext;
    private LocationManager mLocationManager;
    private double mLatitude;
    private double mLongitude;
    private String mAddress;
    private String mCityName;
    /**
     * Stays false until the first fix arrives, so callers can tell real 0.0/0.0 coordinates from
     * an unknown position.
     */
    private boolean mLocationUpdate = false;

    public BdLocationHelper(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void requestLocation() {
        if (mLocationManager == null) {
            return;
        }
        try {
            // getProviders(true) lists only enabled providers; with none enabled, nothing is
            // requested and no broadcast is sent.
            for (String provider : mLocationManager.getProviders(true)) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                }
                // Delivery on the main looper means onLocationChanged, including its synchronous
                // geocoder call, runs on the main thread.
                mLocationManager.requestSingleUpdate(provider, this, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // no location permission: the position stays unknown
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLatitude = location.getLatitude();
        mLongitude = location.getLongitude();
        mLocationUpdate = true;
        // City and address are cleared before geocoding, so a failed lookup does not leave the
        // previous fix's names beside the new coordinates.
        mCityName = null;
        mAddress = null;
        try {
            List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                    .getFromLocation(mLatitude, mLongitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                Address address = addresses.get(0);
                mCityName = address.getLocality();
                mAddress = address.getAddressLine(0);
            }
        } catch (Exception e) {
            // no geocoder: the position is known, the address is not
        }
        // Sent even when geocoding failed, so receivers must treat getCityName and getAddress as
        // possibly null.
        mContext.sendBroadcast(new Intent(ACTION_LOCATION_UPDATE));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public boolean isLocationUpdate() {
        return mLocationUpdate;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getCityName() {
        return mCityName;
    }

    public void release() {
        if (mLocationManager != null) {
            mLocationManager.removeUpdates(this);
        }
    }
}
