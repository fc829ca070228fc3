/*
 * Shows one delivery, fetched from /delivery/show using the id that newInstance stores in the
 * arguments. onStart requests it, and the callback replaces delivery with the parsed object;
 * updateView then fills the text views and the quote button. The quote button lets identity 3
 * users open the quote form while the delivery is unexpired and its quote edit count is zero. The
 * info row opens the poster's profile.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.text.DecimalFormat;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Delivery;

public class DeliveryDetailFrag extends BaseFragment {
	@ViewInject(R.id.delivery_form)
	TextView delivery_from;
	@ViewInject(R.id.delivery_to)
	TextView delivery_to;
	@ViewInject(R.id.car_type)
	TextView car_type;
	@ViewInject(R.id.goods_weight)
	TextView goods_weight;
	@ViewInject(R.id.user_name)
	TextView user_name;
	@ViewInject(R.id.start_time)
	TextView start_time;
	@ViewInject(R.id.blocked)
	TextView blocked;
	@ViewInject(R.id.btnQtn)
	Button btnQtn;
	@ViewInject(R.id.info_row)
	View info_row;

	public Delivery delivery;

	/**
	 * Stores the id under "id", the key that loadData reads back with 0 as the default.
	 */
	public static DeliveryDetailFrag newInstance(Context context, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		return (DeliveryDetailFrag) newInstance(context,
				DeliveryDetailFrag.class.getName(), args);
	}

	@Override
	public String getTitle() {
		return str(R.string.title_delivery_info);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Gives the click handlers a delivery object before the first load replaces it.
		delivery = new Delivery();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ScrollView viewRoot = (ScrollView) inflater.inflate(
				R.layout.frag_delivery_detail, container, false);
		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);
		loading = viewRoot.findViewById(R.id.loading);

		btnQtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps on an expired delivery do nothing. An edit count above zero blocks quoting
				// before the identity is even checked.
				if (!delivery.getIs_expired()) {
					if (delivery.getQtn().getEdit_count() > 0) {
						toast(R.string.edit_count_exceeded);
					} else if (app().user().getIdentity_id() == 3) {
						try {
							show(DeliveryQtnPostFrag.newInstance(
									getActivity(), delivery.getId(),
									delivery.getQtn()), true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else {
						toast(R.string.func_only_for_driver);
					}
				}
			}
		});

		info_row.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The last argument is true only when the quote has a price above zero.
				show(EnquiryUserFrag.newInstance(getActivity(), 0L,
						delivery.getUser_id(), delivery.getQtn().getPrice() > 0));
			}
		});

		return viewRoot;
	}

	@Override
	public void onStart() {
		// Reloads on every start, unless a load is running or no_more_data is set.
		super.onStart();
		loadData();
	}

	@Override
	public void updateView() {
		blocked.setVisibility(delivery.getUser().getIs_blocked() ? View.VISIBLE
				: View.GONE);

		delivery_from.setText(delivery.getDelivery_from() + "");
		delivery_to.setText(delivery.getDelivery_to() + "");
		car_type.setText(delivery.getCar_region().getName() + " - "
				+ delivery.getCar_type().getName());
		goods_weight.setText(delivery.getGoods_weight() + "");
		user_name.setText(delivery.getUser().getName() + "");
		// Any sex value other than "M", including null, shows the female label.
		user_name.append("M".equals(delivery.getUser().getSex()) ? str(R.string.radio_sex_m)
				: str(R.string.radio_sex_f));
		// Pads to two digits, so hour 7 and minute 5 show as 07:05.
		DecimalFormat myFormatter = new DecimalFormat("00");
		String start_hour = myFormatter.format(delivery.getStart_hour());
		String start_min = myFormatter.format(delivery.getStart_min());
		start_time.setText(delivery.getStart_date() + " " + start_hour + ":"
				+ start_min);

		// A priced quote shows its price, and an expired delivery gets the expired text and
		// disabled background. Otherwise the button keeps the layout's own text.
		if (delivery.getQtn().getId() > 0
				&& delivery.getQtn().getPrice() > 0) {
			btnQtn.setText(str(R.string.dollar_sign)
					+ delivery.getQtn().getPrice());
		} else if(delivery.getIs_expired()){
			btnQtn.setText(R.string.expired);
			btnQtn.setBackground(getResources().getDrawable(R.drawable.btn_provide_qtn_disable));
		}
	}

	@Override
	public void loadData() {
		if (!is_loading && !no_more_data) {
			is_loading = true;
			super.loadData();
			String id = String.valueOf(getArguments().getLong("id", 0L));
			RequestParams params = getBaseParams();
			params.addQueryStringParameter("id", id);
			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/delivery/show"),
					params, new RequestCallBack<String>() {

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// obj is parsed without looking at response.success. Any exception is
							// printed, and the previous delivery stays on screen.
							onLoadComplete();
							try {
								BaseModel.Response response = Delivery
										.parseJSONObject(responseInfo.result);
								delivery = JSON.parseObject(
										response.obj.toString(), Delivery.class);
								updateView();
								loading = null;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							// A failed request only ends the loading state; nothing is shown to
							// the user.
							onLoadComplete();
						}
					});
		}
	}
}
