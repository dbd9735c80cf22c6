package com.zenlevio.im.bean;

import android.text.TextUtils;

import com.zenlevio.im.Master;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;
import org.xutils.ex.DbException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One place of the local area table: type 1 = country, 2 = province, 3 = city, 4 = county.
 */
@Table(name = "tb_areas")
public class Area {

    private static final int TYPE_COUNTRY = 1;
    private static final int TYPE_CITY = 3;

    private static final String[] HOT_CITY_NAMES = {"北京市", "上海市", "广州市", "深圳市"};

    /**
     * The hot cities offered by the area picker, looked up in the area table on each iteration;
     * names with no row are left out.
     */
    public static final Iterable<Area> HOT_CITYS = new Iterable<Area>() {
        @Override
        public Iterator<Area> iterator() {
            List<Area> cities = new ArrayList<>();
            for (String cityName : HOT_CITY_NAMES) {
                Area city = findCity(cityName);
                if (city != null) {
                    cities.add(city);
                }
            }
            return cities.iterator();
        }
    };

    @Column(name = "id", isId = true, autoGen = false)
    private int id;

    @Column(name = "parent_id")
    private int parent_id;

    @Column(name = "type")
    private int type;

    @Column(name = "name")
    private String name;

    @Column(name = "zip")
    private String zip;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getParent_id() {
        return parent_id;
    }

    public void setParent_id(int parent_id) {
        this.parent_id = parent_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * The city of the current location, or null while it is unknown or not in the area table.
     */
    public static Area getDefaultCity() {
        return findCity(Master.getInstance().getBdLocationHelper().getCityName());
    }

    /**
     * The names from the province down to the given area, separated by spaces, for example
     * "广东省 深圳市 南山区". Empty when the id is not in the area table.
     */
    public static String getFullName(int areaId) {
        List<String> names = new ArrayList<>();
        Area area = findById(areaId);
        // An area has at most three levels below the country, so the walk stops there even if
        // the parent links form a loop.
        while (area != null && area.getType() > TYPE_COUNTRY && names.size() < 4) {
            names.add(0, area.getName());
            area = findById(area.getParent_id());
        }
        return TextUtils.join(" ", names);
    }

    private static Area findById(int id) {
        try {
            return Master.getInstance().getDbManager().selector(Area.class).where("id", "=", id).findFirst();
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks a city up by name, first as given and then without a trailing "市", since the location
     * service reports names like "深圳市".
     */
    private static Area findCity(String cityName) {
        if (TextUtils.isEmpty(cityName)) {
            return null;
        }
        try {
            Area city = Master.getInstance().getDbManager().selector(Area.class)
                    .where("type", "=", TYPE_CITY).and("name", "=", cityName).findFirst();
            if (city == null && cityName.endsWith("市")) {
                city = Master.getInstance().getDbManager().selector(Area.class)
                        .where("type", "=", TYPE_CITY).and("name", "=", cityName.substring(0, cityName.length() - 1)).findFirst();
            }
            return city;
        } catch (DbException e) {
            e.printStackTrace();
            return null;
        }
    }
}
