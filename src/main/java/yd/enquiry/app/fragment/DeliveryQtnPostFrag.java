/*
 * Form for posting a price quote on a delivery. newInstance packs a delivery id and an existing
 * DeliveryQtn into the arguments, and onCreateView prefills price and remarks from that object.
 * The submit button shows progress and runs the saripaar Validator; both of its callbacks hide the
 * progress again. On a passing check with a logged-in app, submit posts the fields to
 * "/delivery/quote". The reply then shows a success toast and calls closeAndRefresh, opens a
 * dialog toward driver info editing when msg is "101", or shows a failure toast.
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
import android.widget.EditText;
import android.widget.Toast;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.DeliveryQtn;
import yd.enquiry.app.model.User;

public class DeliveryQtnPostFrag extends BaseFragment implements
		Validator.ValidationListener {

	/**
	 * deliveryQtn must not be null, since onCreateView reads its price without a check.
	 */
	public static DeliveryQtnPostFrag newInstance(Context context,
			long delivery_id, DeliveryQtn deliveryQtn) {
		Bundle args = new Bundle();
		args.putLong("delivery_id", delivery_id);
		args.putSerializable("deliveryQtn", deliveryQtn);
		return (DeliveryQtnPostFrag) newInstance(context,
				DeliveryQtnPostFrag.class.getName(), args);
	}

	@ViewInject(R.id.price)
	@Required(order = 1, message = "请输入报价")
	private EditText price;

	@ViewInject(R.id.remarks)
	private EditText remarks;

	private Validator validator;

	@OnClick(R.id.btn_submit)
	public void btnSubmitClicked(View v) {
		// Progress is shown before validation, so both validator callbacks hide it before doing
		// anything else.
		super.loadDataWithProgress(str(R.string.loading_upload));
		validator.validate();
	}

	@Override
	public String getTitle() {
		return str(R.string.title_qtn_add);
	}

	@Override
	public void updateView() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The validator reads this fragment's annotated fields; they are injected in onCreateView,
		// before any click can run validate.
		validator = new Validator(this);
		validator.setValidationListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_delivery_qtn_add,
				container, false);
		ViewUtils.inject(this, viewRoot);

		DeliveryQtn deliveryQtn = (DeliveryQtn) getArguments().getSerializable(
				"deliveryQtn");
		
		// A price of 0 or less leaves the field empty, so the required rule still applies.
		if (deliveryQtn.getPrice() > 0) {
			price.setText("" + deliveryQtn.getPrice());
		}
		if (deliveryQtn.getRemarks() != null) {
			remarks.setText("" + deliveryQtn.getRemarks());
		}

		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		((MainActivity) getActivity()).setPageTitle(str(R.string.title_qtn_add));
	}

	@Override
	public void onValidationSucceeded() {
		onLoadCompleteWithProgress();
		// When not logged in, nothing is sent and the form stays open.
		if (app().isLogin()) {
			submit();
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		onLoadCompleteWithProgress();
		String message = failedRule.getFailureMessage();
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	public void submit() {
		// Blocks a second post while one is in flight.
		if (is_loading)
			return;
		is_loading = true;
		super.loadDataWithProgress(str(R.string.loading_upload));
		long delivery_id = getArguments().getLong("delivery_id");
		RequestParams params = getBaseParams();
		// Fields go as form body parameters under DeliveryQtn[...] keys.
		params.addBodyParameter("DeliveryQtn[delivery_id]", "" + delivery_id);
		params.addBodyParameter("DeliveryQtn[price]", price.getText()
				.toString());
		params.addBodyParameter("DeliveryQtn[remarks]", remarks.getText()
				.toString());

		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				AppUrl.createUrl("/delivery/quote"), params,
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
						sLog(responseInfo.result);
						onLoadCompleteWithProgress();
						// Only success and msg are read from the parsed reply.
						BaseModel.Response response = User
								.parseJSONObject(responseInfo.result);
						
						if(response.success){
							toast(R.string.qtn_success);
							closeAndRefresh();
						}else{
							if(response.msg.compareTo("101") == 0){
								new AlertDialog.Builder(getActivity())
								.setTitle(R.string.notice)
								.setMessage(R.string.no_driver_info_registered)
								.setPositiveButton(R.string.fill_info,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Both buttons close this form; the positive one
												// then opens AccountDriverEditFrag.
												close();
												show(new AccountDriverEditFrag());
											}
										})
								.setNegativeButton(R.string.cancel,
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												close();
											}
										}) .show();
							}else{
								toast(R.string.qtn_failed);
							}
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						sLog("msg:" + msg);
						// A network failure only logs and hides progress; no toast is shown.
						onLoadCompleteWithProgress();
					}
				});
	}
}
