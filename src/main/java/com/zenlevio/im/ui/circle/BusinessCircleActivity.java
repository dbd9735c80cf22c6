/*
 * In user mode it shows one user's circle posts in a paged pull-to-refresh grid; for any other
 * circle_type it hides the grid and hosts the hot feed fragment. In user mode requestData fills
 * mMessages, which the adapter reads: pull-down reloads from page 0 and pull-up appends the next
 * page. The more menu starts the post screen for a result, and a successful post reloads the list.
 * Whether the shown user is the login user decides the title and whether the more button stays.
 */
package com.zenlevio.im.ui.circle;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.circle.PublicMessage;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.find.FindAdapter;
import com.zenlevio.im.ui.find.HotestFragment;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ArrayResult;
import com.zenlevio.im.volley.Result;
import com.zenlevio.im.volley.StringJsonArrayRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The circle: with circle_type 1 the posts of one user (extras userId, nickName; the login user by default), otherwise the public hot feed (HotestFragment).
 */
public class BusinessCircleActivity extends BaseActivity implements View.OnClickListener {
    /** circle_type of a user's own space. */
    public static final int CIRCLE_TYPE_USER = 1;
    /**
     * Request code for SendShuoshuoActivity, matched in onActivityResult.
     */
    private static final int REQUEST_SEND = 1;
    /**
     * Each page request asks the server for 20 posts.
     */
    private static final String PAGE_SIZE = "20";

    private int mCircleType;
    private String mUserId;
    private boolean mIsMine;
    private PullToRefreshGridView mGridView;
    private FindAdapter mAdapter;
    /**
     * Handed to the adapter and only changed in place, and every change is followed by
     * notifyDataSetChanged.
     */
    private final List<PublicMessage> mMessages = new ArrayList<>();
    /**
     * Index of the next page to ask for. A refresh resets it to 0, and each accepted answer raises
     * it by one.
     */
    private int mPageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_circle);
        hideActionBar();
        String loginUserId = Master.getInstance().mLoginUser.getUserId();
        // A missing circle_type reads as 0, which selects the hot feed.
        mCircleType = getIntent().getIntExtra("circle_type", 0);
        mUserId = getIntent().getStringExtra("userId");
        // With no userId extra the screen shows the login user's own space, so mIsMine becomes
        // true.
        if (TextUtils.isEmpty(mUserId)) {
            mUserId = loginUserId;
        }
        mIsMine = mUserId.equals(loginUserId);

        TextView center_tv = findViewById(R.id.center_tv);
        findViewById(R.id.back_btn).setOnClickListener(this);
        View more_btn = findViewById(R.id.more_btn);
        more_btn.setOnClickListener(this);
        mGridView = findViewById(R.id.circle_grid_view);

        if (mCircleType != CIRCLE_TYPE_USER) {
            center_tv.setText(R.string.circle_hot_title);
            mGridView.setVisibility(View.GONE);
            // The fragment is added only on a fresh start. After recreation the fragment manager
            // restores it, and adding again would stack a second copy.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.circle_container, new HotestFragment()).commit();
            }
            // Hot mode stops here. initGrid never runs, so mAdapter stays null and requestData
            // must not be called in this mode.
            return;
        }

        String nickName = getIntent().getStringExtra("nickName");
        if (mIsMine) {
            center_tv.setText(R.string.circle_my_space);
        } else {
            // For another user's space the title uses the nickName extra, or the user id when that
            // is empty, and the more button is hidden so no posting is offered.
            center_tv.setText(getString(R.string.circle_user_space, TextUtils.isEmpty(nickName) ? mUserId : nickName));
            more_btn.setVisibility(View.GONE);
        }
        initGrid();
    }

    private void initGrid() {
        mAdapter = new FindAdapter(mMessages, this);
        mGridView.getRefreshableView().setAdapter(mAdapter);
        mGridView.setEmptyView(findViewById(R.id.circle_empty_tv));
        // BOTH enables pull-down and pull-up, matching the two refresh callbacks below.
        mGridView.setMode(PullToRefreshBase.Mode.BOTH);
        mGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
                requestData(true);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
                requestData(false);
            }
        });
        mGridView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(BusinessCircleActivity.this, PMsgDetailActivity.class);
                // The chosen post is taken from mMessages by item id and passed under the key that
                // PMsgDetailActivity reads.
                intent.putExtra("public_message", mMessages.get((int) id));
                startActivity(intent);
            }
        });
        requestData(true);
    }

    /** One page of the user's posts (MSG_USER_LIST); a refresh starts again at page 0. */
    private void requestData(final boolean refresh) {
        // Only a refresh resets the page. A pull-up sends the current index: 1 after the first
        // page of 20, then 2, and so on.
        if (refresh) {
            mPageIndex = 0;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("accessToken", Master.getInstance().mAccessToken);
        // userId is the viewer, the login user, and toUserId is the owner of the space being
        // shown.
        params.put("userId", Master.getInstance().mLoginUser.getUserId());
        params.put("toUserId", mUserId);
        params.put("pageIndex", String.valueOf(mPageIndex));
        params.put("pageSize", PAGE_SIZE);
        StringJsonArrayRequest<PublicMessage> request = new StringJsonArrayRequest<PublicMessage>(mConfig.MSG_USER_LIST,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ToastUtil.showErrorNet(BusinessCircleActivity.this);
                        // The pull indicator is stopped on both error and response; otherwise it
                        // keeps spinning.
                        mGridView.onRefreshComplete();
                    }
                }, new StringJsonArrayRequest.Listener<PublicMessage>() {
                    @Override
                    public void onResponse(ArrayResult<PublicMessage> result) {
                        // The list changes only when the parser accepts the result. The index
                        // rises even on a refresh, so after reloading page 0 it is 1, ready for
                        // the next pull-up.
                        if (Result.defaultParser(BusinessCircleActivity.this, result, true)) {
                            mPageIndex++;
                            if (refresh) {
                                // Clearing waits until the new page arrives, so a failed refresh
                                // leaves the old posts on screen.
                                mMessages.clear();
                            }
                            // A null data list still counts as a loaded page: the index has
                            // advanced and nothing is added.
                            if (result.getData() != null) {
                                mMessages.addAll(result.getData());
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        mGridView.onRefreshComplete();
                    }
                }, PublicMessage.class, params);
        addDefaultRequest(request);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.more_btn:
                showMenu();
                break;
        }
    }

    /** Post text (SendShuoshuoActivity type 0) or images (type 1); my space also leads to the hot feed. */
    private void showMenu() {
        List<String> items = new ArrayList<>();
        items.add(getString(R.string.circle_send_text));
        items.add(getString(R.string.circle_send_image));
        // Only user mode gets the third entry, so which == 2 can happen only there.
        if (mCircleType == CIRCLE_TYPE_USER) {
            items.add(getString(R.string.circle_hot_title));
        }
        new AlertDialog.Builder(this)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 2) {
                            // Started without extras, so circle_type reads as 0 and the new screen
                            // shows the hot feed.
                            openActivity(BusinessCircleActivity.class);
                            return;
                        }
                        Intent intent = new Intent(BusinessCircleActivity.this, SendShuoshuoActivity.class);
                        // Here which can only be 0 or 1, and it is passed on unchanged as the post
                        // type.
                        intent.putExtra("type", which);
                        startActivityForResult(intent, REQUEST_SEND);
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEND && resultCode == RESULT_OK) {
            ToastUtil.showToast(this, R.string.circle_send_success);
            // Only user mode has a grid to reload; in hot mode mAdapter is null, so requestData is
            // skipped.
            if (mCircleType == CIRCLE_TYPE_USER) {
                requestData(true);
            }
        }
    }
}
