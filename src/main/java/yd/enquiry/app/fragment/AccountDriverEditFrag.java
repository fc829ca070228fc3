/*
 * Edits a driver's car record. onAttach starts a GET of /car/edit, whose response fills userCar
 * and form, and updateView copies them into three spinners, two text fields and three photo views.
 * The submit button runs the annotation validator, then validateForm, then submit, which POSTs the
 * fields to /car/update. Tapping a photo stores it in current_image and opens a menu; camera or
 * gallery results arrive in onActivityResult, which saves a downscaled JPEG copy and puts its path
 * in that view's tag. A non-empty tag is what makes submit attach a photo file.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONException;

import yd.enquiry.app.App;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.CarPlate;
import yd.enquiry.app.model.CarType;
import yd.enquiry.app.model.DriverForm;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.UserCar;
import yd.enquiry.app.utils.FileUtils;
import yd.enquiry.app.utils.ImageUtil;

public class AccountDriverEditFrag extends BaseFragment implements Validator.ValidationListener{
	/**
	 * Supplies the screen title from a string resource.
	 */
	@Override
	public String getTitle() {
		return str(R.string.title_driver_edit);
	}
	/**
	 * GOODS_IMAGE_HEIGHT and the width below bound the thumbnail decoded into a photo view, while
	 * the UPLOAD pair bound the copy that is stored and sent; each pair is used as the target size
	 * when a sample size or resize is chosen.
	 */
	protected static final int GOODS_IMAGE_HEIGHT = 180;
	protected static final int GOODS_IMAGE_WIDTH = 180;
	protected static final int UPLOAD_IMAGE_HEIGHT = 720;
	protected static final int UPLOAD_IMAGE_WIDTH = 720;
	/**
	 * Request codes passed to startActivityForResult and matched in onActivityResult; the two
	 * gallery codes separate the pre-KitKat content pick from the document picker, whose URI needs
	 * a media-store lookup.
	 */
	protected static final int REQUEST_CAMERA = 0;
	protected static final int SELECT_FILE = 1;
	protected static final int GALLERY_INTENT_CALLED = 2;
	protected static final int GALLERY_KITKAT_INTENT_CALLED = 3;
	private BitmapUtils bitmapUtils;
	/**
	 * Car record from /car/edit; updateView and the city listener read the saved selections and
	 * image URLs from it.
	 */
	private UserCar userCar;
	/**
	 * Choice lists for car types and plate regions, parsed from the nested form object of the same
	 * response.
	 */
	private DriverForm form;
	private ArrayAdapter<CarType> carTypeAdapter;
	private ArrayAdapter<CarPlate> cityAdapter;
	private ArrayAdapter<String> letterAdapter;
	/**
	 * The validator checks the Required fields in their order values: load first, then plate.
	 */
	@ViewInject(R.id.load)
	@Required(order = 1, message = "请输入载重量")
	EditText etLoad;
	@ViewInject(R.id.car_plate)
	@Required(order = 2, message = "请输入车牌号码")
	EditText etCarPlate;
	@ViewInject(R.id.car_type)
	Spinner spCarType;
	@ViewInject(R.id.city)
	Spinner spCity;
	@ViewInject(R.id.letter)
	Spinner spLetter;
	@ViewInject(R.id.btnSubmit) Button btnSubmit;
	/**
	 * The three photo views double as upload slots: each view's tag holds the local file path to
	 * send, or is null or empty when nothing new was picked.
	 */
	@ViewInject(R.id.driver_img) ImageView driver_img;
	@ViewInject(R.id.plate_img) ImageView plate_img;
	@ViewInject(R.id.cert_img) ImageView cert_img;
	/**
	 * Photo view most recently tapped; the menu actions and onActivityResult all act on it, so it
	 * must be set before takePhoto runs.
	 */
	private ImageView current_image;

	/**
	 * Only starts validation; submission happens in onValidationSucceeded once every Required
	 * field is filled.
	 */
	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked(View v) {
		validator.validate();
	}
	
	/**
	 * Extra checks after the annotations pass. The load must not be exactly the string "0" (a
	 * string comparison, so "00" or "0.0" still passes), and the plate text must be exactly five
	 * characters, e.g. "A1234", since the region and letter come from spinners. Only the first
	 * failing field gets focus and an error.
	 */
	public boolean validateForm() {
		boolean result = true;
		String carPlate = etCarPlate.getText().toString();
        if (etLoad.getText().toString().compareTo("0") == 0 ) {
            etLoad.requestFocus();
            etLoad.setError("请输入正确的载重量");
            result = false;
        } else if (carPlate.length() != 5){
        	etCarPlate.requestFocus();
        	etCarPlate.setError("请输入正确的车牌号码");
        	result = false;
        }
        return result;
	}
	
	/**
	 * Saripaar validator over this fragment's annotated fields; created in onAttach with this
	 * fragment as its listener.
	 */
	private Validator validator;
	public AccountDriverEditFrag() {
		super();
	}
	/**
	 * Creates the image loader and validator and starts the first load here, before onCreateView
	 * has run, so updateView depends on the response arriving after the view and adapters exist.
	 */
	public  void onAttach(Activity activity) {
		super.onAttach(activity);
		bitmapUtils = new BitmapUtils(activity);
		validator = new Validator(this);
		validator.setValidationListener(this);
		loadData();
	}
	/**
	 * Injects the annotated views, then gives each spinner an empty adapter; updateView fills them
	 * later, and the letter adapter is refilled each time a city is chosen.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewRoot = inflater.inflate(R.layout.frag_driver_detail_change, container, false);
		ViewUtils.inject(this, viewRoot);
		carTypeAdapter = new ArrayAdapter<CarType>(getActivity(), android.R.layout.simple_spinner_item,
                new ArrayList<CarType>());
		carTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCarType.setAdapter(carTypeAdapter);
        cityAdapter = new ArrayAdapter<CarPlate>(getActivity(), android.R.layout.simple_spinner_item,
                new ArrayList<CarPlate>());
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCity.setAdapter(cityAdapter);
        letterAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item,
                new ArrayList<String>());
        letterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spLetter.setAdapter(letterAdapter);
		return viewRoot;
	}
	public void onStart() {
		super.onStart();
	}
	/**
	 * Fetches the car record with the base request parameters. On success, userCar is parsed from
	 * the whole object and form from its nested form object; a missing form is only logged,
	 * leaving form as it was. Network failure calls onLoadComplete, the success path
	 * onLoadCompleteWithProgress.
	 */
	public void loadData() {
		// Drops the call while an earlier load or submit still holds the flag.
		if (is_loading) {
			return;
		} else {
			is_loading = true;
		}
		super.loadDataWithProgress(str(R.string.listview_loading_more));
		RequestParams params = getBaseParams();
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/car/edit"),params, new RequestCallBack<String>() {
			public void onStart() {}
			public void onLoading(long total, long current, boolean isUploading) {}
			public void onSuccess(ResponseInfo<String> responseInfo) {
				sLog(responseInfo.result);
				BaseModel.Response response = UserCar.parseJSONObject(responseInfo.result);
				if (response.success) {
					userCar = JSON.parseObject(response.obj.toString(), UserCar.class);
					try {
						form = JSON.parseObject(response.obj.getJSONObject("form").toString(), DriverForm.class);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					updateView();
				}
				onLoadCompleteWithProgress();
			}
			public void onFailure(HttpException error, String msg) {
				onLoadComplete();
			}
		});
	}
	
	/**
	 * Entries are appended to the car-type and city adapters without clearing them first.
	 */
	public void updateView() {
		// A placeholder type with id 0 takes position 0, so real types sit one position later than
		// in form.getCarType(), and submitting with the placeholder selected sends car_type_id 0.
		CarType carType = new CarType();
		carType.setId(0L);
		carType.setName(str(R.string.please_select_car_type));
		carTypeAdapter.add(carType);
		ArrayList<CarType> carTypeArr = form.getCarType();
		for (CarType c : carTypeArr) {
			carTypeAdapter.add(c);
		}
		carTypeAdapter.notifyDataSetChanged();
		ArrayList<CarPlate> carPlateArr = form.getCarPlate();
		for (CarPlate c: carPlateArr) {
			cityAdapter.add(c);
		}
		cityAdapter.notifyDataSetChanged();
		// Registered before the city selection is set below, so choosing the saved city refills
		// the letter list from that region and then selects the saved letter in it.
		spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View arg1, int position, long arg3) {
	           CarPlate carPlate = cityAdapter.getItem(position);
	           letterAdapter.clear();
	           String[] letters = carPlate.getLetterArrayList();
	           for(String str : letters) {
	        	   letterAdapter.add(str);
	           }
	           letterAdapter.notifyDataSetChanged();
	           spLetter.setSelection(MyHelper.getIndex(userCar.getLetter(), letterAdapter));
			}
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		spCity.setSelection(MyHelper.getIndex(userCar.getCar_plate_id(), cityAdapter));
		spCarType.setSelection(MyHelper.getIndex(userCar.getCar_type_id(), carTypeAdapter));
		// A zero or negative load leaves the field empty for the user to fill.
		if(userCar.getLoad()>0) {
			etLoad.setText(userCar.getLoad()+"");
		}
		if (userCar.getCar_plate() != null) {
			etCarPlate.setText(userCar.getCar_plate() + "");
		}
		// Server images are displayed but the tags stay unset, so an unchanged photo is not
		// re-uploaded on submit. The checks test the thumb fields, while the plate and certificate
		// views load the full image URLs.
		if(!userCar.getDriver_thumb().isEmpty()) {
			bitmapUtils.display(driver_img, userCar.getDriver_thumb()+"");
		}
		if(!userCar.getCar_plate_thumb().isEmpty()) {
			bitmapUtils.display(plate_img, userCar.getCar_plate_img()+"");
		}
		if(!userCar.getCar_cert_thumb().isEmpty()) {
			bitmapUtils.display(cert_img, userCar.getCar_cert_img()+"");
		}
	}
	
	/**
	 * Posts the form as UserCar[...] body fields, then each photo whose tag holds a path, passed
	 * through MyHelper.resizeImg with the 720x720 upload bounds, under DriverImage, PlateImage and
	 * CertImage.
	 */
	public void submit() {
		if (is_loading) {
			return;
		} else {
			is_loading = true;
		}
		super.loadDataWithProgress(str(R.string.loading_upload));
		// Spinner selections are read back as their model objects; their ids are sent, and the
		// letter as a plain string.
		CarType carType = (CarType) spCarType.getSelectedItem();
		String load = etLoad.getText().toString();
		CarPlate city = (CarPlate)spCity.getSelectedItem();
		String letter = (String)spLetter.getSelectedItem();
		String plate = etCarPlate.getText().toString();
		RequestParams params = getBaseParams();
		params.addBodyParameter("UserCar[car_type_id]", carType.getId()+ "");
		params.addBodyParameter("UserCar[load]", load+ "");
		params.addBodyParameter("UserCar[car_plate_id]", city.getId()+"");
		params.addBodyParameter("UserCar[letter]", letter+"");
		params.addBodyParameter("UserCar[car_plate]", plate+ "");
		String driver_img_url = (String) driver_img.getTag();
		if (driver_img_url != null && driver_img_url.length() > 0) {
			File image_file = MyHelper.resizeImg(getActivity(), driver_img_url, UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
			params.addBodyParameter("DriverImage", image_file);
		}
		String plate_img_url = (String) plate_img.getTag();
		if (plate_img_url != null && plate_img_url.length() > 0) {
			File image_file = MyHelper.resizeImg(getActivity(), plate_img_url, UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
			params.addBodyParameter("PlateImage", image_file);
		}
		String cert_img_url = (String) cert_img.getTag();
		if (cert_img_url != null && cert_img_url.length() > 0) {
			File image_file = MyHelper.resizeImg(getActivity(), cert_img_url, UPLOAD_IMAGE_WIDTH, UPLOAD_IMAGE_HEIGHT);
			params.addBodyParameter("CertImage", image_file);
		}
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.POST,AppUrl.createUrl("/car/update"),params, new RequestCallBack<String>() {
					public void onStart() {}
					public void onLoading(long total, long current, boolean isUploading) {}
					public void onSuccess(
							ResponseInfo<String> responseInfo) {
						sLog(responseInfo.result);
						onLoadCompleteWithProgress();
						BaseModel.Response response = Enquiry.parseJSONObject(responseInfo.result);
						// Either way the server's msg is shown; only acknowledging a success calls
						// closeAndRefresh.
						if (response.success) {
							new AlertDialog.Builder(getActivity())
							.setTitle(R.string.notice)
							.setMessage(response.msg)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface arg0, int arg1) {
									closeAndRefresh();
								}
							})
							.show();
						}else {
							new AlertDialog.Builder(getActivity())
							.setTitle(R.string.notice)
							.setMessage(response.msg)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface arg0, int arg1) {
								}
							})
							.show();
						}
					}
					// A transport failure shows the fixed update_failed message instead of a
					// server msg.
					public void onFailure(HttpException error, String msg) {
						sLog(msg);
						onLoadCompleteWithProgress();
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.notice)
						.setMessage(R.string.update_failed)
						.setPositiveButton(R.string.ok, null)
						.show();
					}
				});
	}
	/**
	 * Runs only after every Required field passed, so validateForm sees non-empty text.
	 */
	public void onValidationSucceeded() {
		if(validateForm()) {
			submit();
		}
	}
	/**
	 * Text fields get an inline error and focus; any other view falls back to a toast with the
	 * same message.
	 */
	public void onValidationFailed(View view, Rule<?> failureRule) {
		String message = failureRule.getFailureMessage();
		if (view instanceof EditText) {
			view.requestFocus();
			((EditText) view).setError(message);
		} else {
			Toast.makeText(this.getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * One handler for all three photos; the tapped view becomes the target of the menu and of the
	 * activity result.
	 */
	@OnClick({R.id.driver_img, R. id.plate_img, R.id.cert_img})
	public void imageClicked(View v) {
		current_image = (ImageView) v;
		takePhoto();
	}
	
	/**
	 * Media-store table queried in onActivityResult: external images when external storage is
	 * mounted, internal ones otherwise.
	 */
	private Uri getUri() {
	    String state = Environment.getExternalStorageState();
	    if(!state.equalsIgnoreCase(Environment.MEDIA_MOUNTED))
	        return MediaStore.Images.Media.INTERNAL_CONTENT_URI;

	    return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
	}
	/**
	 * Menu positions are fixed: 0 camera, 1 gallery, 2 rotate by 90 degrees, 3 remove, 4 close;
	 * they must match the order of edit_photo_array.
	 */
	public void takePhoto() {
		final String[] items = getResources().getStringArray(R.array.edit_photo_array);
		AlertDialog.Builder builder= new AlertDialog.Builder(this.getActivity());
		builder.setTitle(R.string.goods_image);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					requestCamera();					
				}else if(item == 1){
					selectFile();
				}else if (item == 2) {
					rotatePic(90);
				}else if (item == 3) {
					deletePic();
				} else if (item == 4) {
					dialog.dismiss();
				}
			}
		});
		builder.show();
	}
	/**
	 * The camera is told to write its full-size picture to a fixed file in the external storage
	 * root, which onActivityResult finds by name; each shot targets the same file.
	 */
	public void requestCamera(){
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "ebuyd_temp.jpg")));
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	/**
	 * Both branches limit the pick to JPEG; from KitKat on the document picker is used, and its
	 * URIs are resolved differently in onActivityResult.
	 */
	public void selectFile(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			Intent intent = new Intent();
			intent.setType("image/jpeg");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			startActivityForResult(Intent.createChooser(intent,getResources().getString(R.string.select_picture)),GALLERY_INTENT_CALLED);
		} else {
			Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("image/jpeg");
			startActivityForResult(intent, GALLERY_KITKAT_INTENT_CALLED);
		} 
	}

	/**
	 * Returns a new bitmap rotated by angle degrees with filtering on; the source bitmap is passed
	 * in unchanged.
	 */
	public  Bitmap rotateBitmap(Bitmap source,float angle) {
		Matrix matrix = new Matrix();
		matrix.postRotate(angle);
		return  Bitmap.createBitmap(source, 0, 0, source.getWidth(),source.getHeight(),matrix,true);
	}
	/**
	 * Rotates the photo in current_image: its tagged file is decoded at up to the upload size,
	 * turned, and written back under the same file name in the cache directory, then shown, and
	 * the view is retagged with that cache path. A null tag or an http URL is skipped, so server
	 * images are not rotated. Any exception is only logged.
	 */
	public void rotatePic(float angle) {
		try {
			String path = (String) current_image.getTag();
			if (path != null && !MyHelper.isHttpUrl(path)) {					
				Bitmap imgBitmap = ImageUtil.rotateBitmap(MyHelper.decodeSampledBitmapFromResource(path, UPLOAD_IMAGE_WIDTH,UPLOAD_IMAGE_HEIGHT), angle);
				String newPath = storeImage(imgBitmap,getFileName(path));
				if(newPath!=null){
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inSampleSize = ImageUtil.calculateInSampleSize(options, GOODS_IMAGE_WIDTH,GOODS_IMAGE_HEIGHT);
					options.inJustDecodeBounds = false;
					// Decodes from the old path; when that path is already the cache copy, as
					// after onActivityResult, this is the file just rewritten.
					Bitmap bitmap = BitmapFactory.decodeFile(path, options);
					current_image.setImageBitmap(bitmap);
					current_image.setTag(getStoreFilePath(getFileName(path)));
				}						 
			 }
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	 
	/**
	 * Writes the bitmap as JPEG at quality 80 into App.CACHE_TEMP_IMAGE_DIR, creating the
	 * directory if needed, and returns the file path; a null bitmap gives "" and an I/O error
	 * gives null.
	 */
	private String storeImage(Bitmap imageData, String filename) {
		String iconsStoragePath;
		String filePath;
		if (imageData == null) {
			return "";
		} else {
			iconsStoragePath = App.CACHE_TEMP_IMAGE_DIR;
			File sdIconStorageDir = new File(iconsStoragePath);
			sdIconStorageDir.mkdirs();
			filePath = sdIconStorageDir.toString() + "/" + filename;
			try { 
				     FileOutputStream fileOutputStream = new FileOutputStream(filePath);
				     BufferedOutputStream bos = new BufferedOutputStream(fileOutputStream);
					 imageData.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					 bos.flush();
					 bos.close(); 
			} catch (FileNotFoundException e) {
				sLog("Error saving image file: " + e.getMessage());
				return null;
			} catch (IOException e) {
				sLog("Error saving image file: " + e.getMessage());
				return null;
			}
		}
		return filePath;
 	}
	/**
	 * Builds the same path storeImage would write for filename, without touching the disk.
	 */
	public String getStoreFilePath(String filename) {
		String iconsStoragePath;
		String filePath;
		iconsStoragePath = App.CACHE_TEMP_IMAGE_DIR;
		File sdIconStorageDir = new File(iconsStoragePath);
		filePath = sdIconStorageDir.toString() + "/" + filename;
		return filePath;
	}
	/**
	 * Keeps the text after the last slash, e.g. "/sdcard/DCIM/a.jpg" gives "a.jpg"; with no slash
	 * the index is -1, so the whole string is returned.
	 */
	public String getFileName(String path) {
		String fileName = path.substring(path.lastIndexOf("/") + 1);
		return fileName;
	}
	/**
	 * Clearing the tag is what stops submit from sending a file for this slot; the placeholder
	 * background stands in for the photo.
	 */
	public void deletePic() {
		current_image.setImageBitmap(null);
		current_image.setBackgroundResource(R.drawable.placeholder);
		current_image.setTag(null);
	}
	/**
	 * Turns a camera or gallery result into a local path, decodes it sampled to about the upload
	 * size, saves that copy under a timestamp name and tags current_image with it. The original
	 * file's EXIF orientation then either triggers rotatePic on the saved copy, which also sets
	 * the thumbnail, or the thumbnail is decoded straight from the original.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled shot or pick leaves the image and its tag unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;
		try {
			if (requestCode == REQUEST_CAMERA || requestCode==GALLERY_INTENT_CALLED
					|| requestCode==GALLERY_KITKAT_INTENT_CALLED) {
				String path = null;
				if (requestCode == REQUEST_CAMERA) {
					// If no file with the temp name is found, f stays the storage directory and
					// its path is decoded, which yields no bitmap and so an empty tag.
					File f = new File(Environment.getExternalStorageDirectory().toString());
					for (File temp : f.listFiles()) {
						if (temp.getName().equals("ebuyd_temp.jpg")) {
							f = temp;
							break;
						}
					}
					path = f.getAbsolutePath();
				} else {
					if (requestCode==GALLERY_INTENT_CALLED) {
						Uri originalUri = data.getData();
						// Pre-KitKat content URIs are turned into a file path by FileUtils.
						path = FileUtils.getRealPathFromURI(getActivity(), originalUri);
					} else {
						Uri originalUri = data.getData();
						// Keeps only the read and write grant bits the picker returned and
						// persists them for this URI.
						final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getActivity().getContentResolver().takePersistableUriPermission(originalUri, takeFlags);
	                    
						// document ids look like "image:<id>"; resolve the file path through the media store
						String id = originalUri.getLastPathSegment().split(":")[1];
		                final String[] imageColumns = {MediaStore.Images.Media.DATA };
		                final String imageOrderBy = null;
		                Uri uri = getUri();
		                String selectedImagePath = "path";
		                Cursor imageCursor = getActivity().managedQuery(uri, imageColumns, MediaStore.Images.Media._ID + "=?", new String[] { id }, imageOrderBy);
		                // With no matching row, the initial string above stays as the path, and
		                // the decode below then produces no bitmap.
		                if(imageCursor.moveToFirst()){
		                    selectedImagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
		                }
		                path = selectedImagePath;
					}
				}
		        // The first pass reads only the dimensions, so the sample size for the 720x720
		        // bounds can be chosen before the real decode.
		        BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
		        options.inSampleSize = ImageUtil.calculateInSampleSize(options, UPLOAD_IMAGE_WIDTH,UPLOAD_IMAGE_HEIGHT);
				options.inJustDecodeBounds = false;
		        Bitmap bitmap = BitmapFactory.decodeFile(path, options); 
		        // A timestamp name keeps each pick in its own file; if decoding failed, storeImage
		        // returns "" and submit skips the empty tag.
		        String savedPath = storeImage(bitmap,String.valueOf(System.currentTimeMillis())+".jpg");
		        current_image.setTag(savedPath);
		        
		    	// Orientation is read from the original file rather than from the saved copy.
		    	ExifInterface exif = new ExifInterface(path);
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
				// rotate the stored copy according to the camera orientation
				switch (orientation) {
					// Each rotation case leaves the thumbnail to rotatePic, which decodes the
					// rotated copy.
					case ExifInterface.ORIENTATION_ROTATE_90:
						rotatePic(90);
						break;
					case ExifInterface.ORIENTATION_ROTATE_180:
						rotatePic(180);
						break;
					case ExifInterface.ORIENTATION_ROTATE_270 :
						rotatePic(270);
						break;
					default:
						// The decode above left the sampled size in the bounds, so the sample size
						// for the 180x180 thumbnail shown in the view is taken on top of its own.
						options.inSampleSize *= ImageUtil.calculateInSampleSize(options, GOODS_IMAGE_WIDTH,GOODS_IMAGE_HEIGHT);
						options.inJustDecodeBounds = false;
						Bitmap newBitmap = BitmapFactory.decodeFile(path, options); 			
						current_image.setImageBitmap(newBitmap);						
						break;
				}
			}
		} catch (FileNotFoundException e) {
			// Unreadable paths end here with a toast; other errors are only logged.
			e.printStackTrace();
			toast(R.string.image_not_found);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
