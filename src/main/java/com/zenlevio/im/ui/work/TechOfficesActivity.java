/*
 * Lists the offices stored under one department and lets the user open an office's members or add
 * an office. The launching Intent supplies the department's orgId, uniqueId and name, plus the
 * level-0 identifiers. loadOrg turns each Org that the local core database returns for orgId into
 * an OrgArchitecture row, then hands the list to the adapter through setData. loadOrg runs on
 * every onResume and on each ACTION_REFRESH_ORG broadcast; that receiver is registered in onCreate
 * and removed in onDestroy. A row tap sends the level-0, level-1 and level-2 identifiers, with the
 * office's name and room id, to MemberActivity.
 */
package com.zenlevio.im.ui.work;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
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

public class TechOfficesActivity extends BaseActivity implements View.OnClickListener{
	TextView center_tv,add_tech_offices,back_btn;
    ImageView more_btn;
    PullToRefreshSlideListView mPullToRefreshListView;
    List<OrgArchitecture> mList=new ArrayList<>();
    OrgArchitectureAdapter orgArchitectureAdapter;
    /**
     * orgId is this department's own id. loadOrg queries with it, and a row tap passes it on as
     * level1Id.
     */
    int level0Id,orgId;
    /**
     * uniqueId and level1UniqueId hold the same department value. The first is the parent for new
     * offices; the second is forwarded to MemberActivity.
     */
    String orgName,level0UniqueId,uniqueId,level1UniqueId;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment_message_org_tech_offices);
	    Master.getInstance().addAty(this);
	    initView();	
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
		// This undoes the registration in onCreate. Without it, the receiver would outlive the
		// activity.
		unregisterReceiver(mRefreshOrgReceiver);
		super.onDestroy();
	}
	private void initView() {
		hideActionBar();
		// A missing int extra becomes 0 and a missing string becomes null.
		orgId=getIntent().getIntExtra("orgId", 0);
		level0Id=getIntent().getIntExtra("level0Id", 0);
		level0UniqueId=getIntent().getStringExtra("level0UniqueId");
		orgName=getIntent().getStringExtra("orgName");
		uniqueId=getIntent().getStringExtra("uniqueId");
		level1UniqueId=uniqueId;

		center_tv=findViewById(R.id.center_tv);
		more_btn=findViewById(R.id.more_btn);
		back_btn=findViewById(R.id.back_btn);
		more_btn.setVisibility(View.GONE);
		back_btn.setOnClickListener(this);
		// With no name passed, the title keeps whatever text the layout gives it.
		if (!TextUtils.isEmpty(orgName)){
			center_tv.setText(orgName);
		}

		add_tech_offices=findViewById(R.id.add_tech_offices);
		add_tech_offices.setOnClickListener(this);

		orgArchitectureAdapter=new OrgArchitectureAdapter(this, mList);
		mPullToRefreshListView = findViewById(R.id.pull_refresh_list);
        mPullToRefreshListView.setShowIndicator(false);
        mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mPullToRefreshListView.getRefreshableView().setAdapter(orgArchitectureAdapter);
        mPullToRefreshListView.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		// getItemAtPosition goes through the adapter's getItem, returning the tapped
        		// office's OrgArchitecture.
        		OrgArchitecture orgArchitecture = (OrgArchitecture) parent.getItemAtPosition(position);
        		Bundle bundle = new Bundle();
        	    bundle.putInt("level0Id",level0Id);
				// This screen is level 1 of the chain: its own orgId and uniqueId become level1Id
				// and level1UniqueId, and the tapped office becomes level 2.
				bundle.putInt("level1Id",orgId);
        	    bundle.putString("level0UniqueId",level0UniqueId);
				bundle.putString("level1UniqueId",level1UniqueId);
        	    bundle.putString("level2UniqueId",orgArchitecture.getUniqueId());
        	    bundle.putInt("orgId",orgArchitecture.getOrgId());
        	    bundle.putString("orgName",orgArchitecture.getOrgName());
        	    // roomId is copied from the office's Org row in loadOrg and forwarded unchanged.
        	    bundle.putString("roomId",orgArchitecture.getRoomId());
        	    openActivity(MemberActivity.class, bundle);
        	}
        });
	}
	@Override
	protected void onResume() {
	    super.onResume();
	    // Reloading in onResume covers returning from AddTechOfficesActivity or MemberActivity.
	    // The broadcast covers changes that happen while the screen is in the background.
	    loadOrg();
	}
	public void loadOrg() {
		// The query uses this screen's orgId rather than level0Id, so the rows are scoped to the
		// department passed in.
		List<Org> orgDepartList=Master.getInstance().dbCoreData.getLoginOrgList(orgId);
		// A null result keeps the previous rows and skips the redraw. An empty list clears them.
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
			mList.add(orgArchitecture);
		}	
		// mList is the same instance the adapter already holds, so the reassignment inside setData
		// changes nothing. Its notifyDataSetChanged call is what redraws the list.
		orgArchitectureAdapter.setData(mList);
		}		
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_btn:
			finish();
            break;
			
		case R.id.add_tech_offices://添加科室
			Bundle bundle = new Bundle();
			bundle.putString("orgName", orgName);
        	// The department's own uniqueId becomes the parent of the new office.
        	bundle.putString("parentUniqueId",uniqueId);
            openActivity(AddTechOfficesActivity.class, bundle); 				
			break;
		}
	}
	
	/**
	 * Sliding list adapter with front views only: both back-view ids are 0. Each row's front
	 * layout shows the org name.
	 */
	public class OrgArchitectureAdapter extends SlideBaseAdapter {
		private   List<OrgArchitecture> mList=new ArrayList<>();
	    public OrgArchitectureAdapter(Context context, List<OrgArchitecture> mList) {
		  super(context);
		  this.mList=mList;		
		}
	    /**
	     * Replaces the backing list and redraws. The list is kept by reference, so later edits to
	     * it appear on the next notify.
	     */
	    public void setData(List<OrgArchitecture> mList) {
	        this.mList=mList;		
	        notifyDataSetChanged();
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
	        // The item id is the row position, so it does not survive a reload that reorders rows.
	        return position;
	    }

	    @Override
	    public View getView(int position, View convertView, final ViewGroup parent) {
	        if (null == convertView) {
	            // Only a missing view is created. A recycled one keeps its layout and only the
	            // name is rebound.
	            convertView = createConvertView(position);
	        }
	        TextView org_name = ViewHolder.get(convertView, R.id.org_name);
	        org_name.setText(mList.get(position).getOrgName());
	        return convertView;
	    }	
	}
}
