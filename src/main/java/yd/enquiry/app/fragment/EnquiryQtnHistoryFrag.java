/*
 * Shows the signed-in user's quotation history as a paged, pull-to-refresh list in which each row
 * is a Goods item. onAttach builds the adapter and requests the first page before any view exists,
 * and onCreateView later binds the list to that adapter and attaches the base class's refresh and
 * scroll listeners. Each loadData call fetches one page of "/history/list", appends the parsed
 * Goods to adapter.data and advances the page. clearData empties the rows so a refresh can start
 * over. Tapping a row opens the enquiry detail for that row's Goods id.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Goods;

public class EnquiryQtnHistoryFrag extends BaseFragment {
    @Override
    public String getTitle() {
        return str(R.string.slide_my_qtn);
    }

    @ViewInject(R.id.list_view) PullToRefreshListView listView;
    public EnquiryIndexAdapter adapter;

    @Override
    public void onAttach(Activity _activity) {
        super.onAttach(_activity);
        // Users with identity_id 3 are switched to DeliveryQtnHistoryFrag. The method still goes
        // on to build the adapter and start a load.
        if ( app().isLogin() && (app().user().getIdentity_id() == 3) ) {
            replace(new DeliveryQtnHistoryFrag(), true);
        }

        // The adapter is created here, not in onCreateView, because the loadData call on the next
        // line appends rows to adapter.data. Without it the response callback would reach a null
        // adapter.
        adapter = new EnquiryIndexAdapter(_activity, R.layout.frag_enquiry_index_row);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_history_index, container, false);
        ViewUtils.inject(this, viewRoot); //注入view和事件

        // These base-class fields are assigned from this layout. onSuccess later drops the loading
        // reference.
        loading = viewRoot.findViewById(R.id.loading);
        content = viewRoot.findViewById(R.id.content);
        list_empty = viewRoot.findViewById(R.id.list_empty);

        listView.setAdapter(adapter);
        listView.setOnRefreshListener(getOnRefreshListener());
        listView.setOnScrollListener(getOnScrollListener());

        return viewRoot;
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @OnItemClick(R.id.list_view)
    public void itemClick(AdapterView<?> parent, View view, int position,
                             long id) {
        // The id is the one getItemId returns, which is the row's Goods id, not its list position.
        show( EnquiryDetailFrag.newInstance(getActivity(), id) );
    }

    @Override
    public void updateView() {

    }

    @Override
    public void clearData() {
        super.clearData();
        // Only the rows are cleared here. The adapter is not notified until the next successful
        // load calls notifyDataSetChanged.
        adapter.data.clear();
    }

    @Override
    public void loadData() {
        // is_loading is set before the request is sent, so a refresh or scroll that arrives while
        // a page is in flight returns here without sending a second request.
        if (is_loading || no_more_data) {
            return;
        }
        is_loading = true;
        super.loadData();

        RequestParams params = getBaseParams();
        // current_page is advanced by nextPage only after a successful page, so a failed page is
        // requested again on the next call.
        params.addQueryStringParameter("page", current_page + "" );
        params.addQueryStringParameter("tag", "1" );

        HttpUtils http = getBaseHttpUtils();

        http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/history/list"), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current,
                                          boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Stops the pull-to-refresh indicator before parsing. onFailure does the
                        // same, so the indicator stops whatever the outcome.
                        listView.onRefreshComplete();
                        try {
                            // This parse is only used to check the success flag. The rows are read
                            // from a second parse below.
                            BaseModel.Response respone = Goods.parseJSONArray(responseInfo.result);

                            sLog(responseInfo.result);

                            if (respone.success) {
                                BaseModel.Response response = Goods.parseJSONArray(
                                        responseInfo.result);
                                // The arr JSON is turned back into text and parsed by fastjson
                                // into a list of Goods.
                                List<Goods> arr = JSON.parseArray(
                                        response.arr.toString(),
                                        Goods.class);

                                adapter.data.addAll(arr);
                                adapter.notifyDataSetChanged();
                                // Passes the number of rows received, which can be 0 for an empty
                                // page.
                                onLoadComplete(arr.size());
                                nextPage();
                                loading = null;
                            } else {
                                onLoadComplete();
                            }
                        }  catch ( Exception e ) {
                            e.printStackTrace();
                            onLoadComplete();
                        }
                    }


                    @Override
                    public void onFailure(HttpException error, String msg) {
                        listView.onRefreshComplete();
                        onLoadComplete();
                    }
                });
    }//End loadData

    /**
     * Holds the rows that loadData appends. For each position it binds one Goods and its enquiry's
     * user, region, timing and quoted price into the frag_enquiry_index_row layout.
     */
    public class EnquiryIndexAdapter extends BaseAdapter {
        public ArrayList<Goods> data;
        public int resource;
        public LayoutInflater mInflater;
        public BitmapUtils bitmapUtils;

        public EnquiryIndexAdapter(Context context, int _resource) {
            bitmapUtils = new BitmapUtils(context);
            mInflater = LayoutInflater.from(context);
            data = new ArrayList<Goods>();
            resource = _resource;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // This id becomes the id argument of itemClick.
            return data.get(position).getId();
        }

        /**
         * The holder's fields are looked up again with findViewById on every getView call, not
         * once on inflation.
         */
        class ViewHolder {
            public ImageView goodsImageView;
            public TextView type;
            public View col_qtn_amount;
            public TextView qtn_amount;
            public TextView time_remain_end;
            public TextView user_name;
            public TextView goods_name;
            public TextView qty;
            public TextView desc;
            public TextView time_remain;
            public TextView time_left;
            public TextView price;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // 当convertView为空时
            if (convertView == null) {
                holder = new ViewHolder();
                //把自己设定好的item布局xml解析出来
                convertView = mInflater.inflate(resource, null);

                convertView.setTag(holder);

            }else{ //当convertView不为空的情况
                holder = (ViewHolder) convertView.getTag();
            }

            // Any exception while binding, such as a missing nested enquiry, user or store, is
            // printed. The row is then returned with only the fields set before the failure.
            try {
                Goods model = data.get(position);

                holder.goodsImageView = (ImageView) convertView.findViewById(R.id.goodsImageView);
                // An empty thumb URL shows the placeholder drawable. Otherwise BitmapUtils loads
                // the URL into the image view.
                if (model.getThumb_url().isEmpty()) {
                    holder.goodsImageView.setImageResource(R.drawable.placeholder);
                }else {
                    bitmapUtils.display(holder.goodsImageView, "" + model.getThumb_url());
                }

                holder.col_qtn_amount = convertView.findViewById(R.id.col_qtn_amount);
                // The quote-amount column is hidden in every row of this list.
                holder.col_qtn_amount.setVisibility(View.GONE);

                holder.user_name = (TextView) convertView.findViewById(R.id.user_name);
                holder.user_name.setText(model.getUser_name());

                // The category is the personal label unless the enquiry user's store_id is above
                // 0, in which case the store category name is used. For example, store_id 0 gives
                // the personal label, a " - ", then the province and city names.
                String category = str(R.string.personal);
                if (model.getEnquiry().getUser().getStore_id() > 0) {
                    category =  model.getEnquiry().getUser().getStore().getStoreCategory().getName();
                }
                holder.type = (TextView) convertView.findViewById(R.id.type);
                // The province and city names are joined with no separator between them.
                holder.type.setText(category + " - " + model.getEnquiry().getUser().getProvince().getRegion_name() + model.getEnquiry().getUser().getCity().getRegion_name());

                holder.goods_name = (TextView) convertView.findViewById(R.id.goods_name);
                holder.goods_name.setText(model.getGoods_name() + "");

                holder.qty = (TextView) convertView.findViewById(R.id.qty);
                holder.qty.setText(model.getQty() + model.getUnit());

                holder.desc = (TextView) convertView.findViewById(R.id.desc);
                holder.desc.setText(model.getDesc() + "");

                holder.time_remain = (TextView) convertView.findViewById(R.id.time_remain);
                holder.time_left = (TextView) convertView.findViewById(R.id.time_left);

                // An expired enquiry shows the expired label in gray90 and its created_at time.
                // Otherwise the remaining time is shown in text1. Both branches set the colour, so
                // a recycled row never keeps an earlier row's gray.
                if (model.getEnquiry().getIs_expired()) {
                    holder.time_remain.setText(R.string.expired);
                    holder.time_remain.setTextColor(getResources().getColor(R.color.gray90));
                    holder.time_left.setText(model.getEnquiry().getCreated_at());
                } else{
                    holder.time_remain.setText(model.getEnquiry().getTime_remain() + "");
                    holder.time_remain.setTextColor(getResources().getColor(R.color.text1));
                    holder.time_left.setText(model.getEnquiry().getTime_left() + "");
                }

                holder.price = (TextView) convertView.findViewById(R.id.price);

                holder.price.setVisibility(View.VISIBLE);
                // The price is formatted with two decimals after the currency sign, so 12.5 shows
                // as "12.50".
                holder.price.setText(str(R.string.dollar_sign) + String.format("%.2f", model.getQtn().getPrice()));

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }//End getView

    }// End Adapter

}
