/*
 * Shows the purchaser's company profile read-only. Each onStart asks /purchaser/company for the
 * user and the store, unless a load is pending or no_more_data is set. updateView then fills the
 * labels from the store when its id is above 0, or from the user as a personal account otherwise.
 * The change button opens AccountPurchaserEditFrag.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.lidroid.xutils.view.annotation.event.OnClick;

import org.json.JSONException;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Store;
import yd.enquiry.app.model.User;

public class AccountPurchaserFrag extends BaseFragment {
	@ViewInject(R.id.mobile)
	TextView mobile;
	@ViewInject(R.id.name)
	TextView name;
	@ViewInject(R.id.category)
	TextView category;
	@ViewInject(R.id.tel)
	TextView tel;
	@ViewInject(R.id.address)
	TextView address;
	@ViewInject(R.id.user_name)
	TextView user_name;

	@ViewInject(R.id.row_user_name)
	View row_user_name;
	@ViewInject(R.id.row_tel)
	View row_tel;

	@ViewInject(R.id.change_company)
	Button change_company;
	
	@Override
	public String getTitle(){
		return str(R.string.title_company);
	}
	
	@OnClick(R.id.btnChangeCompany)
	public void changeCompanyClicked( View v ){
		// Opens the editor, which loads its own data instead of taking this fragment's user and
		// store.
		show( new AccountPurchaserEditFrag() );
	}
	
	/**
	 * Set to empty objects in onAttach and replaced only after a successful response, so neither
	 * is null.
	 */
	private User user;
	private Store store;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		user = new User();
		store = new Store();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View viewRoot = inflater.inflate(R.layout.frag_purchaser, container,
				false);
		// Looked up alongside injection, so the base class's content and loading fields point into
		// this layout.
		this.content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);
		loading = viewRoot.findViewById(R.id.loading);
		return viewRoot;
	}
	
	@Override
	public void onStart(){
		super.onStart();
		loadData();
	}
	
	@Override
	public void loadData(){
		if( is_loading || no_more_data ) return;
		is_loading = true;
		super.loadData();
		RequestParams params = getBaseParams();
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/purchaser/company"), 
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
						sLog( responseInfo.result );
						BaseModel.Response response = User
								.parseJSONObject(responseInfo.result);
						// On a refused response or a caught parse error the labels stay as they
						// were, and onLoadComplete still runs after.
						if (response.success)
							try {
								user = JSON.parseObject(response.obj.getJSONObject("user").toString(), User.class);
								store = JSON.parseObject(response.obj.getJSONObject("store").toString(), Store.class);
								updateView();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						onLoadComplete();
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						sLog(msg);
						onLoadComplete();
					}
				});
	}
	
	@Override
	public void updateView() {
		// An id above 0 shows the company. Otherwise only the user's name, a personal label and
		// the user's province and city appear, and the phone and contact rows are hidden.
		if (store.getId() > 0) {
			// Joins three parts with dashes, so national_no "1", country_no "2" and tel "345" give
			// "1-2-345". An empty tel shows "--" instead.
			tel.setText((!store.getTel().isEmpty() ? store.getNational_no() + "-"
					+ store.getCountry_no() + "-" + store.getTel() : "--"));
			// Any gender other than exactly "M", null included, appends the female label straight
			// after the name.
			user_name.setText(store.getUser_name()
					+ ("M".equals(store.getUser_gender()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f)));
			mobile.setText((!store.getUser_mobile().isEmpty() ? store
					.getUser_mobile() : "--"));

			name.setText("" + store.getName());
			category.setText("" + store.getStoreCategory().getName());
			// Province, city and street are joined with no separator.
			address.setText(store.getProvince().getRegion_name()
					+ store.getCity().getRegion_name() + store.getAddress());
		} else {
			name.setText("" + user.getName());

			row_tel.setVisibility(View.GONE);
			row_user_name.setVisibility(View.GONE);
			category.setText(R.string.personal);
			address.setText(user.getProvince().getRegion_name()
					+ user.getCity().getRegion_name());
		}
	}
}
