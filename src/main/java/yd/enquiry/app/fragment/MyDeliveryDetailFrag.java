/*
 * Shows one delivery request of the current user and pages through the quotes placed on it. The
 * delivery record is fetched at attach time, before the view exists, and updateView fills the
 * fields and status from its callback. Quotes are loaded page by page into
 * DeliveryQuoteListAdapter, triggered by the sort spinner and by scrolling to the bottom, and the
 * list is resized to fit all rows because it sits inside a scroll view. The loading flags from the
 * base class (is_loading, no_more_data, current_page) are shared by the quote loader and the
 * cancel request. Cancelling asks for confirmation, posts the id and then reloads both the
 * delivery and its quotes.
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

import java.util.ArrayList;
import java.util.List;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Delivery;
import yd.enquiry.app.model.DeliveryQtn;
import yd.enquiry.app.model.Qtn;
import yd.enquiry.app.model.SimpleModel;
import yd.enquiry.app.widget.ScrollViewExt;
import yd.enquiry.app.widget.ScrollViewListener;

public class MyDeliveryDetailFrag extends BaseFragment {

	@ViewInject(R.id.delivery_form) TextView delivery_from;

	@ViewInject(R.id.delivery_to) TextView delivery_to;

	@ViewInject(R.id.car_type) TextView car_type;

	@ViewInject(R.id.goods_weight) TextView goods_weight;

	@ViewInject(R.id.start_time) TextView start_time;
	
	@ViewInject(R.id.user_name) TextView user_name;
	
	@ViewInject(R.id.info_row) View info_row;
	
	@ViewInject(R.id.qtn_count) TextView qtn_count;
	
	@ViewInject(R.id.qtn_title) TextView qtn_title;
	
	@ViewInject(R.id.status) TextView status;

	@ViewInject(R.id.list_view) ListView listView;
	
	@ViewInject(R.id.loading2) View loading2;
	
	@ViewInject(R.id.btnCancel) Button btnCancel;

	@ViewInject(R.id.sort) Spinner sort;
	
	/**
	 * Starts as an empty Delivery so the user row, edit and cancel handlers have an object to read
	 * before the show request answers; it is replaced whole on a successful parse.
	 */
	public Delivery delivery;

	public ArrayAdapter<SimpleModel> sortAdapter;
	
	/**
	 * Holds every quote page loaded so far; its public data list is appended to and cleared
	 * directly by this fragment.
	 */
	private DeliveryQuoteListAdapter qtnAdapter;
	
	/**
	 * The id is stored under "id", the key that loadData, loadQtns and cancelDelivery read back
	 * from the arguments.
	 */
	public static MyDeliveryDetailFrag newInstance(Context context, long delivery_id) {
		
		Bundle bundle = new Bundle();
		bundle.putLong("id", delivery_id);
		
		return (MyDeliveryDetailFrag)newInstance(context, MyDeliveryDetailFrag.class.getName(), bundle);
	}
	
	public String getTitle() {
		
		return str(R.string.title_my_delivery_info);
	}
	
	@Override
	public void onAttach(Activity activity) {
		
		super.onAttach(activity);
		
		delivery = new Delivery();
		
		qtnAdapter = new DeliveryQuoteListAdapter(activity, new ArrayList<DeliveryQtn>(), R.layout.frag_my_delivery_detail_row);
		
		sortAdapter = new ArrayAdapter<SimpleModel>(
				activity,
				android.R.layout.simple_spinner_item,
				new ArrayList<SimpleModel>());
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// Sent here rather than after the view is built, so the response may arrive at any point
		// after attach.
		loadData();
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, 
			ViewGroup container,
			Bundle savedInstanceState) {
		
		// The cast requires the layout's root element to be a ScrollViewExt, which supplies the
		// scroll listener below.
		ScrollViewExt viewRoot = (ScrollViewExt)inflater.inflate(R.layout.frag_my_delivery_detail, container, false);
		
		ViewUtils.inject(this, viewRoot);
		loading = viewRoot.findViewById(R.id.loading);
		content = viewRoot.findViewById(R.id.content);
		list_empty = viewRoot.findViewById(R.id.list_empty);
		
		// Load the next page of quotes once the scroll view reaches its bottom
		viewRoot.setScrollViewListener(new ScrollViewListener() {
			@Override
			public void onScrollChanged(ScrollViewExt scrollView, int x, int y, int oldx, int oldy) {
		        View view = scrollView.getChildAt(scrollView.getChildCount() - 1);
		        // diff is zero only when the last child's bottom lines up with the visible bottom,
		        // e.g. bottom 2000, height 800, scrollY 1200; loadQtns' own guard drops repeat
		        // calls while a page is in flight.
		        int diff = (view.getBottom() - (scrollView.getHeight() + scrollView.getScrollY()));

		        if (diff == 0) {

		        	loadQtns();
		        }
			}
		});
		
		listView.setAdapter(qtnAdapter);

		info_row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Opens the profile of the user who owns this delivery.
				show(EnquiryUserFrag.newInstance(getActivity(), 0, delivery.getUser_id(), false));
			}
		});
		
		// Each entry pairs a display label with the value sent as the "order" query parameter by
		// loadQtns.
		sortAdapter.add(new SimpleModel("依时间排序 (由近至远)", "created_at DESC"));
		sortAdapter.add(new SimpleModel("依时间排序 (由远至近)", "created_at ASC"));
		sortAdapter.add(new SimpleModel("依价格排序 (由低至高)", "price ASC"));
		sortAdapter.add(new SimpleModel("依价格排序 (由高至低)", "price DESC"));
		sort.setAdapter(sortAdapter);
		// A spinner reports its initial selection as well, so this listener issues the first quote
		// request once the adapter is set.
		sort.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Clearing first means the newly chosen order starts again from an empty list
				// rather than appending to rows in the old order.
				clearData();
				loadQtns();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		setHasOptionsMenu(true);
		
		return viewRoot;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		
		menu.clear();
		
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void updateView() {
		delivery_from.setText("" + delivery.getDelivery_from());
		delivery_to.setText("" + delivery.getDelivery_to());
		
		// Shown as "region - type", using the names of the delivery's car region and car type.
		car_type.setText("" + delivery.getCar_region().getName() + " - " + delivery.getCar_type().getName());
		goods_weight.setText("" + delivery.getGoods_weight());
		
		user_name.setText("" + delivery.getUser().getName());
		// Appends the male label only for the exact value "M"; any other value, including null,
		// gets the female label.
		user_name.append("M".equals(delivery.getUser().getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f));
		
		start_time.setText("" + delivery.getStart_time());
	
		qtn_count.setText("" + delivery.getQtn_count());
		
		// Recomputes the list height for the rows currently in the adapter so the scroll view
		// shows all of them.
		setListViewHeightBasedOnChildren(listView);
		
		qtn_title.setText(str(R.string.delivery_qtn_list) + " (" + delivery.getQtn_count() + ")");
		
		// Default status text, replaced by the remaining-time text when the delivery is expired,
		// cancelled or not approved.
		status.setText(str(R.string.accepting_qtn));
		
		// Same condition as btnCancelClick: the cancel button is greyed out here and ignored
		// there.
		if (delivery.getIs_expired() || delivery.getIs_cancel() || !delivery.getIs_approved()) {
		
			status.setText(delivery.getTimeRemain(getActivity()));
			status.setTextColor(getResources().getColor(R.color.gray90));
			
			btnCancel.setTextColor(getResources().getColor(R.color.gray80));
		}
		else {
			status.setTextColor(getResources().getColor(R.color.text1));
		}
	}
	
    /**
     * Inflates and measures every row off-screen and sets the list's height to their sum plus the
     * dividers between them.
     */
    public void setListViewHeightBasedOnChildren(ListView listView) {
    	
    	if (qtnAdapter != null) {
	        int totalHeight = 0;
	        
	        for (int i = 0; i < qtnAdapter.getCount(); i++) {
	            View listItem = qtnAdapter.getView(i, null, listView);
	            listItem.measure(0, 0);
	            totalHeight += listItem.getMeasuredHeight();
	        }

	        ViewGroup.LayoutParams params = listView.getLayoutParams();
	        // For 3 rows of 100px and a 2px divider: 300 + 2 × 2 = 304.
	        params.height = totalHeight + (listView.getDividerHeight() * (qtnAdapter.getCount() - 1));
	        listView.setLayoutParams(params);
    	}
    }
	
    @OnItemClick(R.id.list_view)
    public void itemClick(AdapterView<?> parent, View view, int position, long id) {
    	
    	try {
    		// Position indexes the adapter's list directly; any failure, such as a stale position,
    		// is printed and the click ignored.
    		DeliveryQtn model = qtnAdapter.data.get(position);
    		show(DriverDetailFrag.newInstance(getActivity(), model.getUser_id()));
    	}
    	catch (Exception e) { e.printStackTrace(); }
	}
	
	@Override
	public void loadData() {
		
		showLoading();
		
		// A missing argument sends "0" as the id.
		String id = String.valueOf(getArguments().getLong("id", 0));
		
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("id", id);
		
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
			AppUrl.createUrl("/delivery/show"),
			params,
			new RequestCallBack<String>() {

				@Override
				public void onStart() {}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					hideLoading();
					
					// Loading is already hidden, so a response that fails to parse leaves the form
					// as it was with no message.
					try {
						
						BaseModel.Response response = Delivery.parseJSONObject(responseInfo.result);
						delivery = JSON.parseObject(response.obj.toString(), Delivery.class);
						
						updateView();
					}
					catch (Exception e) {}
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadComplete();
				}
			});
	}
	
	public void loadQtns() {
		
		// No request while one is running or after the base class has marked that no more pages
		// remain.
		if (is_loading || no_more_data)
			return;
		
		is_loading = true;
		
		if (list_empty != null)
			list_empty.setVisibility(View.GONE);
		
		String id = String.valueOf(getArguments().getLong("id", 0));
		
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("id", id);
		// current_page comes from the base class and is advanced by nextPage after each parsed
		// batch.
		params.addQueryStringParameter("page", "" + current_page);
		
		// sort is null before the view is injected; in that case the server's default order
		// applies.
		if (sort != null) {
			params.addQueryStringParameter("order", ((SimpleModel)sort.getSelectedItem()).getValue());
		}
		
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
			AppUrl.createUrl("/delivery/qtns"),
			params,
			new RequestCallBack<String>() {

				@Override
				public void onStart() {}

				@Override
				public void onLoading(long total, long current, boolean isUploading) {}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					
					try {
						
						BaseModel.Response response = Qtn.parseJSONArray(responseInfo.result);
						List<DeliveryQtn> qtns = JSON.parseArray(response.arr.toString(), DeliveryQtn.class);
						
						// New rows are appended, so earlier pages stay in place; a sort change
						// must go through clearData to start over.
						qtnAdapter.data.addAll(qtns);
						qtnAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(qtnAdapter, listView);
						
						onLoadComplete(qtns.size());
				        
						nextPage();
						
						loading2.setVisibility(View.GONE);
					}
					catch (Exception e) { onLoadComplete(); }
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadComplete();
				}
			});
	}
	
	@Override
	public void clearData() {
		
		super.clearData();
		// Clears the rows as well as the base paging state, so the next loadQtns starts a fresh
		// list.
		qtnAdapter.data.clear();
	}
	
	@OnClick(R.id.btnEdit)
    public void btnEditClick(View v) {
		
		show(DeliveryEditFrag.newInstance(getActivity(), delivery.getId()), true);
	}
	
	@OnClick(R.id.btnCancel)
    public void btnCancelClick(View v) {
		
		// Same condition that greys the cancel button in updateView; such deliveries get no
		// confirmation dialog.
		if (delivery.getIs_expired() || delivery.getIs_cancel() || !delivery.getIs_approved())
			return;
		
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notice)
			.setMessage(R.string.confirm_cancel_delivery)
			.setNegativeButton(R.string.cancel, null)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					cancelDelivery();
				}
			}).show();
	}
	
	public void cancelDelivery() {
		
		// Shares is_loading with loadQtns, so a cancel is refused while a quote page is being
		// fetched.
		if (delivery.getIs_cancel() || is_loading)
			return;
		
		is_loading = true;
		super.loadDataWithProgress(str(R.string.loading_upload));
		
		String id = String.valueOf(getArguments().getLong("id", 0));
		
		RequestParams params = getBaseParams();
		params.addBodyParameter("id", id);
		
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
			AppUrl.createUrl("/delivery/cancel"),
			params,
			new RequestCallBack<String>() {
		
				@Override
				public void onStart() {
				}
		
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
				}
		
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					onLoadCompleteWithProgress();
					
					// The server message is shown whether or not the cancel succeeded; only a
					// successful response triggers the reload when OK is pressed.
					final BaseModel.Response response = Delivery.parseJSONObject(responseInfo.result);
					
					new AlertDialog.Builder(getActivity())
						.setTitle(R.string.notice)
						.setMessage(response.msg)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								
								if (response.success) {
									
									// Reload the delivery and its quotes so its status and the
									// cancel button reflect the cancellation.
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
	
	public class DeliveryQuoteListAdapter extends BaseAdapter {
		
		public BitmapUtils bitmapUtils;
		public LayoutInflater mInflater;
		public int resource;
		public ArrayList<DeliveryQtn> data;
		
		/**
		 * Keeps the given list itself as data, so the fragment's direct changes to adapter.data
		 * are what getView renders.
		 */
		public DeliveryQuoteListAdapter(Context context, ArrayList<DeliveryQtn> data, int resource) {
			
			this.bitmapUtils = new BitmapUtils(context);
			this.mInflater = LayoutInflater.from(context);
			this.data = data;
			this.resource = resource;
		}
		
		/**
		 * Reuses the recycled row and its holder from the view tag, but looks up each TextView
		 * again and refills it from the quote's user and price on every call.
		 */
		public View getView(int position, View target, ViewGroup parent) {

			ViewHolder holder = null;
			
			if (target == null) {
				
				holder = new ViewHolder();
				
				target = mInflater.inflate(resource, null);
				target.setTag(holder);
			} else {
				
				holder = (ViewHolder) target.getTag();
			}
			
			DeliveryQtn model = data.get(position);
			
			holder.blocked = (TextView)target.findViewById(R.id.blocked);
			// Blocked quoting users get a visible marker; for others the marker takes no space.
			holder.blocked.setVisibility(model.getUser().getIs_blocked() ? View.VISIBLE : View.GONE);
			
			holder.name = (TextView)target.findViewById(R.id.name);
			holder.name.setText(model.getUser().getName());
			
			holder.car_type = (TextView)target.findViewById(R.id.car_type);
			holder.car_type.setText(model.getUser().getCar().getType().getName());
			
			holder.price = (TextView)target.findViewById(R.id.price);
			holder.price.setText("" + str(R.string.dollar_sign) + model.getPrice());
			
			return target;
		}
		
		@Override
		public int getCount() {
			
			return data.size();
		}

		@Override
		public Object getItem(int index) {
			
			DeliveryQtn model = data.get(index);
			return model;
		}

		@Override
		public long getItemId(int index) {
			
			DeliveryQtn model = data.get(index);
			// Returns the quote's user id, not the row position, as the item id.
			return model.getUser_id();
		}
		
		/**
		 * Copies into the existing list instead of replacing it, so the list object stays the one
		 * the fragment already holds.
		 */
		public void setData(ArrayList<DeliveryQtn> data) {
			
			this.data.clear();
			
			for (DeliveryQtn qtn : data) {
				this.data.add(qtn);
			}
		}
		
		/**
		 * Attached to a row as its tag so a recycled row carries its holder with it.
		 */
		class ViewHolder {
			
			public TextView name;
			public TextView blocked;
			public TextView car_type;
			public TextView price;
			public ImageView goodsImageView;
			public Button btnContact;
		}
	}
}
