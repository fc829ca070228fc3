/*
 * Loads an existing delivery by the id passed to newInstance, shows it in an editable form, and
 * posts the edited values back to the server. onAttach sets the date-picker default to today,
 * builds the validator and starts the GET; its callback parses the delivery and its option lists
 * and calls updateView, which fills the spinners, text fields and picker date. updateView needs
 * the adapters and views that onCreateView creates. The submit button runs validation, then
 * onValidationSucceeded checks both spinners and calls submit, which POSTs the form. The shared
 * is_loading flag lets only one request start at a time.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import yd.enquiry.app.EnquiryAddGoodsActivity;
import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.CarRegion;
import yd.enquiry.app.model.CarType;
import yd.enquiry.app.model.Delivery;
import yd.enquiry.app.model.DeliveryForm;

/**
 * Acts as its own Saripaar validation listener, so the annotated EditText fields below are the
 * rules the validator checks.
 */
public class DeliveryEditFrag extends BaseFragment implements  com.mobsandgeeks.saripaar.Validator.ValidationListener
{
	
	/**
	 * The order values set the order in which Saripaar checks the fields: start date 1, weight 2,
	 * from 3, to 4.
	 */
	@ViewInject(R.id.goods_weight)
	@Required(message="请输入货物重量",order=2)
	private EditText goods_weight;
	
	@ViewInject(R.id.start_date)
	@Required(message="请输入出发时间",order=1)
	private EditText start_date;
	
	@ViewInject(R.id.start_hour)
	private Spinner start_hour;

	@ViewInject(R.id.start_min)
	private Spinner start_min;

	@ViewInject(R.id.delivery_from)
	@Required(message="请输入出发地点",order=3)
	private EditText delivery_from;
	
	@ViewInject(R.id.delivery_to)
	@Required(message="请输入终点",order=4)
	private EditText delivery_to;
	
	@ViewInject(R.id.car_region)
	private Spinner carRegion;
	
	private ArrayAdapter<CarRegion> carRegionAdapter;
	
	@ViewInject(R.id.car_type)
	private Spinner carType;
	
	private ArrayAdapter<CarType> carTypeAdapter;
	
	/**
	 * Option lists for the two car spinners, parsed from the "form" member of the edit response;
	 * updateView reads it.
	 */
	private DeliveryForm deliveryForm;
	
	/**
	 * The delivery being edited, parsed from the edit response; updateView copies its values into
	 * the views.
	 */
	private Delivery delivery;
	
	/**
	 * 货物操作请求码
	 */
	protected static final int GOODS_ADD_REQUEST_CODE = 0x00;
	protected static final int GOODS_EDIT_REQUEST_CODE = 0x01;
	/**
	 * 对话框ID
	 */
	protected static final int START_DATE_DIALOG_ID = 0;

	protected static final int UPLOAD_IMAGE_HEIGHT = 400;
	protected static final int UPLOAD_IMAGE_WIDTH = 400;

	private DatePickerDialog dpdStartDate;
	/**
	 * Static, so every instance of this fragment shares the picker's year, zero-based month and
	 * day.
	 */
	private static int mYear;
	private static int mMonth;
	private static int mDay;

	/**
	 * 验证出发信息
	 */
	private Validator validator;
	
	/**
	 * Index i holds hour i, matching the hour spinner labels "0" to "23", so getHourIndex can map
	 * an hour to a spinner position.
	 */
	private int startHourArr[] = new int[24];
	/**
	 * Minute values parsed from the start_min string array, in the same order as the minute
	 * spinner's entries.
	 */
	private int startMinArr[] = new int[4];
	


	/**
	 * 实例化
	 */
	public static DeliveryEditFrag newInstance(Context context,long id) {
    	// Both loadData and submit read this "id" argument, using 0 when it is absent.
    	Bundle args = new Bundle();
    	args.putLong("id", id);
        return (DeliveryEditFrag)newInstance(context,DeliveryEditFrag.class.getName(),args);
    }
	
	@Override
	public String getTitle() {
		return this.str(R.string.title_delivery_edit);
	}
	
	//提交触发事件
	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked(View v) {
		// Saripaar calls back either onValidationSucceeded or onValidationFailed, so the request
		// is only sent from there.
		validator.validate();
	}
	
	@OnClick(R.id.btnAddGoods)
	public void addGoodsClicked(View v) {
		Intent intent = new Intent(getActivity(), EnquiryAddGoodsActivity.class);
		startActivityForResult(intent, GOODS_ADD_REQUEST_CODE);
	}
	
	/**
	 * 提交的按钮
	 */
	@ViewInject(R.id.btnSubmit)
	Button submit;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Gives the date picker today's date until updateView replaces it with the stored start
		// date.
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		
		// The validator scans this fragment's annotated fields, so it must exist before the submit
		// button can be pressed.
		this.validator = new Validator(this);
		this.validator
				.setValidationListener(this);
		
		// The request starts before onCreateView has run; its callback fills views and adapters
		// that onCreateView sets up.
		this.loadData();
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		// The injection binds the @ViewInject fields and @OnClick methods to views in this layout,
		// so the adapter code below depends on it.
		View viewRoot = inflater.inflate(R.layout.frag_delivery_add, container,false);
		ViewUtils.inject(this, viewRoot);

		// The lists start empty; updateView adds the placeholder and the server's options once the
		// edit response arrives.
		this.carTypeAdapter = new ArrayAdapter<CarType>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<CarType>());
		this.carTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carType.setAdapter(carTypeAdapter);
		
		this.carRegionAdapter = new ArrayAdapter<CarRegion>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<CarRegion>());
		this.carRegionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		carRegion.setAdapter(carRegionAdapter);
		
		// Builds text labels for the spinner and the matching hour numbers side by side, so label
		// i and startHourArr[i] both mean hour i.
		ArrayList<String> _startHourArr = new ArrayList<String>();
		int i;
		for (i = 0; i < 24; i++) 
		{
			_startHourArr.add(i + "");
			startHourArr[i] = i;
		}
		
		ArrayAdapter<String> startHourAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,_startHourArr);
		startHourAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		start_hour.setAdapter(startHourAdapter);
		
		// The minute labels come from resources, and their integer values are kept for
		// getMinIndex.
		String[] _startMinArr = getActivity().getResources().getStringArray(R.array.start_min);
		for (i = 0; i < _startMinArr.length; i++) 
		{
			startMinArr[i] = Integer.valueOf(_startMinArr[i]);
		}
		
		ArrayAdapter<String> startMinAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				_startMinArr);
		startMinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		start_min.setAdapter(startMinAdapter);
		
		// 监听点击事件
		start_date.setOnTouchListener(new View.OnTouchListener() {

			// Returning false leaves the touch unconsumed, so the EditText still handles it; each
			// touch event calls showStartDateDialog, which does nothing while the dialog is open.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				showStartDateDialog();
				return false;
			}
		});


		this.setHasOptionsMenu(true);
		
		return viewRoot;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		 // Clearing the menu removes any items already added, so this screen shows none.
		 menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}	

	/**
	 * monthOfYear is zero-based, as in Calendar, so month 2 with day 5 is written as "-03-05" in
	 * the yyyy-MM-dd text.
	 */
	private DatePickerDialog.OnDateSetListener mStartDateSetListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			Calendar cal = Calendar.getInstance();
			cal.set(mYear, mMonth, mDay);
			Date date = cal.getTime();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd",
					java.util.Locale.CHINA);
			String newFormat = formatter.format(date);
			start_date.setText(newFormat);
		}
	};

	public void showStartDateDialog() {

		// A new dialog is created only when none exists or the last one has closed, so repeated
		// touches don't stack dialogs; it opens on the date kept in mYear, mMonth and mDay.
		if (dpdStartDate == null || !dpdStartDate.isShowing()) {
			dpdStartDate = new DatePickerDialog(getActivity(),
					mStartDateSetListener, mYear, mMonth, mDay);
			dpdStartDate.show();
			// Pressing the negative button empties the start date field, which then fails the
			// required-field rule on submit.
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
		// The cast requires the host activity to be MainActivity.
		super.onStart();
		((MainActivity)getActivity()).setPageTitle(str(R.string.title_delivery_edit));
	}

	@Override
	public void onValidationSucceeded() {

		// Index 0 is the placeholder added in updateView, so choosing it means no car type was
		// picked; a list that never loaded selects nothing (-1).
		if(carType.getSelectedItemPosition() <= 0)
		{
			toast(R.string.please_select_car_type);
		}
		else if(carRegion.getSelectedItemPosition() <= 0)
		{
			toast(R.string.please_select_car_region);
		}
		else 
		{
			submit();	
		}
	}
	


	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		// Ends the progress state even though the validation failure sent no request.
		this.onLoadCompleteWithProgress();
		String message = failedRule.getFailureMessage();

		// EditText fields get focus and an inline error with the rule's message; any other view's
		// message is shown as a toast.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 提交操作
	 */
	public void submit() {
		// While is_loading is set, a second tap starts no new request.
		if(!is_loading) {
			is_loading=true;
			super.loadDataWithProgress(str(R.string.loading_upload));
			
			String id = String.valueOf(this.getArguments().getLong("id", 0L));

			// onValidationSucceeded only calls submit when both positions are above the
			// placeholder, so these items are real options with ids.
			CarType ct = (CarType) carType.getSelectedItem();

			CarRegion cr = (CarRegion) carRegion.getSelectedItem();

			// 获取输入信息
			String goodsWeight = goods_weight.getText().toString();
			String startDate = start_date.getText().toString();
			
			// The hour and minute go as the spinner labels' text, not as the parsed integer
			// arrays.
			String startHour  = (String) start_hour.getSelectedItem();

			String startMin  = (String) start_min.getSelectedItem(); 
			
			String deliveryFrom = delivery_from.getText().toString();
			String deliveryTo = delivery_to.getText().toString();

			RequestParams params = getBaseParams();
			
			params.addBodyParameter("id",id);
			
			//车辆类型
			params.addBodyParameter("Delivery[car_type_id]", String.valueOf(ct.getId()));
			//地区
			params.addBodyParameter("Delivery[car_region_id]", String.valueOf(cr.getId()));
			//货物重量
			params.addBodyParameter("Delivery[goods_weight]", String.valueOf(goodsWeight));
			//开始日期
			params.addBodyParameter("Delivery[start_date]", String.valueOf(startDate));
			//开始小时
			params.addBodyParameter("Delivery[start_hour]", String.valueOf(startHour));
			//开始分钟
			params.addBodyParameter("Delivery[start_min]", String.valueOf(startMin));
			//发货地
			params.addBodyParameter("Delivery[delivery_from]", String.valueOf(deliveryFrom));
			//到货地
			params.addBodyParameter("Delivery[delivery_to]", String.valueOf(deliveryTo));

			
			HttpUtils http = getBaseHttpUtils();
			// Sends the edited fields as form body parameters named Delivery[...] together with
			// the base parameters and the id.
			http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/delivery/update"),
					params, new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(
								com.lidroid.xutils.http.ResponseInfo<String> responseInfo) {
							sLog(responseInfo.result);
							onLoadCompleteWithProgress();
							BaseModel.Response response = Delivery
									.parseJSONObject(responseInfo.result);
							// Both outcomes show the server's msg in a dialog; only the success
							// dialog's OK button calls closeAndRefresh.
							if (response.success) {
								AlertDialog ad = new AlertDialog.Builder(
										getActivity())
										.setTitle(R.string.notice)
										.setMessage(response.msg)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														closeAndRefresh();

													}
												}).show();
							} else {
								AlertDialog ad = new AlertDialog.Builder(
										getActivity())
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
							// Any HTTP failure shows the same time-exceeded message, whatever the
							// error.
							MyHelper.showErrorText(getActivity(),
									str(R.string.loading_time_exceeded));
						}
					});
		}
	}
	
	/**
	 * Each call adds a "please select" placeholder at position 0 and then the server's options to
	 * both car adapters, then selects the stored ids and fills the fields.
	 */
	@Override
	public void updateView()
	{

		// 车辆类型
		CarType firstCarType = new CarType();
		firstCarType.setName(str(R.string.please_select));
		carTypeAdapter.add(firstCarType);
		ArrayList<CarType> carTypeArr = this.deliveryForm.getCarType();
		for (CarType ct : carTypeArr)
		{
			carTypeAdapter.add(ct);
		}
		carTypeAdapter.notifyDataSetChanged();
		
		// 车辆地区
		CarRegion firstCarRegion = new CarRegion();
		firstCarRegion.setName(str(R.string.please_select));
		carRegionAdapter.add(firstCarRegion);
		ArrayList<CarRegion> carRegionArr = this.deliveryForm.getCarRegion();
		for (CarRegion cr : carRegionArr) 
		{
			carRegionAdapter.add(cr);
		}
		carRegionAdapter.notifyDataSetChanged();

		// Positions count from the "please select" placeholder at 0; the entry with the stored id
		// is selected, or the placeholder if none has it.
		this.carType.setSelection(MyHelper.getIndex(this.delivery.getCar_type_id(), carTypeAdapter));
		
		this.carRegion.setSelection(MyHelper.getIndex(this.delivery.getCar_region_id(), carRegionAdapter));
		
		//主要信息		
		this.delivery_from.setText(this.delivery.getDelivery_from()+"");
		this.delivery_to.setText(this.delivery.getDelivery_to()+"");
		this.goods_weight.setText(this.delivery.getGoods_weight()+"");
		this.start_date.setText(this.delivery.getStart_date()+"");

		// The stored hour and minute are turned into spinner positions; a value that matches no
		// entry selects position 0.
		this.start_hour.setSelection(this.getHourIndex(this.delivery.getStart_hour()));

		this.start_min.setSelection(this.getMinIndex(this.delivery.getStart_min()));
		
		
		//设置初始化日期
		Calendar c = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", java.util.Locale.CHINA);
		
		// On success the picker opens on the stored start date; on a ParseException mYear, mMonth
		// and mDay keep their earlier values.
		try
		{
			Date date = formatter.parse(this.delivery.getStart_date());
			c.setTime(date);
			
			mYear = c.get(Calendar.YEAR);
			mMonth = c.get(Calendar.MONTH);
			mDay = c.get(Calendar.DAY_OF_MONTH);

		} 
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		
	}
	
	/**
	 * Linear search over startHourArr; since entry i is hour i, hour 15 returns 15 and an hour
	 * outside 0 to 23, such as 30, returns 0.
	 */
	public int getHourIndex(int hour)
	{
		int index = 0;
		for(int i = 0 ; i < this.startHourArr.length ; i++)
		{
			if(hour == this.startHourArr[i])
			{
				index = i;
				break;
			}
		}
		
		return index;
	}
	
	/**
	 * Returns the position of the first entry equal to min, so a value matching the third minute
	 * entry returns 2; a value that matches none returns 0.
	 */
	public int getMinIndex(int min)
	{
		int index = 0;
		for(int i = 0 ; i < this.startMinArr.length ; i++)
		{
			if(min == this.startMinArr[i])
			{
				index = i;
				break;
			}
		}
		
		return index;
	}

	@Override
	public void loadData() {
		
		if(!is_loading)
		{
			is_loading = true;
			super.loadDataWithProgress();
			
			// The id goes in the query string here, while submit sends it in the request body.
			String id = String.valueOf(this.getArguments().getLong("id", 0L));
			
			RequestParams params = getBaseParams();
			params.addQueryStringParameter("id", id);
			
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET,
					AppUrl.createUrl("/delivery/edit"), params, new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {
						}

						@Override
						public void onSuccess(
								final com.lidroid.xutils.http.ResponseInfo<String> responseInfo) {

							onLoadCompleteWithProgress();
							
							try 
							{
								BaseModel.Response response = Delivery.parseJSONObject(responseInfo.result);
								// The delivery is parsed from the whole response object, and its
								// option lists come from that object's "form" member.
								delivery = JSON.parseObject(response.obj.toString(), Delivery.class);									
								deliveryForm = JSON.parseObject(response.obj.getJSONObject("form").toString(), DeliveryForm.class);									

								// This runs only after both parses succeed; any exception in this
								// block is printed and the form stays unfilled.
								updateView();
								loading = null;
								
							} 
							catch (Exception e) 
							{
								e.printStackTrace();
							}
							
							
						}

						@Override
						public void onFailure(HttpException error, String msg) {

							// Ends the progress state and shows the time-exceeded message for any
							// failed request.
							onLoadCompleteWithProgress();
							MyHelper.showErrorText(getActivity(),
									str(R.string.loading_time_exceeded));

						}
					});

		}

		
	}

}
