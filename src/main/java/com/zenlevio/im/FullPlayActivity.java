/*
 * Plays one video full screen, taken from the PublicMessage passed in the intent under
 * "public_message". onCreate makes the window full screen and lets it draw past the system bars,
 * adds a FullScreenVideoView to the root layout in code, and then reads the extra. If the extra is
 * missing, the activity finishes before initView runs. Otherwise initView attaches a
 * MediaController, sets the message's first video as the path and starts playback.
 */
package com.zenlevio.im;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.RelativeLayout;

import com.zenlevio.im.bean.circle.PublicMessage;
import com.zenlevio.im.view.FullScreenVideoView;

public class FullPlayActivity extends Activity {
    FullScreenVideoView video;
    PublicMessage mPublicMessage;
    private RelativeLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Master.getInstance().addAty(this);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.activity_full_play);
        rootView = (RelativeLayout) findViewById(R.id.root);
        video = new FullScreenVideoView(this);
        rootView.addView(video);
        mPublicMessage = (PublicMessage) getIntent().getSerializableExtra("public_message");
        // The view is already added at this point, so a missing message closes an activity that
        // shows only the empty player.
        if (mPublicMessage == null) {
            finish();
            return;
        }
        Master.getInstance().addAty(this);
        initView();
    }

    private void initView() {
        // Only message types 3 and 4 keep the screen awake during playback; other types let it dim
        // as usual.
        if (mPublicMessage.getType() == 3
                || mPublicMessage.getType() == 4) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        video.setMediaController(new MediaController(this));
        video.setVideoPath(mPublicMessage.getFirstVideo());
        video.start();
    }
}
