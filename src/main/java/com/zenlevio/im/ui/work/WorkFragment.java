/*
 * Shows the work tab: a three-column grid of tool tiles for the currently selected organization,
 * with the organization's name as the title. The organization list comes from the core data store,
 * and the first entry is selected by default. The grid always starts with six fixed tiles, then
 * gets one or two admin tiles when the stored managed-org id lists contain the selected org id.
 * Tapping the title opens a picker when there is more than one organization. Tapping a tile either
 * opens a web page or starts an activity, keyed by the tile id. Data reloads on a refresh
 * broadcast, or on resume when the shared workRefresh flag is set.
 */
package com.zenlevio.im.ui.work;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.Work;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.listener.OnItemClickListener;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.ProgressDialogUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the click listener for the title view; other views are not routed here.
 */
public class WorkFragment extends EasyFragment implements View.OnClickListener {
    TextView back_btn,center_tv; //标题
    ImageView more_btn;
    RecyclerView workRecyclerView;
    /**
     * Id of the selected organization; stays null until initOrgData finds at least one org, and
     * every tile URL and admin bundle uses it.
     */
    Integer orgId;
    /**
     * Organizations available to the user, in the order the store returns them; index 0 is the
     * default selection.
     */
    List<Org> aList=new ArrayList<>();
    /**
     * This same list object is handed to the adapter, so clearing and refilling it here changes
     * what the grid shows once the adapter is notified.
     */
    List<Work> mList=new ArrayList<>();
    WorkAdapter workAdapter;
    ProgressDialog mProgressDialog;

    @Override
    protected int inflateLayoutId() {
        return R.layout.fragment_work;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean isCreate) {
        // Views and the receiver are set up only on first creation, so the receiver is registered
        // once and matched by the single unregister in onDestroy.
        if(isCreate){
            initView();
            if(mRefreshOrgReceiver!=null){
                getActivity().registerReceiver(mRefreshOrgReceiver,MsgBroadcast.refreshOrgFilter());
            }
        }
    }



    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before reloading so later resumes skip the reload until something
        // sets it again.
        if(Master.getInstance().workRefresh){
            NSLog.d(6,"工作模块刷新数据");
            Master.getInstance().workRefresh=false;
            initOrgData();
            // Runs after initOrgData so the admin tiles are computed for the newly chosen first
            // organization.
            initManager(orgId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering needs the host activity, so nothing is done once the fragment is detached.
        if(getActivity()!=null&&mRefreshOrgReceiver!=null){
            //解除广播接受者
            getActivity().unregisterReceiver(mRefreshOrgReceiver);
        }
    }

    private void initView(){
        mProgressDialog= ProgressDialogUtil.init(this.getActivity(),null,getString(R.string.please_wait));
        center_tv=(TextView) findViewById(R.id.center_tv);
        center_tv.setOnClickListener(this);
        more_btn=(ImageView) findViewById(R.id.more_btn);
        back_btn=(TextView) findViewById(R.id.back_btn);
        //隐藏顶部左右两侧
        more_btn.setVisibility(View.GONE);
        back_btn.setVisibility(View.GONE);
        // Must follow the lookup of center_tv, which it writes to, and precede initManager, which
        // reads the orgId it sets.
        initOrgData();
        workRecyclerView=(RecyclerView) findViewById(R.id.workRecyclerView);
        // Three columns, so the six fixed tiles fill two rows and admin tiles start a third.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        workRecyclerView.setLayoutManager(layoutManager);
        workAdapter = new WorkAdapter(getActivity(),mList);
        workRecyclerView.setAdapter(workAdapter);
        workAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Position indexes the fragment's list, which is the same list the adapter draws.
                Work w=mList.get(position);
                handlerClick(w);
            }


        });
        // Has to come after workAdapter is assigned, because initManager ends by calling setData
        // on it.
        initManager(orgId);
    }

    //工作 工具条
    private void initWorkData(){
        // Cleared first so repeated calls rebuild the tiles instead of appending duplicates; ids 0
        // to 5 are the keys handlerClick switches on.
        mList.clear();
        Work workBean1 = new Work();
        workBean1.setId(0);
        workBean1.setImgId(R.mipmap.notify_img);
        workBean1.setName("公告");
        mList.add(workBean1);

        Work workBean3 = new Work();
        workBean3.setId(1);
        workBean3.setImgId(R.mipmap.news);
        workBean3.setName("新闻");
        mList.add(workBean3);

        Work workBean4 =new Work();
        workBean4.setId(2);
        workBean4.setImgId(R.mipmap.cloud_btn);
        workBean4.setName("一卡通");
        mList.add(workBean4);

        Work workBean6=new Work();
        workBean6.setId(3);
        workBean6.setImgId(R.mipmap.sign_img);
        workBean6.setName("健康管理");
        mList.add(workBean6);

        Work workBean7=new Work();
        workBean7.setId(4);
        workBean7.setImgId(R.mipmap.help_img);
        workBean7.setName("帮助");
        mList.add(workBean7);

        Work workBean8=new Work();
        workBean8.setId(5);
        workBean8.setImgId(R.mipmap.journal_img);
        workBean8.setName("入职申请");
        mList.add(workBean8);

    }

    /**
     * Draws Work tiles from a list it does not copy, and forwards tile taps to one listener by
     * adapter position.
     */
    public class WorkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Work> mList = new ArrayList<>();
        Context mContext;
        private OnItemClickListener mOnItemClickListener;
        public WorkAdapter(Context mContext,List<Work> mList) {
            this.mList.clear();
            this.mContext = mContext;
            // Replaces the empty list from the field initializer with the caller's list reference.
            this.mList = mList;
        }
        public void setOnItemClickListener(OnItemClickListener clickListener){
            mOnItemClickListener = clickListener;
        }
        /**
         * Swaps the list reference and redraws every tile; passing the list already held just
         * forces a full redraw.
         */
        public void setData(List<Work> mList){
            this.mList = mList;
            notifyDataSetChanged();
        }

        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof WorkItemHolder) {
                Work w = mList.get(position);
                WorkItemHolder mViewHolder = (WorkItemHolder) holder;
                mViewHolder.name.setText(w.getName());
                // The icon is applied as the view's background, not as its image source.
                mViewHolder.img.setBackgroundResource(w.getImgId());

                // The listener is re-created on every bind and captures that bind's position.
                mViewHolder.item_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(mOnItemClickListener!=null){
                            mOnItemClickListener.onItemClick(position);
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            return mList.size() > 0 ? mList.size() : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Inflated with attachToRoot false because RecyclerView attaches item views itself.
            View view = LayoutInflater.from(mContext).inflate(R.layout.fragment_work_item, viewGroup, false);
            return new WorkItemHolder(view);
        }


        class WorkItemHolder extends RecyclerView.ViewHolder{
            TextView name;
            RelativeLayout item_btn;
            ImageView img;
            WorkItemHolder(View itemView) {
                super(itemView);
                name = (TextView) itemView.findViewById(R.id.name);
                item_btn = (RelativeLayout) itemView.findViewById(R.id.item_btn);
                img = (ImageView) itemView.findViewById(R.id.img);
            }
        }
    }

    //初始化数据源
    private void initOrgData(){
        // The first organization becomes the selection and its name the title.
        aList = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        // With no organizations the title and orgId keep their previous values.
        if(aList==null||aList.size()==0){
            return;
        }
        Org org=aList.get(0);
        center_tv.setText(org.getName());
        orgId=org.getId();
        // The arrow appears only for two or more organizations, matching onClick, which ignores
        // taps when there is a single one.
        if(aList!=null&&aList.size()>1){
            Drawable rightDrawable = getResources().getDrawable(R.mipmap.ic_expand_more);
            // setCompoundDrawables draws nothing sensible unless bounds are set first, so the
            // intrinsic minimum size is used.
            rightDrawable.setBounds(0, 0,
                    rightDrawable.getMinimumWidth(),
                    rightDrawable.getMinimumHeight());
            center_tv.setCompoundDrawablePadding(4);
            center_tv.setCompoundDrawables(null, null, rightDrawable, null);
        }
    }

    /*
  根据管理权限追加工具项
 */
    private void initManager(Integer currentOrg){
        String arrayStr;
        // The base six tiles are rebuilt each time, then admin tiles are appended for currentOrg.
        initWorkData();
        // A stored JSON array of org ids; for example, "[3,5]" with currentOrg 5 adds the
        // notice-admin tile with id 6.
        arrayStr = UserSp.getInstance(getActivity()).getManageNotice("");
        if(!TextUtils.isEmpty(arrayStr)) {
            List<Integer> intList = JSONArray.parseArray(arrayStr,Integer.class);
            List<Integer> mintList = Master.getInstance().arrayUnique(intList);
            // A null result returns here, so the org-admin check and setData below do not run.
            if (mintList==null){
                return;
            }
            for(Integer i:mintList) {
                // 是当前机构id时
                if(i.equals(currentOrg)) {
                    Work workBean1 = new Work();
                    workBean1.setId(6);
                    workBean1.setImgId(R.mipmap.manage);
                    workBean1.setName("通知管理");
                    mList.add(workBean1);
                }
            }
        }
        // Same check against the managed-org list, adding the console tile with id 7.
        arrayStr = UserSp.getInstance(getActivity()).getManageOrg("");
        if(!TextUtils.isEmpty(arrayStr)) {
            List<Integer> intList = JSONArray.parseArray(arrayStr,Integer.class);
            List<Integer> mintList = Master.getInstance().arrayUnique(intList);
            if (mintList==null){
                return;
            }
            for(Integer i:mintList) {
                // 是当前机构id时
                if(i.equals(currentOrg)) {
                    Work workBean1 = new Work();
                    workBean1.setId(7);
                    workBean1.setImgId(R.mipmap.notify_manage);
                    workBean1.setName("管理员控制台");
                    mList.add(workBean1);
                }
            }
        }
        workAdapter.setData(mList);
    }
    //选择医院
    private void orgList(final String[] items){
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity(),3);
        builder.setTitle("选择医院");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                String name=items[i];
                // The picked name is matched back by name, and the first organization with that
                // name wins.
                for(Org org:aList){
                    if(name.equals(org.getName())){
                        orgId=org.getId();
                        center_tv.setText(name);
                        initManager(orgId);
                        break;
                    }
                }
            }
        });
        builder.create().show();

    }
    @Override
    public void onClick(View view) {
        // A null list is ignored; a single-org list opens no picker.
        if (view.getId() == R.id.center_tv) {
            if (aList == null) {
                return;
            }
            //当长度为1时不允许点击，当长度大于1时允许点击
            if (aList != null && aList.size() == 1) {
                return;
            } else {
                // Names are copied in list order, so the dialog shows organizations in the same
                // order as aList.
                String[] items = new String[aList.size()];
                int i = 0;
                for (Org org : aList
                ) {
                    items[i] = org.getName();
                    i++;
                }
                orgList(items);
            }
        }
    }
    //工作工具条点击事件
    private void handlerClick(Work w){
        // Ids 0 to 2 open WebActivity with a built URL and an empty title; 5 to 7 start
        // activities, the admin ones with the selected orgId.
        switch (w.getId()){
            case 0 ://公告
                String token0=Master.getInstance().mAccessToken;
                String userId0=Master.getInstance().mLoginUser.getUserId();
                // The URL is plain concatenation: notice base, orgId, then config separators with
                // the access token and the user id.
                String url0=Master.getInstance().getConfig().HOSPITAL_NOTICE+orgId+
                        Master.getInstance().getConfig().RT2+Master.getInstance().getConfig().TOKENSTR+
                        token0+Master.getInstance().getConfig().USERIDSTR+userId0;
                Intent intent0 = new Intent(getActivity(), WebActivity.class);
                intent0.putExtra("url",url0);
                intent0.putExtra("title","");
                startActivity(intent0);
                break;
            case 1://新闻
                String token1=Master.getInstance().mAccessToken;
                String userId1=Master.getInstance().mLoginUser.getUserId();
                String url1=Master.getInstance().getConfig().NEWS+orgId+
                        Master.getInstance().getConfig().RT2+Master.getInstance().getConfig().TOKENSTR+
                        token1+Master.getInstance().getConfig().USERIDSTR+userId1;
                Intent intent1 = new Intent(getActivity(), WebActivity.class);
                intent1.putExtra("url",url1);
                intent1.putExtra("title","");
                startActivity(intent1);
                break;
            case 2: //一卡通
                String token2=Master.getInstance().mAccessToken;
                // The card page is built from apiUrl and does not include orgId.
                String url2=Master.getInstance().getConfig().apiUrl+"web/wap/paycard.do?"+Master.getInstance().getConfig().TOKENSTR+
                        token2+Master.getInstance().getConfig().USERIDSTR+Master.getInstance().mLoginUser.getUserId();
                Intent intent2 = new Intent(getActivity(), WebActivity.class);
                intent2.putExtra("url",url2);
                intent2.putExtra("title","");
                startActivity(intent2);
                break;
            case 5:  //入职申请
                openActivity(ApplyJobOrgActivity.class);
                break;
            case 6://通知管理
                Bundle nM=new Bundle();
                // putInt unboxes orgId; this tile exists only when orgId matched a stored id.
                nM.putInt("orgId",orgId);
                openActivity(NotifyManageActivity.class,nM);
                break;
            case 7: //管理员控制台
                Bundle aCM = new Bundle();
                aCM.putInt("orgId",orgId);
                openActivity(OrgManageActivity.class,aCM);
                break;
        }
    }

    //广播接受者
    private final BroadcastReceiver mRefreshOrgReceiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action string is checked again even though the receiver's filter comes from
            // MsgBroadcast.refreshOrgFilter.
            if(intent.getAction().equals("com.zenlevio.im.action_refresh_org")){
                NSLog.d(6,"工作模块刷新数据");
                // The old list is dropped first; if the store returns no organizations, orgId
                // keeps the previous selection.
                aList.clear();
                initOrgData();
                initManager(orgId);
                // Clears the shared flag, since this reload already covers what onResume would
                // have done.
                Master.getInstance().workRefresh=false;
            }
        }
    };

}
