/*
 * Hosts the contacts screen: a four-page ViewPager with a row of tab labels and search and add
 * buttons. initView builds the tabs, pager and ContactPageAdapter, then initData fills the shared
 * fragmentList from the stored organisation list, so their order in onCreateView matters. The page
 * set is rebuilt when onResume finds Master's contactRefresh flag set, or when the refresh-org
 * broadcast reports a changed organisation count. The receiver is registered with the view and
 * unregistered in onDestroy. setFocus keeps the tab highlight in step with the pager, whether the
 * page changes by swipe or by a tab tap.
 */
package com.zenlevio.im.ui.addressbook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.sp.UserSp;
import com.zenlevio.im.ui.base.EasyFragment;
import com.zenlevio.im.ui.contact.OrgFragment;
import com.zenlevio.im.ui.find.FindActivity;
import com.zenlevio.im.ui.groupchat.GroupChatFragment;
import com.zenlevio.im.ui.groupchat.GroupCreateActivity;
import com.zenlevio.im.ui.groupchat.SendGroupMsgActivity;
import com.zenlevio.im.ui.search.SearchActivity;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.ui.ScanActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactFragment extends EasyFragment implements View.OnClickListener {
    /**
     * Number of organisations found by the last initData; a null list counts as 0.
     */
    private int hospitalNum = 0;
    /**
     * Page list shared by reference with contactPageAdapter. initData clears and refills this same
     * object, so the adapter sees the new pages even before refresh is called.
     */
    List<Fragment> fragmentList = new ArrayList<>();
    TextView addressList;
    TextView friendCircle;
    TextView friend;
    TextView group;
    ViewPager viewPager;
    ImageView msg_search_btn;
    ImageView msg_add_btn;
    ContactPageAdapter contactPageAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Rebuilds the four pages from the stored organisation list. With exactly one organisation
     * the first tab is an OrgFragment; with zero or several it is an AddressListFragment listing
     * them. Needs contactPageAdapter, so it must run after initView.
     */
    private void initData(){
        Master.getInstance().dbCoreData.deleteNav();
        fragmentList.clear();
        List<Org> login_org = Master.getInstance().dbCoreData.getLoginOrgList(-1);
        // A null result falls through to 0, which takes the AddressListFragment branch. For
        // example, two organisations give AddressListFragment, FriendGroupFragment,
        // GroupChatFragment, FriendCircleFragment.
        if(login_org != null){
            hospitalNum = login_org.size();
        }else{
            hospitalNum = 0;
        }
        NSLog.d(6,"通讯录机构数量-->hospitalNum="+hospitalNum);
        // The list is queried a second time here only for the log output.
        NSLog.d(6,"通讯录医院机构-->"+ JSON.toJSONString(Master.getInstance().dbCoreData.getLoginOrgList(-1)));
        if(hospitalNum==1){
            OrgFragment friendFragment1 = new OrgFragment();
            FriendGroupFragment friendFragment2 = new FriendGroupFragment();
            GroupChatFragment groupChatFragment = new GroupChatFragment();
            fragmentList.add(friendFragment1);
            fragmentList.add(friendFragment2);
            fragmentList.add(groupChatFragment);
        }else {
            AddressListFragment friendFragment = new AddressListFragment();
            FriendGroupFragment friendFragment2 = new FriendGroupFragment();
            GroupChatFragment groupChatFragment = new GroupChatFragment();
            fragmentList.add(friendFragment);
            fragmentList.add(friendFragment2);
            fragmentList.add(groupChatFragment);
        }
        // The fourth page has the same type in both branches, so the pager has four pages after
        // every rebuild.
        fragmentList.add(new FriendCircleFragment());
        // New fragment instances replace the old ones, and getItemPosition reports the old ones as
        // gone, so the pager recreates each page.
        contactPageAdapter.refresh(fragmentList);
    }

    @Override
    protected int inflateLayoutId() {
        return R.layout.contact_fragment;
    }

    @Override
    protected void onCreateView(Bundle savedInstanceState, boolean viewCreated) {
        if(viewCreated){
            // initView must come first, because initData calls contactPageAdapter.refresh and the
            // adapter only exists once initView has built it.
            initView();
            initData();
            // This registration is paired with the unregisterReceiver in onDestroy, which runs
            // only while getActivity() is non-null.
            if (mRefreshOrgReceiver != null) {
                getActivity().registerReceiver(mRefreshOrgReceiver, MsgBroadcast.refreshOrgFilter());
            }
            // Highlights the tab of whatever page the pager shows, which is 0 right after
            // initView.
            setFocus(viewPager.getCurrentItem());
            contactPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 刷新数据
     */
    private void refreshContactData() {
        initData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NSLog.d(6,"ContactFragment销毁了");
        if (getActivity() != null) {
            if (mRefreshOrgReceiver != null) {
                getActivity().unregisterReceiver(mRefreshOrgReceiver);
            }
        }
    }

    /**
     * Looks up a tab label and routes its clicks to this fragment's onClick; findImageView below
     * does the same for the icon buttons.
     */
    private TextView findTextView(int id) {
        TextView tv = (TextView) findViewById(id);
        tv.setOnClickListener(this);
        return tv;
    }

    private ImageView findImageView(int id) {
        ImageView imgbtn = (ImageView) findViewById(id);
        imgbtn.setOnClickListener(this);
        return imgbtn;
    }

    private void initView() {
        msg_search_btn = findImageView(R.id.msg_search_btn);
        msg_add_btn = findImageView(R.id.msg_add_btn);
        addressList = findTextView(R.id.addressList);
        friendCircle = findTextView(R.id.friendCircle);
        addressList.setOnClickListener(this);
        friend = findTextView(R.id.friend);
        group = findTextView(R.id.group);
        viewPager = (ViewPager) findViewById(R.id.pager);
        // Four pages with a limit of 3 keeps every page attached while any one is shown.
        viewPager.setOffscreenPageLimit(3);
        // The child FragmentManager is used, so the pages belong to this fragment rather than to
        // the activity.
        contactPageAdapter = new ContactPageAdapter(getActivity(), getChildFragmentManager(), fragmentList);
        viewPager.setAdapter(contactPageAdapter);
        viewPager.setCurrentItem(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                setFocus(position);
                NSLog.d(6,"isRefreshFriend---》"+Master.getInstance().isRefreshFriend);
                // Master.isRefreshFriend is a one-shot flag that is cleared on the first visit to
                // page 1. The following notifyDataSetChanged then recreates the
                // FriendGroupFragment page, because getItemPosition returns POSITION_NONE for it.
                if(position==1 && Master.getInstance().isRefreshFriend){
                    Master.getInstance().isRefreshFriend = false;
                    NSLog.d(6,"执行好友刷新界面了");
                    viewPager.setCurrentItem(position);
                    contactPageAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    private void showPopWindow(View anchor) {
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.pop_add_friend, null);
        /*
         * PopupWindow(View contentView,int width,int height) contentView: 弹出窗的布局 width:
         * 弹出窗的宽 height: 弹出窗的高
         */
        final PopupWindow popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        TextView addFriendBtn = (TextView) contentView.findViewById(R.id.add_friend);
        TextView scannerBtn = (TextView) contentView.findViewById(R.id.scanner);
        TextView remove_allBtn = (TextView) contentView.findViewById(R.id.remove_all);
        // The remove-all option of the popup layout is hidden on this screen.
        remove_allBtn.setVisibility(View.GONE);
        TextView create_group = (TextView) contentView.findViewById(R.id.create_group);
        TextView send_group_msg = (TextView) contentView.findViewById(R.id.send_group_msg);
        // Each popup option starts its activity and then dismisses the popup.
        addFriendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(FindActivity.class);
                popupWindow.dismiss();
            }
        });
        send_group_msg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the shared Master.isFirstPage flag before SendGroupMsgActivity starts.
                Master.getInstance().isFirstPage = true;
                openActivity(SendGroupMsgActivity.class);
                popupWindow.dismiss();
            }
        });

        scannerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ScanActivity.class);
                popupWindow.dismiss();
            }
        });
        create_group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(GroupCreateActivity.class);
                popupWindow.dismiss();
            }
        });

        // 设置PopupWindow弹出窗体是否可点击
        popupWindow.setTouchable(true);
        // A background drawable is set because PopupWindow needs one to close on an outside touch
        // or the back key on older platform versions.
        popupWindow.setBackgroundDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.blank));

        // Drops below the tapped add button, which onClick passes in as the anchor.
        popupWindow.showAsDropDown(anchor);

    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // contactRefresh is consumed once: it is cleared before the rebuild, so later resumes do
        // nothing until something sets it again.
        if (Master.getInstance().contactRefresh) {
            NSLog.d(6, "联系人模块刷新数据");
            Master.getInstance().contactRefresh = false;
            refreshContactData();
            contactPageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 广播 刷新organization
     */
    private final BroadcastReceiver mRefreshOrgReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (intent.getAction().equals("com.zenlevio.im.action_refresh_org")) {
                NSLog.d(6, "联系人模块刷新数据--" + Master.getInstance().contactRefresh);
                // The stored organisation count is a string in UserSp, and the pages are rebuilt
                // only when it differs from the current database count. Example: a stored "1" with
                // two organisations now in the database saves "2" and rebuilds, so the first tab
                // turns from OrgFragment into AddressListFragment.
                String orgNum = UserSp.getInstance(getActivity()).getOrgNum();
                int orgNumber = Master.getInstance().dbCoreData.getLoginOrgList(-1).size();
                if(orgNumber != Integer.valueOf(orgNum)){
                    // The new count is saved before rebuilding, so a repeat broadcast with no
                    // change does nothing.
                    UserSp.getInstance(getActivity()).setOrgNum(String.valueOf(orgNumber));
                    refreshContactData();
                    contactPageAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Clears all four tab backgrounds to white before highlighting one. A position outside 0..3
     * leaves every tab white and the text colours unchanged.
     */
    private void setFocus(int position){
        addressList.setBackgroundResource(R.color.white);
        friend.setBackgroundResource(R.color.white);
        group.setBackgroundResource(R.color.white);
        friendCircle.setBackgroundResource(R.color.white);
        // The focused tab gets the focus background and R.color._20c786 text; the other three get
        // R.color._333333 text.
        switch (position) {
            case 0:
                addressList.setBackgroundResource(R.drawable.tab_contact_bg_focus);
                addressList.setTextColor(getResources().getColor(R.color._20c786));
                friend.setTextColor(getResources().getColor(R.color._333333));
                group.setTextColor(getResources().getColor(R.color._333333));
                friendCircle.setTextColor(getResources().getColor(R.color._333333));
                break;
            case 1:
                friend.setBackgroundResource(R.drawable.tab_contact_bg_focus);
                addressList.setTextColor(getResources().getColor(R.color._333333));
                friend.setTextColor(getResources().getColor(R.color._20c786));
                group.setTextColor(getResources().getColor(R.color._333333));
                friendCircle.setTextColor(getResources().getColor(R.color._333333));
                break;
            case 2:
                group.setBackgroundResource(R.drawable.tab_contact_bg_focus);
                addressList.setTextColor(getResources().getColor(R.color._333333));
                friend.setTextColor(getResources().getColor(R.color._333333));
                friendCircle.setTextColor(getResources().getColor(R.color._333333));
                group.setTextColor(getResources().getColor(R.color._20c786));
                break;
            case 3:
                friendCircle.setBackgroundResource(R.drawable.tab_contact_bg_focus);
                addressList.setTextColor(getResources().getColor(R.color._333333));
                friend.setTextColor(getResources().getColor(R.color._333333));
                group.setTextColor(getResources().getColor(R.color._333333));
                friendCircle.setTextColor(getResources().getColor(R.color._20c786));
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Tabs 0 to 2 also call notifyDataSetChanged, which recreates the FriendGroupFragment and
        // GroupChatFragment pages on every tap. The friend circle tab only switches the page.
        switch (v.getId()){
            case R.id.addressList:
                viewPager.setCurrentItem(0);
                setFocus(0);
                contactPageAdapter.notifyDataSetChanged();
                break;
            case R.id.friend:
                viewPager.setCurrentItem(1);
                setFocus(1);
                contactPageAdapter.notifyDataSetChanged();
                break;
            case R.id.group:
                viewPager.setCurrentItem(2);
                setFocus(2);
                contactPageAdapter.notifyDataSetChanged();
                break;
            case R.id.friendCircle:
                viewPager.setCurrentItem(3);
                setFocus(3);
                break;
            case R.id.msg_search_btn:
                startActivity(new Intent(getContext(), SearchActivity.class));
                break;
            case R.id.msg_add_btn:
                showPopWindow(v);
                break;
        }
    }

    /**
     * Pages come from the list the outer fragment passes in. getItem returns the stored instance
     * rather than creating one, so the fragment objects in that list are exactly the ones shown.
     */
    public class ContactPageAdapter extends FragmentStatePagerAdapter {
        private Context context;
        private FragmentManager fm;
        private List<Fragment> fragments = new ArrayList<>();

        public ContactPageAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            this.fm = fm;
            this.context = context;
            this.fragments = fragments;

        }

        /**
         * Takes a page list and makes the pager re-query each page's position through
         * getItemPosition.
         */
        private void refresh(List<Fragment> fragments) {
            this.fragments = fragments;
            notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        /**
         * 重写这个方法，防止Fragment不刷新
         */
        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager destroy and recreate these two pages on every
            // notifyDataSetChanged. Any other page is kept while it is still in the list and
            // recreated once initData has replaced it.
            if (object.getClass().getName().equals(FriendGroupFragment.class.getName())) {
                return POSITION_NONE;
            }
            if (object.getClass().getName().equals(GroupChatFragment.class.getName())) {
                return POSITION_NONE;
            }
            if (!fragments.contains(object)) {
                return POSITION_NONE;
            }
            // A page still in the list falls to the superclass, which by default keeps it where it
            // is.
            return super.getItemPosition(object);
        }

        @Override
        public int getCount() {
            // Four after any initData, and zero before the first one.
            return fragments.size();
        }

        /**
         * Returning null means the adapter hands the pager no saved page states to keep.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }
}
