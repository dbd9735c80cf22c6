/*
 * Hosts the tab fragments and the app-wide push handling. onCreate wires the radio group to
 * showTab, registers six receivers, checks the first tab and starts CoreService with the login
 * user's credentials. onDestroy unregisters all six receivers. showTab creates each tab's fragment
 * once, caches it by tab id, and switches tabs by hiding and showing rather than replacing. The
 * contact, sort and org receivers parse a push's JSON "content" extra, write it through Master's
 * dbCoreData, and then send the refresh broadcasts the contacts screens listen for.
 */
package com.zenlevio.im.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.alibaba.fastjson.JSON;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.bean.PayResult;
import com.zenlevio.im.bean.SortOrg;
import com.zenlevio.im.broadcast.MsgBroadcast;
import com.zenlevio.im.db.DBCoreData;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.helper.LoginHelper;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.addressbook.ContactFragment;
import com.zenlevio.im.ui.home.MessageFragment;
import com.zenlevio.im.ui.me.MeFragment;
import com.zenlevio.im.ui.me.NavigationFragment;
import com.zenlevio.im.ui.pay.PayActivity;
import com.zenlevio.im.ui.work.WorkFragment;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.view.DivideRadioGroup;
import com.zenlevio.im.xmpp.CoreService;

import java.util.Iterator;
import java.util.List;

/**
 * The main screen: five tabs over one fragment container. The "id" extra (a tab id) picks the
 * tab to show, and so does the action_check_contact broadcast with "msg" 1..5. While it lives, the
 * chat service runs for the login user; a logout stops it and returns to the login screen, and a
 * bad session state found by the status check opens UserCheckedActivity.
 */
public class MainActivity extends BaseActivity {
    /**
     * Positions 0..4 are what the broadcast's "msg" 1..5 index, and they must cover the same ids
     * as createTabFragment.
     */
    private static final int[] TAB_IDS = {R.id.main_tab_one, R.id.main_tab_two, R.id.main_tab_three,
            R.id.main_tab_four, R.id.main_tab_five};

    private DivideRadioGroup mTabRadioGroup;
    /**
     * Keyed by radio button id; fragments are kept after first use, so a tab keeps its state when
     * left.
     */
    private SparseArray<Fragment> mFragments = new SparseArray<>();
    /**
     * Hidden in the next switch; null before the first tab is shown.
     */
    private Fragment mCurrentFragment;

    private BroadcastReceiver mCheckTabReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and is ignored. Example: msg 3 selects TAB_IDS[2], whose
            // check change calls showTab.
            int msg = intent.getIntExtra("msg", 0);
            if (msg >= 1 && msg <= TAB_IDS.length) {
                mTabRadioGroup.check(TAB_IDS[msg - 1]);
            }
        }
    };

    private BroadcastReceiver mLogInOutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (LoginHelper.ACTION_LOGOUT.equals(intent.getAction())) {
                // The service stops first. CLEAR_TASK then empties the task, so Back from the
                // login screen cannot reach old screens.
                stopService(CoreService.getIntent(MainActivity.this));
                startActivity(new Intent(MainActivity.this, LoginActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                finish();
            } else if (LoginHelper.ACTION_NEED_UPDATE.equals(intent.getAction())) {
                startActivity(new Intent(MainActivity.this, UserCheckedActivity.class));
            }
        }
    };

    /** A payment push (type 5100 from the system account) opens its receipt. */
    private BroadcastReceiver mPayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "content" extra is JSON mapped to PayResult and passed on under "payResult".
            PayResult payResult = JSON.parseObject(intent.getStringExtra("content"), PayResult.class);
            startActivity(new Intent(MainActivity.this, PayActivity.class).putExtra("payResult", payResult));
        }
    };

    /** A new order of departments or members (pushes 6003 / 6103) is kept for the contacts screens. */
    private BroadcastReceiver mSortReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            List<SortOrg> sorts = JSON.parseArray(intent.getStringExtra("content"), SortOrg.class);
            // Only TYPE_ORG_SORT and TYPE_USER_SORT are registered for this receiver, so every
            // other action here is a user sort.
            if (MsgBroadcast.TYPE_ORG_SORT.equals(intent.getAction())) {
                Master.getInstance().dbCoreData.updateOrgSort(sorts);
            } else {
                Master.getInstance().dbCoreData.updateUserSort(sorts);
            }
        }
    };

    /**
     * An org or member added, changed or deleted (pushes 6000-6002 / 6100-6102) is kept in the
     * address book's tables, then the open contacts screens reload.
     */
    private BroadcastReceiver mContactReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String content = intent.getStringExtra("content");
            DBCoreData dbCoreData = Master.getInstance().dbCoreData;
            if (MsgBroadcast.TYPE_ADD_ORG.equals(action)) {
                dbCoreData.saveNewContactOrg(JSON.parseObject(content, ContactOrg.class));
                MsgBroadcast.broadcastContactOrgRefresh(MainActivity.this);
            } else if (MsgBroadcast.TYPE_MODIFY_ORG.equals(action)) {
                dbCoreData.modifyContactOrg(JSON.parseObject(content, ContactOrg.class));
                MsgBroadcast.broadcastContactOrgModifyRefresh(MainActivity.this);
            } else if (MsgBroadcast.TYPE_DELETE_ORG.equals(action)) {
                // For an org delete, "content" is the org id as decimal text rather than JSON.
                dbCoreData.delContactOrg(Integer.parseInt(content));
                MsgBroadcast.broadcastContactOrgRefresh(MainActivity.this);
            } else if (MsgBroadcast.TYPE_USER_DELETE.equals(action)) {
                // For a user delete, "content" is the user id itself.
                dbCoreData.delContactUser(content);
                MsgBroadcast.broadcastContactUserRefresh(MainActivity.this);
            } else {
                // The remaining registered actions, TYPE_USER_ADD and TYPE_USER_MODIFY, both carry
                // a member as JSON.
                OrganizationUser.Result user = JSON.parseObject(content, OrganizationUser.Result.class);
                if (MsgBroadcast.TYPE_USER_ADD.equals(action)) {
                    // an org whose members are not kept yet stays empty, so that it is fetched whole
                    Iterator<Integer> orgIds = user.getOrganizations().iterator();
                    // Removing through the iterator avoids the ConcurrentModificationException a
                    // for-each removal would throw. Example: orgs [4, 7] with stored members only
                    // in 4 are saved as [4].
                    while (orgIds.hasNext()) {
                        if (dbCoreData.getOrganizationUserList(orgIds.next()).isEmpty()) {
                            orgIds.remove();
                        }
                    }
                    dbCoreData.saveNewContactUser(user);
                } else {
                    dbCoreData.modifyContactUser(user);
                }
                MsgBroadcast.broadcastContactUserRefresh(MainActivity.this);
            }
        }
    };

    /**
     * A department or office added on the work tab (DataHelper.broadcastUpdateOrgUser): the user's
     * orgs are loaded again as at start-up (autoLogin.do into the Org table) and at login (the
     * address book's org groups), then the contacts screens refresh.
     */
    private BroadcastReceiver mUpdateOrgReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets Master's shared status fields before the status check below runs again.
            Master.getInstance().mUserStatusChecked = false;
            Master.getInstance().mUserStatus = LoginHelper.STATUS_USER_FULL;
            LoginHelper.checkStatusForUpdate(MainActivity.this, null);
            // The Runnable is the completion step of the org-group request, so the refresh and the
            // room join run only after it.
            LoginHelper.requestContactOrgGroupByUserId(MainActivity.this, Master.getInstance().mAccessToken,
                    Master.getInstance().mLoginUser.getUserId(), new Runnable() {
                        @Override
                        public void run() {
                            // Contact screens reload the org list that has just been fetched.
                            MsgBroadcast.broadcastContactOrgRefresh(MainActivity.this);
                            // the chat service joins the rooms of the reloaded orgs
                            bindService(CoreService.getIntent(MainActivity.this), new ServiceConnection() {
                                @Override
                                public void onServiceConnected(ComponentName name, IBinder service) {
                                    ((CoreService.CoreServiceBinder) service).getService().joinGroup2XMPP(Master.getInstance().dbCoreData.orgIds);
                                    // A one-shot binding: it unbinds right after the call, and
                                    // BIND_AUTO_CREATE starts the service if it is not running.
                                    unbindService(this);
                                }

                                @Override
                                public void onServiceDisconnected(ComponentName name) {
                                }
                            }, BIND_AUTO_CREATE);
                        }
                    });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        setContentView(R.layout.activity_main);
        mTabRadioGroup = findViewById(R.id.main_tab_radio_group);
        // The listener is set before the initial check, so that check already shows a tab.
        mTabRadioGroup.setOnCheckedChangeListener(new DivideRadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(DivideRadioGroup group, int checkedId) {
                showTab(checkedId);
            }
        });
        // Receivers are registered before any tab shows, so broadcasts sent during fragment
        // start-up are not missed.
        registerOwnReceiver(mCheckTabReceiver, new IntentFilter(MsgBroadcast.ACTION_CHECK_CONTACT));
        registerOwnReceiver(mLogInOutReceiver, LoginHelper.getLogInOutActionFilter());
        registerOwnReceiver(mPayReceiver, MsgBroadcast.getPayActionFilter());
        IntentFilter sortFilter = new IntentFilter(MsgBroadcast.TYPE_ORG_SORT);
        sortFilter.addAction(MsgBroadcast.TYPE_USER_SORT);
        registerOwnReceiver(mSortReceiver, sortFilter);
        IntentFilter contactFilter = new IntentFilter(MsgBroadcast.TYPE_ADD_ORG);
        contactFilter.addAction(MsgBroadcast.TYPE_MODIFY_ORG);
        contactFilter.addAction(MsgBroadcast.TYPE_DELETE_ORG);
        contactFilter.addAction(MsgBroadcast.TYPE_USER_ADD);
        contactFilter.addAction(MsgBroadcast.TYPE_USER_MODIFY);
        contactFilter.addAction(MsgBroadcast.TYPE_USER_DELETE);
        registerOwnReceiver(mContactReceiver, contactFilter);
        registerOwnReceiver(mUpdateOrgReceiver, DataHelper.getUpdateOrgUserFilter());
        // An "id" that is not a tab id makes createTabFragment return null, and showTab then
        // returns without showing anything.
        mTabRadioGroup.check(getIntent().getIntExtra("id", R.id.main_tab_one));

        LoginUser user = Master.getInstance().mLoginUser;
        // The service is started with the user id, password and nickname of Master's login user,
        // which must be set by now.
        startService(CoreService.getIntent(this, user.getUserId(), user.getPassword(), user.getNickname()));
        LoginHelper.checkStatusForUpdate(this, null);
    }

    /** From Android 13 on, the receiver gets the app's own broadcasts only, not other apps'. */
    private void registerOwnReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED exists only from this API level, so older versions use the
            // two-argument overload.
            registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Each registration in onCreate is undone here, so a new receiver needs both a register
        // and an unregister line.
        unregisterReceiver(mCheckTabReceiver);
        unregisterReceiver(mLogInOutReceiver);
        unregisterReceiver(mPayReceiver);
        unregisterReceiver(mSortReceiver);
        unregisterReceiver(mContactReceiver);
        unregisterReceiver(mUpdateOrgReceiver);
        super.onDestroy();
    }

    private void showTab(int tabId) {
        Fragment fragment = mFragments.get(tabId);
        if (fragment == null) {
            fragment = createTabFragment(tabId);
            if (fragment == null) {
                return;
            }
            mFragments.put(tabId, fragment);
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // On the first call nothing is showing yet, so only the new fragment is added.
        if (mCurrentFragment != null) {
            transaction.hide(mCurrentFragment);
        }
        // A cached fragment is already in the container and only needs showing; a new one is added
        // to main_content.
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.main_content, fragment);
        }
        // Does not throw when called after the state is saved, at the cost of the change possibly
        // being lost if the activity is restored.
        transaction.commitAllowingStateLoss();
        mCurrentFragment = fragment;
    }

    private Fragment createTabFragment(int tabId) {
        switch (tabId) {
            case R.id.main_tab_one:
                return new MessageFragment();
            case R.id.main_tab_two:
                return new NavigationFragment();
            case R.id.main_tab_three:
                return new ContactFragment();
            case R.id.main_tab_four:
                return new WorkFragment();
            case R.id.main_tab_five:
                return new MeFragment();
            // Unknown ids produce no fragment, and showTab leaves the screen unchanged.
            default:
                return null;
        }
    }
}
