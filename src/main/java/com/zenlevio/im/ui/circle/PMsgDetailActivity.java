/*
 * Reads the post from the intent extra and closes at once if it is missing. The avatar opens the
 * poster's own circle space, and the play button hands the same post object to the full-screen
 * player.
 */
package com.zenlevio.im.ui.circle;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.FullPlayActivity;
import com.zenlevio.im.R;
import com.zenlevio.im.bean.circle.PublicMessage;
import com.zenlevio.im.helper.ImgHelper;
import com.zenlevio.im.ui.base.BaseActivity;

/**
 * One circle post (extra "public_message"): the poster, the text, the praise count and, for a video or voice post, playback.
 */
public class PMsgDetailActivity extends BaseActivity implements View.OnClickListener {

    private PublicMessage mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extra this is null, and the screen closes before any layout is set, so no view
        // is touched.
        mMessage = (PublicMessage) getIntent().getSerializableExtra("public_message");
        if (mMessage == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_pmsg_detail);
        hideActionBar();
        ((TextView) findViewById(R.id.center_tv)).setText(R.string.circle_detail_title);
        findViewById(R.id.more_btn).setVisibility(View.GONE);
        findViewById(R.id.back_btn).setOnClickListener(this);

        ImageView avatar = findViewById(R.id.avatar_img);
        // The avatar is loaded by the poster's user id, with the default icon as fallback.
        ImgHelper.startNetWork(mMessage.getUserId(), true, R.drawable.default_user_icon, avatar, true, true, true);
        avatar.setOnClickListener(this);
        // A post without a body shows an empty text view instead of failing.
        String text = mMessage.getBody() == null ? null : mMessage.getBody().getText();
        ((TextView) findViewById(R.id.text_tv)).setText(text);
        ((TextView) findViewById(R.id.praise_tv)).setText(getString(R.string.circle_praise_count, mMessage.getPraise()));

        View play = findViewById(R.id.play_btn);
        play.setOnClickListener(this);
        // The play button appears only for type 3 or 4 that also has a first video value. For
        // example, a type 3 post with an empty video value still hides it.
        boolean media = (mMessage.getType() == 3 || mMessage.getType() == 4)
                && !TextUtils.isEmpty(mMessage.getFirstVideo());
        play.setVisibility(media ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_btn:
                finish();
                break;
            case R.id.avatar_img:
                // The poster's own posts.
                Intent space = new Intent(this, BusinessCircleActivity.class);
                // CIRCLE_TYPE_USER makes BusinessCircleActivity show this poster's posts, titled
                // with the nickName extra or, when that is empty, the id.
                space.putExtra("circle_type", BusinessCircleActivity.CIRCLE_TYPE_USER);
                space.putExtra("userId", mMessage.getUserId());
                space.putExtra("nickName", mMessage.getNickname());
                startActivity(space);
                break;
            case R.id.play_btn:
                Intent play = new Intent(this, FullPlayActivity.class);
                // The player gets the whole post under the same key this screen was given.
                play.putExtra("public_message", mMessage);
                startActivity(play);
                break;
        }
    }
}
