/*
 * Shows a swipeable set of three guide pages with a row of dots and a sliding cursor dot, then
 * opens the login screen. init looks up the views, builds the dots and the pager, and registers a
 * page listener that drives both the cursor animation and the handler. Reaching the last page
 * posts a delayed message that reveals the start button. Leaving the last page, or tapping that
 * button, sends the message that opens LoginActivity and finishes this activity. curPos is state
 * shared by the listener and moveCursorTo, and it holds the previously selected page index until
 * the listener updates it.
 */
package com.zenlevio.im.ui.welcome;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.account.LoginActivity;
import com.zenlevio.im.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Guide pages shown before the login screen
 */
public class GuideActivity extends BaseActivity {
    /**
     * Message codes for handler: one for reaching the last page, one for leaving it to go to
     * login.
     */
    private static final int TO_THE_END = 0;
    private static final int LEAVE_FROM_END = 1;

    private ViewPager pager;

    private ImageView curDot;

    private LinearLayout dotContain;

    private ImageView start;
    /**
     * Width in pixels of the cursor dot, refreshed before each draw; moveCursorTo multiplies page
     * indexes by it.
     */
    private int offset;
    /**
     * Its length (3) sets the number of dots and the modulus for page indexes, so it has to match
     * the three inflated guide layouts.
     */
    private int[] ids = {R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3};

    private List<View> guides = new ArrayList<>();
    /**
     * Index of the page selected before the current one; moveCursorTo and the leave check both
     * read it before it is updated.
     */
    private int curPos = 0;



    /**
     * Created along with the activity, so it uses that thread's looper and the view changes and
     * navigation run on the UI thread.
     */
    Handler handler =new Handler(){
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==TO_THE_END){
                start.setVisibility(View.VISIBLE);
            }else if (msg.what==LEAVE_FROM_END){
                start.setVisibility(View.GONE);
                openActivity(LoginActivity.class);
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes ahead of the
        // layout inflation below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide);
        hideActionBar();
        init();
        Master.getInstance().addAty(this);
    }

    private ImageView buildImageView(int resId) {
        ImageView img = new ImageView(this);
        img.setImageResource(resId);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        img.setLayoutParams(params);
        img.setScaleType(ImageView.ScaleType.FIT_XY);
        return img;
    }

    private void init() {
        getView();
        initDot();

        View imageView1 = getLayoutInflater().inflate(R.layout.guide_item1,null);
        View imageView2 = getLayoutInflater().inflate(R.layout.guide_item2,null);
        View imageView3 = getLayoutInflater().inflate(R.layout.guide_item3,null);


        guides.clear();
        guides.add(imageView1);
        guides.add(imageView2);
        guides.add(imageView3);
        for (int i = 0; i < ids.length; i++) {
            buildImageView(ids[i]);
        }
        System.out.println("guild_size=" + guides.size());
        // The dot's width is unknown until layout, so it is captured in a pre-draw pass; returning
        // true lets drawing go ahead.
        curDot.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                offset = curDot.getWidth();
                return true;
            }
        });

        GuidePagerAdapter adapter = new GuidePagerAdapter(guides);
        pager.setAdapter(adapter);
        pager.clearAnimation();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int positon) {
                // The adapter reports 60 positions, so the raw position is folded back to 0..2;
                // e.g. position 4 gives index 1.
                int index = positon % ids.length;
                moveCursorTo(index);
                // Example: from index 2, selecting position 3 gives index 0 with curPos 2, so
                // login opens; swiping back from 2 to 1 also opens it.
                if (index == ids.length - 1) {
                    handler.sendEmptyMessageDelayed(TO_THE_END, 500);
                } else if (curPos == ids.length - 1) {
                    handler.sendEmptyMessage(LEAVE_FROM_END);
                }
                // Updated only after moveCursorTo and the check above, because both need the old
                // index.
                curPos = index;
                super.onPageSelected(positon);
            }
        });
    }


    private void getView() {
        dotContain = (LinearLayout) findViewById(R.id.dot_contain);
        pager = (ViewPager) findViewById(R.id.contentPager);
        curDot = (ImageView) findViewById(R.id.cur_dot);
        start = (ImageView) findViewById(R.id.open);
        start.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handler.sendEmptyMessage(LEAVE_FROM_END);
            }
        });
    }

    /**
     * Adds one dot per entry in ids, each with weight 1 so the dots split the container width
     * evenly; returns false and adds nothing when ids is empty.
     */
    private boolean initDot() {
        if (ids.length > 0) {
            for (int i = 0; i < ids.length; i++) {
                ImageView dot = new ImageView(this);
                dot.setImageResource(R.drawable.dot1_w);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                dot.setLayoutParams(lp);
                dotContain.addView(dot);
            }
            return true;
        }
        return false;
    }

    private void moveCursorTo(int toPosition) {
        AnimationSet animationSet = new AnimationSet(true);
        // Slides from the old index to the new one in steps of offset; e.g. with offset 20, moving
        // from 0 to 2 goes from x=0 to x=40.
        TranslateAnimation animation = new TranslateAnimation(curPos * offset, toPosition * offset, 0, 0);

        animationSet.addAnimation(animation);
        animationSet.setDuration(300);
        // Keeps the dot at its end position, since a view animation does not move the view itself.
        animationSet.setFillAfter(true);
        curDot.startAnimation(animationSet);
    }

    /**
     * Cycles the three guide views over getCount positions by taking each position modulo the list
     * size.
     */
    class GuidePagerAdapter extends PagerAdapter {

        private List<View> views;

        public GuidePagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(views.get(position % views.size()));
        }

        @Override
        public int getCount() {
            // Twenty times the view count, which is 60 for three views, so the pager can keep
            // swiping past the last page.
            return views.size() * 20;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            Log.e("tag","instantiateItem = "+position);
            ((ViewPager) container).addView(views.get(position % views.size()), 0);
            // The view itself is the key object, which is what isViewFromObject compares by
            // identity.
            return views.get(position % views.size());
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(View container) {
        }

    }

}
