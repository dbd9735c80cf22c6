/*
 * Shows the orgs stored under a top-level org and lets the user open one or add a department. The
 * launching Intent supplies level0Id, level0UniqueId and orgNameStr. loadOrg copies each Org that
 * the local core database returns for level0Id into an OrgArchitecture row in mList, and the
 * sliding list adapter reads that list by reference. loadOrg runs on every onStart and on each
 * ACTION_REFRESH_ORG broadcast; the receiver is registered in onCreate and released in onDestroy.
 * A row tap forwards the level-0 identifiers, plus the row's ids and name, to TechOfficesActivity.
 * The add button opens AddDepartActivity.
 */
package com.zenlevio.im.ui.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.OrgArchitecture;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.ViewHolder;
import com.zenlevio.im.view.PullToRefreshSlideListView;
import com.roamer.slidelistview.SlideBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class OrgArchitectureActivity extends BaseActivity implements View.OnClickListener{
	TextView center_tv,orgName,add_depart,back_btn;
    ImageView more_btn;
    PullToRefreshSlideListView mPullToRefreshListView;
    /**
     * The adapter holds this same instance, so loadOrg clears and refills it and then only needs
     * to notify.
     */
    List<OrgArchitecture> mList=new ArrayList<>();
    OrgArchitectureAdapter orgArchitectureAdapter;
    /**
     * loadOrg overwrites childrenParentUniqueId for each org, so it ends up as the parentUniqueId
     * of the last row. It stays null until a load returns at least one org, and the add button
     * passes it on as the new department's parent.
     */
    String orgNameStr,childrenParentUniqueId;
    int level0Id;
    String level0UniqueId;
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment_message_org_architecture);
	    Master.getInstance().addAty(this);
	    initView();	
	    // Registered here and unregistered in onDestroy, so refreshes still arrive while the
	    // screen is stopped behind another activity.
	    registerReceiver(mRefreshOrgReceiver, new IntentFilter(MsgBroadcast.ACTION_REFRESH_ORG));
	}
	/**
	 * The user's orgs loaded again (as MainActivity does after a department or office is added)
	 * show here once the load has stored them.
	 */
	private BroadcastReceiver mRefreshOrgReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadOrg();
		}
	};
	@Override
	protected void onDestroy() {
		// This undoes the registerReceiver call in onCreate. Leaving it registered would leak the
		// receiver after the activity is gone.
		unregisterReceiver(mRefreshOrgReceiver);
		super.onDestroy();
	}
	private void initView() {
		hideActionBar();
		// A missing level0Id becomes 0 and the string extras become null. The row taps and the add
		// button forward these values unchanged.
		level0Id=getIntent().getIntExtra("level0Id", 0);
		level0UniqueId=getIntent().getStringExtra("level0UniqueId");
		orgNameStr=getIntent().getStringExtra("orgNameStr");		
		center_tv=findViewById(R.id.center_tv);
		more_btn=findViewById(R.id.more_btn);
		back_btn=findViewById(R.id.back_btn);
		more_btn.setVisibility(View.GONE);
		back_btn.setOnClickListener(this);
		center_tv.setText("组织架构");
		orgName=findViewById(R.id.orgName);
		add_depart=findViewById(R.id.add_depart);
		add_depart.setOnClickListener(this);
		orgArchitectureAdapter=new OrgArchitectureAdapter(this, mList);
		mPullToRefreshListView = findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullToRefreshListView.getRefreshableView().setAdapter(orgArchitectureAdapter);
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// getItemAtPosition resolves through the adapter's getItem, so it returns the
        		// OrgArchitecture bound to the tapped row.
        		OrgArchitecture orgArchitecture = (OrgArchitecture) parent.getItemAtPosition(position);
        		Bundle bundle = new Bundle();
        	    bundle.putInt("level0Id",level0Id);
        	    bundle.putString("level0UniqueId",level0UniqueId);
        	    bundle.putInt("orgId",orgArchitecture.getOrgId());
        	    bundle.putString("parentUniqueId",orgArchitecture.getParentUniqueId());
        	    bundle.putString("uniqueId",orgArchitecture.getUniqueId());
        	    bundle.putString("orgName",orgArchitecture.getOrgName());
        	    // TechOfficesActivity reads orgId, uniqueId and orgName as the department whose
        	    // offices it lists, and keeps the level-0 values to pass further down.
        	    openActivity(TechOfficesActivity.class, bundle);
        	}
        });
	}
	@Override
	protected void onStart(){
		super.onStart();
		// Loading in onStart refreshes the list each time the screen becomes visible again, for
		// example after returning from AddDepartActivity.
		loadOrg();
	}
	@Override
	protected void onResume() {
	    super.onResume();
	}
	public void loadOrg() {
		// The header name is set before the null check, so it shows even when no list comes back.
		orgName.setText(orgNameStr);
		List<Org> orgDepartList=Master.getInstance().dbCoreData.getLoginOrgList(level0Id);
		// A null result keeps the previous rows and skips the notify. An empty list instead clears
		// the rows.
		if(orgDepartList==null){
			return;
		}
		mList.clear();
		OrgArchitecture orgArchitecture=null;
		for (Org org : orgDepartList) {
			orgArchitecture=new OrgArchitecture();
			orgArchitecture.setOrgId(org.getId());
			orgArchitecture.setOrgName(org.getName());
			orgArchitecture.setRoomId(org.getRoomId());
			orgArchitecture.setParentUniqueId(org.getParentUniqueId());
			orgArchitecture.setUniqueId(org.getUniqueId());
			childrenParentUniqueId=org.getParentUniqueId();
			mList.add(orgArchitecture);
		}	
		orgArchitectureAdapter.notifyDataSetChanged();
		}	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
            break;
			
		case R.id.add_depart://添加部门
			Bundle bundle = new Bundle();
			bundle.putString("name", orgNameStr);
        	// This is the parentUniqueId of the last loaded row, or null if nothing has loaded.
        	bundle.putString("parentUniqueId",childrenParentUniqueId);
            openActivity(AddDepartActivity.class, bundle); 				
			break;
		}
	}
	
	/**
	 * Sliding list adapter with front views only: both back-view ids are 0. Each row's front
	 * layout shows just the org name.
	 */
	public class OrgArchitectureAdapter extends SlideBaseAdapter {
		/**
		 * The constructor replaces this empty list with the caller's list, which is the activity's
		 * mList.
		 */
		private   List<OrgArchitecture> mList=new ArrayList<>();
	    public OrgArchitectureAdapter(Context context, List<OrgArchitecture> mList) {
		  super(context);
		  this.mList=mList;		
		}
		@Override
	    public int getFrontViewId(int position) {
	        return R.layout.fragment_message_org_architecture_item;
	    }

	    @Override
	    public int getLeftBackViewId(int position) {
	        return 0;
	    }

	    @Override
	    public int getRightBackViewId(int position) {
	        return 0;
	    }

	    @Override
	    public int getCount() {
	        return mList.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return mList.get(position);
	    }

	    @Override
	    public long getItemId(int position) {
	        // The item id is the row position, so ids change when a reload reorders rows.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, final ViewGroup parent) {
	        if (null == convertView) {
	            // New row views come from createConvertView. A recycled view is reused, and only
	            // its name text is rebound below.
	            convertView = createConvertView(position);
	        }
	        TextView org_name = ViewHolder.get(convertView, R.id.org_name);
	        org_name.setText(mList.get(position).getOrgName());
	        return convertView;
	    }
	}	
}
