/*
 * Shows the signed-in user's driver and vehicle record. The data is fetched once, when the
 * fragment attaches: a GET to "/car/show" is parsed into a UserCar, and updateView then fills the
 * text fields and thumbnail images from it. The is_loading flag, shared with BaseFragment, stops a
 * second request from starting while one is in flight. When the server reports no success, a
 * dialog appears instead; both of its buttons call close(), and OK also opens
 * AccountDriverEditFrag. Tapping any of the three images opens GoodsImageViewActivity with the
 * full-size image URLs.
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
import yd.enquiry.app.model.UserCar;

public class AccountDriverFrag extends BaseFragment{
	
	@ViewInject(R.id.car_type)
	TextView car_type;
	@ViewInject(R.id.load)
	TextView load; // 载重
	@ViewInject(R.id.car_plate)
	TextView car_plate; // 车牌号
	@ViewInject(R.id.name)
	TextView name; // 姓名
	@ViewInject(R.id.from) 
	TextView from; // 籍贯
	@ViewInject(R.id.driver_img)
	ImageView driver_img;
	@ViewInject(R.id.plate_img)
	ImageView plate_img;
	@ViewInject(R.id.cert_img)
	ImageView cert_img;
	/**
	 * Both fields are set in onAttach, so they exist before any request or click. userCar is later
	 * replaced by the object parsed from a successful response.
	 */
	private BitmapUtils bitmapUtils;
	private UserCar userCar;
	
	@Override
	public String getTitle() {
		return str(R.string.title_driver_info);
	}
	
	@OnClick({R.id.driver_img, R.id.plate_img, R.id.cert_img})
	public void imageClicked(View v)
	{
		// The full-size URLs are gathered in the order driver, plate, certificate, whatever image
		// was tapped. For example, with only the plate and certificate images set, the list has
		// two entries and starts at the plate.
		ArrayList<String> urls = new ArrayList<String>();
		if(!userCar.getDriver_img().isEmpty()) urls.add(userCar.getDriver_img());
		if(!userCar.getCar_plate_img().isEmpty()) urls.add(userCar.getCar_plate_img());
		if(!userCar.getCar_cert_img().isEmpty()) urls.add(userCar.getCar_cert_img());
		// When all three URLs are empty, nothing is started.
		if(urls.size() > 0) {
			Intent intent = new Intent(getActivity(),  GoodsImageViewActivity.class);
			intent.putExtra("images", urls);
			startActivity(intent);
		}
	}
	
	@OnClick(R.id.change_company)
	public void changeDriverClicked(View v)
	{
		show(new AccountDriverEditFrag()); // 修改司机信息
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		bitmapUtils = new BitmapUtils(activity);
		// An empty UserCar is set before loadData, so userCar is never null while the request is
		// pending.
		userCar = new UserCar();
		loadData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_account_car, container, false);
		
		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);  
		loading = viewRoot.findViewById(R.id.loading);
		return viewRoot;
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	public void loadData()
	{
		// A call made while a request is running is ignored.
		if(!is_loading) {
			is_loading = true;
			super.loadData();
			RequestParams params = getBaseParams();
			
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/car/show"), params, new RequestCallBack<String>() {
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
					// The reply is parsed twice: first into a generic Response to read the success
					// flag, then its obj is turned back into a JSON string and read by fastjson
					// into a UserCar.
					BaseModel.Response response = UserCar.parseJSONObject(responseInfo.result);
					if(response.success)
					{
						userCar = JSON.parseObject(response.obj.toString(), UserCar.class);
						updateView();
						// onLoadComplete is reached on success or on network failure. The
						// not-registered branch calls close() through the dialog buttons instead.
						onLoadComplete();
					} else {
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.notice)
						.setMessage(R.string.no_driver_info_registered)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								close();
								show(new AccountDriverEditFrag(), true); // 修改司机信息
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								close();
							}
						}).show();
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
	public void updateView()
	{
		// The string concatenation makes a null name show as "null" instead of throwing. It also
		// makes a numeric load show as text rather than be taken as a string resource id.
		car_type.setText( ""+userCar.getType().getName() );
		load.setText( ""+userCar.getLoad() );
		// The plate shown is the plate name, the letter, a space and the number. For example, name
		// A, letter B and number 12345 show "AB 12345".
		car_plate.setText(userCar.getPlate().getName() + 
				userCar.getLetter() + " " + userCar.getCar_plate());
		from.setText( "" + userCar.getPlate().getRegion().getRegion_name() );
		// Only the plate and certificate images are reset to the placeholder; the driver image
		// keeps whatever it showed before.
		plate_img.setImageResource(R.drawable.placeholder);
		cert_img.setImageResource(R.drawable.placeholder);
		
		// A thumbnail is loaded only when its URL is non-empty, so an image without one keeps its
		// placeholder.
		if(!userCar.getDriver_thumb().isEmpty())
			bitmapUtils.display(driver_img, "" + userCar.getDriver_thumb());
		if(!userCar.getCar_plate_thumb().isEmpty())
			bitmapUtils.display(plate_img, "" +  userCar.getCar_plate_thumb());
		if(!userCar.getCar_cert_thumb().isEmpty())
			bitmapUtils.display(cert_img, "" + userCar.getCar_cert_thumb()); 
		
	}
}
