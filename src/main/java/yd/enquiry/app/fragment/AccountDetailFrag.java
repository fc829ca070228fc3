/*
 * Shows the signed-in account's details. On every start it requests /account/show, parses the
 * result into a User and fills the injected views. updateView also wires the email-verification
 * button, which calls /account/verify_email and shows the server's message in a dialog. Both
 * requests share the inherited is_loading and no_more_data guard, so neither is sent while either
 * flag is set. The change-info button hands the last loaded User to AccountChangeInfoFrag.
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

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class AccountDetailFrag extends BaseFragment {
	
	@ViewInject(R.id.username)	TextView username;
	@ViewInject(R.id.name)		TextView name;
	@ViewInject(R.id.email)		TextView email;
	@ViewInject(R.id.icon_email_auth)	TextView icon_email_auth;
	@ViewInject(R.id.btn_auth_email)	Button   btn_auth_email;
	@ViewInject(R.id.tel)		TextView tel;
	@ViewInject(R.id.mobile)	TextView mobile;
	@ViewInject(R.id.qq)		TextView qq;
	@ViewInject(R.id.change_info)	Button change_info;
	/**
	 * Null until the first successful load, and replaced by each later one.
	 */
	private User user;

	@Override
	public String getTitle() {
		return str(R.string.title_account_info);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_account_detail, container, false);
		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot); // 注入view和事件
		loading = viewRoot.findViewById(R.id.loading);
		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		loadData();
	}
	@OnClick(R.id.change_info)public void changeInfoClicked(View view){
		// Passes the current user reference, which is still null if no load has succeeded yet.
		show(AccountChangeInfoFrag.newInstance(getActivity(), user));
	}


	@Override
	public void loadData() {
		// This guard is shared with sendValidationEmail: while is_loading or no_more_data is set,
		// neither request is sent.
		if (!is_loading && !no_more_data) {
			is_loading = true;
			super.loadData();

			RequestParams params = getBaseParams();
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET,
					AppUrl.createUrl("/account/show"),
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
								// Parses the response object's JSON text into a fresh User. The
								// view is refreshed only on success, while onLoadComplete runs on
								// both success and failure.
								user = JSON.parseObject(response.obj.toString(), User.class);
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

	}

	@Override
	public void updateView() {
			username.setText(""+user.getUsername());
			// The sex label is appended straight after the name with no separator. "M" selects the
			// male label and any other value the female one.
			name.setText(""+user.getName() + ("M".equals(user.getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f)));
			email.setText(""+user.getEmail());
			
			// Joins the national code, country code and number with hyphens, for example
			// 86-10-5551234, or shows -- when tel is empty.
			tel.setText(!user.getTel().isEmpty() ? (""+user.getNational_no() + "-"+user.getCountry_no() + "-" + user.getTel()) : "--");
			mobile.setText(!user.getMobile().isEmpty() ? user.getMobile() : "--");
			qq.setText(!user.getQq().isEmpty() ? user.getQq() : "--");
			// A verified email gets the success text on a blue badge and the resend button is
			// hidden. An unverified one gets the failed text on red, and the button is shown again
			// because an earlier update may have hidden it.
			if (user.getIs_email_auth()){
				icon_email_auth.setText(R.string.email_auth_success);
				icon_email_auth.setBackgroundResource(R.drawable.icon_bg_blue01);
				btn_auth_email.setVisibility(View.GONE);
			}else{
				icon_email_auth.setText(R.string.email_auth_failed);
				icon_email_auth.setBackgroundResource(R.drawable.icon_bg_red01);
				btn_auth_email.setVisibility(View.VISIBLE);
			}
			// setOnClickListener replaces the previous listener, so repeated updates do not stack
			// handlers.
			btn_auth_email.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					sendValidationEmail();
				}
			});
	}
	
	public void sendValidationEmail() {
		if (!is_loading && !no_more_data) {
			is_loading = true;
			// Calls BaseFragment's loadData directly, skipping this class's override, so no
			// account reload is started.
			super.loadData();

			RequestParams params = getBaseParams();
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET,
					AppUrl.createUrl("/account/verify_email"),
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
							
							// The dialog shows response.msg whether or not the server reported
							// success, and its OK button only dismisses it.
							new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
							.setMessage(response.msg)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {}
							}).show();
							
							onLoadComplete();
						}
						
						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadComplete();
						}
					});
		}
	
	}

}
