/*
 * Pages through a list of GoodsImage entries, inflating one layout per page and loading each
 * entry's image URL into its thumbnail through BitmapUtils. The pager asks getCount for the number
 * of pages, calls instantiateItem to build and attach a page, and calls destroyItem to detach it;
 * each page's view is also its key. Tapping a thumbnail gathers every URL in data and opens
 * GoodsImageViewActivity at the tapped index.
 */
package yd.enquiry.app.Adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lidroid.xutils.BitmapUtils;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.ArrayList;

import yd.enquiry.app.GoodsImageViewActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.model.GoodsImage;

public class GoodsImageAdapter extends PagerAdapter implements IconPagerAdapter {
    private final Context context;
    private LayoutInflater inflater;

    public BitmapUtils bitmapUtils;
    /**
     * Read directly by getCount and the tap handler, so it must not be null, and later changes to
     * it show up on the next count or tap.
     */
    public ArrayList<GoodsImage> data;

    public GoodsImageAdapter(Context context, ArrayList<GoodsImage> data) {
        this.context = context;
        this.data = data;
        bitmapUtils = new BitmapUtils(context);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getIconResId(int index) {
        // Returning 0 gives no icon to any page indicator tab.
        return 0;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the inflated layout itself, so an identity comparison is enough
        // to match a page to its view.
        return view == object;
    }

    @Override
    public float getPageWidth(int position) {
        return 1;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated without a parent; it is attached at index 0 of the container a few lines below.
        RelativeLayout itemView = (RelativeLayout) inflater.inflate(R.layout.frag_enquiry_goods_image_layout, null);
        try {
            GoodsImage image = data.get(position);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.photo_thumb);
            bitmapUtils.display(imageView, "" + image.getImg_url());
            container.addView(itemView, 0);

            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Open the full-screen viewer with all image urls, starting at the tapped one
                    ArrayList<String> urls=new ArrayList<>();
                // The list is rebuilt from data each time a thumbnail is tapped, so it reflects
                // the list as it is at that moment.
                for(GoodsImage goodsImage:data)
                {
                    urls.add(goodsImage.getImg_url());
                }
                    if(urls.size()>0)
                    {
                        Intent intent=new Intent(context,GoodsImageViewActivity.class);
                        intent.putExtra("images",urls);
                        // The page index captured when this page was built, so the viewer opens on
                        // the image that was tapped.
                        intent.putExtra("selected_idx",position);
                        context.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            // On any failure the stack trace is printed and the layout is still returned, but it
            // is attached only if addView was reached.
            e.printStackTrace();
        }
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            container.removeView((View) object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
