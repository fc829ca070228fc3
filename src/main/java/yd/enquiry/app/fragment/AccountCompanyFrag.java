/*
 * Shows the current user's company profile. On every start it requests /company/show, parses the
 * response object into a Store with fastjson, and copies its fields into the injected views.
 * onAttach must run first, because it creates the BitmapUtils and the placeholder Store that later
 * steps use. When the server reports failure, a dialog offers to open AccountCompanyEditFrag: OK
 * closes this screen and shows the editor, and Cancel only closes. Clicking the picture opens a
 * full-image viewer, and managers can open the edit screen.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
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

import java.util.ArrayList;

import yd.enquiry.app.GoodsImageViewActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Store;
import yd.enquiry.app.model.User;

public class AccountCompanyFrag extends BaseFragment {
	@ViewInject(R.id.store_pic)ImageView store_pic;
	@ViewInject(R.id.name)TextView name;
	@ViewInject(R.id.manager_name)TextView manager_name;
	@ViewInject(R.id.country)TextView country;
	@ViewInject(R.id.type)TextView type;
	@ViewInject(R.id.industry)TextView industry;
	@ViewInject(R.id.market)TextView market;
	@ViewInject(R.id.address)TextView address;
	
	@ViewInject(R.id.user_name)TextView user_name;
	@ViewInject(R.id.tel)TextView tel;
	@ViewInject(R.id.mobile)TextView mobile;
	@ViewInject(R.id.qq)TextView qq;
	@ViewInject(R.id.website)TextView website;
	@ViewInject(R.id.desc)TextView desc;
	
	@ViewInject(R.id.change_company)	Button change_company;
	
	/**
	 * Replaced as a whole by each successful load. It starts as an empty Store created in
	 * onAttach, so clicks before the first response see that object rather than null.
	 */
	private Store store;
	@Override
	public String getTitle() {
		return str(R.string.title_company);
	}
	
	/**
	 * Builds a list of at most one URL. The thumbnail is added only when the picture id is
	 * positive, so a picture id of 0 or below opens nothing.
	 */
	@OnClick(R.id.store_pic)public void imageClicked(View view){
		final ArrayList<String> urls = new ArrayList<String>();
		if (store.getPic().getId() > 0)	urls.add(store.getPic().getThumb_url());
		if (urls.size() > 0){
			Intent intent = new Intent(getActivity(),GoodsImageViewActivity.class);
			intent.putExtra("images", urls);
			startActivity(intent);
		}
	}

	/**
	 * The manager check is repeated here even though updateView also hides the button for
	 * non-managers.
	 */
	@OnClick(R.id.change_company)	public void changeCompanyClicked(View view){
		if (app().user().getIs_manager()){
			show(new AccountCompanyEditFrag());
		}
	}
	

	/** 网络图片处理 */
	private BitmapUtils bitmapUtils;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created on each attach with the host activity as context. updateView uses it to load the
		// store picture into store_pic.
		bitmapUtils = new BitmapUtils(activity);
		store = new Store();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_company, container, false);
		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot); // 注入view和事件
		loading = viewRoot.findViewById(R.id.loading);
		return viewRoot;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning from the edit screen reloads the data whenever
		// loadData's guard lets the request through.
		loadData();
	}

	@Override
	public void loadData() {
		// Skips the request while is_loading or no_more_data is set. is_loading is raised before
		// the base call, so a second onStart during a load sends no duplicate request.
		if (!is_loading && !no_more_data) {
			is_loading = true;
			super.loadData();
			
			RequestParams params = getBaseParams();
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET,
					AppUrl.createUrl("/company/show"),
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
							sLog(responseInfo.result);
							BaseModel.Response response = User.parseJSONObject(responseInfo.result);
							if (response.success){
								// response.obj is turned back into JSON text and parsed again into
								// a Store, which replaces the placeholder from onAttach.
								store = JSON.parseObject(response.obj.toString(), Store.class);
								updateView();
								onLoadComplete();
							}else{
								// On a non-success response no view is filled. OK closes this
								// fragment and shows AccountCompanyEditFrag with the extra true
								// flag, while Cancel only closes.
								new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.no_company_registered)
								.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											close();
											show(new AccountCompanyEditFrag(),true);}}
								).setNegativeButton(R.string.cancel, 
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {close();}}
								).show();
							}
							
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadComplete();
						}
					});
		}

	}

	@Override
	public void updateView() {
		try {
			// The "" + prefix turns a null value into the text "null" instead of throwing. The
			// nested getter chains below lack that guard and rely on the catch.
			bitmapUtils.display(store_pic,""+store.getPic().getThumb_url());
			
			name.setText(""+store.getName());
			manager_name.setText(""+store.getManager_name());
			country.setText(store.getCountry().getRegion_name());
			type.setText(store.getType().getName());
			industry.setText(store.getCategory().getName());
			market.setText(store.getMarket().getName());
			address.setText(""+store.getAddress());
		
			user_name.setText(!store.getUser_name().isEmpty() ? ""+store.getUser_name() : "--");
			// The gender label is appended only when a user name exists. "M" gives the male label,
			// and any other value, including null, gives the female one.
			if (!store.getUser_name().isEmpty()) user_name.append("M".equals(store.getUser_gender()) ? str(R.string.radio_sex_m):str(R.string.radio_sex_f) );
			// Example: national_no 86, country_no 10 and tel 5551234 give 86-10-5551234. An empty
			// tel shows --.
			tel.setText(!store.getTel().isEmpty() ? (""+store.getNational_no() + "-"+store.getCountry_no() + "-" + store.getTel()) : "--");
			mobile.setText(!store.getUser_mobile().isEmpty() ? store.getUser_mobile() : "--");
			qq.setText(!store.getUser_qq().isEmpty() ? store.getUser_qq() : "--");
			website.setText(!store.getWebsite().isEmpty() ? (""+store.getWebsite()) : "--" );
			desc.setText(""+store.getDesc());
			// This only hides the button; nothing in this class makes it visible again.
			if (!app().user().getIs_manager()){
				change_company.setVisibility(View.GONE);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
	
	
}
