/*
 * Subclasses supply a layout id and a setup hook. The root view is kept across view destruction,
 * so later onCreateView calls reuse it and pass created as false, letting a subclass skip one-time
 * setup. onCreate, onSaveInstanceState and onActivityResult hand their data to the TakePhoto
 * helper before the framework's own handling.
 */
package com.zenlevio.im.ui.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.TResult;

/**
 * Base of the app's fragments: inflates inflateLayoutId() once and keeps that view; the hook
 * onCreateView(savedInstanceState, created) is told whether the view was just inflated. It also
 * owns a TakePhoto whose results come to takeSuccess, takeFail and takeCancel.
 */
public abstract class EasyFragment extends Fragment implements TakePhoto.TakeResultListener {
    private View mRootView;
    private TakePhoto mTakePhoto;

    protected abstract int inflateLayoutId();

    protected abstract void onCreateView(Bundle savedInstanceState, boolean created);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        boolean created = false;
        // A reused view may still be attached to its old container. It is detached first because
        // Android throws when a view that already has a parent is added again.
        if (mRootView == null) {
            mRootView = inflater.inflate(inflateLayoutId(), container, false);
            created = true;
        } else if (mRootView.getParent() != null) {
            ((ViewGroup) mRootView.getParent()).removeView(mRootView);
        }
        onCreateView(savedInstanceState, created);
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the helper on first use and gives it the saved state before the framework's
        // onCreate runs.
        getTakePhoto().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        getTakePhoto().onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Created on first use with this fragment as both host and result listener, so the three take
     * callbacks below receive its results. They do nothing unless a subclass overrides them.
     */
    public TakePhoto getTakePhoto() {
        if (mTakePhoto == null) {
            mTakePhoto = new TakePhotoImpl(this, this);
        }
        return mTakePhoto;
    }

    @Override
    public void takeSuccess(TResult result) {
    }

    @Override
    public void takeFail(TResult result, String msg) {
    }

    @Override
    public void takeCancel() {
    }

    /**
     * Searches only the kept root view, so calling this before onCreateView has inflated the
     * layout throws a NullPointerException.
     */
    public View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    protected void openActivity(Class<?> cls) {
        openActivity(cls, null);
    }

    protected void openActivity(Class<?> cls, Bundle bundle) {
        Intent intent = new Intent(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivity(intent);
    }
}
