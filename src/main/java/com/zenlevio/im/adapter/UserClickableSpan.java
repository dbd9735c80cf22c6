/*
 * Makes a nickname inside a text clickable. setClickableSpan appends the nickname to a
 * SpannableStringBuilder and covers exactly those characters with this span. Clicking it opens
 * BusinessCircleActivity in user mode for that user. The text is drawn in the given color, or in
 * the link_nick_name_color resource, with no underline.
 */
package com.zenlevio.im.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.zenlevio.im.R;
import com.zenlevio.im.ui.circle.BusinessCircleActivity;

/**
 * 用户可点击事件适配器
 */
public class UserClickableSpan extends ClickableSpan {
    /**
     * -1 marks "no explicit color". The constructor keeps it unless another value is passed, and
     * updateDrawState then falls back to the resource color.
     */
    int color = -1;// 文本颜色
    private Context context;
    private String nickName;
    private String userId;

    public UserClickableSpan(Context context, String userId, String nickName) {
        this(-1, context, userId, nickName);
    }

    public UserClickableSpan(int color, Context context, String userId, String nickName) {
        if (color != -1) {
            this.color = color;
        }
        this.context = context;
        this.userId = userId;
        this.nickName = nickName;
    }

    // 点击后 跳转用户
    @Override
    public void onClick(View widget) {
        Log.d("span", "跳到我的空间去");
        Intent intent = new Intent(context, BusinessCircleActivity.class);
        intent.putExtra("circle_type", BusinessCircleActivity.CIRCLE_TYPE_USER);
        intent.putExtra("userId", userId);
        intent.putExtra("nickName", nickName);
        context.startActivity(intent);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        if (color == -1) {
            ds.setColor(context.getResources().getColor(R.color.link_nick_name_color));// 设置文本颜色
        } else {
            ds.setColor(color);
        }

        // 去掉下划线
        ds.setUnderlineText(false);
    }

    public static void setClickableSpan(Context context, SpannableStringBuilder builder, String nickname, String userId) {
        builder.append(nickname);
        // Offsets are taken after the append. With "Hi " already in the builder and nickname
        // "Tom", last is 6 and first is 3. EXCLUSIVE_EXCLUSIVE keeps text inserted later at either
        // edge outside the span.
        int last = builder.length();
        int first = last - nickname.length();

        UserClickableSpan userClickableSpan = new UserClickableSpan(context, userId, nickname);
        builder.setSpan(userClickableSpan, first, last, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
