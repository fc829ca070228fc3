/*
 * Builds a ViewPager in code and uses it as the whole content. Each page is a new ImageView whose
 * bitmap the shared BitmapUtils loads from the url at that position, and the pager removes pages
 * from the container when it drops them.
 */
package yd.enquiry.app;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lidroid.xutils.BitmapUtils;

import java.util.ArrayList;

/**
 * Shows the image urls of the extra "images" one at a time, swipeable, from "selected_idx".
 */
public class GoodsImageViewActivity extends ActionBarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extra must be present, because getCount calls size on this list.
        final ArrayList<String> images = getIntent().getStringArrayListExtra("images");
        // One instance serves every page.
        final BitmapUtils bitmapUtils = new BitmapUtils(this);

        ViewPager pager = new ViewPager(this);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // A page is identified by the ImageView itself, the object that instantiateItem
                // returns.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(GoodsImageViewActivity.this);
                bitmapUtils.display(imageView, images.get(position));
                container.addView(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // Without this removal, pages the pager discards would stay attached to the
                // container.
                container.removeView((View) object);
            }
        });
        // Set after setAdapter so the pager knows the page count; without the extra it opens on
        // the first image.
        pager.setCurrentItem(getIntent().getIntExtra("selected_idx", 0));
        setContentView(pager);
    }
}
