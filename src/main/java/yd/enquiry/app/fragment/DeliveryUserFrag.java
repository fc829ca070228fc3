/*
 * Shows one user's profile, fetched from "/driver/show" by the id stored in the fragment
 * arguments, and lets a logged-in viewer toggle that user's blacklist and favourite state. onStart
 * calls loadData. On success, loadData replaces user and calls updateView, which fills the text
 * views, labels both buttons from is_blocked and is_favor, and wires them to
 * blockUserConfirm/blockUser and addFavor. Each of those posts to a create or destroy endpoint
 * chosen by the current flag. After a successful change and the user's OK on the server message,
 * it reloads. All three request methods share the is_loading flag. Each returns without sending
 * while the flag is true, and sets it before sending.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class DeliveryUserFrag extends BaseFragment {

	/**
	 * Both values go into the argument bundle rather than fields. user_id is read back in loadData
	 * and allow_blacklist in onCreateView.
	 */
	public static DeliveryUserFrag newInstance(Context context, long user_id,
			boolean allow_blacklist) {
		Bundle args = new Bundle();
		args.putLong("user_id", user_id);
		args.putBoolean("allow_blacklist", allow_blacklist);
		return (DeliveryUserFrag) newInstance(context,
				DeliveryUserFrag.class.getName(), args);
	}

	/**
	 * Starts as the empty User created in onAttach. It is replaced with the parsed server copy on
	 * each successful load.
	 */
	public User user;
	@ViewInject(R.id.address)
	TextView address;
	@ViewInject(R.id.auth_rank)
	TextView auth_rank;
	@ViewInject(R.id.blocked)
	TextView blocked;
	@ViewInject(R.id.cert_sign_msg)
	TextView cert_sign_msg;
	@ViewInject(R.id.company)
	TextView company;
	@ViewInject(R.id.country)
	TextView country;
	@ViewInject(R.id.email)
	TextView email;
	@ViewInject(R.id.tel)
	TextView tel;
	@ViewInject(R.id.mobile)
	TextView mobile;
	@ViewInject(R.id.func_row)
	View func_row;
	@ViewInject(R.id.industry)
	TextView industry;
	@ViewInject(R.id.addBlackList)
	Button btnAddBlackList;
	@ViewInject(R.id.addFavorList)
	Button btnAddFavorList;
	@ViewInject(R.id.qq)
	TextView qq;
	@ViewInject(R.id.rank)
	TextView rank;
	@ViewInject(R.id.user_name)
	TextView user_name;

	@Override
	public String getTitle() {
		return str(R.string.title_user_info);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.user = new User();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_delivery_user,
				container, false);
		// content and loading are not declared here, so they come from BaseFragment; they are
		// assigned from this layout for the base class to use.
		this.content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);
		this.loading = viewRoot.findViewById(R.id.loading);

		boolean allow_blacklist = this.getArguments().getBoolean(
				"allow_blacklist");

		// The block/favour row is shown only when the caller allowed it and someone is logged in.
		// Otherwise it keeps the visibility the layout gives it.
		if (allow_blacklist && app().isLogin())
			func_row.setVisibility(View.VISIBLE);

		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Runs on every start, so coming back to this screen refetches the user. loadData ignores
		// the call while a request is pending or no_more_data is set.
		this.loadData();
	}

	@OnItemClick(R.id.listView)
	public void itemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void updateView() {
		this.blocked.setVisibility(this.user.getIs_blocked() ? View.VISIBLE
				: View.GONE);

		// The "" + concatenation turns a null field into the text "null" instead of throwing.
		user_name.setText("" + this.user.getName());
		rank.setText("" + this.user.getRank());
		email.setText("" + this.user.getEmail());
		qq.setText("" + this.user.getQq());
		tel.setText("" + this.user.getTel());
		mobile.setText("" + this.user.getMobile());
		auth_rank.setText("" + this.user.getAuth_rank().getName());

		// Store details are written only for a positive store_id. With 0, the company, country and
		// address views keep whatever text they had.
		if (this.user.getStore_id() > 0) {
			this.company.setText("" + this.user.getStore().getName());
			this.country.setText(""
					+ this.user.getStore().getCountry().getRegion_name());
			this.address.setText("" + this.user.getStore().getAddress());
		}

		// The label follows the loaded state. The listener reads is_blocked again at click time,
		// through blockUserConfirm and blockUser, so label and action agree after each reload.
		this.btnAddBlackList
				.setText(this.user.getIs_blocked() ? this
						.str(R.string.cancelblock) : this
						.str(R.string.block));
		this.btnAddBlackList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no login, the login screen opens and no request is sent.
				if (app().isLogin()) {
					blockUserConfirm();
				} else
					show(new yd.enquiry.app.fragment.LoginFrag());
			}
		});

		this.btnAddFavorList.setText(this.user.getIs_favor() ? this
				.str(R.string.cancel_favor) : this
				.str(R.string.add_favor));
		this.btnAddFavorList.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (app().isLogin()) {
					addFavor();
				} else
					show(new yd.enquiry.app.fragment.LoginFrag());
			}
		});
	}

	/**
	 * Unblocking sends at once. Blocking needs the dialog's OK first. The dialog has no negative
	 * button, so dismissing it sends nothing.
	 */
	public void blockUserConfirm() {
		if (this.user.getIs_blocked()) {
			this.blockUser();
		} else {
			new AlertDialog.Builder(this.getActivity())
					.setTitle(R.string.notice)
					.setMessage(R.string.blacklist_comfirm)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							blockUser();
						}
					}).show();
		}
	}

	/**
	 * Posts user_id and store_id. The endpoint flips the current state: is_blocked true goes to
	 * "/blacklist/destroy", false goes to "/blacklist/create".
	 */
	public void blockUser() {
		if (!this.is_loading) {
			is_loading = true;
			super.loadDataWithProgress(R.string.loading);

			RequestParams params = this.getBaseParams();

			params.addBodyParameter("user_id", "" + this.user.getId());
			params.addBodyParameter("store_id", "" + this.user.getStore_id());

			String url = this.user.getIs_blocked() ? AppUrl
					.createUrl("/blacklist/destroy") : AppUrl
					.createUrl("/blacklist/create");

			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							// A failure only ends the progress display; no message is shown.
							onLoadCompleteWithProgress();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(ResponseInfo<String> rs) {
							// Progress is ended before parsing, so a parse exception still leaves
							// it closed.
							onLoadCompleteWithProgress();

							try {
								// The server's msg is shown whether or not the call succeeded. A
								// reload, which refreshes is_blocked and the button label, happens
								// only when success is true and the user taps OK.
								final BaseModel.Response response = User
										.parseJSONObject(rs.result);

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
															DeliveryUserFrag.this
																	.loadData();
														}
													}
												}).show();
							} catch (Exception e) {
							}
						}
					});
		}
	}

	/**
	 * Same flow as blockUser on the favourites endpoints, but without a confirmation dialog.
	 */
	public void addFavor() {
		if (!this.is_loading) {
			is_loading = true;
			super.loadDataWithProgress(R.string.loading);

			RequestParams params = this.getBaseParams();

			params.addBodyParameter("user_id", "" + this.user.getId());
			params.addBodyParameter("store_id", "" + this.user.getStore_id());

			// For example, is_favor true posts to "/favourites/destroy" and removes the favourite;
			// false posts to "/favourites/create".
			String url = this.user.getIs_favor() ? AppUrl
					.createUrl("/favourites/destroy") : AppUrl
					.createUrl("/favourites/create");

			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.POST, url, params,
					new RequestCallBack<String>() {
						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadCompleteWithProgress();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onStart() {
						}

						@Override
						public void onSuccess(ResponseInfo<String> rs) {
							onLoadCompleteWithProgress();

							try {
								final BaseModel.Response response = User
										.parseJSONObject(rs.result);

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
															DeliveryUserFrag.this
																	.loadData();
														}
													}
												}).show();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	@Override
	public void loadData() {
		// super.loadData runs after is_loading is set and before the request is built, so the base
		// class sees the request as started.
		if (!this.is_loading && !this.no_more_data) {
			this.is_loading = true;

			super.loadData();

			// A missing user_id argument falls back to 0, so "0" is sent as the id.
			String user_id = String.valueOf(this.getArguments().getLong(
					"user_id", 0));

			RequestParams params = this.getBaseParams();

			// 设置传递参数
			params.addQueryStringParameter("id", user_id);

			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl
					.createUrl("/driver/show"), params,
					new RequestCallBack<String>() {

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadComplete();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {

						}

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> rs) {

							sLog(rs.result);

							onLoadComplete();

							try {
								final BaseModel.Response response = User
										.parseJSONObject(rs.result);

								// The obj payload is turned back into a string and parsed as a
								// User. On a false success or any exception, the previous user and
								// view stay as they were.
								if (response.success) {
									DeliveryUserFrag.this.user = JSON
											.parseObject(response.obj.toString(),
													User.class);

									DeliveryUserFrag.this.updateView();
									DeliveryUserFrag.this.loading = null;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

		}
	}
}
