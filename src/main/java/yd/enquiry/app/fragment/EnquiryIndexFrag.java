/*
 * Shows a paged list of enquiries (Goods rows) that the user filters by category and market and
 * orders by a sort option, all chosen from three spinners. onAttach builds the spinner and list
 * adapters and starts loadCategory. Filling the category spinner selects its first category; that
 * listener rebuilds the market list and calls clearData then loadData, and market or sort changes
 * do the same. Scrolling to the end of the list calls loadData for the next page. Each list
 * request is numbered through last_request, and paging and loading state (current_page,
 * is_loading, no_more_data) comes from BaseFragment.
 */
package yd.enquiry.app.fragment;

import android.annotation.SuppressLint;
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
import android.widget.ImageView;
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
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;
import java.util.List;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Category;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.Market;
import yd.enquiry.app.model.SimpleModel;

/**
 * Shares the selected filter ids and sort value between the spinner listeners, which write them,
 * and loadData, which turns them into query parameters.
 */
public class EnquiryIndexFrag extends BaseFragment {

	/**
	 * Item positions reported by this list count one leading row before the data, which itemClick
	 * offsets.
	 */
	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;
	protected EnquiryIndexAdapter adapter;

	@ViewInject(R.id.category)
	Spinner category;
	protected ArrayAdapter<Category> categoryAdapter;

	@ViewInject(R.id.market)
	Spinner market;
	protected ArrayAdapter<Market> marketAdapter;

	@ViewInject(R.id.sort)
	Spinner sort;
	protected ArrayAdapter<SimpleModel> sortAdapter;

	@ViewInject(R.id.top_menu)
	View top_menu;
	protected boolean top_menu_visible = true;

	/**
	 * Zero for either id means no filter: loadData sends category_id or market_id only when the id
	 * is above zero.
	 */
	protected long selectedCategoryId = 0;
	protected long selectedMarketId = 0;
	/**
	 * Equals the value of the first sort option added in onAttach, so the default spinner position
	 * and the first query agree.
	 */
	protected String selectedSortBy = "t.id desc";
	// Numbers the list requests; a response to any but the last one sent is dropped.
	protected int last_request = 0;

	@Override
	public String getTitle() {
		return str(R.string.title_enquiry_index);
	}

	/**
	 * Adapters are built here, before any view exists, and loadCategory's callback touches only
	 * adapters, so its response can arrive before or after onCreateView binds them to the
	 * spinners.
	 */
	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

		categoryAdapter = new ArrayAdapter<Category>(activity,
				android.R.layout.simple_spinner_item,
				new ArrayList<Category>());
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		marketAdapter = new ArrayAdapter<Market>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<Market>());
		marketAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		sortAdapter = new ArrayAdapter<SimpleModel>(activity,
				android.R.layout.simple_spinner_item,
				new ArrayList<SimpleModel>());
		sortAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter = new EnquiryIndexAdapter(activity,
				R.layout.frag_enquiry_index_row);

		// The first page is requested once the category spinner selects its first category.
		loadCategory();

		// Each option pairs a shown label with the value that loadData sends verbatim as sort_by.
		sortAdapter.add(new SimpleModel("发布时间", "t.id desc"));
		sortAdapter.add(new SimpleModel("剩余时间", "enquiry.end_time desc"));
		sortAdapter.notifyDataSetChanged();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.main, menu);
	}

	/**
	 * Returns false in every case, so the selection is never reported as consumed even after
	 * SearchFrag is shown.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_search:

			this.show(new SearchFrag());
			break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View viewRoot = inflater.inflate(R.layout.frag_enquiry_index,
				container, false);

		// Must run before any use of listView or the spinners, which the @ViewInject annotations
		// fill from viewRoot; it also wires the @OnItemClick handler.
		ViewUtils.inject(this, viewRoot);

		listView.setAdapter(adapter);
		listView.setOnRefreshListener(getOnRefreshListener());
		listView.setOnScrollListener(getOnScrollListener());
		// These are fields inherited from BaseFragment, looked up by id because they carry no
		// injection annotation here.
		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		list_empty = viewRoot.findViewById(R.id.list_empty);
		category.setAdapter(categoryAdapter);
		category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Example: picking the category at position 2 stores that category's id, and the
				// market list becomes the select-all option followed by that category's markets.
				selectedCategoryId = categoryAdapter.getItem(position).getId();
				// The market list is rebuilt with the select-all option always at position 0,
				// followed by this category's markets; the market goes back to the select-all
				// option and the list reloads from page 1.
				marketAdapter.clear();
				Category category = categoryAdapter.getItem(position);

				marketAdapter.add(Market.createSelectAllOption(parent
						.getContext()));

				marketAdapter.addAll(category.getMarkets());
				marketAdapter.notifyDataSetChanged();
				selectedMarketId = 0;
				// If this moves the market spinner, its own listener also clears and reloads; the
				// numbering in last_request then drops the earlier response.
				market.setSelection(0);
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
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// The empty check skips selections made before any markets exist.
				if (!marketAdapter.isEmpty()) {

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
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {

				// Uses the same empty-market guard as the market spinner, so a sort selection made
				// before any category is applied leaves selectedSortBy unchanged and sends
				// nothing.
				if (!marketAdapter.isEmpty()) {

					selectedSortBy = sortAdapter.getItem(position).getValue();
					clearData();
					loadData();
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		// Without this, onCreateOptionsMenu is not called and the search action never appears.
		setHasOptionsMenu(true);

		return viewRoot;

	}

	@Override
	public void onStart() {

		super.onStart();
	}

	/**
	 * Rows whose enquiry user_id equals the signed-in user's id open MyEnquiryDetailFrag; all
	 * others open EnquiryDetailFrag, and both get the row id that getItemId supplies.
	 */
	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {

		// Example: the first goods row arrives as position 1 and maps to data[0].
		Goods g = adapter.data.get(position - 1);

		if (app().user().getId() == g.getEnquiry().getUser_id()) {

			show(MyEnquiryDetailFrag.newInstance(this.getActivity(), id));
		} else {

			show(EnquiryDetailFrag.newInstance(this.getActivity(), id));
		}
	}

	/**
	 * onScroll only records positions; onScrollStateChanged asks for the next page when scrolling
	 * stops with the last row in view. Example: first visible 10, 5 visible, 15 total gives
	 * currentLastItem 15, equal to the total, so an idle state calls loadData. A visible count of
	 * zero means the list has not been laid out and nothing loads.
	 */
	@Override
	public AbsListView.OnScrollListener getOnScrollListener() {

		return new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				if (mLastVisibleItemCount > 0) {

					if (currentLastItem == currentTotalItemCount) {

						if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {

							loadData();
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				mLastFirstVisibleItem = firstVisibleItem;
				mLastVisibleItemCount = visibleItemCount;
				currentTotalItemCount = totalItemCount;
				currentLastItem = firstVisibleItem + visibleItemCount;
			}
		};
	}

	/**
	 * 隐藏顶部菜单
	 */
	public void hideTopMenu() {

		if (top_menu_visible) {

			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.move_up);
			top_menu.startAnimation(anim);
		}
	}

	/**
	 * 显示顶部菜单
	 */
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
		// Emptying the rows makes the next loadData result replace the list instead of appending
		// to the old filter's rows.
		adapter.data.clear();
		// A page still in flight was asked with the old filters: loadData may send anew.
		is_loading = false;
	}

	/**
	 * Fetches /category/list and replaces the category spinner's items; the selection that follows
	 * starts the first list load. On a failed request nothing changes, and on an unparsable body
	 * the category list is left empty, so no list load starts from here.
	 */
	public void loadCategory() {

		HttpUtils http = getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/category/list"),
				new RequestCallBack<String>() {

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {

					}

					@Override
					public void onStart() {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {

						try {
							categoryAdapter.clear();
							// The body is parsed into a response whose arr holds the array, which
							// is written back to text and read by fastjson as Category objects.
							BaseModel.Response response = Goods
									.parseJSONArray(responseInfo.result);

							List<Category> arr = JSON.parseArray(
									response.arr.toString(), Category.class);

							categoryAdapter.addAll(arr);
							categoryAdapter.notifyDataSetChanged();
							marketAdapter.notifyDataSetChanged();

						} catch (Exception e) {

						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {

					}

				});
	}

	@Override
	public void loadData() {

		// Setting is_loading before sending keeps scroll events from sending a second request for
		// the same page. A filter change clears it in clearData, and the older response is dropped.
		if (is_loading || no_more_data)
			return;

		is_loading = true;
		super.loadData();

		RequestParams params = getBaseParams();
		// current_page comes from BaseFragment and is moved on by nextPage after each successful
		// page.
		params.addQueryStringParameter("page", "" + current_page);
		params.addQueryStringParameter("sort_by", "" + selectedSortBy);

		if (selectedCategoryId > 0) {

			params.addQueryStringParameter("category_id", ""
					+ selectedCategoryId);
		}

		if (selectedMarketId > 0) {

			params.addQueryStringParameter("market_id", "" + selectedMarketId);
		}

		if (selectedMarketId > 0) {

			params.addQueryStringParameter("market_id", "" + selectedMarketId);
		}

		HttpUtils http = getBaseHttpUtils();
		// Example: request 3 is in flight when a filter change sends request 4; when 3 returns, 3
		// != 4, so its rows are discarded while clearData has already let 4 go out.
		final int request = ++last_request;

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/enquiry/list"), params,

		new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {

				// A dropped response also leaves is_loading alone, because that flag now belongs
				// to the newer request.
				if (request != last_request)
					return;
				sLog(responseInfo.result);

				try {

					BaseModel.Response response = Goods
							.parseJSONArray(responseInfo.result);

					List<Goods> arr = JSON.parseArray(response.arr.toString(),
							Goods.class);

					// Rows are appended before onLoadComplete receives the count, and nextPage
					// runs last, so the next scroll asks for the following page.
					listView.onRefreshComplete();
					adapter.data.addAll(arr);
					adapter.notifyDataSetChanged();
					onLoadComplete(arr.size());
					nextPage();

					// An empty page shows the no-more-data toast; this check runs after nextPage
					// has already moved current_page.
					if (arr.size() == 0 && current_page > 0) {

						toast(R.string.no_more_data);
					}

				} catch (Exception e) {

					// A parse failure still ends the pull-to-refresh spinner and calls
					// onLoadComplete, but with no count and no page change, so the same page is
					// asked again next time.
					e.printStackTrace();
					listView.onRefreshComplete();
					onLoadComplete();
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {

				// Stale failures are ignored for the same reason as stale successes.
				if (request != last_request)
					return;
				listView.onRefreshComplete();
				onLoadComplete();
			}

		});
	}

	/**
	 * Binds Goods rows to frag_enquiry_index_row; its public data list is appended to and cleared
	 * directly by the fragment, which must call notifyDataSetChanged after a change.
	 */
	public class EnquiryIndexAdapter extends BaseAdapter {

		public ArrayList<Goods> data;
		public LayoutInflater mInflater;
		public BitmapUtils bitmapUtils;

		public int resource;

		public EnquiryIndexAdapter(Context context, int resource) {

			// BitmapUtils loads thumbnails from their URLs into the row's image view, off the
			// caller's thread.
			this.bitmapUtils = new BitmapUtils(context);

			mInflater = LayoutInflater.from(context);
			data = new ArrayList<Goods>();
			this.resource = resource;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// The holder is kept as the view's tag, but its fields are looked up again with
			// findViewById on every call.
			if (convertView == null) {

				holder = new ViewHolder();

				convertView = mInflater.inflate(resource, null);
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			// Any exception while binding, such as a nested object missing from the JSON, stops
			// the row part-way, so later views keep what a recycled row showed before.
			try {

				Goods model = data.get(position);

				holder.goodsImageView = (ImageView) convertView
						.findViewById(R.id.goodsImageView);

				if (model.getThumb_url().isEmpty()) {

					holder.goodsImageView.setImageResource(R.drawable.placeholder);
				} else {

					bitmapUtils.display(holder.goodsImageView, model
							.getThumb_url() + "");
				}

				holder.user_name = (TextView) convertView
						.findViewById(R.id.user_name);
				holder.user_name.setText(model.getUser_name());

				// The type line reads the personal label unless the enquiry's user has a store_id
				// above zero, then the store category name, followed by " - " and the province and
				// city names joined with no separator.
				String category = str(R.string.personal);

				if (model.getEnquiry().getUser().getStore_id() > 0) {

					category = model.getEnquiry().getUser().getStore()
							.getStoreCategory().getName();
				}

				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.type.setText(category
						+ " - "
						+ model.getEnquiry().getUser().getProvince()
								.getRegion_name()
						+ model.getEnquiry().getUser().getCity()
								.getRegion_name());

				holder.goods_name = (TextView) convertView
						.findViewById(R.id.goods_name);
				holder.goods_name.setText(model.getGoods_name() + "");

				holder.qty = (TextView) convertView.findViewById(R.id.qty);
				holder.qty.setText(model.getQty() + model.getUnit());

				holder.desc = (TextView) convertView.findViewById(R.id.desc);
				holder.desc.setText(model.getDesc() + "");

				holder.qtn_amount = (TextView) convertView
						.findViewById(R.id.qtn_amount);
				// Text colour is dark green when the quotation amount is above zero and grey
				// otherwise.
				holder.qtn_amount.setText(getString(R.string.qtn_amount, model
						.getQtn_amount()));
				holder.qtn_amount.setTextColor(getResources().getColor(
						model.getQtn_amount() > 0 ? R.color.dark_green
								: R.color.grayAA));

				holder.time_left = (TextView) convertView
						.findViewById(R.id.time_left);

				holder.time_remain = (TextView) convertView
						.findViewById(R.id.time_remain);

				// Expired enquiries show the expired label in grey and their creation time; live
				// ones show their remaining and left times.
				if (model.getEnquiry().getIs_expired()) {

					holder.time_remain.setText(R.string.expired);
					holder.time_remain.setTextColor(getResources().getColor(
							R.color.gray90));

					holder.time_left.setText(model.getEnquiry().getCreated_at());

				} else {

					holder.time_remain.setText(model.getEnquiry()
							.getTime_remain()
							+ "");
					holder.time_remain.setTextColor(getResources().getColor(
							R.color.text1));

					holder.time_left.setText(model.getEnquiry().getTime_left()
							+ "");
				}

				holder.price = (TextView) convertView.findViewById(R.id.price);

				// A price above zero shows a fixed label rather than the price itself; otherwise
				// the view is hidden and its text cleared.
				if (model.getQtn().getPrice() > 0) {

					holder.price.setVisibility(View.VISIBLE);
					holder.price.setText("已提供报价");
				} else {

					holder.price.setVisibility(View.GONE);
					holder.price.setText("");
				}

				holder.col_qtn_amount = convertView
						.findViewById(R.id.col_qtn_amount);
				// Hidden first on every bind, because a recycled row may still show it from
				// another enquiry; only rows whose enquiry belongs to the signed-in user show it.
				holder.col_qtn_amount.setVisibility(View.GONE);
				if (model.getEnquiry().getUser_id() == app().user().getId()) {

					holder.col_qtn_amount.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {

				e.printStackTrace();
			}

			return convertView;
		}

		@Override
		public int getCount() {

			return data.size();
		}

		/**
		 * A null entry in data is returned as a new empty Goods instead of null.
		 */
		@Override
		public Object getItem(int position) {
			Goods goods = data.get(position);
			return goods == null ? new Goods() : goods;
		}

		/**
		 * This Goods id is the id the list passes to itemClick and on to the detail screens.
		 */
		@Override
		public long getItemId(int position) {
			return data.get(position).getId();
		}

		class ViewHolder {

			public ImageView goodsImageView;
			public TextView user_name;
			public TextView type;
			public TextView goods_name;
			public TextView qty;
			public TextView desc;
			public TextView qtn_amount;
			public TextView price;
			public TextView time_left;
			public TextView time_remain_end;
			public TextView time_remain;
			public View col_qtn_amount;
		}
	}
}
