/*
 * Serves as the base for the app's activities. onCreate registers the activity with Master, locks
 * portrait orientation, caches resources and an inflater, and installs a custom action bar whose
 * back button, title and left and right menu containers the other methods edit. Network requests
 * go through Master's shared FastVolley under a per-instance key, so onDestroy can cancel every
 * request the activity queued. onStart and onStop flip a notification flag in preferences, and the
 * remaining methods are shortcuts for toasts, starting activities and finding views.
 */
package com.zenlevio.im.ui.base;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.util.Constants;
import com.zenlevio.im.util.PreferenceUtils;
import com.zenlevio.im.volley.FastVolley;

import java.util.ArrayList;

/**
 * 项目中所有Activity的父类，封装公共方法和公共属性，便于代码复用
 *
 * 1.通用的Toast
 *
 * 2.带有返回桉树的ActionBarAcitivity
 *
 */

public abstract class BaseActivity extends ActionBackActivity {

    protected FragmentManager fm;
    protected FragmentTransaction transaction;
    protected Context mContext;
    protected Resources mRs;
    protected LayoutInflater mFlater;
    private FastVolley mFastVolley;

    protected SharedPreferences spf;
    protected SharedPreferences.Editor editor;

    protected ActionBar mActionBar;
    private ImageView back;
    protected LinearLayout mRightMenu,mLeftMenu;

    private final String TAG = "lyl";
    private final boolean DEBUG = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Master.getInstance().addAty(this);
        mFastVolley = Master.getInstance().getFastVolley();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        mRs = getResources();
        fm = getFragmentManager();
        mContext = this;
        mFlater = LayoutInflater.from(this);

        // initActionBar runs inside onCreate, so a subclass can call setActionBarTitle or the menu
        // helpers as soon as super.onCreate returns.
        initActionBar();
    }

    public void setBackImg(int resId){
        if(back != null){
            back.setImageResource(resId);
        }
    }

    public void hideBack(){
        if(back != null){
            back.setVisibility(View.GONE);
        }
    }

    public void showActionBar(){
        if(mActionBar != null && !mActionBar.isShowing()){
            mActionBar.show();
        }
    }

    public void hideActionBar(){
        if(mActionBar != null && mActionBar.isShowing()){
            mActionBar.hide();
        }
    }

    private void initActionBar() {
        mActionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar. In that case back and
        // both menu fields stay null, which is why the public helpers check them.
        if(mActionBar != null ){
            mActionBar.setDisplayShowCustomEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowTitleEnabled(false);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            // setDisplayOptions replaces all option flags with DISPLAY_SHOW_CUSTOM alone, so only
            // the custom view from R.layout.action_bar is drawn.
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            mActionBar.setCustomView(R.layout.action_bar);

            back = (ImageView) mActionBar.getCustomView().findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    back();
                }
            });
            mLeftMenu = (LinearLayout) mActionBar.getCustomView().findViewById(R.id.leftMenu);
            mRightMenu = (LinearLayout) mActionBar.getCustomView().findViewById(R.id.rightMenu);
        }
    }

    /**
     * The argument goes straight to setBackgroundColor, so it must be a packed ARGB color, not a
     * color resource id.
     */
    public void setActionBarBackground(int colorId){
        if(mActionBar != null){
            View customView = mActionBar.getCustomView();
            if(customView != null){
                customView.setBackgroundColor(colorId);
            }
        }
    }

    public void addLeftMenu(View v){
        if(mLeftMenu != null){
            // Clearing first means each menu holds one view at a time, and a second call replaces
            // the first.
            mLeftMenu.removeAllViews();
            mLeftMenu.addView(v);
        }
    }

    public void addRightMenu(View v){
        if(mRightMenu != null){
            mRightMenu.removeAllViews();
            mRightMenu.addView(v);
        }
    }

    public void removeActionBarAllViews(){
        if(mRightMenu != null) {
            mRightMenu.removeAllViews();
        }
        if(mLeftMenu != null) {
            mLeftMenu.removeAllViews();
        }
    }

    /**
     * Replacing the custom view leaves back, mLeftMenu and mRightMenu pointing at views of the
     * earlier layout. setActionBarTitle then expects the new view to contain R.id.title. The
     * returned action bar is null when the theme has none.
     */
    public ActionBar setActionBarCustomView(View view){
        if(mActionBar != null){
            mActionBar.setCustomView(view);
        }
        return mActionBar;
    }

    public ActionBar setActionBarCustomView(int resId){
        if(mActionBar != null){
            mActionBar.setCustomView(resId);
        }
        return mActionBar;
    }

    public void setActionBarTitle(int stringResId){
        if(mActionBar != null){
            TextView mActionBarTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.title);
            mActionBarTitleTv.setText(stringResId);
        }
    }

    public void setActionBarTitle(String str){
        if(mActionBar != null){
            TextView mActionBarTitleTv = (TextView) mActionBar.getCustomView().findViewById(R.id.title);
            mActionBarTitleTv.setText(str);
        }
    }

    public void back(){
        // The back key is injected from a new thread because sendKeyDownUpSync is not allowed on
        // the main thread and waits until the event has been handled. The injected key then takes
        // the activity's normal back handling.
        new Thread() {
            public void run() {
                Instrumentation inst= new Instrumentation();
                try{
                    inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
                }catch(Exception e){
                    System.out.println("==="+e.toString());
                }
            }
        }.start();
    }


    @Override
    protected void onDestroy() {
        // Cancels every request this instance queued under HASHCODE before the activity is torn
        // down.
        mFastVolley.cancelAll(HASHCODE);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The flag is false while the activity is started and set to true once it stops.
        PreferenceUtils.putBoolean(this, Constants.IS_NOTIFICATION,true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        PreferenceUtils.putBoolean(this, Constants.IS_NOTIFICATION,false);
    }

    /**
     * Built from the identity hash when the instance is constructed, before onCreate. For example,
     * a hash of 0x1a2b gives the key "1a2b@", which groups this instance's requests inside
     * FastVolley.
     */
    private String HASHCODE = Integer.toHexString(this.hashCode())+"@";
    public void addDefaultRequest(Request<?> request) {
        mFastVolley.addDefaultRequest(HASHCODE, request);
    }

    public void addShortRequest(Request<?> request) {
        mFastVolley.addShortRequest(HASHCODE, request);
    }

    public void addRequest(Request<?> request, RetryPolicy retryPolicy) {
        mFastVolley.addRequest(HASHCODE, request, retryPolicy);
    }

    /**
     * Narrows cancellation to requests under both this instance key and the given tag; the
     * no-argument form drops all of this instance's requests.
     */
    public void cancelAll(Object tag) {
        mFastVolley.cancelAll(HASHCODE, tag);
    }

    public void cancelAll() {
        mFastVolley.cancelAll(HASHCODE);
    }

    public boolean isNetworkActive(){
        return Master.getInstance().isNetworkActive();
    }

    protected void showLongMessage(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

    protected void showLongMessage(int resID){
        Toast.makeText(this, resID, Toast.LENGTH_LONG).show();
    }

    public void showMsg(String msg){
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showMsg(int resID){
        Toast.makeText(this, resID, Toast.LENGTH_SHORT).show();
    }

    protected void openActivity(Class<?> cls){
        openActivity(cls,null);
    }

    protected void openActivity(Class<?> cls,Bundle bundle){
        Intent intent = new Intent(this, cls);
        if(bundle != null){
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }

    protected void openActivity(Class<?> cls,String parcelableKey,Parcelable parcelable){
        Intent intent = new Intent(this, cls);
        if(parcelable != null){
            intent.putExtra(parcelableKey, parcelable);
        }
        startActivity(intent);
    }

    protected void openActivity(Class<?> cls,String key,ArrayList<String> values){
        Intent intent = new Intent(this, cls);
        intent.putStringArrayListExtra(key,values);
        startActivity(intent);
    }

    protected void openActivity(Class<?> cls,String key,String value){
        Intent intent = new Intent(this, cls);
        intent.putExtra(key,value);
        startActivity(intent);
    }
    protected void openActivity(Class<?> cls,String key,int value){
        Intent intent = new Intent(this, cls);
        intent.putExtra(key,value);
        startActivity(intent);
    }
    protected void openActivity(Class<?> cls,String key,String[] value){
        Intent intent = new Intent(this, cls);
        intent.putExtra(key,value);
        startActivity(intent);
    }

    /**
     * The cast is unchecked, so an unknown id yields null and a view of another type throws
     * ClassCastException.
     */
    protected EditText findEditTextById(int resId){
        return (EditText)findViewById(resId);
    }

    protected TextView findTextViewById(int resId){
        return (TextView)findViewById(resId);
    }

    protected Button findButtonById(int resId){
        return (Button)findViewById(resId);
    }

    protected void setSharedPreferencesName(String name) {
        // spf and editor stay null until this is called. Changes made through editor are saved
        // only once the caller commits or applies them.
        spf = getSharedPreferences(name, Context.MODE_PRIVATE);
        editor = spf.edit();
    }

    protected void print(String str){
        // Logs under the "lyl" tag with a row of asterisks; output depends only on the DEBUG
        // constant, which is true.
        if(DEBUG)Log.i(TAG,"********" + str);
    }
}
