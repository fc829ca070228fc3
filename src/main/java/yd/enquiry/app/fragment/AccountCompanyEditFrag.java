/*
 * Lets a supplier edit its company profile. On the first start it GETs /company/edit and parses
 * the same reply into a Store (current values) and a SupplierCompanyForm (option lists). It then
 * fills four spinners, each with a placeholder of id 0 at position 0, and pre-fills the inputs.
 * Submitting runs the annotation validator, then validateForm, then a multipart POST to
 * /store/update. The picture travels as a local file path in the ImageView tag: the camera,
 * gallery and rotate actions set it and submit reads it. The inherited is_loading flag gates both
 * requests.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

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
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Category;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.Market;
import yd.enquiry.app.model.Region;
import yd.enquiry.app.model.Store;
import yd.enquiry.app.model.StoreType;
import yd.enquiry.app.model.SupplierCompanyForm;
import yd.enquiry.app.model.User;
import yd.enquiry.app.utils.FileUtils;

/**
 * Acts as its own ValidationListener, so the validator's result callbacks decide whether submit
 * runs.
 */
public class AccountCompanyEditFrag extends BaseFragment implements
		Validator.ValidationListener {
	private Validator validator;
	private Store store;
	/**
	 * Parsed from the same object as store but holds the spinner option lists; being non-null also
	 * marks that the data was loaded, which onStart relies on.
	 */
	private SupplierCompanyForm form;
	private BitmapUtils bitmapUtils;
	private ArrayAdapter<StoreType> typeAdapter;
	private ArrayAdapter<Category> categoryAdapter;
	private ArrayAdapter<Region> countryAdapter;
	private ArrayAdapter<Market> marketAdapter;
	/**
	 * The ImageView that the photo dialog and activity results act on. It is set in imageClicked
	 * before the dialog opens, and only store_pic is wired to that handler.
	 */
	private ImageView current_image;

	@Override
	public String getTitle() {
		return str(R.string.title_company_edit);
	}

	@ViewInject(R.id.btnSubmit)
	Button btnSubmit;

	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked(View view) {
		// Only starts the check: the validator calls onValidationSucceeded or onValidationFailed,
		// and submit is reached only through the former.
		validator.validate();
	}

	/**
	 * The order values 1, 3, 4 and 5 set the checking sequence, and the first failing rule is the
	 * one reported.
	 */
	@Required(order = 1, message = "请输入公司名称")
	@ViewInject(R.id.name)
	EditText etName;

	@ViewInject(R.id.type)
	Spinner spType;

	@ViewInject(R.id.category)
	Spinner spCategory;

	@ViewInject(R.id.country)
	Spinner spCountry;

	@ViewInject(R.id.market)
	Spinner spMarket;

	@Required(order = 3, message = "请输入经营地址")
	@ViewInject(R.id.address)
	EditText etAddress;

	@Required(order = 4, message = "请输入联系人")
	@ViewInject(R.id.user_name)
	EditText etUserName;

	@ViewInject(R.id.radioSex)
	private RadioGroup rgSex;

	@ViewInject(R.id.radioSexM)
	private RadioButton radioSexM;

	@ViewInject(R.id.radioSexF)
	private RadioButton radioSexF;

	@ViewInject(R.id.national_no)
	EditText etNationalNo;

	@ViewInject(R.id.country_no)
	EditText etCountryNo;

	@ViewInject(R.id.tel)
	EditText etTel;

	@ViewInject(R.id.qq)
	EditText etQQ;

	@ViewInject(R.id.mobile)
	EditText etMobile;

	@ViewInject(R.id.website)
	EditText etWebsite;

	@Required(order = 5, message = "请输入公司介绍")
	@ViewInject(R.id.desc)
	EditText etDesc;

	@ViewInject(R.id.store_pic)
	ImageView store_pic;

	// 验证表单
	public boolean validateForm() {
		// 是否验证通过
		boolean ok = true;

		// Position 0 is the id-0 placeholder added in updateView, so it means nothing was chosen;
		// each spinner check returns at once, so only one toast shows.
		if (spType.getSelectedItemPosition() == 0) {
			toast(R.string.please_select_store_type);
			return false;
		}
		if (spCategory.getSelectedItemPosition() == 0) {
			toast(R.string.please_select_store_category);
			return false;
		}
		if (spCountry.getSelectedItemPosition() == 0) {
			toast(R.string.please_select_country);
			return false;
		}
		if (spMarket.getSelectedItemPosition() == 0) {
			toast(R.string.please_select_store_market);
			return false;
		}
		if (etUserName.getText().toString().isEmpty()) {
			etUserName.requestFocus();
			etUserName.setError(getString(R.string.please_input_name));
			return false;
		}
		// From here on, failures only set ok to false, so the tel and mobile errors can both show
		// in one pass.
		if (etTel.getText().toString().isEmpty()
				&& etMobile.getText().toString().isEmpty()) {
			toast(R.string.please_input_correct_tel_or_mobile);
			ok = false;
		}

		// Only the length is checked, not the characters: a filled tel must be exactly 8
		// characters and a filled mobile exactly 11, so "1234567" for tel fails here.
		if (!etTel.getText().toString().isEmpty()
				&& etTel.getText().toString().length() != 8) {
			etTel.requestFocus();
			etTel.setError(getString(R.string.please_input_correct_tel));
			ok = false;
		}
		if (!etMobile.getText().toString().isEmpty()
				&& etMobile.getText().toString().length() != 11) {
			etMobile.requestFocus();
			etMobile.setError(getString(R.string.please_input_correct_mobile));
			ok = false;
		}
		return ok;
	}

	/**
	 * Any value other than "M" checks the female button, including the text "null" that updateView
	 * builds from a missing gender.
	 */
	public void setSelectedSex(String _val) {
		if (_val.compareTo("M") == 0) {
			radioSexM.setChecked(true);
		} else {
			radioSexF.setChecked(true);
		}
	}

	/**
	 * Falls back to "M" when no button is checked, because the switch then matches no case.
	 */
	public String getSelectedSex() {
		String val = "M";
		switch (rgSex.getCheckedRadioButtonId()) {
		case R.id.radioSexM:
			val = "M";
			break;
		case R.id.radioSexF:
			val = "F";
			break;
		}
		return val;
	}

	// 提交数据
	public void submit() {
		// Ignores the tap while another request is running; both callbacks below call
		// onLoadCompleteWithProgress.
		if (!is_loading) {
			is_loading = true;
			super.loadDataWithProgress(str(R.string.loading_upload));
			String name = etName.getText().toString();
			// Every choice is sent as the model's own id, not its list position.
			long type = ((StoreType) spType.getSelectedItem()).getId();
			long category = ((Category) spCategory.getSelectedItem()).getId();
			long market = ((Market) spMarket.getSelectedItem()).getId();
			// Kept as a Region object, and its id is read when the country parameter is added.
			Region country = (Region) spCountry.getSelectedItem();
			String address = etAddress.getText().toString();
			String user_name = etUserName.getText().toString();
			String national_no = etNationalNo.getText().toString();
			String country_no = etCountryNo.getText().toString();
			String tel = etTel.getText().toString();
			String mobile = etMobile.getText().toString();
			String qq = etQQ.getText().toString();
			String website = etWebsite.getText().toString();
			String desc = etDesc.getText().toString();

			RequestParams params = getBaseParams();
			params.addBodyParameter("name", name + "");
			params.addBodyParameter("type", type + "");
			params.addBodyParameter("category", category + "");
			params.addBodyParameter("market", market + "");
			params.addBodyParameter("country", country.getId() + "");
			params.addBodyParameter("address", address + "");
			params.addBodyParameter("user_name", user_name + "");
			params.addBodyParameter("user_gender", getSelectedSex() + "");
			params.addBodyParameter("national_no", national_no + "");
			params.addBodyParameter("country_no", country_no + "");
			params.addBodyParameter("tel", tel + "");
			params.addBodyParameter("user_mobile", mobile + "");
			params.addBodyParameter("user_qq", qq + "");
			params.addBodyParameter("website", website + "");
			params.addBodyParameter("desc", desc + "");

			// The tag holds a local path only after a camera, gallery or rotate action. The server
			// picture shown in updateView sets no tag, so only a newly chosen image is sent as
			// StorePic.
			String store_pic_url = (String) store_pic.getTag();
			if (store_pic_url != null && store_pic_url.length() > 0) {
				// The picked file is passed to MyHelper.resizeImg with the 720 by 720 upload
				// limits, and the returned file is what gets attached.
				File _image = MyHelper.resizeImg(getActivity(), store_pic_url,
						UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
				params.addBodyParameter("StorePic", _image);
			}

			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/store/update"),
					params, new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							// The progress is closed before the activity check, so it is closed
							// even when the screen is already gone.
							onLoadCompleteWithProgress();
							// The user may have left the screen before the answer came.
							if (getActivity() == null)
								return;
							BaseModel.Response response = Enquiry
									.parseJSONObject(responseInfo.result);
							if (response.success) {
								// Only the success dialog's OK leaves the screen through
								// closeAndRefresh; the failure dialog's OK just closes the dialog
								// and keeps the user's edits.
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.notice)
										.setMessage(response.msg)
										.setPositiveButton(R.string.ok,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														// 保存成功后退回上一页
														closeAndRefresh();
													}
												}).show();
							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle(R.string.notice)
										.setMessage(response.msg)
										.setPositiveButton(R.string.ok,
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
							if (getActivity() == null)
								return;
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(R.string.update_failed)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(
														DialogInterface dialog,
														int which) {

												}
											}).show();
						}
					});
		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Adapters are created here, before onCreateView attaches them, so their items outlive a
		// recreated view and stay with the fragment instance.
		validator = new Validator(this);
		validator.setValidationListener(this);
		bitmapUtils = new BitmapUtils(activity);
		typeAdapter = new ArrayAdapter<StoreType>(activity,
				android.R.layout.simple_spinner_item,
				new ArrayList<StoreType>());
		typeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		categoryAdapter = new ArrayAdapter<Category>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<Category>());
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		countryAdapter = new ArrayAdapter<Region>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<Region>());
		countryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		marketAdapter = new ArrayAdapter<Market>(activity,
				android.R.layout.simple_spinner_item, new ArrayList<Market>());
		marketAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_company_detail_change,
				container, false);
		// Fills the @ViewInject fields and binds the @OnClick methods; it must come before the
		// setAdapter calls, which use those fields.
		ViewUtils.inject(this, viewRoot);
		spCategory.setAdapter(categoryAdapter);
		spType.setAdapter(typeAdapter);
		spCountry.setAdapter(countryAdapter);
		spMarket.setAdapter(marketAdapter);
		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loaded once: a restart, e.g. back from the camera or the gallery, keeps the lists and the
		// user's edits.
		if (form == null)
			loadData();
	}

	@Override
	public void loadData() {
		// Runs only when no request is in flight and no_more_data is unset; the flag it sets keeps
		// a second GET from overlapping.
		if (!is_loading && !no_more_data) {
			is_loading = true;
			super.loadDataWithProgress();
			RequestParams params = getBaseParams();
			HttpUtils http = getBaseHttpUtils();
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/company/edit"), params,
					new RequestCallBack<String>() {

						@Override
						public void onStart() {

						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							sLog(responseInfo.result);
							BaseModel.Response response = User
									.parseJSONObject(responseInfo.result);
							if (response.success) {
								// The same JSON object is parsed twice into two types, one for the
								// stored values and one for the option lists.
								store = JSON.parseObject(response.obj.toString(),
										Store.class);
								form = JSON.parseObject(response.obj.toString(),
										SupplierCompanyForm.class);
								updateView();
							}
							// On success the progress closes only after updateView has filled the
							// form.
							onLoadCompleteWithProgress();
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadCompleteWithProgress();
						}

						@Override
						public void onLoading(long total, long current,
								boolean isUploading) {

						}
					});
		}
	}

	@Override
	public void updateView() {
		// The adapters are never cleared here, so running this twice would double every list; the
		// form == null check in onStart keeps it to one run.
		if (store.getPic().getId() > 0) {
			bitmapUtils.display(store_pic, store.getPic().getThumb_url() + "");
		}
		// The id-0 placeholder must be added before the server options so that it sits at position
		// 0, which validateForm treats as "not chosen".
		StoreType storeType = new StoreType();
		storeType.setId(0);
		storeType.setName(str(R.string.please_select_store_type));
		typeAdapter.add(storeType);
		MyHelper.addAdapterData(form.getStore_type(), typeAdapter);

		Region storeCountry = new Region();
		storeCountry.setId(0);
		storeCountry.setRegion_name(str(R.string.please_select_country));
		countryAdapter.add(storeCountry);
		MyHelper.addAdapterData(form.getStore_country(), countryAdapter);

		Category category = new Category();
		category.setId(0);
		category.setName(str(R.string.please_select_store_category));
		categoryAdapter.add(category);
		MyHelper.addAdapterData(form.getStore_category(), categoryAdapter);

		Market market = new Market();
		market.setId(0);
		market.setName(str(R.string.please_select_store_market));
		marketAdapter.add(market);
		MyHelper.addAdapterData(form.getStore_market(), marketAdapter);

		// Only a store with an id above zero pre-fills the inputs; otherwise the placeholders stay
		// selected and the inputs stay empty.
		if (store.getId() > 0) {
			etName.setText(store.getName() + "");
			// Each spinner selects the position that MyHelper.getIndex returns for the stored id
			// in that adapter.
			spType.setSelection(MyHelper.getIndex(store.getType_id(),
					typeAdapter));
			spCategory.setSelection(MyHelper.getIndex(store.getCategory_id(),
					categoryAdapter));
			spCountry.setSelection(MyHelper.getIndex(store.getCountry_id(),
					countryAdapter));
			spMarket.setSelection(MyHelper.getIndex(store.getMarket_id(),
					marketAdapter));
			etAddress.setText(store.getAddress() + "");
			etUserName.setText(store.getUser_name() + "");
			etNationalNo.setText(store.getNational_no() + "");
			etCountryNo.setText(store.getCountry_no() + "");
			etTel.setText(store.getTel() + "");
			etQQ.setText(store.getUser_qq() + "");
			etMobile.setText(store.getUser_mobile() + "");
			etWebsite.setText(store.getWebsite() + "");
			etDesc.setText(store.getDesc() + "");
			setSelectedSex(store.getUser_gender() + "");
		}
	}

	@Override
	public void onValidationSucceeded() {
		// The annotation rules have passed; validateForm adds the spinner and phone checks the
		// annotations do not cover.
		if (validateForm()) {
			submit();
		}
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		// Text inputs get an inline error and focus, while any other failing view falls back to a
		// short toast.
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Decoding size used before rotating, so a rotated picture is saved no larger than these
	 * sampling limits allow.
	 */
	protected static final int GOODS_IMAGE_WIDTH = 180;

	protected static final int GOODS_IMAGE_HEIGHT = 180;

	protected static final int UPLOAD_IMAGE_WIDTH = 720;

	protected static final int UPLOAD_IMAGE_HEIGHT = 720;

	/**
	 * The two request codes tell the camera and gallery results apart in onActivityResult.
	 */
	protected static final int REQUEST_CAMERA = 0;

	protected static final int SELECT_FILE = 1;

	// 选择图片
	@OnClick({ R.id.store_pic })
	public void imageClicked(View v) {
		// The click target must be an ImageView; it is remembered so the later dialog choice and
		// activity result change this view.
		current_image = (ImageView) v;
		takePhoto();
	}

	public void takePhoto() {
		// 图片操作选项
		final String[] items = getResources().getStringArray(
				R.array.edit_photo_array);

		// 新建对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.goods_image);// 标题
		builder.setItems(items, new DialogInterface.OnClickListener() // 添加选项
				{
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// The item indexes follow the order of edit_photo_array: 0 camera, 1
						// gallery, 2 rotate, 3 remove, 4 cancel.
						if (item == 0) {
							requestCamera();
						} else if (item == 1) {
							selectFile();
						} else if (item == 2) {
							String path = (String) current_image.getTag();
							// Rotation runs only on a local file path; a null tag or an http URL
							// leaves the picture unchanged.
							if (path != null && !MyHelper.isHttpUrl(path)) {
								try {
									// The file is decoded down to the 180 by 180 sampling size,
									// then turned 90 degrees.
									Bitmap imgBitmap = rotateBitmap(
											MyHelper.decodeSampledBitmapFromResource(
													path, GOODS_IMAGE_WIDTH,
													GOODS_IMAGE_HEIGHT), 90);

									// The rotated image is written under tmpImages with the same
									// file name, and the tag moves to that copy. For example,
									// "/sdcard/DCIM/a.jpg" becomes tmpImages/a.jpg (PNG data),
									// which later rotations and submit then read.
									if (storeImage(imgBitmap,
											getFileName(path))) {
										current_image.setImageBitmap(imgBitmap);
										current_image
												.setTag(getStoreFilePath(getFileName(path)));
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						} else if (item == 3) {
							// Clearing the tag means submit sends no StorePic.
							current_image.setImageBitmap(null);
							current_image
									.setBackgroundResource(R.drawable.placeholder);
							current_image.setTag(null);

						} else if (item == 4) {
							dialog.dismiss();
						}
					}
				});

		builder.show(); // 创建显示

	}

	public Bitmap rotateBitmap(Bitmap source, float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		// Starting from the full source area, the matrix rotation swaps width and height for 90
		// degrees, and true enables filtering.
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(),
				source.getHeight(), matrix, true);
	}

	/**
	 * Returns false when the file can't be opened or written. The mkdirs result is not checked, so
	 * a missing directory shows up as a FileNotFoundException.
	 */
	private boolean storeImage(Bitmap imageData, String filename) {
		// get path to external storage (SD card)
		String iconsStoragePath = Environment.getExternalStorageDirectory()
				+ "/ydenquiry/tmpImages/";
		File sdIconStorageDir = new File(iconsStoragePath);

		// create storage directories, if they don't exist
		sdIconStorageDir.mkdirs();

		try {
			String filePath = sdIconStorageDir.toString() + "/" + filename;
			FileOutputStream fileOutputStream = new FileOutputStream(filePath);

			BufferedOutputStream bos = new BufferedOutputStream(
					fileOutputStream);

			// choose another format if PNG doesn't suit you
			imageData.compress(Bitmap.CompressFormat.PNG, 100, bos);

			bos.flush();
			bos.close();

		} catch (FileNotFoundException e) {
			sLog("Error saving image file: " + e.getMessage());
			return false;
		} catch (IOException e) {
			sLog("Error saving image file: " + e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Builds the same directory and name that storeImage writes to, so the two must stay in step.
	 */
	public String getStoreFilePath(String filename) {
		// get path to external storage (SD card)
		String iconsStoragePath = Environment.getExternalStorageDirectory()
				+ "/ydenquiry/tmpImages/";
		File sdIconStorageDir = new File(iconsStoragePath);

		String filePath = sdIconStorageDir.toString() + "/" + filename;
		return filePath;
	}

	public String getFileName(String path) {
		// A path with no "/" gives lastIndexOf -1, so the substring starts at 0 and the whole path
		// is returned.
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		return fileName;
	}

	/**
	 * The camera file name is kept in a field because onActivityResult, which arrives later, must
	 * find the same file.
	 */
	private CharSequence fName;

	/**
	 * 调用摄影机拍摄更换图片
	 */
	public void requestCamera() {
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");

		// The name is built from the current time down to the second, with a prefix and a .jpg
		// suffix.
		fName = DateFormat.format("yyyyMMdd_hhmmss", new Date().getTime());

		fName = "enq_" + fName + ".jpg";

		// EXTRA_OUTPUT tells the camera where to write the full photo, so the result intent's data
		// is never read for this request.
		intent.putExtra(
				MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(Environment
						.getExternalStorageDirectory(), fName.toString())));
		startActivityForResult(intent, REQUEST_CAMERA);
	}

	/**
	 * 调用图库选择更换图片
	 */
	public void selectFile() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(
				Intent.createChooser(intent, "Complete action using"),
				SELECT_FILE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 用户取消时不更改图片
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		if (requestCode == REQUEST_CAMERA) {
			File f = new File(Environment.getExternalStorageDirectory()
					.toString()); // 拍照照片存放的路径
			// The camera writes to the name chosen in requestCamera, so the storage root is
			// searched for that file name.
			for (File temp : f.listFiles()) {
				// fName is a CharSequence, but the concatenation above made it a String, so
				// String.equals can match it.
				if (temp.getName().equals(fName)) {
					f = temp;
					break;
				}
			}
			try {
				String path = f.getAbsolutePath();
				current_image.setTag(path);
				bitmapUtils.display(current_image, path);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (requestCode == SELECT_FILE) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			try {
				Uri selectedImageUri = data.getData();

				if (requestCode == SELECT_FILE) {
					// The gallery returns a content Uri, so it is turned into a file path; rotate
					// and submit then work from that path in the tag.
					String path = FileUtils.getRealPathFromURI(getActivity(),
							selectedImageUri);
					current_image.setTag(path);
					bitmapUtils.display(current_image, path);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}
}
