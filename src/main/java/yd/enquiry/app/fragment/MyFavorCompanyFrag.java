/*
 * Shows one store's details and lets the user open its website or dial its number. onStart calls
 * loadData, which sends a GET to /store/show with the "id" argument. On success the parsed Store
 * replaces the store field and updateView copies it into the text views. The click handlers read
 * the store field when clicked, so before the first response they see the empty Store made in
 * onAttach.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Store;

public class MyFavorCompanyFrag extends BaseFragment {

	@ViewInject(R.id.name)
	TextView name;

	@ViewInject(R.id.country)
	TextView country;

	@ViewInject(R.id.address)
	TextView address;

	@ViewInject(R.id.tel)
	TextView tel;

	@ViewInject(R.id.industry)
	TextView industry;

	@ViewInject(R.id.type)
	TextView type;

	@ViewInject(R.id.desc)
	TextView desc;

	@ViewInject(R.id.website)
	TextView website;

	private Store store;

	/**
	 * loadData reads the id back under the "id" key and uses 0 when it is absent.
	 */
	public static MyFavorCompanyFrag newInstance(Context context, long id) {
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);

		return (MyFavorCompanyFrag) newInstance(context, MyFavorCompanyFrag.class.getName(), bundle);
	}

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This gives the click handlers and loadData a store object before any response arrives.
		store = new Store();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_my_favor_company,
				container, false);

		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);
		loading = viewRoot.findViewById(R.id.loading);

		website.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The scheme is always prepended, so the website text is expected to have no
				// scheme of its own.
				String url = "http://" + store.getWebsite();
				Intent it = new Intent(Intent.ACTION_VIEW);
				it.setData(Uri.parse(url));
				startActivity(it);

			}
		});

		tel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The number is joined in the same national-country-tel order, with hyphens, that
				// updateView shows in the tel view.
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
						+ store.getNational_no() + "-" + store.getCountry_no() + "-"
						+ store.getTel()));
				getActivity().startActivity(intent);
			}
		});
		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		loadData();
	}

	@Override
	public void loadData() {
		// A call made while a request is running is simply dropped; nothing runs it again later.
		if (is_loading)
			return;

		is_loading = true;
		super.loadData();

		String store_id = String.valueOf(getArguments().getLong("id", 0));
		RequestParams params = this.getBaseParams();
		params.addQueryStringParameter("id", store_id);

		HttpUtils http = this.getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/store/show"),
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
						sLog(responseInfo.result);
						BaseModel.Response response = Store
								.parseJSONObject(responseInfo.result);

						// When success is false, the views keep their previous text;
						// onLoadComplete runs on every path.
						if (response.success) {
							store = JSON.parseObject(
									response.obj.toString(), Store.class);
							updateView();
						}
						onLoadComplete();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						onLoadComplete();
					}
				});
	}

	public void updateView() {
		name.setText(store.getName() + "");
		// getCountry, getType and getCategory must not be null. The other lines add "" so the view
		// receives a String.
		country.setText(store.getCountry().getRegion_name());
		type.setText(store.getType().getName());
		industry.setText(store.getCategory().getName());
		address.setText(store.getAddress() + "");
		tel.setText(store.getNational_no() + "-" + store.getCountry_no() + "-"
				+ store.getTel());
		website.setText(store.getWebsite() + "");
		desc.setText(store.getDesc() + "");
	}
}
