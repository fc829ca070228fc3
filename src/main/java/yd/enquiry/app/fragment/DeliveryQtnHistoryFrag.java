/*
 * Loads a paged list of deliveries from "/delivery/myqtn" and shows them in a pull-to-refresh
 * list. loadData fetches the page named by the inherited current_page and appends the parsed
 * Delivery rows to the adapter's list. It then advances the page, while is_loading and
 * no_more_data block overlapping or needless requests. The scroll listener records the visible
 * window on every scroll and calls loadData again once scrolling stops with the last row in view.
 * Tapping a row opens DeliveryDetailFrag for the id that getItemId takes from that row's Delivery.
 */
package yd.enquiry.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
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

import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Delivery;
import yd.enquiry.app.model.DeliveryOption;

public class DeliveryQtnHistoryFrag extends BaseFragment {

	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;

	@ViewInject(R.id.top_menu)
	View top_menu;
	/**
	 * Read by hideTopMenu and showTopMenu to decide whether their animation may start.
	 */
	boolean top_menu_visible = true;

	public DeliveryIndexAdapter adapter;

	public long selectedCarTypeId = 0;
	public long selectedCarRegionId = 0;
	public DeliveryOption deliveryOption;

	@Override
	public String getTitle() {
		return str(R.string.slide_my_qtn);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The adapter is built here rather than in onCreateView so that loadData, started right
		// after, has a list to append to; onCreateView later binds this same adapter.
		adapter = new DeliveryIndexAdapter(activity,
				R.layout.frag_delivery_index_row);
		loadData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu,inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning false leaves every menu item for other handlers to process.
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_delivery_qtn_index,
				container, false);
		// Fills the @ViewInject fields and binds the @OnItemClick handler; listView is null until
		// this runs, so it must come before the calls below.
		ViewUtils.inject(this, viewRoot);

		// These fields are not declared here; they are set from this layout for the inherited
		// loading logic.
		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		list_empty = viewRoot.findViewById(R.id.list_empty); 

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(getOnRefreshListener());
		listView.setOnScrollListener(getOnScrollListener());
		// Without this flag the fragment's onCreateOptionsMenu is not called.
		setHasOptionsMenu(true);
		return viewRoot;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		((MainActivity) getActivity()).updatePageTitle();
	}

	@OnItemClick(R.id.list_view)
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// id is what getItemId returned, the Delivery id rather than the row position.
		show(DeliveryDetailFrag.newInstance(getActivity(), id));
	}

	@Override
	public AbsListView.OnScrollListener getOnScrollListener() {
		AbsListView.OnScrollListener osl = new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// The count stays 0 until onScroll has run once, so nothing loads before the list
				// has been measured.
				if (mLastVisibleItemCount > 0) {
					// Determine if the last item is visible.
					final int lastItem = currentLastItem;

					// currentLastItem is first plus visible; with first 10, visible 5 and total 15
					// it equals the total, so the last row is showing.
					if (lastItem == currentTotalItemCount) {
						if (scrollState == SCROLL_STATE_IDLE) {
							// now you have reached the end AND scrolling has
							// stopped
							loadData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// These branches only log direction: they compare the first visible index, then
				// the visible count when that index is unchanged.
				if (mLastFirstVisibleItem > firstVisibleItem) {
					sLog("scrolling up");
				} else if (mLastFirstVisibleItem < firstVisibleItem) {
					sLog("scrolling down");
				} else if (mLastVisibleItemCount < visibleItemCount) {
					sLog("scrolling down");
				} else if (mLastVisibleItemCount > visibleItemCount) {
					sLog("scrolling up");
				}
				// Saved for onScrollStateChanged, which gets no item counts of its own.
				mLastFirstVisibleItem = firstVisibleItem;
				mLastVisibleItemCount = visibleItemCount;
				currentTotalItemCount = totalItemCount;
				currentLastItem = firstVisibleItem + visibleItemCount;
			}
		};
		return osl;
	}

	public void hideTopMenu() {
		if (top_menu_visible) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.move_up);
			top_menu.startAnimation(anim);
		}
	}

	public void showTopMenu() {
		if (!top_menu_visible) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.move_down);
			top_menu.startAnimation(anim);
		}
	}

	@Override
	public void updateView() {
	}

	@Override
	public void clearData() {
		super.clearData();
		// Drops loaded rows after the base reset; notifyDataSetChanged is not called here.
		adapter.data.clear();
	}

	@Override
	public void loadData() {
		// Scroll-end and attach can both call this, so a request in flight or an exhausted list
		// makes it return at once.
		if (is_loading || no_more_data)
			return;

		is_loading = true;

		super.loadData();

		RequestParams params = getBaseParams();
		// The page counter is only advanced by nextPage after a successful parse, so a failed page
		// is asked for again on the next call.
		params.addQueryStringParameter("page", "" + current_page);
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/delivery/myqtn"), params,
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
						sLog("result:" + responseInfo.result);
						try {
							// Called before parsing so the pull indicator stops even when the
							// parse below throws.
							listView.onRefreshComplete();
							BaseModel.Response response = Delivery
									.parseJSONArray(responseInfo.result);

							// The parsed array is serialised back to text and parsed again with
							// fastjson into Delivery objects.
							List<Delivery> arr = JSON.parseArray(
									response.arr.toString(), Delivery.class);
							// Rows are appended, so pages add up; only clearData empties the list.
							adapter.data.addAll(arr);
							adapter.notifyDataSetChanged();

							// onLoadComplete receives the number of rows in this page. If parsing
							// throws, neither it nor nextPage is reached; the catch ends the load.
							onLoadComplete(arr.size());
							nextPage();
							loading = null;
						} catch (Exception e) {
							e.printStackTrace();
							onLoadComplete();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// No nextPage here, so the same page is requested again on the next call.
						listView.onRefreshComplete();
						onLoadComplete();
					}
				});
	}

	/**
	 * Backs the list with data, which loadData fills page by page; positions index straight into
	 * it.
	 */
	public class DeliveryIndexAdapter extends BaseAdapter {

		public LayoutInflater mInflater;
		public ArrayList<Delivery> data;
		public int resource = 0;

		public DeliveryIndexAdapter(Context context, int resource) {
			mInflater = LayoutInflater.from(context);
			data = new ArrayList<Delivery>();
			this.resource = resource;
		}

		class ViewHolder {
			public TextView user_name;
			public TextView delivery_from;
			public TextView delivery_to;
			public TextView car_type;
			public TextView cat_region;
			public View col_qtn_amount;
			public TextView qtn_amount;
			public TextView time_left;
			public TextView time_remain;
			public TextView goods_weight;
			public TextView price;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row keeps its holder in the tag, so one is created only when a new row is
			// inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resource, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Delivery model = data.get(position);
			holder.user_name = (TextView) convertView
					.findViewById(R.id.user_name);
			// ""+ turns a null name into the text "null", but a null user object throws here.
			holder.user_name.setText(""+model.getUser().getName());

			holder.delivery_from = (TextView) convertView
					.findViewById(R.id.delivery_form);
			holder.delivery_from.setText(""+model.getDelivery_from());

			holder.delivery_to = (TextView) convertView
					.findViewById(R.id.delivery_to);
			holder.delivery_to.setText(""+model.getDelivery_to());
			
			holder.car_type = (TextView) convertView
					.findViewById(R.id.car_type);
			holder.car_type.setText(""+model.getCar_type().getName());
			
			holder.cat_region = (TextView) convertView
					.findViewById(R.id.cat_region);
			holder.cat_region.setText(""+model.getCar_region().getName());

			holder.qtn_amount = (TextView) convertView
					.findViewById(R.id.qtn_amount);
			// A price of 0 or less shows nothing; a positive one gets the dollar_sign prefix, for
			// example 120 becomes that sign followed by 120.
			if(model.getQtn().getPrice() > 0){
				holder.qtn_amount.setText(str(R.string.dollar_sign)+model.getQtn().getPrice());
				holder.qtn_amount.setTextColor(getResources().getColor(R.color.dark_green));
			}else{
				holder.qtn_amount.setText("");
			}
			
			holder.time_left = (TextView) convertView
					.findViewById(R.id.time_left);
			// Expired rows show the creation time instead of the time left.
			if(model.getIs_expired()){
				holder.time_left.setText(model.getCreated_at());
			}else{
				holder.time_left.setText(""+model.getTime_left());
			}

			holder.time_remain = (TextView) convertView
					.findViewById(R.id.time_remain);
			// 已截止
			if( model.getTime_remain().compareTo("\u5df2\u622a\u6b62")==0 ){
				holder.time_remain.setText(""+model.getTime_remain());
				holder.time_remain.setTextColor(getResources().getColor(R.color.grayAA));
				holder.time_remain.setBackgroundColor(getResources().getColor(R.color.white));
				
			}else{
				holder.time_remain.setText(""+model.getTime_remain());
				holder.time_remain.setTextColor(getResources().getColor(R.color.white));
				// setBackground needs API 16; the @SuppressLint on getView keeps lint from
				// flagging it.
				holder.time_remain.setBackground(getResources().getDrawable(R.drawable.icon_bg_blue01));
			}
			return convertView;

		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			Delivery model = data.get(position);
			return model;
		}

		@Override
		public long getItemId(int position) {
			Delivery model = data.get(position);
			// This id is the one passed to itemClick.
			return model.getId();
		}

	}

}
