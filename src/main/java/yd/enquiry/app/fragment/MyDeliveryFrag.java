/*
 * Shows the current user's delivery requests as a paged, pull-to-refresh list fetched from the
 * server, with two spinners that filter by car type and car region. loadData sends a page request
 * built from the shared paging flags and the two selected filter ids, then appends the results to
 * the inner adapter. The scroll listener asks for the next page when the list stops at its end.
 * Once the option lists are loaded, setOptionAdapter makes each spinner change clear the list and
 * reload it from the first page.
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

public class MyDeliveryFrag extends BaseFragment {

	/**
	 * Owns the rows shown in the list; loadData appends to its data and clearData empties it.
	 */
	public DeliveryIndexAdapter adapter;
	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;

	@ViewInject(R.id.car_type)
	Spinner carType;
	@ViewInject(R.id.car_region)
	Spinner carRegion;

	/**
	 * Created in onAttach with empty lists and attached to the spinners in onCreateView; filled
	 * only when the delivery options arrive.
	 */
	public ArrayAdapter<CarType> carTypeAdapter;
	public ArrayAdapter<CarRegion> carRegionAdapter;

	public DeliveryOption deliveryOption;
	public MenuItem fav;

	@Override
	public String getTitle() {
		return str(R.string.title_my_delivery_index);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		carTypeAdapter = new ArrayAdapter<CarType>(act,
				android.R.layout.simple_spinner_item, new ArrayList<CarType>());
		carTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		carRegionAdapter = new ArrayAdapter<CarRegion>(act,
				android.R.layout.simple_spinner_item, new ArrayList<CarRegion>());
		carRegionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		adapter = new DeliveryIndexAdapter(act, R.layout.frag_my_delivery_index_row);
		loadData();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.delivery, menu);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_add:
			show(new DeliveryAddFrag(), true);
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			final ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_delivery_index,
				container, false);
		ViewUtils.inject(this, viewRoot);

		top_menu.setVisibility(View.GONE);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(getOnRefreshListener());
		listView.setOnScrollListener(getOnScrollListener());
		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		list_empty = viewRoot.findViewById(R.id.list_empty);
		carType.setAdapter(carTypeAdapter);
		carRegion.setAdapter(carRegionAdapter);
		setHasOptionsMenu(true);
		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@OnItemClick(R.id.list_view)
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {
		show(MyDeliveryDetailFrag.newInstance(getActivity(), id));
	}

	@Override
	public void updateView() {

	}

	@Override
	public void clearData() {
		super.clearData();
		adapter.data.clear();
	}

	/**
	 * Fetches the spinner options and rebuilds both adapters, each with a blank entry from
	 * createEmptyObject placed first.
	 */
	public void loadDeliveryOption() {
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/delivery/options"),
				new RequestCallBack<String>() {

					public void onStart() {
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						sLog(responseInfo.result);
						try {
							BaseModel.Response response = DeliveryOption
									.parseJSONObject(responseInfo.result);
							// The response body is parsed twice: once into a Response wrapper,
							// then its obj is turned back into text and parsed as a
							// DeliveryOption.
							deliveryOption = JSON.parseObject(
									response.obj.toString(),
									DeliveryOption.class);
							carTypeAdapter.clear();
							carRegionAdapter.clear();
							carTypeAdapter.add(CarType
									.createEmptyObject(getActivity()));

							ArrayList<CarType> carType = deliveryOption
									.getCarType();
							for (int i = 0; i < carType.size(); i++) {
								carTypeAdapter.add(carType.get(i));
							}
							carRegionAdapter.add(CarRegion
									.createEmptyObject(getActivity()));

							ArrayList<CarRegion> carRegion = deliveryOption
									.getCarRegion();
							for (int i = 0; i < carRegion.size(); i++) {
								carRegionAdapter.add(carRegion.get(i));
							}
							carTypeAdapter.notifyDataSetChanged();
							carRegionAdapter.notifyDataSetChanged();
							// Listeners are attached only after the adapters are filled, so a
							// selection always maps to a loaded entry.
							setOptionAdapter();
							loading = null;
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
		// Keeps two requests from overlapping and stops paging once the base class has flagged no
		// more data.
		if (is_loading || no_more_data)
			return;
		is_loading = true;
		super.loadData();
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("page", "" + current_page);
		params.addQueryStringParameter("user_id", "" + this.app().user().getId());
		// A filter id of zero or less adds no parameter, so the server returns all types or
		// regions; the default of 0 means no filter.
		if (this.selectedCarTypeId > 0) {
			params.addQueryStringParameter("car_type_id", ""
					+ selectedCarTypeId);
		}

		if (this.selectedCarRegionId > 0) {
			params.addQueryStringParameter("car_region_id", ""
					+ selectedCarRegionId);
		}

		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/delivery/list"), params,
				new RequestCallBack<String>() {

					public void onStart() {
					}

					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						sLog("result:" + responseInfo.result);
						// The pull-to-refresh indicator is stopped before parsing so it also ends
						// when parsing throws.
						listView.onRefreshComplete();
						try {
							BaseModel.Response response = Delivery
									.parseJSONArray(responseInfo.result);

							List<Delivery> arr = JSON.parseArray(
									response.arr.toString(), Delivery.class);
							adapter.data.addAll(arr);
							adapter.notifyDataSetChanged();
							// Passing the count lets the base class decide on the empty view or
							// end of data; nextPage then moves current_page on for the next
							// request.
							onLoadComplete(arr.size());
							nextPage();
							loading = null;
						} catch (Exception e) {
							e.printStackTrace();
							// On a bad payload the load is still marked as finished, so is_loading
							// is reset and later requests are not blocked.
							onLoadComplete();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						listView.onRefreshComplete();
						onLoadComplete();
					}
				});
	}

	@Override
	public AbsListView.OnScrollListener getOnScrollListener() {
		// Keeps the last visible range so the idle callback can tell whether the list rests at its
		// bottom.
		return new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// load the next page once scrolling stops at the end of the list
				if (mLastVisibleItemCount > 0
						&& currentLastItem == currentTotalItemCount
						&& scrollState == SCROLL_STATE_IDLE) {
					loadData();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// The direction is only logged; if the first visible row has not moved, a change
				// in how many rows are visible decides the direction instead.
				if (mLastFirstVisibleItem > firstVisibleItem) {
					sLog("scrolling up");
				} else if (mLastFirstVisibleItem < firstVisibleItem) {
					sLog("scrolling down");
				} else {
					if (mLastVisibleItemCount < visibleItemCount) {
						sLog("scrolling down");
					} else if (mLastVisibleItemCount > visibleItemCount) {
						sLog("scrolling up");
					}
				}
				mLastFirstVisibleItem = firstVisibleItem;
				mLastVisibleItemCount = visibleItemCount;

				currentTotalItemCount = totalItemCount;
				currentLastItem = firstVisibleItem + visibleItemCount;
			}
		};
	}

	/**
	 * Both top menu methods read this flag to decide whether to run their animation.
	 */
	boolean top_menu_visible = true;

	@ViewInject(R.id.top_menu)
	View top_menu;

	/**
	 * Plays the move-up animation only while the flag says the menu is visible.
	 */
	public void hideTopMenu() {
		if (top_menu_visible) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.move_up);
			top_menu.startAnimation(anim);
		}
	}

	/**
	 * Plays the move-down animation only while the flag says the menu is hidden.
	 */
	public void showTopMenu() {
		if (!top_menu_visible) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.move_down);
			top_menu.startAnimation(anim);
		}
	}

	/**
	 * Inflates one row per Delivery and maps the delivery's id to the row id used by item clicks.
	 */
	public class DeliveryIndexAdapter extends BaseAdapter {
		public LayoutInflater mInflater;
		public ArrayList<Delivery> data;
		public int resource;

		public DeliveryIndexAdapter(Context context, int resource) {
			mInflater = LayoutInflater.from(context);
			data = new ArrayList<Delivery>();
			this.resource = resource;
		}

		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new row gets a fresh holder stored in its tag; a reused row gets its holder back,
			// but the views below are looked up again either way.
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
			holder.user_name.setText("" + model.getUser().getName());

			holder.delivery_from = (TextView) convertView
					.findViewById(R.id.delivery_form);
			holder.delivery_from.setText("" + model.getDelivery_from());

			holder.delivery_to = (TextView) convertView
					.findViewById(R.id.delivery_to);
			holder.delivery_to.setText("" + model.getDelivery_to());

			holder.car_type = (TextView) convertView.findViewById(R.id.car_type);
			holder.car_type.setText("" + model.getCar_type().getName());

			holder.cat_region = (TextView) convertView
					.findViewById(R.id.cat_region);
			holder.cat_region.setText("" + model.getCar_region().getName());

			holder.col_qtn_amount = convertView.findViewById(R.id.col_qtn_amount);
			// The quote count column starts hidden on every row so a reused row cannot keep it
			// visible; it is shown only when the delivery's user id matches the signed-in user.
			holder.col_qtn_amount.setVisibility(View.GONE);
			if (model.getUser_id() == app().user().getId()) {
				holder.col_qtn_amount.setVisibility(View.VISIBLE);
			}
			holder.qtn_amount = (TextView) convertView
					.findViewById(R.id.qtn_amount);
			holder.qtn_amount.setText(getString(R.string.qtn_amount, model.getQtn_count()));
			// Example: a count of 3 is shown in dark green and a count of 0 in gray.
			holder.qtn_amount
					.setTextColor(getResources().getColor
							( model.getQtn_count() > 0 ?
									R.color.dark_green
									: R.color.grayAA));
			
			// A quote price above zero replaces the count text with the already-quoted string but
			// keeps the color set above.
			if(model.getQtn().getPrice()>0){
				holder.qtn_amount.setText(getString(R.string.already_quote));
			}
			holder.time_left = (TextView) convertView
					.findViewById(R.id.time_left);
			holder.time_left.setText(model.getTimeLeft(getActivity()));

			holder.time_remain = (TextView) convertView
					.findViewById(R.id.time_remain);
			holder.time_remain.setText(model.getTimeRemain(getActivity()));
			
			// Expired, cancelled or unapproved deliveries show their remaining time in gray; the
			// else branch restores the normal color on reused rows.
			if (model.getIs_expired() || model.getIs_cancel()
					|| !model.getIs_approved()) {
				holder.time_remain.setTextColor(getResources().getColor(
						R.color.gray90));
			} else {
				holder.time_remain.setTextColor(getResources().getColor(
						R.color.text1));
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
			return model.getId();
		}

		class ViewHolder {
			public TextView user_name;
			public TextView delivery_from;
			public TextView delivery_to;
			public TextView goods_weight;
			public TextView price;
			public TextView time_left;
			public TextView time_remain;
			public TextView time_remain_end;
			public TextView qtn_amount;
			public TextView car_type;
			public TextView cat_region;
			public View col_qtn_amount;

		}
	}

	/**
	 * Ids of the current spinner choices, read by loadData; 0 means no filter is sent.
	 */
	public long selectedCarTypeId = 0;
	public long selectedCarRegionId = 0;

	public void setOptionAdapter() {
		carType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// A new choice invalidates the loaded pages, so the list is cleared before it is
				// reloaded with the new filter.
				selectedCarTypeId = carTypeAdapter.getItem(position).getId();
				clearData();
				loadData();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		carRegion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Works like the car type listener but sets the region filter; the car type filter
				// already chosen stays in effect.
				selectedCarRegionId = carRegionAdapter.getItem(position)
						.getId();
				clearData();
				loadData();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

}
