/*
 * Keeps the app's local SQLite copy, reached through the xUtils DbManager taken from Master, of
 * the logged-in user, organization trees, contact users, friends, the navigation trail, group-send
 * messages, unit notifications and area, profession, industry and rank lookup rows. Most bulk
 * writes replace a table by deleting first and then calling saveOrUpdate. Single-row writes first
 * look up an existing row and then insert, replace or skip it. Reads return an empty list or a new
 * empty bean instead of null, and each method that touches the DbManager catches DbException and
 * only prints it, so callers never learn that a write failed. Shared in-memory state is the cached
 * mUser, the m_OrgId and orgIds flag lists, and the mOrg scratch list; handlerLoginOrg ends in
 * createOrgGroup, and saveAllOrgs ends in resetOrgIdFlag.
 */
package com.zenlevio.im.db;

import com.alibaba.fastjson.JSON;
import com.zenlevio.im.Master;
import com.zenlevio.im.bean.AllOrganization;
import com.zenlevio.im.bean.AreaBean;
import com.zenlevio.im.bean.ChatUser;
import com.zenlevio.im.bean.ContactOrg;
import com.zenlevio.im.bean.Friend;
import com.zenlevio.im.bean.GroupSendMsg;
import com.zenlevio.im.bean.HospitalOrganization;
import com.zenlevio.im.bean.InduBean;
import com.zenlevio.im.bean.LoginResult;
import com.zenlevio.im.bean.LoginUser;
import com.zenlevio.im.bean.Nav;
import com.zenlevio.im.bean.Org;
import com.zenlevio.im.bean.OrgIdFlag;
import com.zenlevio.im.bean.OrgUser;
import com.zenlevio.im.bean.OrganizationUser;
import com.zenlevio.im.bean.ProfBean;
import com.zenlevio.im.bean.RankBean;
import com.zenlevio.im.bean.SortOrg;
import com.zenlevio.im.bean.UnitNotify;
import com.zenlevio.im.db.dao.FriendDao;
import com.zenlevio.im.ui.contact.SectionFragment;
import com.zenlevio.im.util.NSLog;
import com.zenlevio.im.util.TimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

public class DBCoreData {

    /**
     * Starts as an empty UserInfo. It is replaced by setUser and by getUserInfo when a stored row
     * is read; saveUserInfo writes to the database only and leaves this field as it was.
     */
    public LoginResult.UserInfo mUser = null;
    /**
     * Replaced in the constructor with a CopyOnWriteArrayList, so it can be iterated while other
     * code clears or refills it without a ConcurrentModificationException. resetOrgIdFlag clears
     * and rebuilds it, then saves its whole content as OrgIdFlag rows.
     */
    public List<OrgIdFlag> m_OrgId = null;
    private DbManager m_DbManager;

    public Map<Integer, Object[]> orgGroupMap  = new HashMap<>();
    /**
     * Holds a copy of the last list built by getOrgIdFlagList; each call clears it and refills it,
     * so it is only as fresh as that last call.
     */
    public List<OrgIdFlag> orgIds = new ArrayList<>();

    /**
     * The DbManager is fetched once here from the Master singleton, so Master must already hold a
     * ready database before this object is constructed.
     */
    public DBCoreData() {
        m_DbManager = Master.getInstance().getDbManager();
        mUser = new LoginResult.UserInfo();
        m_OrgId = new CopyOnWriteArrayList<OrgIdFlag>();
    }

    public LoginResult.UserInfo getUser() {
        return mUser;
    }
    public void setUser(LoginResult.UserInfo mUser) {
        this.mUser = mUser;
    }
    /**
     * Deleting every UserInfo row before saving means that after a successful call the table holds
     * only this user, which is the row getUserInfo's findFirst returns. If the delete throws, the
     * save is skipped.
     */
    public void saveUserInfo(LoginResult.UserInfo user) {
        try {
            m_DbManager.delete(LoginResult.UserInfo.class);
            m_DbManager.saveOrUpdate(user);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * If the query throws, the local variable still holds the fresh UserInfo made above, so an
     * empty user is passed to setUser and returned. If the query finds no row, a new empty user is
     * returned and mUser is left unchanged.
     */
    public LoginResult.UserInfo getUserInfo() {
        LoginResult.UserInfo user = new LoginResult.UserInfo();
        try {
            user = (LoginResult.UserInfo) m_DbManager.selector(LoginResult.UserInfo.class).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (user == null) {
            return new LoginResult.UserInfo();
        }
        setUser(user);
        return user;
    }


    /**
     * Scratch state shared across calls: mOrg is cleared only at the start of
     * handlerHospitalResult, so it keeps the last flattened list until the next call.
     */
    List<Org> mOrg = new ArrayList<Org>();
    Org tempOrg = new Org();
    /**
     * Flattens a three-level tree into Org rows in depth-first order. For example, one result with
     * two children, each having three grandchildren, gives 1 + 2 + 6 = 9 rows: the parent, then
     * each child followed by its own grandchildren. Only the top level copies orgMsgNum.
     */
    public void handlerHospitalResult(List<HospitalOrganization.Result> data) {
        if (data == null) return;
        mOrg.clear();
        for (HospitalOrganization.Result result : data) {
            // A new Org is needed for each node because mOrg keeps references; filling the same
            // instance again would leave every list entry pointing at one object with the last
            // node's values.
            tempOrg = new Org();
            tempOrg.setId(result.getId());
            tempOrg.setDelFlag(result.getDelFlag());
            tempOrg.setFlag(result.getFlag());
            tempOrg.setName(result.getName());
            tempOrg.setOrgMsgNum(result.getOrgMsgNum());
            tempOrg.setParentId(result.getParentId());
            tempOrg.setParentUniqueId(result.getParentUniqueId());
            tempOrg.setUniqueId(result.getUniqueId());
            tempOrg.setRoomId(result.getRoomId());
            mOrg.add(tempOrg);
            //第一层机构遍历
            List<HospitalOrganization.Result.Childrens> childrens = result.getChildrens();
            if (childrens != null) {//--- 判断机构数量是否为空

                for (HospitalOrganization.Result.Childrens children : childrens) {
                    tempOrg = new Org();
                    tempOrg.setId(children.getId());
                    tempOrg.setDelFlag(children.getDelFlag());
                    tempOrg.setFlag(children.getFlag());
                    tempOrg.setName(children.getName());
                    tempOrg.setParentId(children.getParentId());
                    tempOrg.setParentUniqueId(children.getParentUniqueId());
                    tempOrg.setUniqueId(children.getUniqueId());
                    tempOrg.setRoomId(children.getRoomId());
                    mOrg.add(tempOrg);
                    //第二层机构遍历
                    List<HospitalOrganization.Result.Childrens.ChildrensX> childrensXList = children.getChildrensX();
                    if (childrensXList != null) {

                        for (HospitalOrganization.Result.Childrens.ChildrensX childrensX : childrensXList) {

                            tempOrg = new Org();
                            tempOrg.setId(childrensX.getId());
                            tempOrg.setDelFlag(childrensX.getDelFlag());
                            tempOrg.setFlag(childrensX.getFlag());
                            tempOrg.setName(childrensX.getName());
                            tempOrg.setParentId(childrensX.getParentId());
                            tempOrg.setParentUniqueId(childrensX.getParentUniqueId());
                            tempOrg.setUniqueId(childrensX.getUniqueId());
                            tempOrg.setRoomId(childrensX.getRoomId());
                            mOrg.add(tempOrg);
                        }

                    }

                }
            }
        }
        // Stored rows that share an id with an incoming Org are deleted one id at a time before
        // the save, so those ids are replaced. Rows whose ids are not in the incoming tree stay in
        // the table; handlerLoginOrg, by contrast, wipes the whole table.
        try {
            for (Org org : mOrg) {
                List orgList = m_DbManager.selector(Org.class).where("id", "=", org.getId()).findAll();
                if (orgList!=null && orgList.size()>0) {
                    m_DbManager.delete(Org.class, WhereBuilder.b().and("id", "=", org.getId()));
                }
            }
            m_DbManager.saveOrUpdate(mOrg);

            // Re-reads the active rows (delFlag 0) ordered by sort ascending, only to log their
            // count and JSON; nothing is returned or cached.
            List<Org> ls2 = new ArrayList<>();
            ls2.clear();
            ls2.addAll(m_DbManager.selector(Org.class).where("delFlag", "=", 0).orderBy("sort", false).findAll());
            
            NSLog.d(6, "数量-->" + ls2.size());
            NSLog.d(6, "数据-->" + JSON.toJSONString(ls2));

        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the whole Org table with the given list and then creates a chat group per org.
     * Because createOrgGroup sits inside the try block, it is skipped when the delete or the save
     * throws.
     */
    public void handlerLoginOrg(List<Org> orgList) {
        try {
            m_DbManager.delete(Org.class);
            m_DbManager.saveOrUpdate(orgList);
            NSLog.d(6, "数量-->" + orgList.size());
            NSLog.d(6, "数据-->" + JSON.toJSONString(orgList));
            createOrgGroup(orgList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds an array one longer than the number of stored Org rows, with no delFlag filter: the
     * org room ids in query order, followed by the login user's id. For example, orgs with rooms
     * r1 and r2 and user id 7 give [r1, r2, 7]. A null result gives an empty array without the
     * user id, and a DbException returns null.
     */
    public String[] loginOrgRoomIds() {
        String[] roomIds = null;
        try {
            String userId = Master.getInstance().mLoginUser.getUserId();
            List<Org> orgList = m_DbManager.selector(Org.class).findAll();
            if (orgList == null) {
                return new String[0];
            } else {
                roomIds = new String[orgList.size() + 1];
                if (orgList != null && orgList.size() > 0) {
                    for (int i = 0; i < orgList.size(); i++) {
                        roomIds[i] = orgList.get(i).getRoomId();
                    }
                }
                roomIds[orgList.size()] = userId;
            }
            return roomIds;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return roomIds;
    }

    /**
     * Writes every stored Org's name, room id and delete flag between start and end lines marked
     * with the tag.
     */
    public void dumpLoginOrg(String tag) {
        try {
            List<Org> orgList = m_DbManager.selector(Org.class).findAll();

            NSLog.d(1, "-------------------------------" + tag + "start--------------------------------->");
            if (orgList != null && orgList.size() > 0) {
                for (Org org : orgList) {
                    NSLog.d(1, org.getName() + "roomId=" + org.getRoomId() + ",delflag=" + org.getDelFlag());

                }

            }
            NSLog.d(1, "-------------------------------" + tag + "end--------------------------------->");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Replaces the entire ContactOrg table. handlerNewContactOrg, by contrast, only adds or
     * overwrites rows and keeps the rest.
     */
    public void handlerContactOrg(List<ContactOrg> mContactOrg) {
        try {
            m_DbManager.delete(ContactOrg.class);
            m_DbManager.saveOrUpdate(mContactOrg);
            NSLog.d(6, "通讯录机构组数量-->" + mContactOrg.size());
            NSLog.d(6, "通讯录机构-->" + JSON.toJSONString(mContactOrg));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every OrgUser row, friend rows with orgId -1 included, with the given list.
     */
    public void handlerAllOrgUser(List<OrgUser> list) {
        try {
            m_DbManager.delete(OrgUser.class);
            m_DbManager.saveOrUpdate(list);
            NSLog.d(6, "通讯录所有机构用户数量-->" + list.size());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every ChatUser row, whatever its orgId, with the given list.
     */
    public void handlerAllChatUser(List<ChatUser> list) {
        try {
            m_DbManager.delete(ChatUser.class);
            m_DbManager.saveOrUpdate(list);
            NSLog.d(6, "通讯录所有机构用户数量 chat-->" + list.size());
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * The friend rows (orgId -1) are rewritten only when the stored active ones are other users
     * than the incoming ones. The same users keep their rows, and so their check state.
     */
    public void handlerFriend2OrgUser(List<OrgUser> mFriendOrgResult) {
        try {
            // Only active (delFlag 0) rows are compared, so rows already marked deleted do not
            // count toward the size or id check below.
            List<OrgUser> userList = getAllOrgUserListByOrgId(-1);
            List<Integer> storedIds = new ArrayList<>();
            for (OrgUser user : userList) {
                storedIds.add(user.getUserId());
            }
            // Integer.valueOf makes this call remove(Object) instead of remove(int index). Each
            // incoming id removes one matching stored id, like a multiset difference. For example,
            // stored [3, 5] and incoming [5, 3] leave nothing with equal sizes, so no write
            // happens; stored [3, 3] and incoming [3, 4] leave [3], so the rows are rewritten.
            for (OrgUser user : mFriendOrgResult) {
                storedIds.remove(Integer.valueOf(user.getUserId()));
            }

            // The delete removes all orgId -1 rows, deleted ones included, and the incoming
            // objects are saved as given. They must carry orgId -1 themselves to be found by the
            // next comparison.
            if(userList.size() != mFriendOrgResult.size() || !storedIds.isEmpty()){
            m_DbManager.delete(OrgUser.class, WhereBuilder.b().and("orgId", "=", -1));
            m_DbManager.saveOrUpdate(mFriendOrgResult);}
            NSLog.d(6, "好友用户数量-->" + mFriendOrgResult.size());
            NSLog.d(6, "好友用户数-->" + JSON.toJSONString(mFriendOrgResult));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * 这里拉取的是所有好友
     */
    public void handlerFriend2ChatUser(List<ChatUser> friendList) {
        try {

            // Compares against active ChatUser rows with orgId 0, so the incoming friends must
            // carry orgId 0 to match on a later call.
            List<ChatUser> tempL =  getAllChatUserListByOrgId(0);
            List<Integer> storedIds = new ArrayList<>();
            for (ChatUser user : tempL) {
                storedIds.add(user.getUserId());
            }
            // As in handlerFriend2OrgUser, remove(Object) takes away one occurrence per incoming
            // id, so a duplicated stored id that is not matched twice still forces a rewrite.
            for (ChatUser user : friendList) {
                storedIds.remove(Integer.valueOf(user.getUserId()));
            }

                // Stored rows are written only when they are other users than the incoming ones.
                // The same users keep their rows, and so their check state.
                if (tempL.size() != friendList.size() || !storedIds.isEmpty()) {
                    m_DbManager.delete(ChatUser.class, WhereBuilder.b().and("orgId", "=", 0));
                    m_DbManager.saveOrUpdate(friendList);
                }
            NSLog.d(6, "用户数量-->" + friendList.size());
            NSLog.d(6, "用户数-->" + JSON.toJSONString(friendList));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the check flag only on active rows; rows with a non-zero delFlag keep whatever check
     * state they had.
     */
    public void resetChatUser() {
        try {
            List<ChatUser> userList = getAllChatUserList();
            for (ChatUser user : userList) {
                user.setCheck(false);
            }
            m_DbManager.saveOrUpdate(userList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns every active OrgUser row across all orgs, or an empty list when the query finds
     * nothing or fails.
     */
    public List<OrgUser> getAllOrgUserList() {
        List<OrgUser> userList = new ArrayList<>();
        try {
            userList = m_DbManager.selector(OrgUser.class).where("delFlag", "=", 0).findAll();

        } catch (DbException e) {
            e.printStackTrace();
        }
        if (userList == null) {
            userList = new ArrayList<>();
        }
        return userList;
    }

    public List<ChatUser> getAllChatUserList() {
        List<ChatUser> userList = new ArrayList<>();
        try {
            userList = m_DbManager.selector(ChatUser.class).where("delFlag", "=", 0).findAll();

        } catch (DbException e) {
            e.printStackTrace();
        }
        if (userList == null) {
            userList = new ArrayList<>();
        }
        return userList;
    }

    /**
     * Same as getAllOrgUserList but limited to one orgId; -1 selects the friend rows written by
     * handlerFriend2OrgUser.
     */
    public List<OrgUser> getAllOrgUserListByOrgId(int orgId) {
        List<OrgUser> orgUserList = new ArrayList<>();
        try {
            orgUserList = m_DbManager.selector(OrgUser.class).where("delFlag", "=", 0).and("orgId", "=", orgId).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (orgUserList == null) {
            orgUserList = new ArrayList<>();
        }

        return orgUserList;
    }

    public List<ChatUser> getAllChatUserListByOrgId(int orgId) {
        List<ChatUser> orgUserList = new ArrayList<>();
        try {
            orgUserList = m_DbManager.selector(ChatUser.class).where("delFlag", "=", 0).and("orgId", "=", orgId).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }

        if (orgUserList == null) {
            orgUserList = new ArrayList<>();
        }

        return orgUserList;
    }

    /**
     * Filters only on isCheck and does not require delFlag 0, unlike getCheckOrgUserList, which
     * looks only at active rows.
     */
    public List<ChatUser> checkChatUserList() {
        List<ChatUser> userList = new ArrayList<>();
        try {
            userList = m_DbManager.selector(ChatUser.class).where("isCheck", "=", true).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (userList == null) {
            userList = new ArrayList<>();
        }
        return userList;
    }

    /**
     * Loads all active OrgUser rows and keeps the checked ones in memory, returning their user ids
     * as strings in query order.
     */
    public List<String> getCheckOrgUserIdList() {
        List<String> roomIds = new ArrayList<>();
        List<OrgUser> userList = getAllOrgUserList();
        for (OrgUser userBean : userList) {
            if (userBean.isCheck()) {
                roomIds.add(String.valueOf(userBean.getUserId()));
            }
        }
        return roomIds;
    }

    /**
     * Returns the checked active OrgUser objects themselves rather than their ids.
     */
    public List<OrgUser> getCheckOrgUserList() {
        List<OrgUser> roomIds = new ArrayList<>();
        List<OrgUser> userList = getAllOrgUserList();
        for (OrgUser userBean : userList) {
            if (userBean.isCheck()) {
                roomIds.add(userBean);
            }
        }
        return roomIds;
    }


    /**
     * saveOrUpdate writes the whole object, so any other field changed on it is stored too, not
     * just the check state.
     */
    public void updateOrgUserCheckStateByUserId(OrgUser selectedUser) {
        try {
            m_DbManager.saveOrUpdate(selectedUser);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Like the OrgUser variant, this persists every field of the given ChatUser, not just its
     * check flag.
     */
    public void updateChatUserCheckStateByUserId(ChatUser selectedUser) {
        try {
            m_DbManager.saveOrUpdate(selectedUser);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecks every active OrgUser and writes them back in one saveOrUpdate; deleted rows are
     * left as they are.
     */
    public void resetOrgUser() {
        try {
            List<OrgUser> orgUserList = getAllOrgUserList();
            for (OrgUser userBean : orgUserList) {
                userBean.setCheck(false);
            }
            m_DbManager.saveOrUpdate(orgUserList);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties the navigation trail completely.
     */
    public void deleteNav() {
        try {
            m_DbManager.delete(Nav.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every Nav whose orgId is numerically greater than the given one and keeps the given
     * and lower ones, whatever the order they were saved in. For example, trail orgIds 1, 4 and 9
     * with argument 4 leave 1 and 4. Each delete matches by orgId, so a duplicate orgId is removed
     * in one go.
     */
    public void deleteLastNav(int orgId) {
        try {
            List<Nav> navList = m_DbManager.selector(Nav.class).findAll();
            if (navList == null) return;
            for (Nav nav : navList) {
                if (nav.getOrgId() > orgId) {
                    m_DbManager.delete(Nav.class, WhereBuilder.b("orgId", "=", nav.getOrgId()));
                }
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs each Nav's id, orgId and name; when the query returns null, nothing is logged.
     */
    public void dumpNav(){
        try {
            List<Nav> navList = m_DbManager.selector(Nav.class).findAll();
            if (navList == null) return;
            NSLog.d(1,"------------------------------------------------------------------------------------");
            for (Nav nav:navList){
                NSLog.d(1,"id="+nav.getId()+",orgId="+nav.getOrgId()+",name="+nav.getName());
            }
        }catch (DbException ex ){
            ex.printStackTrace();
        }
    }
    /**
     * Returns all Nav rows in the order the query yields them, with no explicit ordering, or an
     * empty list.
     */
    public List<Nav> NavList(){
        List<Nav> navList = null;
         try {
             navList = m_DbManager.selector(Nav.class).findAll();
         }catch (DbException ex ){
             ex.printStackTrace();
         }
        if (navList == null) {
            navList = new ArrayList<>();
        }
        return navList;
    }

    /**
     * Inserts only when no Nav with the same orgId exists. An existing entry is kept unchanged,
     * even if the new one has a different name.
     */
    public void handlerNav(Nav nav) {
        try {
            Nav findNav = m_DbManager.selector(Nav.class).where("orgId", "=", nav.getOrgId()).findFirst();
            if (findNav == null) {
                m_DbManager.save(nav);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds or overwrites the given orgs without deleting the others already stored.
     */
    public void handlerNewContactOrg(List<ContactOrg> mNewContactOrg) {
        try {
            m_DbManager.saveOrUpdate(mNewContactOrg);
            NSLog.d(6, "新通讯录机构数量-->" + mNewContactOrg.size());
            NSLog.d(6, "新通讯录机构-->" + JSON.toJSONString(mNewContactOrg));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The end marker is logged only when at least one ContactOrg row exists.
     */
    public void dumpContactOrg(String tag){
        try{
            List<ContactOrg>   list = m_DbManager.selector(ContactOrg.class).findAll();
            NSLog.d(1,"-------------------------------"+tag+"start--------------------------------->");
            if (list!= null && list.size()>0){
                for (ContactOrg org:list){
                    NSLog.d(1,org.getName()+",roomId="+org.getRoomId()+",delflag="+org.getDelFlag());
                }
                NSLog.d(1,"-------------------------------"+tag+"end--------------------------------->");
            }
        }catch (DbException ex ){
            ex.printStackTrace();
        }
    }
    /**
     * Inserts only when no row has this id. An existing row is left untouched and the incoming
     * data is only logged.
     */
    public void saveNewContactOrg(ContactOrg org) {
        try {
            ContactOrg contactOrg = m_DbManager.selector(ContactOrg.class).where("id", "=", org.getId()).findFirst();
            if (contactOrg == null) {
                m_DbManager.saveOrUpdate(org);
                NSLog.d(6, "保存入库新机构-->" + JSON.toJSONString(org));
            } else {
                NSLog.d(6, "保存的机构已存在，忽略入库-->" + JSON.toJSONString(org));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * After saving, the whole GroupSendMsg table is read back and logged.
     */
    public void saveGroupSendMsg(GroupSendMsg msg) {
        try {
            m_DbManager.saveOrUpdate(msg);
            dumpGroupSendMsg();
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void dumpGroupSendMsg() {
        NSLog.d(6, "————————————————————群发消息——————————————————————————");
        List<GroupSendMsg> list = getGroupSendMsgList();
        for (GroupSendMsg msg : list) {
            NSLog.d(6, JSON.toJSONString(msg));
        }
    }

    /**
     * Returns every stored group-send message, or an empty list when none are found or the query
     * fails.
     */
    public List<GroupSendMsg> getGroupSendMsgList() {
        List<GroupSendMsg> list = new ArrayList<>();
        try {
            list = m_DbManager.selector(GroupSendMsg.class).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (list == null) {
            list = new ArrayList<>();
        }
        return list;
    }

    public void delGroupSendMsg(int id) {
        try {
            m_DbManager.delete(GroupSendMsg.class, WhereBuilder.b("id", "=", id));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every group-send message, unlike the overload that takes an id.
     */
    public void delGroupSendMsg() {
        try {
            m_DbManager.delete(GroupSendMsg.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Works only when a row with this id exists. It deletes that row and saves the given object,
     * so the stored row becomes exactly the incoming one; an unknown id writes nothing.
     */
    public void modifyContactOrg(ContactOrg org) {
        try {
            ContactOrg contactOrg = m_DbManager.selector(ContactOrg.class).where("id", "=", org.getId()).findFirst();
            if (contactOrg != null) {
                m_DbManager.delete(ContactOrg.class, WhereBuilder.b("id", "=", org.getId()));
                m_DbManager.saveOrUpdate(org);
                NSLog.d(6, "修改并保存入库机构-->" + JSON.toJSONString(org));
            } else {
                NSLog.d(6, "修改机构失败--------->" + JSON.toJSONString(org));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The lookup only decides which log line is written; deleting a missing id would change
     * nothing anyway.
     */
    public void delContactOrg(int orgId) {
        try {
            ContactOrg contactOrg = m_DbManager.selector(ContactOrg.class).where("id", "=", orgId).findFirst();
            if (contactOrg != null) {
                m_DbManager.delete(ContactOrg.class, WhereBuilder.b("id", "=", orgId));
                NSLog.d(6, "已经删除了数据库中的机构-->" + orgId);
            } else {
                NSLog.d(6, "删除机构失败--------->" + orgId);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * For each org id in the user's organizations list, a row is saved only when no row exists for
     * that userId and orgId pair. The same object is changed and saved on each pass. For example,
     * organizations [10, 20] with a row already present for 10 save a single row with orgId 20.
     * getContactOrgById never returns null, so the room id is always copied from what it returns.
     */
    public void saveNewContactUser(OrganizationUser.Result user) {
        try {
            if (user != null) {
                List<Integer> orgs = new ArrayList<>();
                orgs.clear();
                for (Integer orgId : user.getOrganizations()) {
                    OrganizationUser.Result userObj = m_DbManager.selector(OrganizationUser.Result.class)
                            .where("userId", "=", user.getUserId()).and("orgId", "=", orgId).findFirst();
                    if (userObj == null) {
                        ContactOrg org = getContactOrgById(orgId);
                        if (org != null) {
                            user.setRoomId(org.getRoomId());
                            NSLog.d(6, "->" + orgId + "," + org.getId() + "," + org.getRoomId());
                        }

                        user.setOrgId(orgId);
                        m_DbManager.save(user);
                    }
                }
            } else {
                NSLog.d(6, "保存失败，没有新用户可保存-->");
            }
        } catch (DbException e) {
            e.printStackTrace();
            NSLog.d(6, "保存用户入库失败-->" + e.getMessage());
        }
    }


    /**
     * Has no delFlag filter and returns an empty ContactOrg instead of null when the id is unknown
     * or the query fails.
     */
    public ContactOrg getContactOrgById(int id) {
        ContactOrg org = null;
        try {
            org = m_DbManager.selector(ContactOrg.class).where("id", "=", id).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (org == null) {
            return new ContactOrg();
        }
        return org;
    }

    /**
     * Keeps at most one row per orgId and type pair; a notification for a pair already stored is
     * dropped, not merged.
     */
    public void saveUnitNotify(UnitNotify notifyUnit) {
        try {
            if (notifyUnit != null) {
                // getUnitNotify 查不到时返回空对象而非 null，这里直接查库判断是否已存在
                UnitNotify n = m_DbManager.selector(UnitNotify.class).where("orgId", "=", notifyUnit.getOrgId())
                        .and("type", "=", notifyUnit.getType()).findFirst();
                if (n == null) {
                    m_DbManager.save(notifyUnit);
                    NSLog.d(6, "保存UnitNotify-->" + JSON.toJSONString(notifyUnit));
                }
            } else {
                NSLog.d(6, "保存失败，没有新消息可保存-->");
            }
        } catch (DbException e) {
            e.printStackTrace();
            NSLog.d(6, "保存新消息失败-->" + e.getMessage());
        }
    }

    /**
     * 根据机构和类型获取消息，查不到时返回空对象
     */
    public UnitNotify getUnitNotify(int orgId, int type) {
        UnitNotify org = null;
        try {
            org = m_DbManager.selector(UnitNotify.class).where("orgId", "=", orgId)
                    .and("type", "=", type).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (org == null) {
            return new UnitNotify();
        }
        return org;
    }

    /**
     * 根据类型获取消息列表
     */
    public List<UnitNotify> unitNotifyListByType(int type) {

        List<UnitNotify> unitNotifies = null;
        try {
            unitNotifies = m_DbManager.selector(UnitNotify.class).where("type", "=", type).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (unitNotifies == null) {
            unitNotifies = new ArrayList<>();
        }
        return unitNotifies;
    }

    /**
     * Removes notifications of one type; the orgId argument matters only for types other than
     * 6108.
     */
    public void delUnitNotify(int orgId, int type) {
        try {
            //该类型不区分机构，全部删除
            if (type == 6108){
                m_DbManager.delete(UnitNotify.class, WhereBuilder.b("type", "=", type));
            }else {
                // For every other type, only the row matching both the org and the type is
                // removed.
                m_DbManager.delete(UnitNotify.class, WhereBuilder.b("orgId", "=", orgId).and("type", "=", type));
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }


    /**
     * Removes the user from every org at once, because only userId is matched.
     */
    public void delContactUser(String userId) {
        try {
            List<OrganizationUser.Result> contactUser = m_DbManager.selector(OrganizationUser.Result.class).where("userId", "=", userId).findAll();
            if (contactUser != null && contactUser.size() > 0) {
                m_DbManager.delete(OrganizationUser.Result.class, WhereBuilder.b("userId", "=", userId));
                NSLog.d(6, "已经删除了数据库中的用户-->" + userId);
            } else {
                NSLog.d(6, "删除用户失败,没有可删除的用户--------->" + userId);
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only orgs where the user already has a row are updated; orgs without a row are skipped
     * rather than added. The room id is taken from an active ContactOrg; when none matches, the
     * object keeps the room id it already had, which may be the one set for the previous org in
     * the loop.
     */
    public void modifyContactUser(OrganizationUser.Result user) {
        try {
            if (user != null) {
                for (Integer orgId : user.getOrganizations()) {
                    OrganizationUser.Result userObj = m_DbManager.selector(OrganizationUser.Result.class).where("userId", "=", user.getUserId()).and("orgId", "=", orgId).findFirst();
                    if (userObj != null) {
                        ContactOrg org = m_DbManager.selector(ContactOrg.class)
                                .where("delFlag", "=", 0).and("id", "=", orgId).findFirst();
                        user.setOrgId(orgId);
                        if (org != null) {
                            user.setRoomId(org.getRoomId());
                        }
                        // The old pair row is deleted before saving, so the stored row is fully
                        // replaced by the incoming object.
                        m_DbManager.delete(OrganizationUser.Result.class, WhereBuilder.b("userId", "=", user.getUserId()).and("orgId", "=", orgId));
                        m_DbManager.saveOrUpdate(user);
                        NSLog.d(6, "修改用户入库用户-->" + JSON.toJSONString(user));
                    }
                }
            } else {
                NSLog.d(6, "修改失败，没有新用户可修改-->");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the ContactOrg with this id without checking first and without logging, unlike
     * delContactOrg.
     */
    public void delContactOrgByOrgId(int orgId) {
        try {
            m_DbManager.delete(ContactOrg.class, WhereBuilder.b("id", "=", orgId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes every contact user row filed under this org.
     */
    public void delContactUserByOrgId(int orgId) {
        try {
            m_DbManager.delete(OrganizationUser.Result.class, WhereBuilder.b("orgId", "=", orgId));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the flags from active ContactOrg rows, not from the OrgIdFlag table: each entry takes
     * the org's id, its room id, and its orgVersion as the flag. It also refreshes the orgIds
     * field as a side effect.
     */
    public List<OrgIdFlag> getOrgIdFlagList(){
        List<ContactOrg> contactOrgList = getContactOrgList();
        if (contactOrgList == null) return  new ArrayList<>();
        List<ContactOrg> co = contactOrgList;
        OrgIdFlag mOrgIdFlag;
        List<OrgIdFlag> list = new ArrayList<>();
        list.clear();
        for(ContactOrg org:co){
            mOrgIdFlag = new OrgIdFlag();
            mOrgIdFlag.setId(org.getId());
            mOrgIdFlag.setRoomId(org.getRoomId());
            mOrgIdFlag.setFlag(org.getOrgVersion());
            list.add(mOrgIdFlag);
        }
        orgIds.clear();
        orgIds.addAll(list);
        return  list;
    }


    /**
     * For each org, asks FriendDao whether a group already exists for this owner and org and skips
     * the org if so. Otherwise it stores a Friend entry whose user id and room id are both the
     * org's room id and whose name and description are the org name. Because existing groups are
     * skipped, repeated logins do not create duplicates.
     */
    public void createOrgGroup(List<Org> orgList) {

        for (Org org : orgList) {
            // The owner id is read from Master's login user on every pass, so mLoginUser must be
            // set before this runs.
            String ownerId = String.valueOf(Master.getInstance().mLoginUser.getUserId());
            if (FriendDao.getInstance().checkOrgGroup(ownerId, 1, "500000%", org.getId())) {
                continue;
            }

            Friend mFriend = new Friend();
            mFriend.setNickName(org.getName());
            mFriend.setUserId(org.getRoomId());
            mFriend.setRoomFlag(1);
            mFriend.setRoomId(org.getRoomId());
            mFriend.setDescription(org.getName());
            mFriend.setContent("");
            mFriend.setStatus(2);
            mFriend.setOwnerId(ownerId);
            mFriend.setOrgId(org.getId());
            mFriend.setTimeSend(TimeUtils.sk_time_current_time());
            FriendDao.getInstance().createOrUpdateFriend(mFriend);
            NSLog.d(6, "创建机构群 -----" + org.getRoomId() + "-----" + org.getName() + "------" + org.getId());
        }
    }


    /**
     * Keeps a single LoginUser row by deleting all rows first. The organizationList column ends up
     * holding the JSON of getOrganizations(), since the later setter call overwrites the earlier
     * one.
     */
    public void handlerLoginUser(LoginUser mLoginUser) {
        try {
            m_DbManager.delete(LoginUser.class);
            mLoginUser.setOrganizationList(JSON.toJSONString(mLoginUser.getEducations()));
            mLoginUser.setOrganizationList(JSON.toJSONString(mLoginUser.getOrganizations()));
            m_DbManager.saveOrUpdate(mLoginUser);
            NSLog.d(6, "登录用户-->" + JSON.toJSONString(mLoginUser));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first stored LoginUser or a new empty one, so callers must check fields rather
     * than test for null.
     */
    public LoginUser getLoginUser() {
        LoginUser loginUser = new LoginUser();
        try {
            loginUser = m_DbManager.selector(LoginUser.class).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (loginUser == null) {
            return new LoginUser();
        }
        return loginUser;
    }

    /**
     * Returns the active Org rows directly under one parent id.
     */
    public List<Org> getLoginOrgList(int parentId) {
        List<Org> orgList = new ArrayList<>();
        try {
            orgList = m_DbManager.selector(Org.class).where("parentId", "=", parentId).and("delFlag", "=", 0).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (orgList == null) {
            return new ArrayList<>();
        }
        return orgList;
    }

    public List<Org> getLoginOrgList() {
        List<Org> orgList = new ArrayList<>();
        try {
            orgList = m_DbManager.selector(Org.class).where("delFlag", "=", 0).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (orgList == null) {
            return new ArrayList<>();
        }
        return orgList;
    }

    /**
     * Returns an empty Org when the id is unknown or the row is marked deleted.
     */
    public Org getLoginOrgById(int orgId) {
        Org org = new Org();
        try {
            org = m_DbManager.selector(Org.class).where("id", "=", orgId).and("delFlag", "=", 0).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (org == null) {
            return new Org();
        }
        return org;
    }

    /**
     * Active children of one parent, ordered by sort ascending, which is the order updateOrgSort
     * writes.
     */
    public List<ContactOrg> getContactOrgList(int parentId) {
        List<ContactOrg> orgList = new ArrayList<>();
        try {
            orgList = m_DbManager.selector(ContactOrg.class).where("parentId", "=", parentId).and("delFlag", "=", 0).orderBy("sort", false).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (orgList == null) {
            return new ArrayList<>();
        }
        return orgList;
    }

    /**
     * All active ContactOrg rows with no ordering; getOrgIdFlagList builds its flags from this
     * list.
     */
    public List<ContactOrg> getContactOrgList() {
        List<ContactOrg> orgList = new ArrayList<>();
        try {
            orgList = m_DbManager.selector(ContactOrg.class).where("delFlag", "=", 0).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (orgList == null) {
            return new ArrayList<>();
        }
        return orgList;
    }


    /**
     * Clears the Org table; it does not touch the group entries made by createOrgGroup.
     */
    public void deleteLoginOrg() {
        try {
            m_DbManager.delete(Org.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void deleteLoginUser() {
        try {
            m_DbManager.delete(LoginUser.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns at once on null input, without calling the listener. Otherwise it replaces the
     * first-level table, then collects every first-level node's children into one list and
     * replaces the second-level table. The two try blocks are separate, so a failure in the first
     * still lets the second run. The listener must not be null.
     */
    public void saveAllOrgs(List<AllOrganization.Result.Childrens> all,
                            final SectionFragment.SaveAllOrgListener listener) {

        if (all == null) return;
        try {
            m_DbManager.delete(AllOrganization.Result.Childrens.class);
            m_DbManager.saveOrUpdate(all);
        } catch (DbException e) {
            e.printStackTrace();
        }

        List<AllOrganization.Result.Childrens.ChildrensX> childrensXList = new ArrayList<>();
        for (AllOrganization.Result.Childrens child : all) {
            List<AllOrganization.Result.Childrens.ChildrensX> cs = child.getChildrensX();
            if (cs != null) {
                childrensXList.addAll(cs);
            }
        }

        try {
            m_DbManager.delete(AllOrganization.Result.Childrens.ChildrensX.class);
            m_DbManager.saveOrUpdate(childrensXList);
        } catch (DbException e) {
            e.printStackTrace();
        }

        // onComplete fires before resetOrgIdFlag, so when the listener runs, m_OrgId and the
        // OrgIdFlag table still hold the previous values.
        listener.onComplete();
        resetOrgIdFlag(all);
    }


    /**
     * Clears m_OrgId and refills it with first-level entries and then second-level entries,
     * setting only id and flag. For example, two first-level orgs with three children in total
     * give five entries. Stored rows with these ids are deleted one by one, and the whole list is
     * saved at the end, so rows for ids absent from the tree remain.
     */
    public void resetOrgIdFlag(List<AllOrganization.Result.Childrens> all) {
        try {
            m_OrgId.clear();
            for (AllOrganization.Result.Childrens child : all) {
                List aList = m_DbManager.selector(OrgIdFlag.class).where("id", "=", child.getId()).findAll();
                if (aList != null && aList.size() > 0) {
                    m_DbManager.delete(OrgIdFlag.class, WhereBuilder.b("id", "=", child.getId()));
                }
                OrgIdFlag orgIF = new OrgIdFlag();
                orgIF.setId(child.getId());
                orgIF.setFlag(child.getFlag());
                m_OrgId.add(orgIF);
            }
            /**
             *   二级机构处理
             */
            List<AllOrganization.Result.Childrens.ChildrensX> childrensXList = new ArrayList<>();
            for (AllOrganization.Result.Childrens child : all) {
                List<AllOrganization.Result.Childrens.ChildrensX> cs = child.getChildrensX();
                if (cs != null) {
                    childrensXList.addAll(cs);
                }
            }

            for (AllOrganization.Result.Childrens.ChildrensX childX : childrensXList) {
                List aList = m_DbManager.selector(OrgIdFlag.class).where("id", "=", childX.getId()).findAll();
                if (aList != null && aList.size() > 0) {
                    m_DbManager.delete(OrgIdFlag.class, WhereBuilder.b("id", "=", childX.getId()));
                }
                OrgIdFlag orgIF = new OrgIdFlag();
                orgIF.setId(childX.getId());
                orgIF.setFlag(childX.getFlag());
                m_OrgId.add(orgIF);
            }


            m_DbManager.saveOrUpdate(m_OrgId);
        } catch (DbException e) {
            NSLog.d(6, "数据插入异常了");
            e.printStackTrace();
        }
    }

    /**
     * Sets the flag on OrgIdFlag rows matched by the orgId column. The list logged afterwards is
     * rebuilt from ContactOrg rows, not read back from OrgIdFlag.
     */
    public void updateOrgIdFlagByOrgId(int orgId, int flag) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("orgId", "=", orgId);
            m_DbManager.update(OrgIdFlag.class, whereBuilder, new KeyValue("flag", flag));
            List<OrgIdFlag> orgIdFlagList = getOrgIdFlagList();
            NSLog.d(6, String.valueOf(orgIdFlagList));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets certificationStatus to "1" on all of the user's contact rows, across every org they
     * belong to.
     */
    public void updateUserCertificationStatus(String userId) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("userId", "=", userId);
            m_DbManager.update(OrganizationUser.Result.class, whereBuilder, new KeyValue("certificationStatus", "1"));
            List<OrgIdFlag> orgIdFlagList = getOrgIdFlagList();
            NSLog.d(6, String.valueOf(orgIdFlagList));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs one update per entry, matched by id; orgs not in the list keep their previous sort
     * values.
     */
    public void updateOrgSort(List<SortOrg> orgList) {
        try {
            for (SortOrg org : orgList) {
                WhereBuilder whereBuilder = WhereBuilder.b("id", "=", org.getId());
                m_DbManager.update(ContactOrg.class, whereBuilder, new KeyValue("sort", org.getSort()));
            }
            NSLog.d(6, "机构排序完成");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches each row by org id together with the user id turned into a string, so a user listed
     * in several orgs is sorted separately in each.
     */
    public void updateUserSort(List<SortOrg> userList) {

        try {
            for (SortOrg org : userList) {
                WhereBuilder whereBuilder = WhereBuilder.b("orgId", "=", org.getOrgId()).and("userId", "=", String.valueOf(org.getUserId()));
                m_DbManager.update(OrganizationUser.Result.class, whereBuilder, new KeyValue("sort", org.getSort()));
            }
            NSLog.d(6, "机构排序完成");
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first row for this user from any org, or a new empty bean.
     */
    public OrganizationUser.Result getOrganizationUser(int userId) {
        OrganizationUser.Result user = new OrganizationUser.Result();
        try {
            user = m_DbManager.selector(OrganizationUser.Result.class).where("userId", "=", userId).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (user == null) {
            return new OrganizationUser.Result();
        }
        return user;
    }

    /**
     * Active members of one org, compared with delFlag as the string "0" and ordered by sort
     * ascending.
     */
    public List<OrganizationUser.Result> getOrganizationUserList(int orgId) {
        List<OrganizationUser.Result> userList = new ArrayList<>();
        try {
            userList = m_DbManager.selector(OrganizationUser.Result.class).where("orgId", "=", orgId).and("delFlag", "=", "0").orderBy("sort", false).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (userList == null) {
            return new ArrayList<>();
        }
        return userList;
    }
    /**
     * Returns the child area rows whose parent_id equals the given id, or an empty list.
     */
    public List<AreaBean> getArea(int id) {
        List<AreaBean> areaBeans = new ArrayList<>();
        try {
            areaBeans = m_DbManager.selector(AreaBean.class).where("parent_id", "=", id).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (areaBeans == null) {
            return new ArrayList<>();
        }
        return areaBeans;
    }

    /**
     * Returns the profession rows under one parent_id, or an empty list.
     */
    public List<ProfBean> getProf(int id) {
        List<ProfBean> profBeans = new ArrayList<>();
        try {
            profBeans = m_DbManager.selector(ProfBean.class).where("parent_id", "=", id).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (profBeans == null) {
            return new ArrayList<>();
        }
        return profBeans;
    }
    /**
     * Returns the industry rows under one parent_id, or an empty list.
     */
    public List<InduBean> getIndu(int id) {
        List<InduBean> induBeans = new ArrayList<>();
        try {
            induBeans = m_DbManager.selector(InduBean.class).where("parent_id", "=", id).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (induBeans == null) {
            return new ArrayList<>();
        }
        return induBeans;
    }

    /**
     * Returns the rank rows under one parent_id, or an empty list.
     */
    public List<RankBean> getRank(int id) {
        List<RankBean> induBeans = new ArrayList<>();
        try {
            induBeans = m_DbManager.selector(RankBean.class).where("parent_id", "=", id).findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (induBeans == null) {
            return new ArrayList<>();
        }
        return induBeans;
    }
    /**
     * Writes the member version to OrgIdFlag rows matched by orgId, then logs the list rebuilt
     * from ContactOrg.
     */
    public void updateOrgMemVerson(int orgId, int version) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("orgId", "=", orgId);
            m_DbManager.update(OrgIdFlag.class, whereBuilder, new KeyValue("membVersion", version));
            List<OrgIdFlag> orgIdFlagList = getOrgIdFlagList();
            NSLog.d(6, String.valueOf(orgIdFlagList));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stamps the org id and room id onto each passed object, which changes the caller's objects,
     * and saves them. Existing rows of that org are not deleted first.
     */
    public void saveOrganizationUser(List<OrganizationUser.Result> userList, int orgId, String roomId) {
        try {
            List<OrganizationUser.Result> mU = new ArrayList<>();

            for (OrganizationUser.Result r : userList) {
                r.setOrgId(orgId);
                r.setRoomId(roomId);
                mU.add(r);
            }
            m_DbManager.saveOrUpdate(mU);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every contact user row from every org.
     */
    public void deleteOrganizationUser() {
        try {
            m_DbManager.delete(OrganizationUser.Result.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears both levels of the full organization tree; if the first delete throws, the
     * second-level table is left as it was.
     */
    public void deleteAllOrg(){
        try{
             m_DbManager.delete(AllOrganization.Result.Childrens.class);

             //二级机构

              m_DbManager.delete(AllOrganization.Result.Childrens.ChildrensX.class);
        }catch (DbException ex){
            ex.printStackTrace();
        }
    }
    /**
     * Removes one user's membership in a single org and leaves their rows in other orgs.
     */
    public void deleteOrganizationUser(int orgId, int userId) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("orgId", "=", orgId).and("userId", "=", userId);
            m_DbManager.delete(OrganizationUser.Result.class, whereBuilder);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    //通过orgId删除该机构下的所有成员
    public void deleteOrganizationUserByOrgId(int orgId) {
        try {
            WhereBuilder whereBuilder = WhereBuilder.b("orgId", "=", orgId);
            m_DbManager.delete(OrganizationUser.Result.class, whereBuilder);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

}
