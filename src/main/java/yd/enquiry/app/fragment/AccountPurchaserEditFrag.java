/*
 * Lets a purchaser edit company and contact details and post them back. On the first start it
 * fetches the user, the store and the form lists from /purchaser/edit_company. It then fills the
 * category and province spinners, each with a placeholder of id 0 ahead of the server items, and
 * presets the fields from the store, or from the user when the store id is 0. Choosing a province
 * fetches that province's cities, and choosing the category with id 11 hides the company rows. The
 * submit button runs the annotation validator, whose success callback posts every field to
 * /purchaser/update_company. The fetch, the city lookup and the submit share one is_loading flag,
 * and each returns without sending while it is set.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.PurchaserCompanyForm;
import yd.enquiry.app.model.Region;
import yd.enquiry.app.model.Store;
import yd.enquiry.app.model.StoreCategory;
import yd.enquiry.app.model.User;

public class AccountPurchaserEditFrag extends BaseFragment implements
		Validator.ValidationListener {
	/**
	 * Created in onAttach with this fragment as the listener, so validate() reports back through
	 * onValidationSucceeded or onValidationFailed.
	 */
	private Validator validator;

	@ViewInject(R.id.btnSubmit)
	Button btnSubmit;

	/**
	 * Submitting is indirect: validation runs first, and submit is reached only through
	 * onValidationSucceeded.
	 */
	@OnClick(R.id.btnSubmit)
	public void btnSubmitClicked( View v ){
		validator.validate();
	}
	
	@ViewInject(R.id.radioSexM)
	private RadioButton radioSexM;

	@ViewInject(R.id.radioSexF)
	private RadioButton radioSexF;

	@ViewInject(R.id.radioSex)
	private RadioGroup rgSex;

	/**
	 * togglePersonal hides these rows together for the personal layout, and the address field with
	 * them.
	 */
	@ViewInject(R.id.row_user_name)
	View row_user_name;
	@ViewInject(R.id.row_company)
	View row_company;
	@ViewInject(R.id.row_tel)
	View row_tel;
	@ViewInject(R.id.row_category)
	View row_category;

	/**
	 * This is the only annotated rule. The validator skips views that are not shown, so the
	 * personal layout, which hides this row, asks for no company name.
	 */
	@Required(order = 1, message = "请输入公司名称")
	@ViewInject(R.id.company_name)
	EditText etCompanyName;

	@Override
	public String getTitle(){
		return str(R.string.title_company_edit);
	}
	
	@ViewInject(R.id.country_no)
	EditText etCountryNo;

	@ViewInject(R.id.user_name)
	EditText etUserName;

	@ViewInject(R.id.tel)
	EditText etTel;

	@ViewInject(R.id.mobile)
	EditText etMobile;

	@ViewInject(R.id.address)
	EditText etAddress;

	@ViewInject(R.id.national_no)
	EditText etNationalNo;

	@ViewInject(R.id.category)
	Spinner spCategory;

	@ViewInject(R.id.province)
	Spinner spProvince;

	@ViewInject(R.id.city)
	Spinner spCity;
	
	/**
	 * Each adapter holds a placeholder with id 0 at position 0 and then the server's items. The
	 * province and category adapters are filled in updateView, and the city adapter is refilled on
	 * every province change.
	 */
	private ArrayAdapter<Region> provinceAdapter;
	private ArrayAdapter<Region> cityAdapter;
	private ArrayAdapter<StoreCategory> categoryAdapter;
	/**
	 * Stays null until an edit_company response parses fully, and onStart uses it as the mark that
	 * loading is done. user and store are set from the same response before updateView reads them.
	 */
	private PurchaserCompanyForm form;
	private Store store;
	private User user;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View viewRoot = inflater.inflate(R.layout.frag_purchaser_detail_change, container, false);

		ViewUtils.inject(this, viewRoot);
		
		categoryAdapter = new ArrayAdapter<StoreCategory>(getActivity(),
				android.R.layout.simple_spinner_item, new ArrayList<StoreCategory>());
		categoryAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCategory.setAdapter(categoryAdapter);
		spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				StoreCategory storeCategory = (StoreCategory) parent
						.getItemAtPosition(position);
				// The category with id 11 switches to the personal layout, and any other shows the
				// company rows, including the placeholder with id 0.
				togglePersonal(storeCategory.getId() == 11L);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		provinceAdapter = new ArrayAdapter<Region>(getActivity(),
				android.R.layout.simple_spinner_item, new ArrayList<Region>());
		provinceAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spProvince.setAdapter(provinceAdapter);
		spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				Region region = (Region) parent.getItemAtPosition(position);
				// Every province change asks the server for that region's cities, and picking the
				// placeholder sends id 0.
				loadCity(region);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		cityAdapter = new ArrayAdapter<Region>(getActivity(),
				android.R.layout.simple_spinner_item, new ArrayList<Region>());
		cityAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spCity.setAdapter(cityAdapter);
		
		return viewRoot;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		validator = new Validator(this);
		validator.setValidationListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Loaded once: a later start keeps the lists and the user's edits.
		if (form == null)
			loadData();
	}

	@Override
	public void loadData() {
		// onStart runs on every return to the fragment until the form has come, so this guard keeps
		// a second edit_company request from starting while one is pending.
		if (is_loading)
			return;
		is_loading = true;
		super.loadData();
		RequestParams params = getBaseParams();
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/purchaser/edit_company"),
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
						sLog(responseInfo.result);
						// Runs before parsing, so the loading state ends even when the parse below
						// fails.
						onLoadComplete();
						BaseModel.Response response = User
								.parseJSONObject(responseInfo.result);
						if (response.success)
							try {
								// A missing key throws JSONException before form is assigned, so
								// form stays null and the next onStart requests again.
								user = JSON.parseObject(response.obj
										.getJSONObject("user").toString(),
										User.class);
								store = JSON.parseObject(response.obj
										.getJSONObject("store").toString(),
										Store.class);
								form = JSON.parseObject(response.obj
										.getJSONObject("form").toString(),
										PurchaserCompanyForm.class);
								updateView();
							} catch (JSONException e) {
								e.printStackTrace();
							}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						onLoadComplete();
					}
				});
	}

	/**
	 * Fetches the child regions of the given region from /register/province and passes them to
	 * refreshCity. While another load of this fragment is pending, it sends nothing and leaves the
	 * city list as it was.
	 */
	public void loadCity(Region region){
		if( is_loading) return;
		is_loading = true;
		
		super.loadDataWithProgress(R.string.loading);
		
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("id", ""+region.getId() );
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
					AppUrl.createUrl("/register/province"), 
					params,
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
							onLoadCompleteWithProgress();
							try{
								// Any parse failure, such as a missing array, is caught and leaves
								// the city list unchanged.
								BaseModel.Response response = Enquiry
										.parseJSONArray(responseInfo.result);
								List<Region> regions = JSON.parseArray(
										response.arr.toString(), Region.class);
								refreshCity(regions);								
							} catch ( Exception e ){
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							onLoadCompleteWithProgress();
						}
					});
	}
	
	/**
	 * Any value other than exactly "M" checks the female button. updateView passes "" + gender, so
	 * a null gender arrives as "null" and also selects female.
	 */
	public void setSelectedSex(String sex) {
		if (sex.compareTo("M") == 0) {
			radioSexM.setChecked(true);
		} else {
			radioSexF.setChecked(true);
		}
	}

	/**
	 * Falls back to "M" when neither button is checked, because getCheckedRadioButtonId then
	 * returns -1 and matches no case.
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

	/**
	 * Reads every field at send time, whether its row is shown or hidden, and posts them all as
	 * body fields.
	 */
	public void submit() {
		if (is_loading)
			return;
		is_loading = true;
		super.loadDataWithProgress(str(R.string.loading_upload));

		StoreCategory store_category = (StoreCategory) spCategory
				.getSelectedItem();
		String company_name = etCompanyName.getText().toString();
		Region province = (Region) spProvince.getSelectedItem();
		Region city = (Region) spCity.getSelectedItem();
		String address = etAddress.getText().toString();
		String user_name = etUserName.getText().toString();
		String national_no = etNationalNo.getText().toString();
		String country_no = etCountryNo.getText().toString();
		String tel = etTel.getText().toString();
		String mobile = etMobile.getText().toString();

		RequestParams params = getBaseParams();
		// A list that never came is sent as the placeholder's id 0, like a choice not made.
		params.addBodyParameter("category", "" + (store_category == null ? 0 : store_category.getId()));
		params.addBodyParameter("name", "" + company_name);
		params.addBodyParameter("province",
				"" + (province == null ? 0 : province.getId()));
		params.addBodyParameter("city",
				"" + (city == null ? 0 : city.getId()));
		params.addBodyParameter("address", "" + address);
		params.addBodyParameter("national_no", "" + national_no);
		params.addBodyParameter("country_no", "" + country_no);
		params.addBodyParameter("tel", "" + tel);
		params.addBodyParameter("mobile", "" + mobile);

		params.addBodyParameter("user_name", "" + user_name);
		params.addBodyParameter("sex", "" + getSelectedSex());
		HttpUtils http = getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.POST,
				AppUrl.createUrl("/purchaser/update_company"), params,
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
						// The progress state ends before any dialog is built, on every path.
						onLoadCompleteWithProgress();
						// The user may have left the screen before the answer came.
						if (getActivity() == null)
							return;
						BaseModel.Response response = Enquiry
								.parseJSONObject(responseInfo.result);
						// Both an accepted and a refused update show the server's msg. Only the
						// accepting dialog's OK calls closeAndRefresh, so a refusal leaves the
						// form open for another try.
						if (response.success) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(response.msg)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int which) {
													closeAndRefresh();
												}
											}).show();
						} else {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(response.msg)
									.setPositiveButton(R.string.ok,
											new DialogInterface.OnClickListener() {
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
								.setPositiveButton(R.string.ok, null).show();
					}
				});
	}

	/**
	 * Builds both lists from the loaded form and then presets the fields. A store id above 0 means
	 * an existing company whose values fill the form, and id 0 starts from the user's province in
	 * the personal layout.
	 */
	@Override
	public void updateView(){
		Region _province = new Region();
		_province.setId(0L);
		_province.setRegion_name(str(R.string.please_select_privince));
		provinceAdapter.add(_province);
		ArrayList<Region> provinceArr = form.getStore_province();
		provinceAdapter.addAll(provinceArr);
		provinceAdapter.notifyDataSetChanged();

		StoreCategory _storeCategory = new StoreCategory();
		_storeCategory.setId(0L);
		_storeCategory
				.setName(str(R.string.please_select_category_first));
		categoryAdapter.add(_storeCategory);
		ArrayList<StoreCategory> categoryArr = form.getStore_category();
		categoryAdapter.addAll(categoryArr);
		categoryAdapter.notifyDataSetChanged();

		// Store id 0 hides the company rows at once, and the category chosen below sets the rows
		// again through the spinner listener.
		togglePersonal(store.getId() == 0 );

		if (store.getId() > 0) {
			// "" + value turns a null field into the text "null" instead of failing.
			etCompanyName.setText("" + store.getName());
			etNationalNo.setText("" + store.getNational_no());
			etCountryNo.setText("" + store.getCountry_no());
			etUserName.setText("" + store.getUser_name());
			etTel.setText("" + store.getTel());
			etMobile.setText("" + store.getUser_mobile());
			setSelectedSex("" + store.getUser_gender());
			etAddress.setText("" + store.getAddress());

			spCategory.setSelection(MyHelper.getIndex(
					store.getStore_category_id(), categoryAdapter));
			// Selecting the province fires its listener, which loads that province's cities. For
			// example, province_id 5 selects region 5, loadCity fetches its children, and
			// refreshCity then picks the store's city_id.
			spProvince.setSelection(MyHelper.getIndex(store.getProvince_id(),
					provinceAdapter));
			
		} else {
			// With no store, category 11 is preset so the personal layout stays, and the province,
			// and later the city, come from the user's profile.
			spCategory.setSelection(MyHelper.getIndex(11L, categoryAdapter));
			spProvince.setSelection(MyHelper.getIndex(user.getProvince_id(),
					provinceAdapter));
		}
	}

	/**
	 * Only changes visibility: the hidden fields keep their text, and submit still sends them.
	 */
	public void togglePersonal(boolean isPersonal) {
		if (isPersonal == false) {
			row_tel.setVisibility(View.VISIBLE);
			row_company.setVisibility(View.VISIBLE);
			row_user_name.setVisibility(View.VISIBLE);
			etAddress.setVisibility(View.VISIBLE);
		} else {
			row_tel.setVisibility(View.GONE);
			row_company.setVisibility(View.GONE);
			row_user_name.setVisibility(View.GONE);
			etAddress.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the whole list, so a city from the previous province cannot stay selected. The
	 * saved city comes from the store for an existing company and from the user otherwise.
	 */
	public void refreshCity(List<Region> regions){
		cityAdapter.clear();
		Region city = new Region();
		city.setId(0L);
		city.setRegion_name(str(R.string.please_select_city));
		cityAdapter.add(city);
		cityAdapter.addAll(regions);
		cityAdapter.notifyDataSetChanged();
		if (store.getId() > 0) {
			spCity.setSelection(MyHelper.getIndex(store.getCity_id(),
					cityAdapter));
		} else {
			spCity.setSelection(MyHelper.getIndex(user.getCity_id(),
					cityAdapter));
		}
	}
	
	/**
	 * Always true, so onValidationSucceeded goes straight to submit.
	 */
	public boolean validateForm() {
		return true;
	}

	@Override
	public void onValidationSucceeded() {
		if (validateForm())
			submit();
	}

	/**
	 * A failed EditText gets focus and an inline error with the rule's message, and any other
	 * failed view shows the message as a short toast.
	 */
	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

}
