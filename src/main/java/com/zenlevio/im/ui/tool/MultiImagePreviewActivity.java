/*
 * Swipes through a list of images from the intent, opening at a requested index. A missing list
 * becomes empty, and an out-of-range index becomes 0. The pager adapter builds one ImageView per
 * page as it is needed and removes it when it is destroyed. Each page's image is loaded through
 * SingleImagePreviewActivity.displayImage, and tapping any page closes the screen. The "n / total"
 * indicator is refreshed on each page change and once after the first page is set.
 */
package com.zenlevio.im.ui.tool;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

import java.util.ArrayList;

/**
 * Pages through the images of the extra "images" (URLs or local paths), starting at "position"; a tap closes it.
 */
public class MultiImagePreviewActivity extends BaseActivity {

    /**
     * Intent keys the caller fills. Both are read only once, in onCreate.
     */
    private static final String EXTRA_IMAGES = "images";
    private static final String EXTRA_POSITION = "position";

    private ArrayList<String> mImages;
    private TextView mIndicatorTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_image_preview);
        hideActionBar();

        // The caller's "change_selected" is always false: the screen only displays the images.
        mImages = getIntent().getStringArrayListExtra(EXTRA_IMAGES);
        // Without the extra the pager has zero pages and the indicator stays blank.
        if (mImages == null) {
            mImages = new ArrayList<>();
        }
        int position = getIntent().getIntExtra(EXTRA_POSITION, 0);
        // Example: position 5 with 3 images is out of range, so the first page opens.
        if (position < 0 || position >= mImages.size()) {
            position = 0;
        }

        mIndicatorTv = findViewById(R.id.indicator_tv);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new ImagePagerAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateIndicator(position);
            }
        });
        // Moving to the current item, such as index 0, may not trigger onPageSelected, so the
        // indicator is also set directly below.
        viewPager.setCurrentItem(position);
        updateIndicator(position);
    }

    private void updateIndicator(int position) {
        // Example: 3 images at position 1 gives the arguments 2 and 3. A single image or no image
        // leaves the indicator empty.
        if (mImages.size() > 1) {
            mIndicatorTv.setText(getString(R.string.preview_indicator, position + 1, mImages.size()));
        } else {
            mIndicatorTv.setText("");
        }
    }

    private class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key is the ImageView that instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new view is made for every instantiated page, and destroyItem removes it from the
            // container.
            ImageView imageView = new ImageView(MultiImagePreviewActivity.this);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // displayImage shows the default icon for an empty entry and turns a path starting
            // with "/" into a file URI.
            SingleImagePreviewActivity.displayImage(mImages.get(position), imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
