/*
 * Shows one driver's vehicle record, fetched from "/driver/car" by the id argument, and opens an
 * image viewer for its photos. onAttach creates the image loader and an empty UserCar. onStart
 * calls loadData, which on success replaces userCar, calls updateView and then onLoadComplete.
 * When the server reports no success, a dialog offers to close this screen and open
 * AccountDriverEditFrag, or just close it. A tap on any of the three pictures passes the non-empty
 * full-size image URLs to GoodsImageViewActivity.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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

public class DriverCarDetailFrag extends BaseFragment {

	/**
	 * The id is read back in loadData; if it is missing, 0 is sent.
	 */
	public static DriverCarDetailFrag newInstance(Context context, long id) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		return (DriverCarDetailFrag) newInstance(context,
				DriverCarDetailFrag.class.getName(), args);
	}

	@ViewInject(R.id.car_plate)
	TextView car_plate;
	@ViewInject(R.id.car_type)
	TextView car_type;
	@ViewInject(R.id.cert_img)
	ImageView cert_img;
	@ViewInject(R.id.driver_img)
	ImageView driver_img;
	@ViewInject(R.id.from)
	TextView from;
	@ViewInject(R.id.load)
	TextView load;
	@ViewInject(R.id.name)
	TextView name;
	@ViewInject(R.id.plate_img)
	ImageView plate_img;

	/**
	 * Created in onAttach from the activity. It is used in updateView to load remote images into
	 * the three ImageViews.
	 */
	private BitmapUtils bitmapUtils;
	private UserCar userCar;

	@Override
	public String getTitle() {
		return str(R.string.title_driver_info);
	}

	/**
	 * Any of the three images opens the same list, in the fixed order driver, plate, certificate,
	 * not just the tapped one. For example, an empty plate image gives a two-entry list of driver
	 * and certificate.
	 */
	@OnClick({ R.id.driver_img, R.id.plate_img, R.id.cert_img })
	public void imageClicked(View v) {
		ArrayList<String> urls = new ArrayList<String>();

		if (!this.userCar.getDriver_img().isEmpty()) {
			urls.add(this.userCar.getDriver_img());
		}

		if (!this.userCar.getCar_plate_img().isEmpty()) {
			urls.add(this.userCar.getCar_plate_img());
		}

		if (!this.userCar.getCar_cert_img().isEmpty()) {
			urls.add(this.userCar.getCar_cert_img());
		}

		// When all three URLs are empty, nothing opens.
		if (urls.size() > 0) {
			Intent intent = new Intent(this.getActivity(),
					GoodsImageViewActivity.class);

			// The ArrayList is sent under the key "images" through the Serializable overload of
			// putExtra.
			intent.putExtra("images", urls);

			startActivity(intent);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		this.bitmapUtils = new BitmapUtils(activity);
		this.userCar = new UserCar();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_driver_car_detail,
				container, false);
		ViewUtils.inject(this, viewRoot);
		this.loading = viewRoot.findViewById(R.id.loading);
		this.content = viewRoot.findViewById(R.id.content);

		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();

		this.loadData();
	}

	@Override
	public void loadData() {
		// Only is_loading guards this load. There is no no_more_data check here.
		if (!this.is_loading) {
			this.is_loading = true;

			super.loadData();

			String id = String.valueOf(this.getArguments().getLong("id", 0));

			RequestParams params = this.getBaseParams();

			// 设置传递参数
			params.addQueryStringParameter("id", id);

			HttpUtils http = this.getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl
					.createUrl("/driver/car"), params,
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

							final BaseModel.Response response = UserCar
									.parseJSONObject(rs.result);

							// On success, onLoadComplete runs after updateView. The other branch
							// does not call it; both dialog buttons close this fragment instead.
							if (response.success) {
								userCar = JSON.parseObject(response.obj
										.toString(), UserCar.class);

								updateView();
								onLoadComplete();
							} else {
								// No car registered yet: offer to open the driver edit screen
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.notice)
										.setMessage(
												R.string.no_driver_info_registered)
										.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// The fragment closes first, so the edit screen
														// replaces it rather than stacking on top of it.
														close();
														show(new AccountDriverEditFrag(),
																true);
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
												}).show();
							}
						}
					});
		}
	}

	@Override
	public void updateView() {
		this.car_type.setText("" + this.userCar.getType().getName());
		this.load.setText("" + this.userCar.getLoad());
		// The plate is built as the plate name plus the letter, a space, then the number. For
		// example, name "A", letter "B" and number "12345" give "AB 12345".
		this.car_plate.setText("" + this.userCar.getPlate().getName()
				+ this.userCar.getLetter() + " "
				+ this.userCar.getCar_plate());
		this.from.setText(""
				+ this.userCar.getPlate().getRegion().getRegion_name());

		// All three are reset to the placeholder first, so a picture from an earlier load does not
		// remain when its thumbnail is now empty.
		this.driver_img.setImageResource(R.drawable.placeholder);
		this.plate_img.setImageResource(R.drawable.placeholder);
		this.cert_img.setImageResource(R.drawable.placeholder);

		// A remote image is requested only when its thumbnail URL is non-empty.
		if (!this.userCar.getDriver_thumb().isEmpty()) {
			this.bitmapUtils
					.display(this.driver_img, ""
							+ this.userCar.getDriver_thumb());
		}

		if (!this.userCar.getCar_plate_thumb().isEmpty()) {
			this.bitmapUtils.display(this.plate_img,
					"" + this.userCar.getCar_plate_img());
		}

		if (!this.userCar.getCar_cert_thumb().isEmpty()) {
			this.bitmapUtils.display(this.cert_img,
					"" + this.userCar.getCar_cert_thumb());
		}
	}
}
