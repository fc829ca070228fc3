/*
 * Shows one enquiry, picked by the "id" argument, with its details from /enquiry/show and a paged
 * list of quotations from /enquiry/qtns, sorted by the order chosen in a spinner. onAttach builds
 * the adapters and starts the detail request, and onCreateView injects the views and wires
 * bottom-of-scroll paging, the sort spinner and the image pager. Each detail response replaces
 * goods, and updateView then copies it into the views. The inherited is_loading flag, current_page
 * and no_more_data are shared by the requests and decide whether a new page may be fetched.
 * cancelEnquiry posts to /enquiry/complete and, once confirmed, reloads both the details and the
 * quotations.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.viewpagerindicator.CirclePageIndicator;
import com.viewpagerindicator.PageIndicator;

import java.util.ArrayList;
import java.util.List;

import yd.enquiry.app.Adapter.GoodsImageAdapter;
import yd.enquiry.app.GoodsImageViewActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.GoodsImage;
import yd.enquiry.app.model.Market;
import yd.enquiry.app.model.Qtn;
import yd.enquiry.app.model.SimpleModel;
import yd.enquiry.app.widget.ScrollViewExt;
import yd.enquiry.app.widget.ScrollViewListener;

public class MyEnquiryDetailFrag extends BaseFragment {

	/**
	 * Stores the enquiry id under "id". Every request and the edit button read it back with
	 * getLong("id", 0), so a missing key gives 0.
	 */
	public static MyEnquiryDetailFrag newInstance(Context context, long id) {

		Bundle args = new Bundle();
		args.putLong("id", id);

		// Casts the result of the base-class factory, which is given this class's name and the
		// argument bundle.
		return (MyEnquiryDetailFrag) newInstance(context,
				MyEnquiryDetailFrag.class.getName(), args);
	}

	@Override
	public String getTitle() {
		return str(R.string.title_my_enquiry_detail);
	}

	@ViewInject(R.id.status)
	TextView status;

	@ViewInject(R.id.user_name)
	TextView user_name;

	@ViewInject(R.id.create_at)
	TextView create_at;

	@ViewInject(R.id.end_time)
	TextView end_time;

	@ViewInject(R.id.delivery_time)
	TextView delivery_time;

	@ViewInject(R.id.category)
	TextView category;

	@ViewInject(R.id.spot_offers)
	TextView spot_offers;

	@ViewInject(R.id.market)
	TextView market;

	@ViewInject(R.id.with_tax)
	TextView with_tax;

	@ViewInject(R.id.qtn_title)
	TextView qtn_title;

	@ViewInject(R.id.qtn_count)
	TextView qtn_count;

	@ViewInject(R.id.desc)
	TextView desc;

	@ViewInject(R.id.btnEdit)
	Button modify;

	/**
	 * Although it is named complete, this is the btnCancel button, which asks to end the enquiry.
	 * updateView greys its text when the enquiry can no longer be ended.
	 */
	@ViewInject(R.id.btnCancel)
	Button complete;

	@ViewInject(R.id.goodsImageView)
	ImageView goodsImageView;

	@ViewInject(R.id.goods_name)
	TextView goods_name;

	@ViewInject(R.id.qty)
	TextView qty;

	@ViewInject(R.id.unit)
	TextView unit;

	@ViewInject(R.id.goods_desc)
	TextView goods_desc;

	@ViewInject(R.id.goods_desc_row)
	View goods_desc_row;

	@ViewInject(R.id.list_view)
	ListView qtnListView;

	@ViewInject(R.id.time_remain)
	TextView time_remain;

	@ViewInject(R.id.target_store_row)
	View target_store_row;

	@ViewInject(R.id.target_store)
	TextView target_store;

	@ViewInject(R.id.info_row)
	View info_row;

	/**
	 * Built in onAttach around the quotation list of the first, empty Goods. That list stays the
	 * adapter's data after loadData swaps in a parsed Goods, so the rows shown are only the ones
	 * loadQtns appends.
	 */
	public QtnListAdapter qtnAdapter;

	@ViewInject(R.id.sort)
	Spinner sort;

	/**
	 * Filled in onCreateView with four label/value pairs. The selected value is sent as the
	 * "order" query parameter.
	 */
	public ArrayAdapter<SimpleModel> sortAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Until the detail response arrives, goods is an empty object, so handlers that read its
		// enquiry depend on what a fresh Goods returns.
		goods = new Goods();
		bitmapUtils = new BitmapUtils(activity);
		qtnAdapter = new QtnListAdapter(activity, goods.getQtns(),
				R.layout.frag_qtn_list_row);
		sortAdapter = new ArrayAdapter<SimpleModel>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<SimpleModel>());
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// The request starts before onCreateView has injected any views; its result is applied in
		// the response callback. The quotations load when the sort spinner reports its first
		// selection.
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollViewExt viewRoot = (ScrollViewExt) inflater.inflate(
				R.layout.frag_my_enquiry_detail, container, false);
		ViewUtils.inject(this, viewRoot);

		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);

		// Load the next page of quotations once scrolled to the bottom
		viewRoot.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ScrollViewExt scrollView, int x, int y,
					int oldx, int oldy) {
				// Takes the scroll view's last child, whose bottom marks the end of the scrollable
				// content.
				View view = scrollView.getChildAt(scrollView
						.getChildCount() - 1);
				// Zero only when the last child's bottom lines up with the visible bottom. For
				// example, a bottom of 2400 with a height of 800 and scrollY of 1600 gives 0. A
				// scroll event that lands there starts the next page request, unless a request is
				// still in flight or the last page has come.
				int diff = (view.getBottom() - (scrollView.getHeight() + scrollView
						.getScrollY()));

				if (diff == 0 && !is_loading && !no_more_data) {
					loadQtns();
				}
			}
		});

		qtnListView.setAdapter(qtnAdapter);
		qtnListView.setEmptyView(viewRoot.findViewById(R.id.list_empty));

		info_row = viewRoot.findViewById(R.id.info_row);
		info_row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the enquirer's page using the enquiry id and user id taken from the most
				// recently loaded goods.
				show(EnquiryUserFrag.newInstance(getActivity(), goods.getEnquiry().getId(), goods.getEnquiry().getUser_id(), false));
			}

		});

		// Each entry pairs a display label with a column-and-direction value: created_at DESC,
		// created_at ASC, price ASC, price DESC. The first entry is the default order.
		sortAdapter.add(new SimpleModel("依时间排序 (由近至远)","created_at DESC"));
		sortAdapter.add(new SimpleModel("依时间排序 (由远至近)","created_at ASC"));
		sortAdapter.add(new SimpleModel("依价格排序 (由低至高)","price ASC"));
		sortAdapter.add(new SimpleModel("依价格排序 (由高至低)","price DESC"));
		sort.setAdapter(sortAdapter);
		// A Spinner also reports its initial selection once laid out, which loads the first page
		// with the default order.
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				// Drops the loaded rows before fetching, so a new order does not mix with pages
				// fetched in the old order. loadQtns itself does not check is_loading, so changing
				// the selection while a page is in flight sends a second request.
				clearData();
				loadQtns();
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		
		// The pager starts with an empty list, and updateView refills the same list in place each
		// time details arrive.
		mGoodsImageAdapter = new GoodsImageAdapter(getActivity(), new ArrayList<GoodsImage>());
		mGoodsImagePager = (ViewPager) viewRoot.findViewById(R.id.pager);
		mGoodsImagePager.setAdapter(mGoodsImageAdapter);
		CirclePageIndicator indicator = (CirclePageIndicator) viewRoot
				.findViewById(R.id.indicator);
		mGoodsImageIndicator = indicator;
		indicator.setViewPager(mGoodsImagePager);
		// With snap on, the indicator jumps between pages instead of following the drag.
		indicator.setSnap(true);

		setHasOptionsMenu(true);
		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any items already in the menu before the base class adds its own, so this screen
		// shows only what super contributes.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	@OnClick(R.id.btnEdit)
	public void btnEditClick(View v) {
		// Reads the id from the arguments rather than from goods, so editing works even before the
		// details have loaded.
		long id = getArguments().getLong("id", 0);
		show(EnquiryEditFrag.newInstance(getActivity(), id));
	}

	@OnClick(R.id.btnCancel)
	public void btnStopEnquiryClick(View v) {
		// Returns silently when the enquiry is expired, cancelled or not approved. This is the
		// same condition under which updateView shows the inactive status and greys this button.
		if(goods.getEnquiry().getIs_expired() || goods.getIs_cancel() || !goods.getIs_approved())
			return;
		
		new AlertDialog.Builder(getActivity())
				.setTitle(R.string.notice)
				.setMessage(R.string.confirm_complete_enquiry)
				.setNegativeButton(R.string.cancel, null)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								cancelEnquiry();
							}

						}).show();
	}

	public void cancelEnquiry() {
		// Only one request runs at a time. If a load is already in flight, the tap is ignored
		// without any message.
		if(!is_loading) {
			is_loading = true;
			
			super.loadDataWithProgress(str(R.string.loading_upload));

			String id = String.valueOf(getArguments().getLong("id", 0));
			final RequestParams params = getBaseParams();
			// Sends the id as a POST body parameter, whereas the show and qtns requests put it in
			// the query string.
			params.addBodyParameter("id", id);

			HttpUtils http = getBaseHttpUtils();
			http.send(
					HttpRequest.HttpMethod.POST,
					AppUrl.createUrl("/enquiry/complete"),
					params,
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
							onLoadCompleteWithProgress();

							// The server's message is shown whether or not the call succeeded.
							// Only pressing OK on a successful response triggers the reload.
							final BaseModel.Response response = Enquiry
									.parseJSONObject(responseInfo.result);
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(response.msg)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {
													if (response.success) {
														// The order matters. The rows are dropped first,
														// then the details are refetched and the first
														// quotation page is requested again, so old rows
														// never stay above the new ones.
														clearData();
														loadData();
														loadQtns();
													}
												}

											}).show();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadCompleteWithProgress();
							toast(R.string.complete_enquiry_failed);
						}
					});
		}
	}

	@Override
	public void updateView() {
		// Status stays at the active text and normal colour only while the enquiry is unexpired,
		// uncancelled and approved. Otherwise it shows goods.getTimeRemain text in grey.
		status.setText(str(R.string.status_active));
		if (!goods.getEnquiry().getIs_expired() && !goods.getIs_cancel() && goods.getIs_approved()) {
			status.setTextColor(getResources().getColor(R.color.text1));
		} else {
			status.setText(goods.getTimeRemain(getActivity()));
			status.setTextColor(getResources().getColor(R.color.gray90));
			complete.setTextColor(getResources().getColor(R.color.gray80));			
		}

		user_name.setText(new StringBuilder().append(
				goods.getEnquiry().getUser().getName()));
		// Appends the sex label straight after the name. Only the value "M" selects the male
		// label, and any other value, including null, selects the female one.
		user_name.append("M".equals(goods.getEnquiry().getUser().getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f));

		category.setText(new StringBuilder().append(goods.getEnquiry()
				.getCategory().getName()));
		end_time.setText(new StringBuilder().append(goods.getEnquiry()
				.getEnd_time()));
		delivery_time.setText(new StringBuilder().append(
				goods.getEnquiry().getDelivery_time()).append("天"));
		spot_offers
				.setText(goods.getEnquiry().getSpot_offers() ? str(R.string.yes) : str(R.string.no));
		// A tax type id above 0 shows that tax type's name. An id of 0 or below shows the "no"
		// string.
		with_tax.setText(goods.getEnquiry().getTax_type_id() > 0 ? goods
				.getEnquiry().getTaxType().getName() : str(R.string.no));
		
		qtn_count.setText(new StringBuilder().append(goods.getQtn_amount()));
		// Shows the amount twice: alone in qtn_count, and in the title as the list label followed
		// by " (3)" when the amount is 3.
		qtn_title.setText(new StringBuilder().append(str(R.string.qtn_list)).append(" (").append(goods.getQtn_amount()).append(")"));		

		// An empty description leaves whatever text the view already holds.
		if (!goods.getEnquiry().getDesc().isEmpty()) {
			desc.setText(new StringBuilder().append(goods.getEnquiry().getDesc()));
		}
		create_at.setText(new StringBuilder().append(goods.getEnquiry()
				.getCreated_at()));
		
		// Time remaining is hidden for cancelled or unapproved enquiries. A time_remain_int of 0
		// switches the badge to the grey background.
		if(goods.getIs_cancel() || !goods.getIs_approved()) {
			time_remain.setVisibility(View.GONE);
		} else {
			time_remain.setText(new StringBuilder().append(goods.getEnquiry()
					.getTime_remain()));
			if(goods.getEnquiry().getTime_remain_int() == 0) {
				time_remain.setBackgroundResource(R.drawable.icon_bg_gray_aa);
			}
		}

		// Joins the market names with line breaks. For example, markets "A" and "B" give "A\nB".
		String names = "";
		for (int i = 0; i < goods.getEnquiry().getMarkets().size(); i++) {
			if (names != "")
				names += "\n";
			Market marketItem = goods.getEnquiry().getMarkets().get(i);
			names += marketItem.getName();
		}
		market.setText(names);

		// The target store row is only made visible here, when the id is above 0. Otherwise it
		// keeps its layout visibility.
		if (goods.getEnquiry().getTarget_store_id() > 0) {
			target_store_row.setVisibility(View.VISIBLE);
			target_store.setText(new StringBuilder().append(goods.getEnquiry().getTargetStore().getName()));
		}

		// Refills the image adapter's own list in place and then notifies it, so the pager and
		// indicator keep the same adapter instance.
		mGoodsImageAdapter.data.clear();
		mGoodsImageAdapter.data.addAll(goods.getImages());
		mGoodsImageAdapter.notifyDataSetChanged();

		goods_name.setText(new StringBuilder().append(goods.getGoods_name()));
		qty.setText(new StringBuilder().append(goods.getQty()));
		unit.setText(new StringBuilder().append(goods.getUnit()));
		goods_desc.setText(new StringBuilder().append(goods.getDesc()));
		// Only the text view is hidden when the goods description is empty, and goods_desc_row
		// keeps its visibility.
		if (goods.getDesc().isEmpty())
			goods_desc.setVisibility(View.GONE);

		// Called again after every change to the quotation rows, both here and after each page in
		// loadQtns.
		setListViewHeightBasedOnChildren(qtnAdapter, qtnListView);
		
		// A cancelled enquiry that has a newer goods id offers to close this screen and open a
		// fresh instance for that id. Cancellation takes precedence over the not-approved check
		// below.
		if(goods.getIs_cancel()) {
			if(goods.getNew_goods_id() > 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle(R.string.notice)
						.setMessage(getString(R.string.has_new_enquiry))
						.setNegativeButton(R.string.cancel, null)
						.setPositiveButton(R.string.go_to,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										close();
										show(newInstance(getActivity(), goods.getNew_goods_id()));
									}
								}).show();
			}
		} else if (goods.getIs_approved_int() == 2) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.not_approved_notice)
					.setMessage(getString(R.string.reason, goods.getReason()))
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.change_info,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									btnEditClick(null);
								}
							}).show();
		}
	}

	/**
	 * Collects the full image URLs of the given goods and passes them, with the goods id, as
	 * extras to the image viewer activity.
	 */
	public void showImageViewer(Goods goods) {
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<GoodsImage> arr = goods.getImages();
		for (GoodsImage goodsImage : arr) {
			urls.add(goodsImage.getImg_url());
		}

		Intent intent = new Intent(getActivity(),
				GoodsImageViewActivity.class);
		intent.putExtra("goods_id", goods.getId());
		intent.putExtra("images", urls);
		startActivity(intent);
	}
	
	public Goods goods;

	public BitmapUtils bitmapUtils;

	/**
	 * Lists Goods rows, each with a thumbnail, name, quantity, unit and description. Tapping a
	 * thumbnail opens that goods' images in the viewer.
	 */
	public class EnquiryGoodsAdapter extends BaseAdapter {

		public int resource;

		public ArrayList<Goods> data;

		public LayoutInflater mInflater;

		public BitmapUtils bitmapUtils;

		public EnquiryGoodsAdapter(Context context, ArrayList<Goods> data,
				int resource) {

			this.bitmapUtils = new BitmapUtils(context);
			this.mInflater = LayoutInflater.from(context);

			this.data = data;
			this.resource = resource;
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
			Goods model = data.get(position);
			return model.getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// The holder is only reused as a tag. Each call still looks up every child view with
			// findViewById and overwrites the holder's references.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resource, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Goods model = data.get(position);
			GoodsImage img = model.getFirstImage();

			holder.goodsImageView = (ImageView) convertView
					.findViewById(R.id.goodsImageView);
			// Shows the first image's thumbnail when there is one, and the placeholder drawable
			// when the goods has no image.
			if (img != null) {
				bitmapUtils.display(holder.goodsImageView,
						"" + img.getThumb_url());
			} else {
				holder.goodsImageView
						.setImageResource(R.drawable.placeholder);
			}
			// The row position is stored on the image view so the shared click listener can find
			// which Goods was tapped.
			holder.goodsImageView.setTag(position);
			holder.goodsImageView.setOnClickListener(onClickListener);

			holder.goods_name = (TextView) convertView
					.findViewById(R.id.goods_name);
			holder.goods_name.setText(new StringBuilder().append(model
					.getGoods_name()));

			holder.qty = (TextView) convertView.findViewById(R.id.qty);
			holder.qty.setText(new StringBuilder().append(model.getQty()));

			holder.unit = (TextView) convertView.findViewById(R.id.unit);
			holder.unit.setText(new StringBuilder().append(model.getUnit()));

			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.desc.setText(new StringBuilder().append(model.getDesc()));

			holder.unit = (TextView) convertView.findViewById(R.id.unit);
			holder.unit.setText(new StringBuilder().append(model.getUnit()));

			return convertView;
		}

		/**
		 * A null list is ignored and the current one kept. Otherwise the reference is swapped
		 * without notifying, so the caller must call notifyDataSetChanged.
		 */
		public void setData(ArrayList<Goods> data) {
			if (data != null)
				this.data = data;
		}

		/**
		 * One listener is shared by every row. It reads the position tag and acts only on clicks
		 * from goodsImageView.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = (Integer) v.getTag();
				Goods goods = data.get(position);

				switch (v.getId()) {
				case R.id.goodsImageView:
					showImageViewer(goods);
					break;
				}
			}
		};

		public void showImageViewer(Goods goods) {
			ArrayList<String> urls = new ArrayList<String>();
			ArrayList<GoodsImage> arr = goods.getImages();
			for (GoodsImage goodsImage : arr) {
				urls.add(goodsImage.getImg_url());
			}

			Intent intent = new Intent(getActivity(),
					GoodsImageViewActivity.class);
			intent.putExtra("goods_id", goods.getId());
			intent.putExtra("images", urls);
			startActivity(intent);
		}

		class ViewHolder {
			public ImageView goodsImageView;
			public TextView goods_name;
			public TextView qty;
			public TextView unit;
			public TextView desc;
			public TextView user_name;
			public TextView delivery_time;
			public TextView spot_offers;
			public Button btnQtn;
		}
	}
	
	@Override
	public void clearData() {
		// Clears only the quotation rows. The enquiry details and the image pager keep their
		// current content.
		super.clearData();
		// Only the quotation rows are dropped here; the list is told at once, so it never lays out
		// with a count the adapter no longer has.
		qtnAdapter.data.clear();
		qtnAdapter.notifyDataSetChanged();
	}

	@Override
	public void loadData() {
		// Skipped while another load runs.
		if (is_loading == false) {
			is_loading = true;
			super.loadData();

			String id = String.valueOf(getArguments().getLong("id", 0));
			final RequestParams params = getBaseParams();
			// The id travels as a query parameter to /enquiry/show.
			params.addQueryStringParameter("id", id);

			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET,
					AppUrl.createUrl("/enquiry/show"), params,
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
							// The load is marked complete before parsing, so a response that fails
							// to parse still ends the loading state. The exception is swallowed
							// and the views keep their previous values.
							onLoadComplete();
							try {
								final BaseModel.Response response = Enquiry
										.parseJSONObject(responseInfo.result);
								// Replaces goods with a newly parsed object. The quotation adapter
								// keeps its own list, so the rows shown are unaffected.
								goods = JSON.parseObject(response.obj.toString(), Goods.class);
								updateView();
							} catch (Exception e) {
							}

						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadComplete();
						}
					});
		}
	}

	/**
	 * Fetches the page named by current_page with no is_loading check of its own. The scroll
	 * listener checks is_loading and no_more_data before calling it, but the spinner and the
	 * cancel dialog do not.
	 */
	public void loadQtns() {
		is_loading = true;
		super.loadData();

		String id = String.valueOf(getArguments().getLong("id", 0));
		final RequestParams params = getBaseParams();
		params.addQueryStringParameter("id", id);
		params.addQueryStringParameter("page", "" + current_page); 
		// Before onCreateView injects the spinner, sort is null and the request carries no
		// "order", leaving the order to the server.
		if(sort != null)	
			params.addQueryStringParameter("order",((SimpleModel)sort.getSelectedItem()).getValue());

		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/enquiry/qtns"), params,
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
						onLoadComplete();
						try {
							final BaseModel.Response response = Qtn
									.parseJSONArray(responseInfo.result);
							List<Qtn> qtns = JSON.parseArray(
									response.arr.toString(), Qtn.class);
							// Rows are appended, so successive pages accumulate. A new sort order
							// starts from an empty list only because the spinner handler calls
							// clearData first.
							qtnAdapter.data.addAll(qtns);
							qtnAdapter.notifyDataSetChanged();
							setListViewHeightBasedOnChildren(qtnAdapter,
									qtnListView);
							
							// The page's row count goes to the base class before the page number
							// advances. Both are skipped when parsing throws, so a bad response
							// leaves current_page unchanged.
							onLoadComplete(qtns.size());
							nextPage();
						} catch (Exception e) {
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						onLoadComplete();
					}
				});

	}

	/**
	 * Renders quotation rows and opens the supplier's page from each row's contact button. Its
	 * data list is the one taken from the Goods created in onAttach.
	 */
	public class QtnListAdapter extends BaseAdapter {

		public int resource;

		public ArrayList<Qtn> data;

		public LayoutInflater mInflater;

		public BitmapUtils bitmapUtils;

		public QtnListAdapter(Context context, ArrayList<Qtn> data, int resource) {

			this.bitmapUtils = new BitmapUtils(context);
			this.mInflater = LayoutInflater.from(context);

			this.data = data;
			this.resource = resource;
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
			Qtn model = data.get(position);
			// Returns the quoting user's id, so two quotations from the same user share an item
			// id.
			return model.getUser_id();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resource, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final Qtn model = data.get(position);

			holder.company_name = (TextView) convertView
					.findViewById(R.id.company_name);
			// Shows the store name when the quotation has a store id above 0, and the quoting
			// user's name otherwise.
			if (model.getStore().getId() > 0)
				holder.company_name.setText(model.getStore().getName());
			else
				holder.company_name.setText(model.getUser().getName());

			holder.similarity = (TextView) convertView
					.findViewById(R.id.similarity);
			// Shows the similarity with a percent sign and label. For example, a similarity of 85
			// gives "85%" followed by the similarity string.
			holder.similarity.setText(new StringBuilder().append(model.getSimilarity())
					.append("%").append(str(R.string.similarity)));

			holder.delivery_time = (TextView) convertView
					.findViewById(R.id.delivery_time);
			holder.delivery_time.setText(new StringBuilder().append(
					model.getDelivery_time_string()).append(str(R.string.express)));

			holder.spot_offers = (TextView) convertView
					.findViewById(R.id.spot_offers);
			holder.spot_offers
					.setVisibility(model.getSpot_offers() ? View.VISIBLE
							: View.GONE);

			holder.desc_row = convertView.findViewById(R.id.desc_row);
			// The remarks row is hidden when the remarks are empty and shown otherwise.
			holder.desc_row
					.setVisibility(model.getRemarks().length() > 0 ? View.VISIBLE
							: View.GONE);
			holder.desc = (TextView) convertView.findViewById(R.id.desc);
			holder.desc.setText(new StringBuilder().append(model.getRemarks()));

			holder.price = (TextView) convertView.findViewById(R.id.price);
			// Shows the price with two decimals after the dollar-sign string. For example, a price
			// of 12.5 gives "12.50".
			holder.price.setText(new StringBuilder().append(str(R.string.dollar_sign))
					.append(String.format("%.2f", model.getPrice())));

			holder.qtn_user_name = (TextView) convertView
					.findViewById(R.id.qtn_user_name);
			holder.qtn_user_name.setText(new StringBuilder()
					.append(str(R.string.qtn_user_name)).append(": ").append(
							model.getUser().getName()));
			
			holder.btnContact = (Button) convertView.findViewById(R.id.btnContact);
			// A new listener is attached on each bind and captures this row's final model, so a
			// tap opens the supplier for the user who made that quotation.
			holder.btnContact.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					show(SupplierDetailFrag.newInstance(getActivity(), model.getUser_id()));
				}
			});

			return convertView;
		}

		class ViewHolder {
			public ImageView goodsImageView;
			public TextView qtn_user_name;
			public TextView similarity;
			public TextView desc;
			public View desc_row;
			public TextView price;
			public TextView delivery_time;
			public TextView company_name;
			public TextView spot_offers;
			public Button btnContact;
		}

		/**
		 * Copies the items into the existing list instead of swapping the reference, so the list
		 * shared with goods stays the same object. It does not notify the list view.
		 */
		public void setData(ArrayList<Qtn> data) {
			this.data.clear();
			for (Qtn qtn : data) {
				this.data.add(qtn);
			}
		}
	}

	/**
	 * The indicator, pager and image adapter are all assigned in onCreateView. updateView relies
	 * on mGoodsImageAdapter existing by the time details arrive.
	 */
	public PageIndicator mGoodsImageIndicator;
	public ViewPager mGoodsImagePager;
	public GoodsImageAdapter mGoodsImageAdapter;
	
}
