/*
 * Shows the signed-in user's own enquiries as a paged, pull-to-refresh list of goods, which can be
 * filtered by category and market spinners and sorted through a dialog. The adapters are built in
 * onAttach, and the first page is requested there, before onCreateView binds the injected views to
 * those adapters. Picking a market or a sort order clears the rows and calls loadData again, which
 * reads the current sort and filter fields into the query string. loadData uses BaseFragment's
 * is_loading, no_more_data and current_page to skip overlapping requests and to move from page to
 * page.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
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
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Category;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.Market;

public class MyEnquiryFrag extends BaseFragment{

	/**
	 * Created in onAttach rather than onCreateView, so it already holds its rows when the list
	 * view is created and binds to it.
	 */
	private EnquiryIndexAdapter adapter;

	@ViewInject(R.id.category)
	Spinner category;
	@ViewInject(R.id.market)
	Spinner market;

	/**
	 * Both spinner adapters start empty. The category adapter is filled by loadCategory, and the
	 * market adapter is rebuilt each time a category is selected.
	 */
	private ArrayAdapter<Category> categoryAdapter;
	private ArrayAdapter<Market> marketAdapter;
	
	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;
	@ViewInject(R.id.list_empty)
	View list_empty;
	
	/**
	 * Sent as the sort_by query parameter exactly as stored; the sort dialog switches it between
	 * two fixed values.
	 */
	protected String sort_by = "t.id desc";
	/**
	 * Zero means no category filter, because loadData only adds category_id when this is above
	 * zero.
	 */
	protected long selectedCategoryId = 0;
	/**
	 * Zero also means all markets. The synthetic first market entry has id 0, so choosing it
	 * leaves market_id out of the query.
	 */
	private long selectedMarketId = 0;
	
	@ViewInject(R.id.top_menu)
	LinearLayout top_menu;

	@Override
	public String getTitle(){
		return str(R.string.title_my_enquiry_index);
	}

	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		// onAttach runs before onCreateView, so these adapters must exist here for the spinners to
		// bind to them.
		categoryAdapter = new ArrayAdapter<Category>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<Category>());
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		marketAdapter = new ArrayAdapter<Market>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<Market>());
		marketAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter = new EnquiryIndexAdapter(activity, R.layout.frag_my_enquiry_index_row);

		// Requests the first page straight away. Its callbacks call listView.onRefreshComplete, so
		// they depend on the views having been injected by the time a response arrives.
		loadData();

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater){
		// Cleared before inflating, so the options menu holds only this fragment's items and not
		// any left from earlier.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.my_enquiry, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){

		switch(item.getItemId()){
		case R.id.action_add:
			show(new EnquiryAddFrag(), true);
			break;
		}

		// Returns false even after handling action_add, so the selection is still offered to other
		// handlers.
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState){

		View viewRoot = inflater.inflate(R.layout.frag_enquiry_index, container, false);

		ViewUtils.inject(this, viewRoot);
		
		// The shared layout's top menu is hidden on this screen.
		top_menu.setVisibility(View.GONE);

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(getOnRefreshListener());
		listView.setOnScrollListener(getOnScrollListener());

		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		list_empty = viewRoot.findViewById(R.id.list_empty);

		category.setAdapter(categoryAdapter);
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id){

				// Only the id is stored here and no reload starts; the list is reloaded from the
				// market listener's selection handler.
				selectedCategoryId = categoryAdapter.getItem(position).getId();

				// Rebuild the market list for the chosen category, led by an "all markets" entry
				marketAdapter.clear();
				Category category = categoryAdapter.getItem(position);

				// Its id of 0 matches the no-filter value of selectedMarketId, so choosing it
				// drops market_id from the next request.
				Market market = new Market();
				market.setId(0);
				market.setName(str(R.string.all_market));
				marketAdapter.add(market);

				for(Market row : category.getMarkets()){
					marketAdapter.add(row);
				}

				marketAdapter.notifyDataSetChanged();

			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0){

			}
		});

		market.setAdapter(marketAdapter);
		market.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id){
				// Guards getItem, which would fail on an empty adapter.
				if(!marketAdapter.isEmpty()){
					selectedMarketId = marketAdapter.getItem(position).getId();
					// Cleared first so the filtered results replace the old rows instead of being
					// appended to them.
					clearData();
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent){

			}
		});

		setHasOptionsMenu(true);

		return viewRoot;
	}

	@Override
	public void onStart(){
		super.onStart();
	}

	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position, long id){

		// id comes from getItemId, which means it is the Goods id of the tapped row.
		show(MyEnquiryDetailFrag.newInstance(getActivity(), id));

	}

	@OnClick(R.id.sort)
	public void onSortClick(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(R.array.enquiry_sort_by_array, new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which){
				// which is the index into enquiry_sort_by_array: 0 sorts by t.id descending and 1
				// by enquiry.end_time descending. Any other index does nothing.
				switch(which){
				case 0:
					sort_by = "t.id desc";
					clearData();
					loadData();
					break;
				case 1:
					sort_by = "enquiry.end_time desc";
					clearData();
					loadData();
					break;
				}
			}
		});
		builder.setTitle(R.string.sort);
		builder.create().show();
	}

	@Override
	public void updateView(){

	}
	
	@Override
	public void clearData(){
		super.clearData();
		// data is the list the adapter reads from, so clearing it and notifying redraws the list
		// empty.
		adapter.data.clear();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Loads the spinner categories from /category/list. Failures are ignored, and the adapter is
	 * only cleared once a response arrives, so a failed request keeps the old entries.
	 */
	public void loadCategory(){

		HttpUtils http = getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/category/list"), new RequestCallBack<String>(){

			@Override
			public void onStart(){

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading){

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo){

				try{
					categoryAdapter.clear();
					// Each Category carries its own markets, which the category listener copies
					// into the market spinner.
					Collection<Category> arr = Category.buildDataList(responseInfo.result);
					for(Category c : arr){
						categoryAdapter.add(c);
					}
					categoryAdapter.notifyDataSetChanged();
					marketAdapter.notifyDataSetChanged();
					loading = null;
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg){
			}
		});

	}

	@Override
	public void loadData(){

		// Drops the call while a request is in flight or after paging has ended, so refresh and
		// scroll events cannot stack duplicate page requests.
		if(is_loading || no_more_data){
			return;
		}

		is_loading = true;

		super.loadData();

		RequestParams params = getBaseParams();
		params.addQueryStringParameter("page", "" + current_page);
		params.addQueryStringParameter("sort_by", "" + sort_by);
		// Limits results to the current user's enquiries, so app().user() must be set before any
		// load.
		params.addQueryStringParameter("user_id", "" + app().user().getId());
		
		if (selectedCategoryId>0) {
			params.addQueryStringParameter("category_id", "" + selectedCategoryId);
		}
		if (selectedMarketId>0) {
			params.addQueryStringParameter("market_id", "" + selectedMarketId);
		}

		HttpUtils http = getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/enquiry/list"), params, new RequestCallBack<String>(){

			@Override
			public void onStart(){

			}

			@Override
			public void onLoading(long total, long current, boolean isUploading){
			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo){

				listView.onRefreshComplete();

				try{
					// The success flag is checked first, and then the arr field is mapped to Goods
					// objects with fastjson.
					BaseModel.Response response = Goods.parseJSONArray(responseInfo.result);

					if(response.success){
						BaseModel.Response arrResponse = Goods.parseJSONArray(responseInfo.result);

						List<Goods> arr = JSON.parseArray(arrResponse.arr.toString(), Goods.class);
						adapter.data.addAll(arr);
						adapter.notifyDataSetChanged();

						// onLoadComplete gets the number of rows received, and nextPage moves
						// current_page on so the next call asks for the following page.
						onLoadComplete(arr.size());
						nextPage();
						loading = null;
					} else{
						// On an unsuccessful response or a parse error the page is not advanced,
						// so the next call asks for the same page again.
						onLoadComplete();
					}
				} catch(Exception e){
					onLoadComplete();
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg){

				// The pull-to-refresh indicator is stopped on failure as well as on success.
				listView.onRefreshComplete();
				onLoadComplete();

			}
		});
	}

	/**
	 * Backs the list with a growing list of Goods; each row's Goods id is reported as its item id.
	 */
	public class EnquiryIndexAdapter extends BaseAdapter{

		public BitmapUtils bitmapUtils;
		public LayoutInflater mInflater;
		public int resource;
		public ArrayList<Goods> data;

		public EnquiryIndexAdapter(Context context, int resource){
			bitmapUtils = new BitmapUtils(context);
			mInflater = LayoutInflater.from(context);
			data = new ArrayList<Goods>();
			this.resource = resource;
		}

		@Override
		public int getCount(){
			return data.size();
		}

		@Override
		public Object getItem(int position){
			return data.get(position);
		}

		@Override
		public long getItemId(int position){
			Goods model = data.get(position);
			return model.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent){

			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; otherwise its holder
			// comes back from the view tag.
			if(convertView == null){

				holder = new ViewHolder();

				convertView = mInflater.inflate(resource, null);

				convertView.setTag(holder);

			} else{

				holder = (ViewHolder)convertView.getTag();
			}

			try{

				Goods model = data.get(position);

				// The holder fields are looked up again on every call, so reused and new rows are
				// filled the same way.
				holder.goodsImageView = (ImageView)convertView.findViewById(R.id.goodsImageView);

				// An empty thumbnail URL shows the placeholder; otherwise BitmapUtils loads the
				// image into the view.
				if(model.getThumb_url().isEmpty()){
					holder.goodsImageView.setImageResource((R.drawable.placeholder));
				} else{
					bitmapUtils.display(holder.goodsImageView, "" + model.getThumb_url());
				}

				holder.user_name = (TextView)convertView.findViewById(R.id.user_name);
				holder.user_name.setText(model.getUser_name());

				// The label defaults to personal. If the enquiring user's store_id is above 0, the
				// store category name is used instead. For example, store_id 0 gives the personal
				// label, then " - ", then province and city names joined with no space.
				String category = str(R.string.personal);
				if(model.getEnquiry().getUser().getStore_id()>0){
					category = model.getEnquiry().getUser().getStore().getStoreCategory().getName();
				}
				holder.type = (TextView)convertView.findViewById(R.id.type);
				holder.type.setText(category + " - "
						+ model.getEnquiry().getUser().getProvince().getRegion_name() + model.getEnquiry().getUser().getCity().getRegion_name());

				holder.goods_name = (TextView)convertView.findViewById(R.id.goods_name);
				holder.goods_name.setText("" + model.getGoods_name());

				holder.qty = (TextView)convertView.findViewById(R.id.qty);
				holder.qty.setText("" + model.getQty() + model.getUnit());

				holder.desc = (TextView)convertView.findViewById(R.id.desc);
				holder.desc.setText("" + model.getDesc());

				holder.qtn_amount = (TextView)convertView.findViewById(R.id.qtn_amount);
				holder.qtn_amount.setText(getString(R.string.qtn_amount, model.getQtn_amount()));
				// Quotation count text is dark green when at least one quotation exists and gray
				// when the count is 0.
				holder.qtn_amount.setTextColor(getResources().getColor(model.getQtn_amount() > 0 ? R.color.dark_green : R.color.grayAA));

				holder.time_left = (TextView)convertView.findViewById(R.id.time_left);
				holder.time_left.setText(model.getTimeLeft(getActivity()));

				holder.time_remain = (TextView)convertView.findViewById(R.id.time_remain);
				holder.time_remain.setText(model.getTimeRemain(getActivity()));

				// Remaining time is grayed out when the enquiry has expired, the goods were
				// cancelled, or they are not approved.
				if(model.getEnquiry().getIs_expired() || model.getIs_cancel() || !model.getIs_approved()){
					holder.time_remain.setTextColor(getResources().getColor(R.color.gray90));
				} else{
					holder.time_remain.setTextColor(getResources().getColor(R.color.text1));
				}

				holder.price = (TextView)convertView.findViewById(R.id.price);
				
				// The price appears only when positive, formatted to two decimals after the
				// dollar_sign string, so 12.5 shows as that sign followed by 12.50. Otherwise it
				// is hidden and cleared.
				if(model.getQtn().getPrice() > 0){
					holder.price.setVisibility(View.VISIBLE);
					holder.price.setText(str(R.string.dollar_sign) + String.format("%.2f", model.getQtn().getPrice()));
				} else{
					holder.price.setVisibility(View.GONE);
					holder.price.setText("");
				}

			} catch(Exception e){

				e.printStackTrace();
			}

			return convertView;
		}

		/**
		 * Holds the row's views; it is stored as the row view's tag so getView can get it back on
		 * reuse.
		 */
		class ViewHolder{

			public ImageView goodsImageView;

			public TextView user_name;

			public TextView type;

			public TextView goods_name;

			public TextView qty;

			public TextView desc;

			public TextView price;
			
			public TextView qtn_amount;

			public TextView time_left;

			public TextView time_remain;
		}

	}

}
