/*
 * Shows an organisation tree in three side-by-side lists: the sub-organisations of the org passed
 * in the launching intent, the children of whichever first-level entry is tapped, and the staff of
 * the most recently tapped org. The mutable orgId field carries the current selection, and each
 * click overwrites it before reloading the panes below it. Org lists come only from the local
 * database. Staff come from the database when it has rows; otherwise a network request runs, and
 * its reply is filtered, shown if still current, and written back to the database. Tapping a staff
 * member's phone icon leads through a number picker and a confirm dialog to the system dialer.
 */
package com.zenlevio.im.ui.contact;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.httpclient.StringAsyncHttpClient;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ProgressDialogUtil;
import com.zenlevio.im.util.ToastUtil;
import com.zenlevio.im.view.SelfDialog;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;
import com.zenlevio.im.volley.ObjectResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xutils.x;

public class FriendCircleActivity extends BaseActivity implements View.OnClickListener {

    ProgressDialog mProgressDialog;
    /**
     * Starts as the intent's orgId, or 0 when that extra is absent, and is overwritten by every
     * click in pane one or two. requestUserByOrgId compares its parameter against this field to
     * drop replies for an org the user has since moved away from.
     */
    int orgId;
    String title;
    TextView name_tv;

    CustomRecyclerView recyclerViewOne;
    CustomRecyclerView recyclerViewTwo;
    CustomRecyclerView recyclerViewThree;

    TextView line_web_btn;
    ImageView msg_search_btn;
    TextView back_btn;

    /**
     * The three backing lists are created once and only ever cleared and refilled in place, each
     * followed by a notify on the matching adapter, so the list instances handed to the adapters
     * are never replaced.
     */
    private ArrayList<ContactOrg> mOneList = new ArrayList<>();
    OneAdapter oneAdapter;
    private ArrayList<ContactOrg> mTwoList = new ArrayList<>();
    TwoAdapter twoAdapter;
    ArrayList<OrganizationUser.Result> mThreeList = new ArrayList<>();
    ThreeAdapter threeAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_message_contact_hospital);
        Master.getInstance().addAty(this);
        hideActionBar();
        initView();

        // Runs after initView because the adapters must exist before loadOne and loadTwoData call
        // notifyDataSetChanged through them.
        requestOrg();
    }

    private void initView() {
        mProgressDialog = ProgressDialogUtil.init(mContext, null, getString(R.string.please_wait), true);

        title = getIntent().getStringExtra("title");
        orgId = getIntent().getIntExtra("orgId", 0);
        name_tv = findViewById(R.id.name_tv);
        name_tv.setText(title);

        recyclerViewOne = findViewById(R.id.recyclerViewOne);
        recyclerViewTwo = findViewById(R.id.recyclerViewTwo);
        recyclerViewThree = findViewById(R.id.recyclerViewThree);

        line_web_btn = findViewById(R.id.line_web_btn);
        // The shared layout's web and search buttons are hidden; this screen wires up only the
        // back button.
        line_web_btn.setVisibility(View.GONE);

        msg_search_btn = findViewById(R.id.msg_search_btn);
        msg_search_btn.setVisibility(View.GONE);

        back_btn = (TextView) findViewById(R.id.back_btn);
        back_btn.setOnClickListener(this);

        // All three adapters must exist before any click can fire, since a pane-one click touches
        // twoAdapter and a pane-two click touches oneAdapter.
        initOneView();
        initTwoView();
        initThreeView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing when the activity is destroyed avoids a leaked
        // window, for example when the user backs out while a staff request is pending.
        if (mProgressDialog != null) {
            ProgressDialogUtil.dismiss(mProgressDialog);
        }
    }

    private void initOneView() {
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        // 设置排列方向   竖着
        recyclerViewOne.setLayoutManager(mLinearLayoutManager);
        // 创建Adapter，并指定数据集
        oneAdapter = new OneAdapter(mOneList);
        // 设置Adapter
        recyclerViewOne.setAdapter(oneAdapter);

        // With -1, onBindVH returns right after setting the name, so no row is painted as selected
        // until the user taps one.
        oneAdapter.setCurrentItemBg(-1);

        oneAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                ContactOrg og = mOneList.get(position);
                // Overwrites the shared field, so a later reply for the previously selected org
                // fails the staleness check in requestUserByOrgId.
                orgId = og.getId();

                oneAdapter.setCurrentItemBg(position);
                // The green highlight moves to pane one, and pane two's chosen row is drawn white
                // while keeping its old index. Example: tap row 2 in pane two, then row 0 in pane
                // one; pane two's mCurrentItem stays 2 but that row renders white.
                oneAdapter.setItemWhiteBg(false);
                twoAdapter.setItemWhiteBg(true);
                // 根据orgId 查询二级科室以及人员
                x.task().post(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reads the orgId field when it runs, not when the click
                        // happened, so a newer click landing first makes both loads use the newer
                        // org. Pane two is rebuilt from the database before staff for the same org
                        // are requested.
                        loadTwoData(orgId);
                        requestUserByOrgId(orgId);
                    }
                });
            }
        });
    }

    private void initTwoView() {
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        // 设置排列方向   竖着
        recyclerViewTwo.setLayoutManager(mLinearLayoutManager);
        // 创建Adapter，并指定数据集
        twoAdapter = new TwoAdapter(mTwoList);
        // 设置Adapter
        recyclerViewTwo.setAdapter(twoAdapter);

        twoAdapter.setCurrentItemBg(-1);

        twoAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, View v) {
                // Only pane two's index changes. Pane one keeps its index but turns white, so the
                // green row is always in whichever pane was tapped last.
                twoAdapter.setCurrentItemBg(position);

                oneAdapter.setItemWhiteBg(true);
                twoAdapter.setItemWhiteBg(false);
                ContactOrg og = mTwoList.get(position);
                orgId = og.getId();
                // 根据orgId查询人员resources
                requestUserByOrgId(orgId);
            }
        });
    }

    /**
     * Pane three has no row click listener; its only interaction is the phone icon wired up in
     * ThreeAdapter.onBindVH.
     */
    private void initThreeView() {
        LinearLayoutManager mLinearLayoutManager = new LinearLayoutManager(this);
        // 设置排列方向   竖着
        recyclerViewThree.setLayoutManager(mLinearLayoutManager);
        // 创建Adapter，并指定数据集
        threeAdapter = new ThreeAdapter(mThreeList);
        // 设置Adapter
        recyclerViewThree.setAdapter(threeAdapter);

    }

    /**
     * 根据orgId查询人员resources
     *
     * @param orgId
     */
    private void requestUserByOrgId(int orgId) {
        // The parameter shadows the orgId field. The field is read only as
        // FriendCircleActivity.this.orgId inside the reply handler.
        String mUserId = Master.getInstance().mLoginUser.getUserId();

        // Cache-first: any non-empty stored list is shown without a network call, and the request
        // below runs only when the database has nothing for this org. This path keeps database
        // order, while the network path sorts with Collections.sort.
        List<OrganizationUser.Result> list = Master.getInstance().dbCoreData.getOrganizationUserList(orgId);
        if (list != null && list.size() > 0) {
            mThreeList.clear();

            // 过滤掉自己和已删除的人员
            List<OrganizationUser.Result> newList = new ArrayList<>();
            newList.clear();

            for (OrganizationUser.Result o:list) {
                // The numeric-or-not user id is turned into a String before comparing, because the
                // logged-in id is held as a String; e.g. userId 1024 matches "1024".
                boolean equals = String.valueOf(o.getUserId()).equals(mUserId);
                if (equals) {
                    continue;
                }
                // Any positive delFlag drops the row; 0 or a negative value keeps it.
                if (o.getDelFlag() > 0) {
                    continue;
                }
                newList.add(o);
            }

            mThreeList.addAll(newList);

            recyclerViewThree.getAdapter().notifyDataSetChanged();
        } else {
            // With no cached rows and no network, mThreeList is not cleared, so the staff pane
            // keeps whatever it showed before.
            if (!Master.getInstance().isNetworkActive()) {
                ToastUtil.showToast(this, "你的网络已断开");
                return;
            }
            // The progress dialog is shown only on the network path and is dismissed in both
            // callbacks.
            ProgressDialogUtil.show(mProgressDialog);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("accessToken", Master.getInstance().mAccessToken);
            jsonObject.put("userId", mUserId);
            // The request body is a JSON object with accessToken, userId and orgId, where orgId is
            // the parameter, not the field.
            jsonObject.put("orgId", orgId);
            StringAsyncHttpClient<OrganizationUser> httpClient = new StringAsyncHttpClient<>();
            httpClient.post(Master.getInstance().getConfig().FIND_USERBYORGID, jsonObject.toJSONString(), new StringAsyncHttpClient.Listener<OrganizationUser>() {
                @Override
                public void onFailure(int responseCode, String responseBody) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    // The raw response body becomes the toast text.
                    ToastUtil.showToast(FriendCircleActivity.this, responseBody);
                }

                @Override
                public void onSuccess(int responseCode, ObjectResult<OrganizationUser> result, String responseBody) {
                    ProgressDialogUtil.dismiss(mProgressDialog);
                    if (result == null) {
                        ToastUtil.showErrorData(FriendCircleActivity.this);
                        return;
                    }

                    // Only result code 0 is handled; any other code just dismisses the dialog with
                    // no message. The body is parsed again with fastjson to pull out the flag
                    // object and the result array, rather than using the typed result.
                    if (result.getResultCode() == 0) {
                        JSONObject jsonObject = JSON.parseObject(responseBody);
                        com.alibaba.fastjson.JSONObject flagJson = jsonObject.getJSONObject("flag");
                        OrganizationUser.Flag flag = JSONObject.parseObject(flagJson.toJSONString(), OrganizationUser.Flag.class);
                        String listResu = jsonObject.getJSONArray("result").toJSONString();
                        List<OrganizationUser.Result> users = JSONArray.parseArray(listResu, OrganizationUser.Result.class);

                        // 过滤掉自己和已删除的人员
                        // Only show the reply if its org is still the most recently picked one.
                        if (orgId == FriendCircleActivity.this.orgId) {
                        // Example: tap org 5, then org 7 before 5's reply arrives; the reply
                        // carries parameter 5 while the field is 7, so the list stays as loaded
                        // for org 7.
                        mThreeList.clear();

                        List<OrganizationUser.Result> newList = new ArrayList<>();
                        newList.clear();
                        for (OrganizationUser.Result o:users) {
                            boolean equals = String.valueOf(o.getUserId()).equals(mUserId);
                            if (equals) {
                                continue;
                            }
                            if (o.getDelFlag() > 0) {
                                continue;
                            }
                            newList.add(o);
                        }

                        mThreeList.addAll(newList);
                        // Ordering comes from OrganizationUser.Result's own compareTo.
                        Collections.sort(mThreeList);

                        recyclerViewThree.getAdapter().notifyDataSetChanged();
                        }

                        // The save sits outside the staleness check, so even a reply for an org no
                        // longer selected is stored under its own orgId, and later requests for
                        // that org take the cached path above.
                        x.task().run(new Runnable() {
                            @Override
                            public void run() {
                                // The unfiltered users list is saved, including the current user
                                // and rows with a positive delFlag, along with the roomId from the
                                // reply's flag object; filtering is applied again whenever the
                                // cache is read.
                                Master.getInstance().dbCoreData.saveOrganizationUser(users, orgId,flag.getRoomId());
                            }
                        });
                    }
                }
            }, OrganizationUser.class );
        }

    }

    /**
     * Initial load: panes one and two from the database, then the staff of the org given in the
     * intent.
     */
    protected void requestOrg() {
        loadOne();
        loadThree();
    }

    private void loadOne() {
        // Pane one lists the children of the current orgId. An empty result leaves pane one
        // untouched and pane two empty.
        List<ContactOrg> list = Master.getInstance().dbCoreData.getContactOrgList(orgId);
        if (list != null && list.size() > 0) {
            mOneList.clear();
            mOneList.addAll(list);
            recyclerViewOne.getAdapter().notifyDataSetChanged();

            if (mOneList.size()>0) {
                int firstId = mOneList.get(0).getId();
                // Pane two is pre-filled with the first entry's children even though no row is
                // highlighted yet.
                loadTwoData(firstId);
            }
        }
    }

    private void loadTwoData(int orgid) {
        List<ContactOrg> list2 = Master.getInstance().dbCoreData.getContactOrgList(orgid);
        // Cleared before the check, so an org with no children empties pane two instead of keeping
        // the previous org's entries.
        mTwoList.clear();
        if (list2 != null && list2.size() > 0 ) {
            mTwoList.addAll(list2);
        }
        recyclerViewTwo.getAdapter().notifyDataSetChanged();
    }

    private void loadThree() {
        requestUserByOrgId(orgId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
        }
    }

    private class OneAdapter extends BaseRecyclerAdapter<ContactOrg> {

        /**
         * Index of the highlighted row, or -1 for none. It starts at 0, but initOneView sets -1
         * immediately.
         */
        private int mCurrentItem = 0;
        /**
         * When true, the highlighted row is drawn white like the others; this is used while the
         * green highlight sits in pane two.
         */
        private boolean isWhiteBg = false;

        public OneAdapter(ArrayList<ContactOrg> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_item, parent, false); //item 布局
            return new OneViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            OneViewHolder viewHolder = (OneViewHolder) holder;
            viewHolder.setDepart(obj.get(position).getName());

            if (mCurrentItem == -1) {
                return;
            }

            // Both branches set colours on every bind, because RecyclerView reuses row views and a
            // reused row that was green would otherwise keep its colour.
            if(mCurrentItem == position){
                if (isWhiteBg) {
                    viewHolder.section_btn.setBackgroundResource(R.color.white);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
                } else {
                    viewHolder.section_btn.setBackgroundResource(R.color._20c786);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color.white));
                }
            }else{
                viewHolder.section_btn.setBackgroundResource(R.color.white);
                viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
            }
        }

        /**
         * notifyDataSetChanged rebinds every visible row so the new highlight appears at once.
         */
        public void setCurrentItemBg(int currentItem) {
            this.mCurrentItem = currentItem;
            this.notifyDataSetChanged();
        }

        public void setItemWhiteBg(boolean isWhite) {
            this.isWhiteBg = isWhite;

            this.notifyDataSetChanged();
        }
    }

    private class OneViewHolder extends RecyclerView.ViewHolder{
        private RelativeLayout section_btn;
        private TextView depart;

        public OneViewHolder(View itemView) {
            super(itemView);
            depart = (TextView)itemView.findViewById(R.id.name);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setDepart(String name) {
            this.depart.setText(name);
        }
    }

    /**
     * Follows the same highlight rules as OneAdapter for pane two and inflates the same row
     * layout.
     */
    private class TwoAdapter extends BaseRecyclerAdapter<ContactOrg> {

        private int mCurrentItem = 0;
        private boolean isWhiteBg = false;

        public TwoAdapter(ArrayList<ContactOrg> list) {
            super(list);
        }

        public void setCurrentItemBg(int currentItem) {
            this.mCurrentItem = currentItem;
            this.notifyDataSetChanged();
        }

        public void setItemWhiteBg(boolean isWhite) {
            this.isWhiteBg = isWhite;

            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_item, parent, false); //item 布局
            return new TwoViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            TwoViewHolder viewHolder = (TwoViewHolder) holder;
            viewHolder.setDepart(obj.get(position).getName());

            if (mCurrentItem == -1) {
                return;
            }
            if(mCurrentItem == position){
                if (isWhiteBg) {
                    viewHolder.section_btn.setBackgroundResource(R.color.white);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
                } else {
                    viewHolder.section_btn.setBackgroundResource(R.color._20c786);
                    viewHolder.depart.setTextColor(getResources().getColor(R.color.white));
                }
            }else{
                viewHolder.section_btn.setBackgroundResource(R.color.white);
                viewHolder.depart.setTextColor(getResources().getColor(R.color._333333));
            }
        }

    }

    private class TwoViewHolder extends RecyclerView.ViewHolder{
        private TextView depart;
        private RelativeLayout section_btn;

        public TwoViewHolder(View itemView) {
            super(itemView);
            depart = (TextView)itemView.findViewById(R.id.name);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setDepart(String name) {
            this.depart.setText(name);
        }
    }

    private class ThreeAdapter extends BaseRecyclerAdapter<OrganizationUser.Result> {

        private int mCurrentItem = 0;

        public ThreeAdapter(ArrayList<OrganizationUser.Result> list) {
            super(list);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_contact_hospital_doctor_item, parent, false); //item 布局
            return new ThreeViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
            OrganizationUser.Result aUser = obj.get(position);
            ThreeViewHolder viewHolder = (ThreeViewHolder) holder;
            viewHolder.setName(aUser.getName());
            viewHolder.setPosition(aUser.getTitle());

            // A fresh listener is attached on each bind, so a reused row view dials the user now
            // bound to it; aUser is captured for that click.
            viewHolder.friend_phone_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 显示所有电话
                    selectPhone(aUser);
                }
            });
        }

        /**
         * Gathers up to three numbers in fixed order (telephone, mobile, short number), skipping
         * empty ones. Example: an empty telephone with mobile and short number present gives items
         * {mobile, short}, so which 0 picks the mobile. When all three are empty, the dialog shows
         * only the title and no items.
         */
        private void selectPhone(OrganizationUser.Result aUser) {
            List<String> phones = new ArrayList<>();

            if (!TextUtils.isEmpty(aUser.getTelephone())) {
                phones.add(aUser.getTelephone());
            }
            if (!TextUtils.isEmpty(aUser.getMobile())) {
                phones.add(aUser.getMobile());
            }
            if (!TextUtils.isEmpty(aUser.getShortNumber())) {
                phones.add(aUser.getShortNumber());
            }

            String[] items = new String[phones.size()];
            for (int i=0; i<phones.size();i++) {
                items[i] = phones.get(i);
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(FriendCircleActivity.this, AlertDialog.THEME_HOLO_LIGHT);
            alertDialog.setTitle(aUser.getName());

            alertDialog.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // which indexes into the same items array built above, so the chosen text is
                    // exactly the number that was shown.
                    String phone = items[which];
                    showDialog(aUser.getName(), phone);
                }
            });
            alertDialog.create().show();
        }

        public void setCurrentItemBg(int currentItem) {
            this.mCurrentItem = currentItem;
            this.notifyDataSetChanged();
        }

    }

    private class ThreeViewHolder extends RecyclerView.ViewHolder{
        private TextView name;
        private TextView position;
        private ImageView friend_msg_btn;
        private ImageView friend_phone_btn;
        private RelativeLayout section_btn;

        public ThreeViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.name);
            position = (TextView)itemView.findViewById(R.id.position);
            friend_msg_btn = (ImageView) itemView.findViewById(R.id.friend_msg_btn);
            friend_phone_btn = (ImageView) itemView.findViewById(R.id.friend_phone_btn);
            section_btn = (RelativeLayout) itemView.findViewById(R.id.section_btn);
        }

        public void setName(String name) {
            this.name.setText(name);
        }

        public void setPosition(String title) {
            this.position.setText(title);
        }
    }

    /**
     * Confirm dialog with name and number on separate lines; only the yes button goes on to call.
     */
    private void showDialog(String name, final String tel) {
        final SelfDialog selfDialog = new SelfDialog(this);
        selfDialog.setTitle("温馨提示");
        selfDialog.setMessage(name + "\n" + tel);
        selfDialog.setYesOnclickListener("拨打", new SelfDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                selfDialog.dismiss();
                call(tel);
            }
        });
        selfDialog.setNoOnclickListener("取消", new SelfDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                selfDialog.dismiss();
            }
        });
        selfDialog.show();
        selfDialog.showTwoBtn();
    }

    private void call(String tel) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves placing the call to
        // the user, so no call permission is needed.
        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }


}
