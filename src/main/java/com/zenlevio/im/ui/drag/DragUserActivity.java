/*
 * Shows the users of one organization as a vertical list that the user can reorder by long-press
 * dragging, then posts each user's new position for that organization. requestUserByOrgId loads
 * the users, drops those whose delete flag is above 0, and sorts the rest. The ItemTouchHelper
 * callback swaps entries in mList as rows move, and commitUserSort turns the final order into
 * 1-based sort numbers. Because refresh is handed mList itself, MyAdapter holds that same list
 * object, so each swap changes what the adapter binds. A successful submit also calls the local
 * database's deleteOrganizationUserByOrgId before closing.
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
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.bean.SortOrg;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DragUserActivity extends BaseActivity implements View.OnClickListener {
    TextView line_web_btn;
    TextView back_btn;
    TextView center_tv;
    MyAdapter myAdapter;
    /**
     * Never reassigned; it is refilled in place with clear and addAll. Because it is shared with
     * myAdapter, drag swaps and the submit both act on exactly what the list displays.
     */
    List<OrganizationUser.Result> mList = new ArrayList<>();
    ProgressDialog mProgressDialog;
    SwipeRecyclerView mRecyclerView;
    ItemTouchHelper mItemTouchHelper;
    int orgId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate_drag_user);
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        hideActionBar();
        mProgressDialog = ProgressDialogUtil.init(this, null, getString(R.string.please_wait), true);
        // Falls back to 0 when the launching intent has no "orgId" extra.
        orgId = getIntent().getIntExtra("orgId",0);
        center_tv = (TextView) findViewById(R.id.center_tv);
        back_btn = (TextView) findViewById(R.id.back_btn);
        line_web_btn = (TextView) findViewById(R.id.line_web_btn);
        center_tv.setText("用户排序");
        line_web_btn.setText("提交");
        line_web_btn.setTextColor(getResources().getColor(R.color._20c786));
        back_btn.setOnClickListener(this);
        line_web_btn.setOnClickListener(this);
        mRecyclerView = (SwipeRecyclerView) findViewById(R.id.recyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
        // MyAdapter keeps this very list reference rather than a copy.
        myAdapter = new MyAdapter(mList,mContext);
        mRecyclerView.setAdapter(myAdapter);
        mRecyclerView.addOnItemTouchListener(new OnRecyclerItemClickListener(mRecyclerView) {
            @Override
            public void onItemClick(RecyclerView.ViewHolder viewHolder) {

            }

            @Override
            public void onItemLongClick(RecyclerView.ViewHolder viewHolder) {
                // isLongPressDragEnabled returns false, so this call is the only way a drag
                // begins. A 70 ms vibration marks the start.
                mItemTouchHelper.startDrag(viewHolder);
                Vibrator vib = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                vib.vibrate(70);
            }
        });
        initItemTouchHelper();
        // The position and id passed in are ignored; every row is simply rebound.
        mRecyclerView.setRightClickListener(new SwipeRecyclerView.OnRightClickListener() {
            @Override
            public void onRightClick(int position, String id) {
                myAdapter.notifyDataSetChanged();

            }
        });
        //获取数据
        requestUserByOrgId(orgId);
    }

    /**
     * 根据机构ID  获取用户
     */
    private void requestUserByOrgId(final int orgId) {
        // Sends the access token, the logged-in user's id and the org id as a JSON body.
        final String userId = Master.getInstance().mLoginUser.getUserId();
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("orgId", orgId);
        StringAsyncHttpClient<OrganizationUser> mAsyncHttpClient = new StringAsyncHttpClient<OrganizationUser>();
        mAsyncHttpClient.post(Master.getInstance().getConfig().FIND_USERBYORGID, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                // On failure, the error message handed to the listener is shown as a toast.
                ToastUtil.showToast(DragUserActivity.this, errorMsg);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<OrganizationUser> ret, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (ret == null) {
                    ToastUtil.showErrorData(DragUserActivity.this);
                    return;
                }
                // Any code other than 0 leaves the current rows untouched.
                if (ret.getResultCode() == 0) {
                    JSONObject resultJson = JSON.parseObject(response);
                    // Both "flag" and "result" are read from the raw response text, not from ret.
                    JSONObject flagJson = resultJson.getJSONObject("flag");
                    OrganizationUser.Flag flag = JSONObject.parseObject(flagJson.toJSONString(), OrganizationUser.Flag.class);
                    List<OrganizationUser.Result> listAttr = JSONArray.parseArray(resultJson.getJSONArray("result").toJSONString(), OrganizationUser.Result.class);
                    // This is also the adapter's list, so it is emptied and refilled before
                    // refresh below rebinds the rows.
                    mList.clear();
                    List<OrganizationUser.Result> resultList = new ArrayList<>();
                    resultList.clear();
                    // Skips every user whose delFlag is greater than 0. For example, flags 0, 1, 0
                    // keep only the first and third users.
                    for(OrganizationUser.Result msg:listAttr){
                        if(msg.getDelFlag()>0){
                            continue;
                        }
                        resultList.add(msg);
                    }
                    mList.addAll(resultList);
                    // Uses OrganizationUser.Result's natural ordering for the initial display.
                    Collections.sort(mList);
                    // refresh receives mList itself, so the adapter's reference stays shared with
                    // this field.
                    myAdapter.refresh(mList);
                }
            }
        }, OrganizationUser.class);
    }
    private void initItemTouchHelper() {
        ItemTouchHelper.Callback callback = new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return false;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Only the else branch is reached with the linear layout manager, which permits
                // vertical drags. A swipe flag of 0 means no row can be swiped.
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

                // Each loop step swaps neighbours, carrying the dragged user one slot toward the
                // target. For example, a move from 2 to 0 swaps (2,1) then (1,0), so the user at 2
                // lands at 0 and the users at 0 and 1 move down one.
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
                // mList has already been reordered, so this only tells the adapter to animate the
                // single moved row.
                myAdapter.notifyItemMoved(fromPosition, toPosition);
                return true;//返回true表示执行拖动
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // Only logs. With swipe flags of 0 the helper starts no swipes.
                NSLog.d(6,"onSwiped");
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                // The view holder is null in the idle state, so the highlight is applied only
                // while a row is active.
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setBackgroundColor(Color.LTGRAY);
                }
                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Restores a transparent background once the helper has finished with the row.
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
                commitUserSort();
                break;
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private void commitUserSort() {
        // One SortOrg per user, in current list order. For example, users X and Y get sort 1 and
        // 2, both with this screen's orgId.
        List<SortOrg> mlist = new ArrayList<>();
        mlist.clear();
        int i = 1;
        for (OrganizationUser.Result msg : mList) {
            SortOrg sortOrg = new SortOrg();
            // The user id is narrowed to an int via intValue before being stored.
            sortOrg.setUserId(msg.getUserId().intValue());
            sortOrg.setSort(i);
            sortOrg.setOrgId(orgId);
            mlist.add(sortOrg);
            i++;
        }

        final String userId = Master.getInstance().mLoginUser.getUserId();
        ProgressDialogUtil.show(mProgressDialog);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("accessToken", Master.getInstance().mAccessToken);
        jsonObject.put("userId", userId);
        jsonObject.put("orgId", orgId);
        // The entries are posted as a JSON array under sortMapper, together with the same token,
        // user id and org id as the fetch.
        jsonObject.put("sortMapper", mlist.toArray());
        StringAsyncHttpClient<Void> mAsyncHttpClient = new StringAsyncHttpClient<Void>();
        mAsyncHttpClient.post(Master.getInstance().getConfig().USER_SORT, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<Void>() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                // On a transport failure the screen stays open so the order can be submitted
                // again.
                ToastUtil.showToast(DragUserActivity.this, "提交失败");
                ProgressDialogUtil.dismiss(mProgressDialog);
            }

            @Override
            public void onSuccess(int statusCode, ObjectResult<Void> ret, String response) {
                ProgressDialogUtil.dismiss(mProgressDialog);
                if (ret == null) {
                    ToastUtil.showErrorData(DragUserActivity.this);
                    return;
                }
                if (ret.getResultCode() == 0) {
                    // Once the server accepts the order, the rows for this org are deleted through
                    // dbCoreData, and then the screen closes.
                    Master.getInstance().dbCoreData.deleteOrganizationUserByOrgId(orgId);
                    ToastUtil.showToast(DragUserActivity.this, "提交成功");
                    finish();

                } else {
                    // A non-zero result code keeps the screen open with the current order intact.
                    ToastUtil.showToast(DragUserActivity.this, "提交失败");
                }
            }
        }, Void.class);
    }
}
