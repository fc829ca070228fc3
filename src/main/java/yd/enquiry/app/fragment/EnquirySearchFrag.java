/*
 * Shows paged enquiry search results for a keyword passed in the arguments, filtered by category,
 * market and sort spinners. Each spinner change stores the selected filter in an inherited
 * selection field, empties the list through clearData and calls loadData. loadData sends a GET to
 * /enquiry/list with the current page and the filters, then appends the returned goods to the
 * shared adapter and moves to the next page. A request counter lets only the newest request's
 * callback touch the list, so results for a filter that has since changed are discarded.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;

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

import java.util.Iterator;
import java.util.List;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Category;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.Market;

public class EnquirySearchFrag extends EnquiryIndexFrag {

	@ViewInject(R.id.top_menu)
	View top_menu;
	
	@ViewInject(R.id.category)
	Spinner category;
	
	@ViewInject(R.id.sort)
	Spinner sort;
			
	@ViewInject(R.id.market)
	Spinner market;
	
	@ViewInject(R.id.search)
	Button search;
	
	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;
	
	/**
	 * The keyword goes into the arguments bundle, where loadData reads it on every request; the
	 * superclass factory builds the instance from the class name, hence the cast.
	 */
	public static EnquirySearchFrag newInstance(Context context, String keyword)
	{
		Bundle args = new Bundle();
		args.putString("keyword", keyword);
		
		return (EnquirySearchFrag) newInstance(context, EnquirySearchFrag.class.getName(), args);
	}
	
	@Override
	public String getTitle()
	{
		return str(R.string.title_enquiry_search);
	}
	
	// 当Fragment与Activity发生关联时调用
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		// Clearing after the superclass call removes whatever it added, so this screen shows no
		// option items.
		menu.clear();
	}
	
	// 创建该Fragment的视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View viewRoot = inflater.inflate(R.layout.frag_enquiry_index, container, false);

        ViewUtils.inject(this, viewRoot);

		loading = viewRoot.findViewById(R.id.loading);
        content = viewRoot.findViewById(R.id.content);

		// The adapter and the refresh and scroll listeners come from EnquiryIndexFrag, so
		// pull-to-refresh and load-on-scroll follow its rules.
		listView.setAdapter(adapter);
        listView.setEmptyView(viewRoot.findViewById(R.id.list_empty));
		listView.setOnRefreshListener(getOnRefreshListener());
		listView.setOnScrollListener(getOnScrollListener());
		
		loading = viewRoot.findViewById(R.id.loading);		
		
		category.setAdapter(categoryAdapter);
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

				// Picking a category rebuilds the market list from that category's markets, goes
				// back to "all markets" and reloads the results from page 1.
				selectedCategoryId = categoryAdapter.getItem(position).getId();
				
				marketAdapter.clear();
				// This local shadows the category spinner field, and the local market below
				// shadows the market spinner, which is why the spinner is reached through
				// EnquirySearchFrag.this.market.
				Category category = categoryAdapter.getItem(position);			
				Iterator<Market> iterator = category.getMarkets().iterator();
				
				// "all markets" entry always comes first
				Market market = new Market();
				// Id 0 marks the all-markets entry; loadData leaves out market_id when the id is
				// not positive, so choosing this entry sends no market filter.
				market.setId(0L);
				market.setName(str(R.string.all_market));
				marketAdapter.add(market);
				
				while(iterator.hasNext()) {
					marketAdapter.add(iterator.next());
				}
				marketAdapter.notifyDataSetChanged();				
				selectedMarketId = 0;
				EnquirySearchFrag.this.market.setSelection(0);
				clearData();
				loadData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		market.setAdapter(marketAdapter);
		market.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Selection events that arrive while the adapter has no entries, before any
				// category has filled it, are ignored.
				if(!marketAdapter.isEmpty()) {
					selectedMarketId = marketAdapter.getItem(position).getId();		
					clearData();
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});		
		
		sort.setAdapter(sortAdapter);
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				
				// A sort change is applied only once a category selection has filled the market
				// list; until then the chosen sort value is not read.
				if(!marketAdapter.isEmpty()) {
					selectedSortBy = sortAdapter.getItem(position).getValue();
					clearData();
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});		

		setHasOptionsMenu(true);
		
		return viewRoot;
	}
	
	// 当Fragment所在的Activity被启动完成后调用
	@Override
	public void onStart()
	{
		super.onStart();
	}	
	
	@Override
	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row id from the list is handed to the detail screen.
		show(EnquiryDetailFrag.newInstance(getActivity(), id));
	}	
	
	@Override
	public void updateView()
	{
		
	}
	
	@Override
	public void clearData() {
		
		super.clearData();
		// Besides the superclass reset, the goods already shown are dropped, so the next response
		// does not append to the previous filter's results.
		adapter.data.clear();
	}
	
	@Override
	public void loadData() {
		
		// Allows one request at a time and stops once the last page has been reached. A filter
		// change clears is_loading in clearData, and the older response is dropped.
		if(is_loading || no_more_data) {
			return;
		}		
		
		is_loading = true;
		
		super.loadData();
		
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("page", current_page + "");
		params.addQueryStringParameter("sort_by", selectedSortBy + "");
		String keyword = getArguments().getString("keyword");
		params.addQueryStringParameter("keyword", keyword + "");
		
		// Zero, which is the all-entries id, or a negative id leaves the parameter out, so no
		// filter on that field is sent.
		if(selectedCategoryId > 0) {
			params.addQueryStringParameter("category_id", selectedCategoryId + "");
		}
		if(selectedMarketId > 0) {
			params.addQueryStringParameter("market_id", selectedMarketId + "");
		}
		
		HttpUtils http = getBaseHttpUtils();
		// Each request takes a new number, and the callbacks compare it with last_request; if
		// request 3 is still pending when a filter change sends request 4, the late reply to 3 is
		// ignored.
		final int request = ++last_request;
		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/enquiry/list"), params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {}
			@Override
			public void onStart() {	}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				if(request != last_request) {
					return;
				}
				sLog(responseInfo.result);
				
				try {
					BaseModel.Response response = Goods.parseJSONArray(responseInfo.result);
					
					// The array in the response is converted to Goods objects with fastjson.
					List<Goods> arr = JSON.parseArray(response.arr.toString(), Goods.class);
					
					listView.onRefreshComplete();
									
					adapter.data.addAll(arr);
					adapter.notifyDataSetChanged();				
					
			        // This page's item count goes to onLoadComplete before nextPage moves
			        // current_page on for the next scroll load.
			        onLoadComplete(arr.size());
			        nextPage();
			        
					loading = null;
				}
				catch(Exception e) {
					e.printStackTrace();				
					// A parse error still ends the refresh animation and the load state, but it
					// appends nothing and leaves the page number unchanged.
					listView.onRefreshComplete();
					onLoadComplete();
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
				if(request != last_request) {
					return;
				}
				listView.onRefreshComplete();
				onLoadComplete();
			}});
	}   
}
