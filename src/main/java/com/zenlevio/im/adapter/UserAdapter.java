/*
 * Feeds a BaseAdapter list with User rows that show an avatar, a nickname and a distance line. The
 * distance comes from DistanceUtil, using the user's login-log coordinates and the current
 * coordinates held by Master's location helper. It is shown only when all four values are nonzero.
 * Otherwise a fixed text says the friend has not made their location public.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.User;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.util.ViewHolder;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 用户适配器
 */
public class UserAdapter extends BaseAdapter {
    private List<User> mUsers;
    private Context mContext;

    public UserAdapter(List<User> mUsers, Context context) {
        this.mUsers = mUsers;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the User, so getItem hands back an Integer.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when the list passes one back and inflates row_user only for new
        // rows. ViewHolder.get then supplies the three child views by id.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.row_user, parent, false);
        }
        ImageView avatarView = ViewHolder.get(convertView, R.id.avatar_img);
        TextView nickNameView = ViewHolder.get(convertView, R.id.nick_name_tv);
        TextView desView = ViewHolder.get(convertView, R.id.des_tv);
        User user = mUsers.get(position);

        final String userId = user.getUserId();
        // 头像
        ImgHelper.startNetWork(userId, true, R.drawable.default_user_icon, avatarView, true, true, true);
        // Zero stands for "no coordinate" in both pairs. A user with no login log, or a location
        // helper reporting 0 for either value, falls through to the not-public text.
        double friLatitude = 0;
        double friLongitude = 0;
        if (user != null && user.getLoginLog() != null) {
            friLatitude = user.getLoginLog().getLatitude();
            friLongitude = user.getLoginLog().getLongitude();
        }
        double latitude = 0;
        double longitude = 0;
        if (Master.getInstance().getBdLocationHelper().getLatitude() != 0 && Master.getInstance().getBdLocationHelper().getLongitude() != 0) {
            latitude = Master.getInstance().getBdLocationHelper().getLatitude();
            longitude = Master.getInstance().getBdLocationHelper().getLongitude();
        }
        if (friLatitude != 0 && friLongitude != 0 && latitude != 0 && longitude != 0) {
            LatLng newLatLng = new LatLng(friLatitude, friLongitude);
            LatLng oldLatLng = new LatLng(latitude, longitude);
            double distance = DistanceUtil.getDistance(newLatLng, oldLatLng);
            // The ".##" pattern keeps at most two fraction digits and forces no integer digit, so
            // a distance of 1234.567 prints as "1234.57" before the metre label.
            DecimalFormat decimalFormat = new DecimalFormat(".##");
            String p = decimalFormat.format(distance);
            desView.setText("距离 " + p + " 米");
        } else {
            desView.setText("该好友未公开位置信息");
        }
        nickNameView.setText(user.getNickName());
        return convertView;
    }
}
