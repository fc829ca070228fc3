/*
 * Shows a paged list of delivery requests that can be filtered by car type and car region, and
 * opens a detail screen when a row is tapped. In onAttach the filter options are fetched, and
 * their answer fills two spinner adapters. Each spinner selection resets the list through
 * clearData and then calls loadData. Scrolling to the bottom also calls loadData, which requests
 * the next page and appends it to DeliveryIndexAdapter's rows. A counter is incremented on every
 * clear and copied into each page request, so answers that arrive after a reset are ignored.
 */
package yd.enquiry.app.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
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
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Spinner;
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

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.CarRegion;
import yd.enquiry.app.model.CarType;
import yd.enquiry.app.model.Delivery;
import yd.enquiry.app.model.DeliveryOption;

/**
 * Paging state (is_loading, no_more_data, current_page) and the loading, content and list_empty
 * views are fields inherited from BaseFragment; this class reads and sets them but does not
 * declare them.
 */
public class DeliveryIndexFrag extends BaseFragment{
	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;
	
	@ViewInject(R.id.car_type)
	Spinner carType;
	
	@ViewInject(R.id.car_region)
	Spinner carRegion;
	
	@ViewInject(R.id.top_menu)
	View top_menu;
	
	/**
	 * hideTopMenu plays its animation only while this is true, and showTopMenu plays its animation
	 * only while it is false.
	 */
	boolean top_menu_visible  = true;
	
	public ArrayAdapter<CarType> carTypeAdapter;
	public ArrayAdapter<CarRegion> carRegionAdapter;
	public DeliveryIndexAdapter adapter;
	public MenuItem fav ;
	/**
	 * A value of 0 or less means no car type filter, because loadData adds car_type_id only when
	 * the id is above 0.
	 */
	public long selectedCarTypeId = 0;
	public long selectedCarRegionId = 0;
	// Counts the clearData calls, so a page answer that comes after one is known to be stale.
	int cleared = 0;
	/**
	 * Set from the options answer in loadDeliveryOption; it is null until that request has been
	 * parsed successfully.
	 */
	public DeliveryOption deliveryOption;
	
	@Override
	public String getTitle() {
		return str(R.string.title_delivery_index);
	}
	
	/**
	 * The adapters are built here, before any view exists, because loadDeliveryOption() starts
	 * now and its callback writes into them. It may finish before onCreateView runs. The first
	 * page is requested once the car type spinner selects its first entry.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		carTypeAdapter = new ArrayAdapter<CarType>(activity, android.R.layout.simple_spinner_item, new ArrayList<CarType>());
		carTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carRegionAdapter = new ArrayAdapter<CarRegion>(activity, android.R.layout.simple_spinner_item, new ArrayList<CarRegion>());
		carRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter = new DeliveryIndexAdapter(activity, R.layout.frag_delivery_index_row);
		loadDeliveryOption();
	};
	
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	};
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		return false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_delivery_index, container, false);
		// Injection has to run before anything else here, because listView, carType and carRegion
		// stay null until it has filled them from viewRoot.
		ViewUtils.inject(this, viewRoot);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(getOnRefreshListener());
		listView.setOnScrollListener(getOnScrollListener());
		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		list_empty = viewRoot.findViewById(R.id.list_empty);
		carType.setAdapter(carTypeAdapter);
		carRegion.setAdapter(carRegionAdapter);
		// Listeners are attached only after both adapters have been set on the spinners.
		setOptionAdapter();
		setHasOptionsMenu(true);
		return viewRoot;
	}
	

	@Override
	public void onStart() {
		super.onStart();
	}
	
	
	@TargetApi(13)
	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position, long id){
		Delivery d = adapter.data.get(position-1); // offset for the list header row
		// A tap on the user's own delivery opens MyDeliveryDetailFrag, and a tap on anyone else's
		// opens DeliveryDetailFrag. In both cases the id the list passes in is handed on.
		if( app().user().getId() == d.getUser_id() ){
			show(MyDeliveryDetailFrag.newInstance(getActivity(), id));
		}else{
			show(DeliveryDetailFrag.newInstance(getActivity(), id));
		}
	}
	
	
	@Override
	public AbsListView.OnScrollListener getOnScrollListener() {
		// The next page is requested when scrolling stops with the last row in view. For example,
		// with firstVisibleItem 10 and visibleItemCount 8, currentLastItem is 18; if
		// totalItemCount is also 18 and the state is SCROLL_STATE_IDLE, loadData runs.
		return new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// This check skips any idle event that arrives before onScroll has recorded at
				// least one visible item.
				if( mLastVisibleItemCount > 0 ){
					if (currentLastItem == currentTotalItemCount && scrollState == SCROLL_STATE_IDLE) {
						loadData();
					}
				}
			}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
            	mLastFirstVisibleItem = firstVisibleItem;
            	mLastVisibleItemCount = visibleItemCount;
            	currentTotalItemCount = totalItemCount;
            	currentLastItem = firstVisibleItem + visibleItemCount;
            }
        };
	}
	
	
	public void hideTopMenu(){
		if( top_menu_visible ){
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.move_up);
			top_menu.startAnimation(anim);
		}
	}
	
	public void showTopMenu(){
		if( !top_menu_visible ){
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.move_down);
			top_menu.startAnimation(anim);
		}
	}

	
	/**
	 * Called once the spinners exist. An empty spinner selects nothing, so a selection always
	 * maps to a filled adapter.
	 */
	public void setOptionAdapter(){
		carType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {}
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Each change of filter drops the shown rows, and any page still in flight, before
				// reloading, so results for the old filter are not appended to the new ones.
				DeliveryIndexFrag.this.selectedCarTypeId = carTypeAdapter.getItem(position).getId();
				clearData();
				loadData();
			}
		});
		
		carRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {}
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				DeliveryIndexFrag.this.selectedCarRegionId = carRegionAdapter.getItem(position).getId();
				clearData();
				loadData();
			}
		});
	}
	
	
	public void updateView(){}
	
	@Override
	public void clearData() {
		// The base class reset runs first, and then the rows owned by this fragment are emptied
		// and the list is told to redraw.
		super.clearData();
		adapter.data.clear();
		adapter.notifyDataSetChanged();
		// The answer to a page request still in flight is dropped, and the next request goes out.
		is_loading = false;
		cleared++;
	}

	public void loadDeliveryOption(){
		HttpUtils http = getBaseHttpUtils();		
		http.send(HttpRequest.HttpMethod.GET,
			    AppUrl.createUrl("/delivery/options"),
			    new RequestCallBack<String>() {
			        @Override
			        public void onStart() {
			        	
			        }

			        @Override
			        public void onLoading(long total, long current, boolean isUploading) {}

			        @Override
			        public void onSuccess(ResponseInfo<String> responseInfo) {
			        	sLog(responseInfo.result);
			        	try{
			        		// The answer is parsed in two steps: first the wrapper response, then
			        		// its obj field as a DeliveryOption.
			        		BaseModel.Response response = DeliveryOption.parseJSONObject(responseInfo.result);
			        		deliveryOption = JSON.parseObject(response.obj.toString(), DeliveryOption.class);
			        		carTypeAdapter.clear();
			        		// Each spinner gets an entry from createEmptyObject as its first item,
			        		// ahead of the server's entries. When a spinner gets items, it selects
			        		// position 0, which triggers the first page load.
			        		carTypeAdapter.add(CarType.createEmptyObject(getActivity()));
			        		ArrayList<CarType> carType = deliveryOption.getCarType();
			        		for (int i = 0; i < carType.size(); i++) {
			        			carTypeAdapter.add(carType.get(i));
							}
			        		
			        		carRegionAdapter.clear();
			        		carRegionAdapter.add(CarRegion.createEmptyObject(getActivity()));
			        		ArrayList<CarRegion> carRegion = deliveryOption.getCarRegion();
			        		for (int i = 0; i < carRegion.size(); i++) {
			        			carRegionAdapter.add(carRegion.get(i));
							}
			        		
			        		carTypeAdapter.notifyDataSetChanged();
			        		carRegionAdapter.notifyDataSetChanged();
			        		
			        	}catch(Exception e){
			        		
			        	}
			        	
			        }

			        @Override
			        public void onFailure(HttpException error, String msg) {
			        }
			});
	}
	
	@Override
	public void loadData() {
		// While a request is in flight, or once paging has ended, further calls do nothing. This
		// keeps scroll events from sending duplicate page requests; clearData lifts the guard.
		if( !is_loading && !no_more_data){
			is_loading = true;
			super.loadData();
			// The value of cleared at send time is captured here. If, for example, it is 3 when
			// the request goes out and a filter change raises cleared to 4, then both callbacks
			// return without touching the list or the refresh indicator.
			final int request = cleared;
			RequestParams params = getBaseParams();
			// The page number comes from current_page, which this class does not change itself.
			// nextPage is called after each successful page.
			params.addQueryStringParameter("page", current_page+"");
			if( selectedCarTypeId > 0 ){
				params.addQueryStringParameter("car_type_id", selectedCarTypeId+"");
			}
			if( selectedCarRegionId > 0 ){
				params.addQueryStringParameter("car_region_id", selectedCarRegionId+"");
			}
			
			HttpUtils http = getBaseHttpUtils();		
			http.send(HttpRequest.HttpMethod.GET,
				    AppUrl.createUrl("/delivery/list"),params,
				    new RequestCallBack<String>() {
				        @Override
				        public void onStart() {
				        	
				        }

				        @Override
				        public void onLoading(long total, long current, boolean isUploading) {}

				        @Override
				        public void onSuccess(ResponseInfo<String> responseInfo) {
				        	// A stale answer also skips onRefreshComplete, so the pull indicator
				        	// is left to the request that replaced it.
				        	if( request != cleared ){
				        		return;
				        	}
				        	listView.onRefreshComplete();
				        	try{
				        		BaseModel.Response response = Delivery.parseJSONArray(responseInfo.result);
				        		List<Delivery> arr = JSON.parseArray(response.arr.toString(), Delivery.class);
				        		// New rows are appended to the existing ones rather than replacing
				        		// them; only clearData empties the list.
				        		adapter.data.addAll(arr);
				        		adapter.notifyDataSetChanged();
				        		// The row count is passed to onLoadComplete before nextPage runs.
				        		onLoadComplete(arr.size());
				        		nextPage();
				        		// This check reads current_page after nextPage has already run.
				        		// The toast is shown only when the answer held no rows.
				        		if( arr.size() == 0 && current_page > 0){
				        			toast(R.string.no_more_data);
				        		}
				        	}catch(Exception e){
				        		e.printStackTrace();
				        		// A response that cannot be parsed ends the load the same way as a
				        		// network failure: onLoadComplete is called with no count, and
				        		// nothing is appended.
				        		onLoadComplete();
				        	}
				        	
				        }

				        @Override
				        public void onFailure(HttpException error, String msg) {
				        	if( request != cleared ){
				        		return;
				        	}
				        	listView.onRefreshComplete();
				        	onLoadComplete();
				        }
				});
		} 
	}
	
	
	/**
	 * Builds each list row from the Delivery at the same position in data. data is the only store
	 * of rows, and the fragment both adds to it and clears it.
	 */
	public class DeliveryIndexAdapter extends BaseAdapter {

		public LayoutInflater mInflater;
		public ArrayList<Delivery> data;

		public int resource;

		public DeliveryIndexAdapter(Context context, int resource) {
			this.mInflater = LayoutInflater.from(context);
			this.data = new ArrayList<Delivery>();
			this.resource = resource;
		}

		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			// The holder is kept on the view through its tag, but every field is still looked up
			// again with findViewById on each call.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resource, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Views are recycled, so each visibility below is set on every call. Otherwise a row
			// could show the state of whichever delivery last used the view.
			Delivery model = data.get(position);
			holder.user_name = ((TextView)convertView.findViewById(R.id.user_name));
			holder.user_name.setText(model.getUser().getName()+"");
			
			holder.delivery_from = ((TextView)convertView.findViewById(R.id.delivery_form));
			holder.delivery_from.setText(model.getDelivery_from()+"");
			holder.delivery_to = ((TextView)convertView.findViewById(R.id.delivery_to));
			holder.delivery_to.setText(model.getDelivery_to()+"");
			
			holder.car_type = ((TextView)convertView.findViewById(R.id.car_type));
			holder.car_type.setText(model.getCar_type().getName()+"");
			holder.cat_region = ((TextView)convertView.findViewById(R.id.cat_region));
			holder.cat_region.setText(model.getCar_region().getName()+"");
			
			holder.time_left = ((TextView)convertView.findViewById(R.id.time_left));
			holder.time_remain = ((TextView)convertView.findViewById(R.id.time_remain));
			holder.time_remain_end = ((TextView)convertView.findViewById(R.id.time_remain_end));
			// For an expired delivery, time_remain is hidden, time_remain_end is shown and
			// time_left shows the creation time. Otherwise, both time values are shown and
			// time_remain_end is hidden.
			if( model.getIs_expired() ){
				holder.time_remain.setVisibility(View.GONE);
				holder.time_remain_end.setVisibility(View.VISIBLE);
				holder.time_left.setText(model.getCreated_at());
			}else{
				holder.time_remain.setVisibility(View.VISIBLE);
				holder.time_remain_end.setVisibility(View.GONE);
				holder.time_remain.setText(model.getTime_remain()+"");
				holder.time_left.setText(model.getTime_left()+"");
			}
			holder.col_qtn_amount = convertView.findViewById(R.id.col_qtn_amount);
			// Starts as GONE and is shown only for the current user's own delivery, or for someone
			// else's delivery whose quote price is above 0.
			holder.col_qtn_amount.setVisibility(View.GONE);
			if( model.getUser_id() == app().user().getId() ){
				holder.col_qtn_amount.setVisibility(View.VISIBLE);
			}else{
				if( model.getQtn().getPrice() > 0 ){
					holder.col_qtn_amount.setVisibility(View.VISIBLE);
				}
			}
			
			holder.qtn_amount = ((TextView)convertView.findViewById(R.id.qtn_amount));
			holder.qtn_amount.setText(getString(R.string.qtn_amount, model.getQtn_count()));
			// The count text is dark green when there is at least one quote and gray when there
			// are none.
			holder.qtn_amount.setTextColor(getResources().getColor(model.getQtn_count()>0?R.color.dark_green:R.color.grayAA));
			
			// A quote price above 0 replaces the count text with the already-quoted string, but
			// keeps the colour chosen from the count.
			if( model.getQtn().getPrice() > 0 ){
				holder.qtn_amount.setText(getString(R.string.already_quote));
			}
			return convertView;
		}

		class ViewHolder {
			public TextView user_name;
			public TextView delivery_from;
			public TextView delivery_to;
			public TextView goods_weight;
			public TextView car_type;
			public TextView cat_region;
			public TextView time_remain;
			public TextView time_left;
			public TextView qtn_amount;
			public TextView price;
			public TextView time_remain_end;
			public View col_qtn_amount;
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
			// The Delivery's own id is returned here, and the list passes it as the id argument to
			// itemClick. A position outside data throws, as ArrayList.get does.
			Delivery model = data.get(position);
			return model.getId();
		}

	}

}
