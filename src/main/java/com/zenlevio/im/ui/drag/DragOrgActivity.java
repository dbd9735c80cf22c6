/*
 * Shows the child organizations of one parent organization as a vertical list that the user can
 * reorder by long-press dragging, then posts the new order to the server. The parent id comes from
 * the launching intent. requestOrgByOrgId fills mList, the ItemTouchHelper callback reorders mList
 * in place as rows move, and commitOrgSort turns the final order of mList into 1-based sort
 * numbers. The fetch, the drag callback and the submit all read and write the same mList field, so
 * the submitted order is whatever order the drag steps left in mList.
 */
package com.zenlevio.im.ui.drag;

import android.app.ProgressDialog;
import android.app.Service;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.bean.SortOrg;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragOrgActivity extends BaseActivity implements View.OnClickListener {
    TextView line_web_btn;
    TextView back_btn;
    TextView center_tv;
    /**
     * Parent organization id, read from the "orgId" extra and 0 when the extra is missing. The
     * same value is sent when fetching and when submitting.
     */
    int orgId;
    /**
     * Rows in display order. Each successful fetch replaces this with a freshly parsed list, and
     * onMove reorders it in place.
     */
    List<AllOrganization.Result> mList = new ArrayList<>();
    ProgressDialog mProgressDialog;
    SwipeOrgRecyclerView mRecyclerView;
    ItemTouchHelper mItemTouchHelper;
    SortOrgAdapter sortOrgAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_drag);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        hideActionBar();
        // Created once here, then shown and dismissed around each of the two requests.
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        orgId = getIntent().getIntExtra("orgId", 0);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        center_tv.setText("机构排序");
        line_web_btn.setText("提交");
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);
        mRecyclerView = (SwipeOrgRecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // The adapter starts with the still-empty mList. Rows appear only after the fetch calls
        // refresh.
        sortOrgAdapter = new SortOrgAdapter(mList,mContext);
        mRecyclerView.setAdapter(sortOrgAdapter);
        mRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(mRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {

            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {
                // Dragging starts only from here, because isLongPressDragEnabled returns false.
                // The phone then vibrates for 70 ms as feedback.
                mItemTouchHelper.startDrag(viewHolder);
                Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vib.vibrate(70);
            }
        });
        // Assigns mItemTouchHelper. The long-press listener above reads it only when a touch
        // arrives, which is after initView has returned.
        initItemTouchHelper();
        mRecyclerView.setRightClickListener(new SwipeOrgRecyclerView.OnRightClickListener() {
            @Override
            public void onRightClick(int position, String id) {
                // Rebinds every row. The position and id passed in are not used.
                sortOrgAdapter.notifyDataSetChanged();

            }
        });
        //获取数据
        requestOrgByOrgId(orgId);
    }

    /**
     * 根据机构ID  获取下级机构
     */
    private void requestOrgByOrgId(final int orgId) {
        // The request body is JSON carrying the access token, the logged-in user's id and the
        // parent org id.
        final String userId = Master.getInstance().mLoginUser.getUserId();
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("orgId", orgId);
        StringAsyncHttpClient<AllOrganization.Result> mAsyncHttpClient = new StringAsyncHttpClient<AllOrganization.Result>();
        mAsyncHttpClient.post(Master.getInstance().getConfig().FIND_ORG_BY_PARENT_ID, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<AllOrganization.Result>() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<AllOrganization.Result> ret, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // A null result is reported as a data error, and the list is left unchanged.
                if (ret == null) {
                    ToastUtil.showErrorData(DragOrgActivity.this);
                    return;
                }
                // Only result code 0 updates the list. Any other code just dismisses the dialog
                // and shows no message.
                if (ret.getResultCode() == 0) {
                    mList.clear();
                    // The rows are read from the raw response's "result" array rather than from
                    // ret. The array is re-serialized and then parsed as a list of Result.
                    JSONObject object= JSON.parseObject(response);
                   JSONArray array=object.getJSONArray("result");
                    // mList now points to a new list, and onMove and commitOrgSort work on this
                    // new list from here on.
                    mList =(List<AllOrganization.Result>) JSONArray.parseArray(JSON.toJSONString(array), AllOrganization.Result.class);
                    // Orders the rows by Result's own compareTo before they are first shown.
                    Collections.sort(mList);
                    sortOrgAdapter.refresh(mList);
                }
            }
        }, AllOrganization.Result.class);
    }

    private void initItemTouchHelper() {
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                // Returning false stops ItemTouchHelper from starting drags by itself, so only the
                // long-press handler in initView calls startDrag.
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Grid layouts could drag in four directions. The LinearLayoutManager set in
                // initView always takes the else branch, which allows only up and down. Swipe
                // flags are 0 in both branches, so rows cannot be swiped away.
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN
                            | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                    final int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                } else {
                    final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                    final int swipeFlags = 0;
                    return makeMovementFlags(dragFlags, swipeFlags);
                }
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                int fromPosition = viewHolder.getAdapterPosition();//得到拖动ViewHolder的position
                int toPosition = target.getAdapterPosition();//得到目标ViewHolder的position

                // Moves the dragged item one slot at a time with adjacent swaps, shifting the
                // items in between. For example, a move from 1 to 4 swaps (1,2),(2,3),(3,4): the
                // item at 1 ends at 4 and items 2–4 each move up one. A move from 4 to 1 runs
                // (4,3),(3,2),(2,1).
                if (fromPosition < toPosition) {
                    //分别把中间所有的item的位置重新交换
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(mList, i, i + 1);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(mList, i, i - 1);
                    }
                }
                // Reports this single move so the adapter animates it instead of rebinding
                // everything. mList must already be reordered by the time this is called.
                sortOrgAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;//返回true表示执行拖动
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {

            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // ItemTouchHelper passes a null view holder when the state returns to idle, so the
                // gray highlight is set only for active states. clearView removes it.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Runs after the drop and resets the background to 0, which is fully transparent,
                // undoing the gray.
                viewHolder.itemView.setBackgroundColor(0);

            }
        };

        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.line_web_btn:
                commitOrgSort();
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void commitOrgSort() {
        // Builds one SortOrg per row from the org id and its 1-based position. For example, rows
        // A, B, C with C dragged to the top give C→1, A→2, B→3. An empty list still posts an empty
        // sortMapper.
        List<SortOrg> mlist = new ArrayList<>();
        mlist.clear();
        int i = 1;
        for (AllOrganization.Result msg : mList) {
            SortOrg sortOrg = new SortOrg();
            sortOrg.setId(msg.getId());
            sortOrg.setSort(i);
            mlist.add(sortOrg);
            i++;
        }

        final String userId = Master.getInstance().mLoginUser.getUserId();
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("orgId", orgId);
        // The SortOrg array is serialized by toJSONString as a JSON array under the sortMapper
        // key.
        jsonObject.put("sortMapper", mlist.toArray());
        StringAsyncHttpClient<Void> mAsyncHttpClient = new StringAsyncHttpClient<Void>();
        mAsyncHttpClient.post(Master.getInstance().getConfig().ORG_SORT, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                // On a transport failure the screen stays open, so the user can submit again.
                ToastUtil.showToast(DragOrgActivity.this, "提交失败");
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> ret, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (ret == null) {
                    ToastUtil.showErrorData(DragOrgActivity.this);
                    return;
                }
                // Code 0 closes the screen. Any other code keeps it open and shows a failure
                // toast.
                if (ret.getResultCode() == 0) {
                    ToastUtil.showToast(DragOrgActivity.this, "提交成功");
                    finish();
                } else {
                    ToastUtil.showToast(DragOrgActivity.this, "提交失败");
                }
            }
        }, Void.class);
    }
}
