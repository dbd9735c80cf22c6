package com.zenlevio.im.db.dao;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.LoginUser;

import org.xutils.DbManager;
import org.xutils.common.util.KeyValue;
import org.xutils.db.sqlite.WhereBuilder;
import org.xutils.ex.DbException;

/**
 * Edits of the stored login user row (LoginUser) by user id.
 */
public class UserDao {

    private static UserDao sInstance;

    private UserDao() {
    }

    public static synchronized UserDao getInstance() {
        if (sInstance == null) {
            sInstance = new UserDao();
        }
        return sInstance;
    }

    /**
     * Taken from Master on every call, so the DAO always works on the current application's database.
     */
    private DbManager db() {
        return Master.getInstance().getDbManager();
    }

    private void update(String userId, KeyValue value) {
        try {
            db().update(LoginUser.class, WhereBuilder.b("userId", "=", userId), value);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public void updateNickName(String userId, String nickName) {
        update(userId, new KeyValue("nickname", nickName));
    }

    /**
     * sex is the gender number as text (1 man, 2 woman); text that is not a number changes nothing.
     */
    public void updateSex(String userId, String sex) {
        int gender;
        try {
            gender = Integer.parseInt(sex);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return;
        }
        update(userId, new KeyValue("gender", gender));
    }
}
