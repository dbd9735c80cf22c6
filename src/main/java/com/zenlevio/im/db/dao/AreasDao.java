package com.zenlevio.im.db.dao;

import android.text.TextUtils;

import com.zenlevio.im.Master;
import com.zenlevio.im.bean.Area;

import java.util.List;

import org.xutils.DbManager;
import org.xutils.ex.DbException;

/**
 * Lookups in the shipped area table (Area: 1 country, 2 province, 3 city, 4 county).
 */
public class AreasDao {

    private static final int TYPE_CITY = 3;

    private static AreasDao sInstance;

    private AreasDao() {
    }

    public static synchronized AreasDao getInstance() {
        if (sInstance == null) {
            sInstance = new AreasDao();
        }
        return sInstance;
    }

    /**
     * Taken from Master on every call, so the DAO always works on the current application's database.
     */
    private DbManager db() {
        return Master.getInstance().getDbManager();
    }

    /**
     * The areas of the type under parentId in id order; null when the query fails or the table is missing.
     */
    public List<Area> getAreasByTypeAndParentId(int type, int parentId) {
        try {
            return db().selector(Area.class).where("type", "=", type).and("parent_id", "=", parentId)
                    .orderBy("id").findAll();
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The city with this name, also tried without a trailing "市" (the location service reports
     * "深圳市"); null when none matches.
     */
    public Area searchByName(String city) {
        if (TextUtils.isEmpty(city)) {
            return null;
        }
        try {
            Area area = db().selector(Area.class).where("type", "=", TYPE_CITY).and("name", "=", city).findFirst();
            if (area == null && city.endsWith("市")) {
                area = db().selector(Area.class).where("type", "=", TYPE_CITY)
                        .and("name", "=", city.substring(0, city.length() - 1)).findFirst();
            }
            return area;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return null;
    }

    public boolean hasSubAreas(int id) {
        try {
            return db().selector(Area.class).where("parent_id", "=", id).count() > 0;
        } catch (DbException e) {
            e.printStackTrace();
        }
        return false;
    }
}
