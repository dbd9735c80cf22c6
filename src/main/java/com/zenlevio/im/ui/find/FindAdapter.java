/*
 * Feeds a list view with one row per PublicMessage. Each row shows the poster's avatar, the start
 * of the message text, its praise count and an icon for voice or video posts. The list passed to
 * the constructor is kept by reference, and getCount reads its size on each call, so the row count
 * follows that list.
 */
package com.zenlevio.im.ui.find;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.bean.circle.PublicMessage;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.util.ViewHolder;

import java.util.List;

public class FindAdapter extends BaseAdapter {
    
    // 数据源
    private List<PublicMessage> mMessages;
    // 上下文
    private Context mContext;
    
    public FindAdapter(List<PublicMessage> datas, Context context) {
        mMessages = datas;
        mContext = context;
    }
    
    @Override
    public int getCount() {
        return mMessages.size();
    }
    
    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the message. Callers that need the PublicMessage must
        // index the list directly.
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled: a null convertView means a fresh inflate, otherwise a previous row's
        // view is reused. That is why every widget's state, including its visibility, is set again
        // below.
        if (convertView == null) {
            // 加载布局文件
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_find, parent, false);
        }
        // 获得控件
        ImageView avatarImg = ViewHolder.get(convertView, R.id.avatar_img);
        ImageView hotImg = ViewHolder.get(convertView, R.id.sex_img);
        // The sex icon is not used in this row, so it is hidden on every bind.
        hotImg.setVisibility(View.GONE);
        ImageView typeImg = ViewHolder.get(convertView, R.id.type_img);
        TextView nickNameTv = ViewHolder.get(convertView, R.id.nick_name_tv);
        TextView praiseTv = ViewHolder.get(convertView, R.id.praise_tv);
        PublicMessage message = mMessages.get(position);
        ImgHelper.startNetWork(message.getUserId(), false, R.drawable.default_user_icon,
            avatarImg, true, true, true);
        String text = null;
        if (message.getBody() != null) {
            text = message.getBody().getText();
            // Clips the text to its first 20 characters, so a 50-character body shows characters 0
            // to 19. A null body leaves text null, which blanks the view.
            if (!TextUtils.isEmpty(text) && text.length() > 20) {
                text = text.substring(0, 20);
            }
        }
        nickNameTv.setText(text);
        // Concatenating with an empty string turns the count into text. Passing the int on its own
        // to setText would select the resource-id overload instead.
        praiseTv.setText("" + message.getPraise());// 点赞数量
        int type = message.getType();
        // The icon is made visible first because a recycled row may have hidden it while showing
        // an earlier post of another type.
        typeImg.setVisibility(View.VISIBLE);
        // 4: 视频, 3: 语音
        if (type == 4) {
            typeImg.setImageResource(R.drawable.avatar_icon_video);
        } else if (type == 3) {
            typeImg.setImageResource(R.drawable.avatar_icon_voice);
        } else {
            typeImg.setVisibility(View.GONE);
        }
        return convertView;
    }
    
}
