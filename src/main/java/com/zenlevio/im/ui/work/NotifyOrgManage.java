/*
 * Lists an organization and the orgs stored under it in the local core database, so the user can
 * pick one for notice management. initView reads orgId, parentId and orgName from the launching
 * Intent and attaches an adapter over the shared mList. loadData then fills mList with a row built
 * from those extras, followed by the rows the database returns for orgId. A tap on a row whose
 * parentId is -1 opens NotifyDetailActivity; any other row hands the whole ContactOrg to
 * NotifyOrgDepManage. A popup entry opens WebActivity on a URL built from config values and the
 * current login session.
 */
package com.zenlevio.im.ui.work;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.ui.home.NotifyDetailActivity;
import com.zenlevio.im.ui.tool.WebActivity;
import com.zenlevio.im.view.recyclerview.BaseRecyclerAdapter;
import com.zenlevio.im.view.recyclerview.CustomRecyclerView;

import java.util.ArrayList;
import java.util.List;

public class NotifyOrgManage extends BaseActivity implements View.OnClickListener{
	TextView back_btn,line_web_btn,center_tv;
    CustomRecyclerView notify_recycle_view;
    NotifyAdapter notifyAdapter;
    /**
     * A missing int extra becomes 0 and a missing orgName is null; these three values label and
     * identify the first row that loadData builds.
     */
    int orgId;
    int parentId;
    String orgName;
    /**
     * The adapter is given this same instance, so loadData clears and refills it in place rather
     * than replacing it.
     */
    private ArrayList<ContactOrg> mList = new ArrayList<>();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    setContentView(R.layout.fragment_message_home_notify);
	    Master.getInstance().addAty(this);
	    // initView must run first: it reads the extras that loadData uses, and it sets the adapter
	    // that loadData's getAdapter().notifyDataSetChanged() call needs.
	    initView();
	    loadData();
	}
    
	private void initView() {
		hideActionBar();
		orgId=getIntent().getIntExtra("orgId",0);
		parentId=getIntent().getIntExtra("parentId",0);
		orgName=getIntent().getStringExtra("orgName");
		notify_recycle_view = findViewById(R.id.notify_recycle_view);
		center_tv=findViewById(R.id.center_tv);
		center_tv.setText("管理通知");
		back_btn=findViewById(R.id.back_btn);
		back_btn.setOnClickListener(this);
		line_web_btn=findViewById(R.id.line_web_btn);
		line_web_btn.setOnClickListener(this);
		line_web_btn.setVisibility(View.GONE);
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        notify_recycle_view.setLayoutManager(linearLayoutManager);
		notifyAdapter = new NotifyAdapter(mList);
        notify_recycle_view.setAdapter(notifyAdapter);
        notifyAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
			@Override
	        public void onItemClick(int position, View v) {
	            // position indexes mList directly, so row 0 is the entry built from the Intent and
	            // rows 1 onward come from the database.
	            ContactOrg contactOrg =mList.get(position);
	            // A parentId of -1 selects the detail screen. For example, if the Intent carried
	            // parentId -1, tapping row 0 opens NotifyDetailActivity for orgId itself, while a
	            // row with any other parentId drills into NotifyOrgDepManage.
	            if(contactOrg.getParentId()==-1){
	            	Bundle bundle = new Bundle();
	                bundle.putInt("orgId", contactOrg.getId());
	                bundle.putString("name", contactOrg.getName());
	                openActivity(NotifyDetailActivity.class, bundle);
	            }else{
	            	Intent mIntent = new Intent(NotifyOrgManage.this, NotifyOrgDepManage.class);
	                // Intent.putExtra with an object needs ContactOrg to be Parcelable or
	                // Serializable.
	                mIntent.putExtra("contactOrg", contactOrg);
	                startActivity(mIntent);
	            }
			}
		});
	}
	private void loadData() {
		// Clearing first keeps a repeated call from stacking duplicate rows.
		mList.clear();
		List<ContactOrg> contactOrgList=	Master.getInstance().dbCoreData.getContactOrgList(orgId);
		ContactOrg contactOrg=new  ContactOrg();
		contactOrg.setId(orgId);
		contactOrg.setName(orgName);
		contactOrg.setParentId(parentId);
		// Because the list was just cleared, add(0, ...) puts this entry at the head, ahead of
		// every database row.
		mList.add(0,contactOrg);		
		// A null or empty result leaves only the head row, so an org with nothing under it shows a
		// single entry.
		if(contactOrgList!=null&&contactOrgList.size()>0){
			mList.addAll(contactOrgList);	
		}
        notify_recycle_view.getAdapter().notifyDataSetChanged();		
	}


	@Override
	public void onClick(View view) {
		// Clicks are dispatched by view id: back closes the screen, and more_btn opens the popup
		// under the clicked view.
		switch (view.getId()) {		
		case R.id.back_btn:
			finish();
			break;
		case R.id.more_btn:
			showPopWindow(view);
			break;
		}
	}

	

	private void showPopWindow(View view) {
	    View popView = LayoutInflater.from(this).inflate(R.layout.pop_notify, null);
        // The final true makes the popup focusable, so it takes input while it is shown.
        PopupWindow mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView send_notify=  (TextView)popView.findViewById(R.id.send_notify);
        TextView notify_manage=  (TextView)popView.findViewById(R.id.notify_manage);
        send_notify.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				String TOKEN = Master.getInstance().mAccessToken;
				String currentUserId = Master.getInstance().mLoginUser.getUserId();	
				// Plain concatenation: site prefix, orgId, the RT2 segment, then the token and the
				// user id, each after its config marker. For example, orgId 12 gives prefix + "12"
				// + RT2 + TOKENSTR + token + USERIDSTR + userId.
				String webAddress=mConfig.MICRO_WEBSITE+orgId+mConfig.RT2+ Master.getInstance().getConfig().TOKENSTR + TOKEN + Master.getInstance().getConfig().USERIDSTR + currentUserId;
				Intent intent = new Intent(NotifyOrgManage.this, WebActivity.class);
                intent.putExtra("url", webAddress);
                intent.putExtra("title", "");
                startActivity(intent);	
			}
		});
        
        mPopWindow.setTouchable(true);
        mPopWindow.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.blank));
        // The popup is anchored directly below the view that was clicked.
        mPopWindow.showAsDropDown(view);

	}
	
	
	/**
	 * Caches the row's name TextView so that binding does not repeat the lookup.
	 */
	private class NotifyViewHolder extends RecyclerView.ViewHolder{
	    	private TextView name;
	    	public NotifyViewHolder(View itemView){
	    		super(itemView);
	    		name = (TextView) itemView.findViewById(R.id.name);
	        }
	    	public void setName(String str) {
                name.setText(str);
            }
	    	
        }
	private class NotifyAdapter extends BaseRecyclerAdapter<ContactOrg> {
		 
        public NotifyAdapter(ArrayList<ContactOrg> mList) {
            super(mList);
        }

        @Override
        public RecyclerView.ViewHolder onCreateVH(ViewGroup parent, int viewType) {
            // attachToRoot is false so RecyclerView can attach the row itself while the parent's
            // layout params still apply.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_message_home_notify_item, parent, false);
            return new NotifyViewHolder(view);
        }

        @Override
        public void onBindVH(RecyclerView.ViewHolder holder, int position) {
        	// Rows are read from the inherited obj list. The cast below holds because onCreateVH
        	// only creates NotifyViewHolder.
        	ContactOrg contactOrg = obj.get(position);
        	((NotifyViewHolder) holder).setName(contactOrg.getName());
        }
    }
	
}
