/*
 * Lets a user post a delivery request. On attach it checks the user's identity, then fetches
 * car-type and car-region choices from /delivery/edit and fills two spinners with them. The date
 * field opens a picker that writes yyyy-MM-dd text, and the hour and minute come from fixed
 * spinners. Submitting runs the Saripaar validator first. Its success callback either posts the
 * form to /delivery/create or, when nobody is logged in, opens registration. The static
 * mYear/mMonth/mDay fields carry the picker's date between dialogs, and each request is started
 * only while the base class's is_loading is unset.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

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
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import yd.enquiry.app.EnquiryAddGoodsActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.CarRegion;
import yd.enquiry.app.model.CarType;
import yd.enquiry.app.model.Delivery;
import yd.enquiry.app.model.DeliveryForm;

public class DeliveryAddFrag extends BaseFragment implements Validator.ValidationListener {
	/**
	 * Request code passed when addGoodsClicked launches the goods screen.
	 */
	protected static final int GOODS_ADD_REQUEST_CODE = 0;
	protected static final int GOODS_EDIT_REQUEST_CODE = 1;
	protected static final int UPLOAD_IMAGE_HEIGHT = 400;
	protected static final int UPLOAD_IMAGE_WIDTH = 400;

	@ViewInject(R.id.car_type)
	private Spinner carType;
	private ArrayAdapter<CarType> carTypeAdapter;
	@ViewInject(R.id.car_region)
	private Spinner carRegion;
	private ArrayAdapter<CarRegion> carRegionAdapter;
	@ViewInject(R.id.delivery_from)
	private EditText delivery_from;
	@ViewInject(R.id.delivery_to)
	private EditText delivery_to;
	@ViewInject(R.id.start_hour)
	private Spinner start_hour;
	@ViewInject(R.id.start_min)
	private Spinner start_min;
	@ViewInject(R.id.start_date)
	@Required(order = 1, message = "请输入出发时间")
	private EditText start_date;
	@ViewInject(R.id.goods_weight)
	@Required(order = 2, message = "请输入货物重量")
	private EditText goods_weight;
	@ViewInject(R.id.btnSubmit)
	Button submit;
	protected static final int START_DATE_DIALOG_ID = 0;
	private DatePickerDialog dpdStartDate;
	/**
	 * These are static, so every instance shares the last picked date. onAttach resets them to
	 * today, onDateSet overwrites them, and the picker opens on them.
	 */
	private static int mYear;
	private static int mMonth;
	private static int mDay;

	private DeliveryForm deliveryForm;

	private Validator validator;

	/**
	 * monthOfYear is zero-based, like Calendar's month, so it goes straight into cal.set. Month
	 * index 2 formats as "03" in the yyyy-MM-dd text.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			Calendar cal = Calendar.getInstance();
			cal.set(mYear, mMonth, mDay);
			Date date = cal.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
					Locale.CHINA);
			String newFormat = formatter.format(date);
			start_date.setText(newFormat);
		}
	};

	@Override
	public String getTitle() {
		return str(R.string.title_delivery_add);
	}

	/**
	 * Shows the upload progress before validating. Both validator callbacks dismiss it before
	 * submit or the error display takes over.
	 */
	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked(View v) {
		super.loadDataWithProgress(str(R.string.loading_upload));
		validator.validate();
	}

	@OnClick(R.id.addGoods)
	public void addGoodsClicked(View v) {
		Intent intent = new Intent(getActivity(), EnquiryAddGoodsActivity.class);
		startActivityForResult(intent, GOODS_ADD_REQUEST_CODE);
	}

	/**
	 * onAttach seeds the picker with today's date and wires the validator to this fragment's
	 * callbacks, then either warns and leaves or starts loading the spinner choices.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		validator = new Validator(this);
		validator.setValidationListener(this);

		// Drivers may not post deliveries; suppliers need a registered company first
		if (app().user().getIdentity_id() == 3) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.notice)
					.setMessage(R.string.only_for_purchase_and_supplier)
					.setPositiveButton(R.string.ok, null).show();
			// Closes straight after showing the notice, not when OK is tapped, and loads nothing
			// for this identity.
			close();
		} else if (app().user().getIdentity_id() == 2
				&& app().user().getStore().getId() == 0) {
			new AlertDialog.Builder(getActivity())
					.setTitle(R.string.notice)
					.setMessage(R.string.no_company_registered)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									closeAndShow(new AccountCompanyEditFrag(),
											true);
								}
							}).show();
		} else {
			// Only this branch fetches the choices. In the other two branches both car lists stay
			// empty, and submit would refuse the form.
			loadData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_delivery_add, container,
				false);
		ViewUtils.inject(this, viewRoot);
		// The adapters start with empty lists, and updateView fills them once loadData's response
		// arrives.
		carTypeAdapter = new ArrayAdapter<CarType>(getActivity(),
				android.R.layout.simple_spinner_item, new ArrayList<CarType>());
		carTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carType.setAdapter(carTypeAdapter);
		carRegionAdapter = new ArrayAdapter<CarRegion>(getActivity(),
				android.R.layout.simple_spinner_item,
				new ArrayList<CarRegion>());
		carRegionAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carRegion.setAdapter(carRegionAdapter);

		ArrayList<String> startHourArr = new ArrayList<String>();
		// Hours are the plain strings "0" to "23" with no padding, and submit sends the chosen
		// string unchanged.
		for (int i = 0; i < 24; i++) {
			startHourArr.add(i + "");
		}
		ArrayAdapter<String> startHourAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				startHourArr);
		startHourAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		start_hour.setAdapter(startHourAdapter);

		String[] startMinArr = getActivity().getResources().getStringArray(
				R.array.start_min);
		ArrayAdapter<String> startMinAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				startMinArr);
		startMinAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		start_min.setAdapter(startMinAdapter);

		// Touching the date field opens the picker. Returning false still lets the EditText handle
		// the touch itself.
		start_date.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showStartDateDialog();
				return false;
			}
		});

		return viewRoot;
	}

	public void showStartDateDialog() {
		// One tap produces several touch events. This check stops a second dialog from opening
		// while one is already showing.
		if (dpdStartDate == null || !dpdStartDate.isShowing()) {
			dpdStartDate = new DatePickerDialog(getActivity(),
					mStartDateSetListener, mYear, mMonth, mDay);
			dpdStartDate.show();
			// Cancelling the picker clears the chosen date
			dpdStartDate.setButton(DatePickerDialog.BUTTON_NEGATIVE, "Cancel",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DatePickerDialog.BUTTON_NEGATIVE) {
								start_date.setText("");
							}
						}
					});
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onValidationSucceeded() {
		onLoadCompleteWithProgress();
		if (app().isLogin()) {
			submit();
		} else {
			registerAndSubmit();
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		onLoadCompleteWithProgress();
		String message = failedRule.getFailureMessage();

		// An EditText gets focus and an inline error; any other view gets a toast with the rule's
		// message.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Only opens the registration screen; nothing is posted from here.
	 */
	public void registerAndSubmit() {
		show(new RegisterFrag());
	}

	/**
	 * Posts the form once per is_loading cycle. Car type and region are sent as ids, the rest as
	 * the raw text or spinner strings.
	 */
	public void submit() {
		if (!is_loading) {
			is_loading = true;
			super.loadDataWithProgress(str(R.string.loading_upload));
			// This requires both lists to be loaded. On an empty spinner getSelectedItem returns
			// null, and the form is not sent.
			CarType ct = (CarType) carType.getSelectedItem();
			CarRegion cr = (CarRegion) carRegion.getSelectedItem();
			if (ct == null || cr == null) {
				onLoadCompleteWithProgress();
				toast(ct == null ? R.string.please_select_car_type : R.string.please_select_car_region);
				return;
			}
			// Only date and weight are checked as non-empty, so origin and destination may go out
			// as empty strings.
			String goodsWeight = goods_weight.getText().toString();
			String startDate = start_date.getText().toString();
			String startHour = (String) start_hour.getSelectedItem();
			String startMin = (String) start_min.getSelectedItem();
			String deliveryFrom = delivery_from.getText().toString();
			String deliveryTo = delivery_to.getText().toString();
			// getBaseParams supplies the shared parameters. The fields are added under
			// Delivery[...] names as form-body parameters.
			RequestParams params = getBaseParams();
			params.addBodyParameter("Delivery[car_type_id]", ct.getId() + "");
			params.addBodyParameter("Delivery[car_region_id]", cr.getId() + "");
			params.addBodyParameter("Delivery[goods_weight]", goodsWeight + "");
			params.addBodyParameter("Delivery[start_date]", startDate + "");
			params.addBodyParameter("Delivery[start_hour]", startHour + "");
			params.addBodyParameter("Delivery[start_min]", startMin + "");
			params.addBodyParameter("Delivery[delivery_from]", deliveryFrom
					+ "");
			params.addBodyParameter("Delivery[delivery_to]", deliveryTo + "");

			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/delivery/create"),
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
							sLog(responseInfo.result);
							onLoadCompleteWithProgress();

							BaseModel.Response response = Delivery
									.parseJSONObject(responseInfo.result);
							// The server's msg is shown either way. On success, OK closes the
							// form; on refusal the form stays open for correction.
							if (response.success) {
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.notice)
										.setMessage(response.msg)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														close();
													}
												}).show();
							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.notice)
										.setMessage(response.msg)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
													}
												}).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadCompleteWithProgress();
							MyHelper.showErrorText(getActivity(),
									str(R.string.loading_time_exceeded));
						}
					});
		}
	}

	@Override
	public void updateView() {
		ArrayList<CarType> carTypeArr = deliveryForm.getCarType();
		Iterator<CarType> carTypeIterator = carTypeArr.iterator();
		while (carTypeIterator.hasNext()) {
			carTypeAdapter.add(carTypeIterator.next());
		}
		carTypeAdapter.notifyDataSetChanged();

		ArrayList<CarRegion> carRegionArr = deliveryForm.getCarRegion();
		Iterator<CarRegion> carRegionIterator = carRegionArr.iterator();
		while (carRegionIterator.hasNext()) {
			carRegionAdapter.add(carRegionIterator.next());
		}
		carRegionAdapter.notifyDataSetChanged();
	}

	@Override
	public void loadData() {
		if (!is_loading) {
			is_loading = true;
			super.loadDataWithProgress();
			RequestParams params = getBaseParams();
			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/delivery/edit"),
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
							sLog(responseInfo.result);
							onLoadCompleteWithProgress();

							BaseModel.Response response = Delivery
									.parseJSONObject(responseInfo.result);
							if (response.success) {
								// A parse error is only printed. The spinners then stay empty, and
								// submit answers with a please-select toast.
								try {
									deliveryForm = JSON
											.parseObject(response.obj
													.getJSONObject("form")
													.toString(),
													DeliveryForm.class);
									updateView();
									loading = null;
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								// When the server refuses, OK closes the fragment, since there is
								// nothing to choose from.
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.notice)
										.setMessage(response.msg)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														close();
													}
												}).show();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadCompleteWithProgress();
							MyHelper.showErrorText(getActivity(),
									str(R.string.loading_time_exceeded));
						}
					});
		}
	}
}
