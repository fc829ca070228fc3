/*
 * Account home screen. Each time it starts, it fetches the signed-in user with a GET to
 * "/account/show" and parses the reply into a User. updateView then shows the name, the identity
 * and a manager badge, and shows or hides menu rows according to identity_id. Each button opens
 * another fragment through show(); logout clears the session and swaps in a fresh copy of this
 * screen. Loading is guarded by the is_loading and no_more_data flags from BaseFragment.
 */
package yd.enquiry.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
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

import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class AccountIndexFrag extends BaseFragment {
	@ViewInject(R.id.acc_manage_row)
	View acc_manage_row;
	@ViewInject(R.id.my_enquiry_row)
	View my_enquiry_row;
	@ViewInject(R.id.my_delivery_row)
	View my_delivery_row;
	@ViewInject(R.id.my_qtn_row)
	View my_qtn_row;
	@ViewInject(R.id.acc_manage)
	Button acc_manage;
	@ViewInject(R.id.my_info)
	Button my_info;
	@ViewInject(R.id.my_company)
	Button my_company;
	@ViewInject(R.id.my_enquiry)
	Button my_enquiry;
	@ViewInject(R.id.my_qtn)
	Button my_qtn;
	@ViewInject(R.id.my_delivery)
	Button my_delivery;
	@ViewInject(R.id.recharge)
	Button recharge;
	@ViewInject(R.id.change_pw)
	Button change_pw;
	@ViewInject(R.id.logout)
	Button logout;
	
	@ViewInject(R.id.username)
	TextView username;
	@ViewInject(R.id.identity)
	TextView identity;
	@ViewInject(R.id.icon_manager)
	TextView icon_manager;
	/**
	 * This stays null until the first successful load; updateView and accManageClick read it.
	 */
	private User user;

	@Override
	public String getTitle() {
		return str(R.string.title_account_index);
	}
	
	@OnClick(R.id.my_info)
	public void myInfoClick(View v){
		show(new AccountDetailFrag());
	}

	@OnClick(R.id.my_favor)
	public void myFavorClick(View v) {
		show(new MyFavorFrag(), true);
	}
	
	@OnClick(R.id.my_blacklist)
	public void myBlacklistClick(View v) {
		show(new MyBlacklistFrag(), true);
	}

	@OnClick(R.id.my_enquiry)
	public void myEnquiryClick(View v) {
		show(new MyEnquiryFrag(), true);
	}

	@OnClick(R.id.my_qtn)
	public void myQtnClick(View v) {
		show(new EnquiryQtnHistoryFrag(), true);
	}

	@OnClick(R.id.my_delivery)
	public void myDeliveryClick(View v) {
		show(new MyDeliveryFrag(), true);
	}

	@OnClick(R.id.acc_manage)
	public void accManageClick(View v) {
		// A positive store id opens the quotation assistance screen. Zero or less shows a notice
		// whose OK button opens AccountCompanyEditFrag.
		if(user.getStore_id() > 0) {
			show(new QtnAssistanceFrag(), true);
		} else {
			new AlertDialog.Builder(getActivity())
			.setTitle(R.string.notice)
			.setMessage(R.string.no_company_registered)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					show(new AccountCompanyEditFrag(), true);
				}
			}).show();
		}
	}
	

	@OnClick(R.id.my_company)
	public void myComClick(View v) {
		// This reads the user kept by the app, not the fetched field, so it works before the load
		// finishes. Identity 3 opens the driver screen, 1 the purchaser screen, and any other
		// value the company screen.
		if(app().user().getIdentity_id() == 3)
			show(new AccountDriverFrag(), true);
		else if(app().user().getIdentity_id() == 1)
			show(new AccountPurchaserFrag(), true);
		else
			show(new AccountCompanyFrag(), true);
	}

	@OnClick(R.id.recharge)
	public void rechargeClick(View v) {
		show(new AccountRechargeFrag());
	}

	@OnClick(R.id.change_pw)
	public void changePWClick(View v) {
		show(new AccountChangePWFrag());
	}

	@OnClick(R.id.logout)
	public void logoutClick(View v) {
		// The session is cleared first, so that the drawer menu and the new AccountIndexFrag both
		// reflect the logged-out state.
		app().logout();
		((MainActivity)getActivity()).updateDrawerMenu();
		replace(new AccountIndexFrag(), true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_account_index, container,
				false);
		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);
		loading = viewRoot.findViewById(R.id.loading);

		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loading runs on every start, so returning from a child screen refreshes the data.
		loadData();
	}
	public void loadData()
	{
		if(!is_loading && !no_more_data) {
			is_loading = true;
			super.loadData();
			RequestParams params = getBaseParams();
			
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/account/show"), params, new RequestCallBack<String>() {
				@Override
				public void onStart()
				{
					
				}
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					
				}
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					sLog(responseInfo.result);
					BaseModel.Response response = User.parseJSONObject(responseInfo.result);
					if(response.success)
					{
						user = JSON.parseObject(response.obj.toString(), User.class);
						updateView();
					} 
					// Unlike a network failure, a reply without success leaves the views as they
					// were but still ends the loading state.
					onLoadComplete(); 
				}
				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadComplete();
				}
			});
		}
	}
	
	@Override
	public void updateView()
	{
		icon_manager.setVisibility(user.getIs_manager() ? View.VISIBLE : View.GONE);
		username.setText(user.getName()+"");
		identity.setText(user.getIdentity().getName()+"");
		// Identity 3 renames the company button to car info and hides the enquiry and delivery
		// rows. Identity 2 hides the enquiry row and shows account management only to managers.
		// Identity 1 shows account management and hides the quotation row. Any other identity
		// keeps the layout's defaults.
		if(user.getIdentity_id() == 3) {
			my_company.setText(R.string.car_info);
			my_enquiry_row.setVisibility(View.GONE);
			my_delivery_row.setVisibility(View.GONE);
		}else if(user.getIdentity_id() == 2)
		{
			my_enquiry_row.setVisibility(View.GONE);
			if(user.getIs_manager()) 
			acc_manage_row.setVisibility(View.VISIBLE);
		}else if(user.getIdentity_id() == 1)
		{
			acc_manage_row.setVisibility(View.VISIBLE);
			my_qtn_row.setVisibility(View.GONE);
		}
		
	}
}
