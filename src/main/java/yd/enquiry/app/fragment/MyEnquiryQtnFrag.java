/*
 * Shows one goods item and the quotations offered for it, and lets the user re-sort them. onStart
 * empties the list and calls loadData, which sends a GET to /qtn/show with the "id" argument and
 * the current mSortBy and mSortOrder. On success the parsed Goods replaces the goods field, its
 * quotations are copied into the adapter's list, and updateView fills the header and resizes the
 * list view. The sort spinner and the two sort views only change those two fields and call
 * loadData. The is_loading and reload flags make sure a single request is running at any moment.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.content.Context;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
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

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.Qtn;

public class MyEnquiryQtnFrag extends BaseFragment {

	@ViewInject(R.id.list_view)
	ListView listView;

	@ViewInject(R.id.goods_name)
	TextView goods_name;

	@ViewInject(R.id.qty)
	TextView qty;

	@ViewInject(R.id.unit)
	TextView unit;

	@ViewInject(R.id.spot_offers)
	TextView spot_offers;

	@ViewInject(R.id.with_tax)
	TextView with_tax;

	@ViewInject(R.id.goodsImageView)
	ImageView goodsImageView;

	@ViewInject(R.id.desc)
	TextView desc;

	@ViewInject(R.id.sort_by)
	Spinner sort_by;

	@ViewInject(R.id.sort_up)
	View sort_up;

	@ViewInject(R.id.sort_down)
	View sort_down;

	private PullToRefreshScrollView viewRoot;
	private Goods goods;
	private QtnListAdapter adapter;
	private BitmapUtils bitmapUtils;

	private String mSortBy = "id";
	private String mSortOrder = "desc";
	/**
	 * Set when a load is asked for while one is in flight; that load runs once the first ends.
	 */
	private boolean reload = false;
	private ArrayAdapter<String> orderByAdapter;

	/**
	 * The id goes into the arguments bundle under "id", which loadData reads back; if it is
	 * missing, the request is sent with id 0.
	 */
	public static MyEnquiryQtnFrag newInstance(Context context, long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);

		String tag = MyEnquiryQtnFrag.class.getName();

		return (MyEnquiryQtnFrag) newInstance(context, tag, bundle);
	}

	public String getTitle() {
		return str(R.string.slide_my_qtn);
	}

	/**
	 * The adapter is built here over the list from goods.getQtns(), so it exists before
	 * onCreateView calls setAdapter. Later loads refill that same list object through setData and
	 * clearData; the adapter never takes a new list.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		goods = new Goods();
		bitmapUtils = new BitmapUtils(activity);
		adapter = new QtnListAdapter(activity, goods.getQtns(),
				R.layout.frag_qtn_list_row);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout's root must be a PullToRefreshScrollView, or this cast fails; it also
		// provides onRefreshComplete, which both request callbacks call.
		viewRoot = (PullToRefreshScrollView) inflater.inflate(
				R.layout.frag_qtn_list, container, false);
		content = viewRoot.findViewById(R.id.content);

		// This fills the @ViewInject fields, so it must run before listView, sort_by, sort_up or
		// sort_down are used below.
		ViewUtils.inject(this, viewRoot);

		viewRoot.setOnRefreshListener(getOnScrollViewRefreshListener());
		loading = viewRoot.findViewById(R.id.loading);

		listView.setAdapter(adapter);
		listView.setEmptyView(viewRoot.findViewById(R.id.list_empty));

		orderByAdapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, getResources()
						.getStringArray(R.array.sort_by_array));
		orderByAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sort_by.setAdapter(orderByAdapter);
		sort_by.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions follow the order of R.array.sort_by_array. A position above 2 leaves
				// mSortBy unchanged, but the list still reloads.
				switch (position) {
				case 0:
					mSortBy = "price";
					break;
				case 1:
					mSortBy = "id";
					break;
				case 2:
					mSortBy = "similarity";
					break;
				}
				// Every pick reloads; loadData defers the call while a request is still in flight.
				loadData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		sort_up.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The sort field is kept, so this only flips the order and reloads with the
				// current mSortBy.
				mSortOrder = "desc";
				loadData();
			}
		});

		sort_down.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mSortOrder = "asc";
				loadData();
			}
		});

		setHasOptionsMenu(true);

		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clearing first keeps quotations from an earlier visit off the screen while the new
		// request runs.
		clearData();
		loadData();
	}

	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> av, View v, int pos, long id) {

	}

	/**
	 * Gives the list a fixed height so every row shows inside the outer scroll view. Each row is
	 * inflated fresh from this.adapter, not from the list view's own adapter, and its natural
	 * height is added up. Example: 3 rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364.
	 */
	public void setListViewHeightBasedOnChildren(ListView listView) {

		if (this.adapter != null) {

			int totalHeight = 0;
			for (int i = 0; i < this.adapter.getCount(); i++) {
				View listItem = this.adapter.getView(i, null, listView);
				listItem.measure(0, 0); // 计算子项View 的宽高
				totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.height = totalHeight
					+ (listView.getDividerHeight() * (this.adapter.getCount() - 1));
			// listView.getDividerHeight()获取子项间分隔符占用的高度
			// params.height最后得到整个ListView完整显示需要的高度
			listView.setLayoutParams(params);
		}
	}

	/**
	 * Fills the header from the goods field and must run after the adapter has its new rows,
	 * because it ends by resizing the list from them. The "" + prefix turns numbers such as qty
	 * into text. getEnquiry() and getThumb_url() must not be null. The tax label shows only when
	 * tax_type_id is above 0.
	 */
	public void updateView() {
		goods_name.setText("" + goods.getGoods_name());
		qty.setText("" + goods.getQty());
		unit.setText("" + goods.getUnit());
		spot_offers
				.setVisibility(goods.getEnquiry().getSpot_offers() ? View.VISIBLE
						: View.GONE);
		with_tax.setVisibility((goods.getEnquiry().getTax_type_id() > 0) ? View.VISIBLE
				: View.GONE);
		desc.setText("" + goods.getDesc());
		if (!goods.getThumb_url().isEmpty()) {
			bitmapUtils.display(goodsImageView, "" + goods.getThumb_url());
		} else {
			goodsImageView.setImageResource(R.drawable.placeholder);
		}
		setListViewHeightBasedOnChildren(listView);
	}

	@Override
	public void clearData() {
		super.clearData();
		// This is the list shared with the adapter since onAttach, so the visible rows empty as
		// well.
		adapter.data.clear();
	}

	@Override
	public void loadData() {
		// Only one request at a time; the flag is set before super.loadData() runs. A call made
		// meanwhile runs when that request ends, so the list ends in the order last asked for.
		if (is_loading) {
			reload = true;
			return;
		}

		// Both the success and failure callbacks end with onLoadComplete.
		is_loading = true;
		super.loadData();

		// The id is read again on every call, so each reload asks for the same goods item.
		String goods_id = String.valueOf(getArguments().getLong("id", 0));
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("id", goods_id);
		params.addQueryStringParameter("sort_by", "" + mSortBy);
		params.addQueryStringParameter("sort_order", "" + mSortOrder);

		HttpUtils http = getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/qtn/show"),
				params, new RequestCallBack<String>() {
					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						onLoadComplete();
						// Parse errors are caught here, so the pending-reload check below still
						// runs when the response is malformed.
						try {
							viewRoot.onRefreshComplete();
							BaseModel.Response response = Goods
									.parseJSONObject(responseInfo.result);

							// When success is false, the list and header keep what they showed
							// before.
							if (response.success) {
								goods = JSON.parseObject(response.obj.toString(),
										Goods.class);
								adapter.setData(goods.getQtns());
								adapter.notifyDataSetChanged();
								updateView();
								loading = null;
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						// Many sort changes during one request collapse into one follow-up, and
						// that follow-up reads the latest mSortBy and mSortOrder.
						if (reload) {
							reload = false;
							loadData();
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						sLog("msg: " + msg);
						viewRoot.onRefreshComplete();
						onLoadComplete();
						if (reload) {
							reload = false;
							loadData();
						}
					}
				});

	}

	/**
	 * Holds its rows in the public data list, which is the one passed in at construction; the
	 * fragment's clearData and setData both change that list directly.
	 */
	public class QtnListAdapter extends BaseAdapter {
		public ArrayList<Qtn> data;
		public int resource;
		public LayoutInflater mInflater;
		public BitmapUtils bitmapUtils;

		public QtnListAdapter(Context context, ArrayList<Qtn> data, int resource) {
			bitmapUtils = new BitmapUtils(context);
			mInflater = LayoutInflater.from(context);
			this.data = data;
			this.resource = resource;
		}

		/**
		 * The row view is reused, but every lookup and every click listener is set again on each
		 * bind. This lets the contact button open the supplier page for the model of the current
		 * position. A store id above 0 shows the store name, otherwise the quoting user's name is
		 * shown. The price is formatted to two decimals, so 12.5 becomes "12.50" after the
		 * dollar_sign string. getRemarks() must not be null.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(this.resource, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Qtn model = this.data.get(position);

			holder.company_name = (TextView) convertView
					.findViewById(R.id.company_name);
			if (model.getStore().getId() > 0) {
				holder.company_name.setText(model.getStore().getName());
			} else {
				holder.company_name.setText(model.getUser().getName());
			}
			holder.similarity = (TextView) convertView
					.findViewById(R.id.similarity);
			holder.similarity.setText(model.getSimilarity() + "%"
					+ str(R.string.similarity));
			holder.delivery_time = (TextView) convertView
					.findViewById(R.id.delivery_time);
			holder.delivery_time.setText(model.getDelivery_time_string()
					+ str(R.string.express));
			holder.spot_offers = (TextView) convertView
					.findViewById(R.id.spot_offers);
			holder.spot_offers.setVisibility(model.getSpot_offers() ? View.VISIBLE
					: View.GONE);
			holder.desc_row = convertView.findViewById(R.id.desc_row);
			holder.desc_row
					.setVisibility(model.getRemarks().length() > 0 ? View.VISIBLE
							: View.GONE);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.desc.setText("" + model.getRemarks());
			holder.price = (TextView) convertView.findViewById(R.id.price);
			holder.price.setText("" + str(R.string.dollar_sign)
					+ String.format("%.2f", model.getPrice()));

			holder.qtn_user_name = (TextView) convertView
					.findViewById(R.id.qtn_user_name);
			holder.qtn_user_name.setText(str(R.string.qtn_user_name) + ": "
					+ model.getUser().getName());

			holder.btnContact = (Button) convertView
					.findViewById(R.id.btnContact);
			holder.btnContact.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					show(SupplierDetailFrag.newInstance(getActivity(), model.getUser_id()));
				}
			});

			return convertView;
		}

		public int getCount() {
			return this.data.size();
		}

		public Object getItem(int position) {
			return this.data.get(position);
		}

		/**
		 * Returns the quoting user's id, so two quotations from the same user share an item id.
		 */
		public long getItemId(int position) {
			Qtn model = this.data.get(position);
			return model.getUser_id();
		}

		class ViewHolder {
			public TextView company_name;
			public TextView similarity;
			public TextView delivery_time;
			public TextView spot_offers;
			public View desc_row;
			public TextView desc;
			public TextView price;
			public TextView qtn_user_name;
			public Button btnContact;
			public ImageView goodsImageView;
		}

		/**
		 * Copies rows into the existing list rather than keeping the argument, which keeps the
		 * list shared with the fragment. The argument must not be this.data itself, because the
		 * clear runs first and would leave the list empty.
		 */
		public void setData(ArrayList<Qtn> data) {
			this.data.clear();
			for (Qtn model : data) {
				this.data.add(model);
			}
		}
	}
}
