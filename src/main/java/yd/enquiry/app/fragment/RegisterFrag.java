/*
 * Runs the account registration screen. When attached, it fetches the form options (store
 * categories, markets, provinces) and fills the spinners once the view exists. Picking a province
 * fetches that province's cities. The register button first runs the annotation rules, then length
 * checks, then posts the form with an MD5 of the password. A successful post leads to a login with
 * the same credentials, which routes the user on by identity. Each request checks and then sets
 * the shared is_loading flag, so a call made while it is set sends nothing.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.WebViewActivity;
import yd.enquiry.app.global.AppLogin;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.global.MyHelper;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.Market;
import yd.enquiry.app.model.RegForm;
import yd.enquiry.app.model.Region;
import yd.enquiry.app.model.StoreCategory;
import yd.enquiry.app.model.User;
import yd.enquiry.app.utils.MD5;

public class RegisterFrag extends BaseFragment implements Validator.ValidationListener {

	/**
	 * The order values set which rule is reported first when several fail: blank email (1), then
	 * username, password, confirmation, name and phone (2–6), then the password, confirmation and
	 * email format rules (8–10). A form with both email and username empty therefore shows only
	 * the email message.
	 */
	@ViewInject(R.id.username)	@Required(message="请输入登入名称", order=2) private EditText etUsername;
	/**
	 * Password length is checked separately in onValidationSucceeded, not by these annotations.
	 */
	@ViewInject(R.id.password)	@Password(message="请输入正确的密码", order=8) @Required(message="请输入密码", order=3) private EditText etPassword;
	@ViewInject(R.id.confirmPassword)	@ConfirmPassword(message="密码输入不一致", order=9) @Required(message="请输入确认密码", order=4) private EditText etConfirmPassword;
	@ViewInject(R.id.name)	@Required(message="请输入您的姓名", order=5) private EditText etName;
	@ViewInject(R.id.email)	@Email(message="电子邮箱格式不正确", order=10) @Required(message="请输入电子邮箱", order=1) private EditText etEmail;
	@ViewInject(R.id.tel)	@Required(message="请输入手机号码", order=6) private EditText etTel;
	/**
	 * Not validated; only sent for identity 1, and hidden when the chosen category is named "个人".
	 */
	@ViewInject(R.id.company_name)	private EditText etCompanyName;

	@ViewInject(R.id.btnRegister)	private Button btnRegister;
	@ViewInject(R.id.radioIdentity)	private RadioGroup rgIdentity;
	@ViewInject(R.id.radioSex)	private RadioGroup rgSex;
	@ViewInject(R.id.market_info_row)	private View rowMarketInfo;
	@ViewInject(R.id.company_info_row)	private View rowCompanyInfo;
	@ViewInject(R.id.market)	private Spinner spMarket;
	@ViewInject(R.id.category)	private Spinner spCategory;
	@ViewInject(R.id.province)	private Spinner spProvince;
	@ViewInject(R.id.city)	private Spinner spCity;
	@ViewInject(R.id.tvLaw)	private TextView tvLaw;	
	
    /**
     * Built in onCreateView from this fragment's annotated fields; results come back through
     * onValidationSucceeded and onValidationFailed.
     */
    private Validator validator;
    
    /**
     * Null until the /register/form response is parsed in loadData; updateView reads it.
     */
    private RegForm regForm;
    
	/**
	 * All four adapters start with an empty, growable ArrayList so add, addAll and clear work.
	 * Category, province and city get a placeholder with id 0 at position 0; market does not.
	 */
	private ArrayAdapter<StoreCategory> categoryAdapter;
	private ArrayAdapter<Market> marketAdapter;
	private ArrayAdapter<Region> provinceAdapter;
	private ArrayAdapter<Region> cityAdapter;
	
    @Override
    public String getTitle() {
    	return str(R.string.title_reg);
    }
	
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The form request starts before onCreateView, but updateView needs tvLaw and the adapters
        // built there. The response must therefore arrive after the view is created.
        loadData();                
    }
    
    @Override
    public void onStart() {
        super.onStart();                        
    }
            
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View viewRoot = inflater.inflate(R.layout.frag_register, container, false);          
        // Must run before any use of the @ViewInject fields below, which are null until then.
        ViewUtils.inject(this, viewRoot);       
        // Scans this fragment's rule annotations, so the injected fields must already be set.
        validator = new Validator(this);
        validator.setValidationListener(this);
    	
        // Buyers see company details, suppliers see the market picker, and drivers see neither.
        // Before any change, the layout's own visibility applies.
        rgIdentity.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
  			
  			@Override
  			public void onCheckedChanged(RadioGroup group, int checkedId) {
  				switch(checkedId){
  				case R.id.radioPurchase:
  					rowCompanyInfo.setVisibility(View.VISIBLE);
  					rowMarketInfo.setVisibility(View.GONE);
  					break;
  				case R.id.radioSupplier:
  					rowCompanyInfo.setVisibility(View.GONE);
  					rowMarketInfo.setVisibility(View.VISIBLE);
					break;
  				case R.id.radioDriver:
  					rowCompanyInfo.setVisibility(View.GONE);
  					rowMarketInfo.setVisibility(View.GONE);
					break;  					
  				}
  			}
  		});
          
        
        // Raw ArrayAdapter with a growable empty list; items arrive later in updateView and
        // refreshCity.
        categoryAdapter= new ArrayAdapter(getActivity(), 
				android.R.layout.simple_spinner_item,  
		        new ArrayList<StoreCategory>());				
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spCategory.setAdapter(categoryAdapter);
		spCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				StoreCategory item = (StoreCategory)parent.getItemAtPosition(position);
				// Exact string match. The placeholder's name comes from a resource, so while it is
				// selected the company name field stays visible.
				if( item.getName().compareTo("个人") == 0 ){
					etCompanyName.setVisibility(View.GONE);
				}else{
					etCompanyName.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});		
		
		marketAdapter = new ArrayAdapter(getActivity(), 
				android.R.layout.simple_spinner_item,  
		        new ArrayList<Market>());				
		marketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spMarket.setAdapter(marketAdapter);
		    
		
		provinceAdapter = new ArrayAdapter(getActivity(), 
				android.R.layout.simple_spinner_item,  
		        new ArrayList<Region>());				
		provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spProvince.setAdapter(provinceAdapter);
				
		// Every province selection, including the id‑0 placeholder, sends a city request. A
		// selection made while another request is loading is skipped, and the city list stays as
		// it was.
		spProvince.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				Region region = (Region)parent.getItemAtPosition(position);
				loadCity(region);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		cityAdapter = new ArrayAdapter(getActivity(), 
				android.R.layout.simple_spinner_item,  
		        new ArrayList<Region>());				
		cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);		
		spCity.setAdapter(cityAdapter);
		
		        
        return viewRoot;
	}	
    
 
	@OnClick(R.id.btnRegister)
	public void btnRegisterClicked(View v){
		// Progress is shown before validation; each outcome path (hideProgress or
		// onLoadCompleteWithProgress) ends it.
		showProgress(str(R.string.loading_verify));
		validator.validate();
	}	

	@Override
	public void onValidationSucceeded(){
		// Reached only after every annotation rule has passed.
		String password = etPassword.getText().toString();
		// Accepts 6 to 20 characters inclusive; "abc12" (5) is rejected, and 20 characters pass.
		if( password.length() < 6 || password.length() > 20 ){		
			onLoadCompleteWithProgress();
			toast(str(R.string.please_input_correct_pw));
			return;
		}		
		String tel = etTel.getText().toString();
		// Only the length is checked: exactly 11 characters, with no check that they are digits.
		if( tel.length() != 11  ){
			onLoadCompleteWithProgress();
			toast(str(R.string.please_input_correct_mobile));
			return;
		}
		
    	// The registration request is sent one second after validation, with the progress
    	// indicator still shown.
    	delay(new Runnable(){

			@Override
			public void run() {
				doRegister();
			}
    		
    	}, 1000);
    	
	}
	
	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) 
	{
		// Saripaar reports one failed rule per validate() call, so only one field shows an error
		// at a time.
		hideProgress();
		String message = failedRule.getFailureMessage();

		if (failedView instanceof EditText) 
		{
			// Focus first so the error popup shows on the offending field.
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} 
		else 
		{
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps the checked radio button to the identity ids 1 (buyer), 2 (supplier) and 3 (driver)
	 * that login later compares with app().user().getIdentity_id(). Returns 0 if none is checked.
	 */
	public int getSelectedIdentityId(){
		int mId = 0;		
		switch (rgIdentity.getCheckedRadioButtonId()) {						
			case R.id.radioPurchase:
				mId = 1;
				break;
			case R.id.radioSupplier:
				mId = 2;
				break;
			case R.id.radioDriver:
				mId = 3;
				break;												
		}					
		return mId;
	}
	
	public String getSelectedSex(){
		// Falls back to "M" when neither sex button is checked.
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
	
	public void doRegister(){
		// The progress message is shown before the is_loading check, so it appears even when no
		// request is sent.
		super.loadDataWithProgress(str(R.string.loading_register));
		if( !is_loading ){
			is_loading = true;
			
			String username = etUsername.getText().toString();						
			String password = etPassword.getText().toString();
			String name = etName.getText().toString();
			String email = etEmail.getText().toString();
			String tel = etTel.getText().toString();
			
			String company_name = etCompanyName.getText().toString();
			StoreCategory storeCategory = (StoreCategory)spCategory.getSelectedItem();
			Market market = (Market)spMarket.getSelectedItem();
			Region province = (Region)spProvince.getSelectedItem();
			Region city = (Region)spCity.getSelectedItem();
			
			// If MD5 is unavailable, the exception is only logged and md5PW stays empty, which is
			// what gets posted as the password.
			String md5PW = "";
			try {
				md5PW = MD5.md5(password);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			// All values are sent as strings in the POST body; the plain password is never sent,
			// only its hash.
			RequestParams params = new RequestParams(); 
			params.addBodyParameter("identity_id", "" + getSelectedIdentityId() );
			params.addBodyParameter("username", ""+username);
			params.addBodyParameter("password", ""+md5PW);
			params.addBodyParameter("name", ""+name);
			params.addBodyParameter("email", ""+email);
			params.addBodyParameter("tel", ""+tel);
			
			params.addBodyParameter("sex", ""+getSelectedSex());

			// Only buyers send company and region fields, suppliers send only the market, and
			// drivers (3) send just the common fields.
			if( getSelectedIdentityId() == 1 ){		//采购商
				params.addBodyParameter("company_name", ""+company_name);
				// A list that never came is sent as the placeholder's id 0, like a choice not made.
				params.addBodyParameter("category_id", ""+(storeCategory == null ? 0 : storeCategory.getId()));
				params.addBodyParameter("province_id", ""+(province == null ? 0 : province.getId()));
				params.addBodyParameter("city_id", ""+(city == null ? 0 : city.getId()));
			}else if( getSelectedIdentityId() == 2 ){	//供应商
				// The market list has no placeholder, so the first market is already selected;
				// null only if the server sent no markets.
				params.addBodyParameter("market_id", ""+(market == null ? 0 : market.getId()));
			}

			HttpUtils http = getBaseHttpUtils();			
			http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/account/register"),
					params,	new RequestCallBack<String>(){

						@Override
						public void onStart() {
						}

						@Override
						public void onLoading(long total, long current,	boolean isUploading) {
						}

						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
								onLoadCompleteWithProgress();
								// Only the success flag, msg and obj of the parsed response are
								// used here.
								BaseModel.Response response = User.parseJSONObject(responseInfo.result);							

								// On success, dismissing the notice dialog with OK starts the
								// login.
								if(response.success){	
									new AlertDialog.Builder(RegisterFrag.this.getActivity()).setTitle(R.string.notice)
									.setMessage(R.string.reg_success)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

										@Override
										public void onClick(DialogInterface dialog, int which) {
											login();
										}
									}).show();
								}else{
									
									// The server names the rejected field in obj.field_name. For
									// username, name or email, the message is set on that field
									// with the cursor at its end. If the key is missing, getString
									// throws, field_name stays null, and a dialog shows the
									// message instead. An unknown field name shows neither.
									String field_name = null;
									try {
										field_name = response.obj.getString("field_name");
										if( field_name.compareTo("username") == 0 ){
											etUsername.requestFocus();
											etUsername.setSelection(etUsername.getText().length());
											etUsername.setError(response.msg);
										}else if( field_name.compareTo("name") == 0 ){
											etName.requestFocus();
											etName.setSelection(etName.getText().length());
											etName.setError(response.msg);
										}else if( field_name.compareTo("email") == 0 ){
											etEmail.requestFocus();
											etEmail.setSelection(etEmail.getText().length());
											etEmail.setError(response.msg);											
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}								
									
									if( field_name == null ){
										new AlertDialog.Builder(RegisterFrag.this.getActivity()).setTitle(R.string.reg_failed)
										.setMessage(response.msg)
										.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
											}
										}).show();
									}
								}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
								onLoadCompleteWithProgress();
								// A transport failure still goes on to try a login with the
								// entered credentials.
								login();
						}
					});

		}
	}	
	
	
	public void login(){
		super.loadDataWithProgress(str(R.string.loading_login));
		if( !is_loading ){
			is_loading = true;
			
			String username = etUsername.getText().toString();						
			String password = etPassword.getText().toString();						

			String md5PW = "";
			try {
				// Hashed the same way as in doRegister, so the login matches the registered
				// password.
				md5PW = MD5.md5(password);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			
			// AppLogin sends the login request and reports back through the callback.
			AppLogin login = new AppLogin(this.getActivity());
			login.login(username, md5PW, new AppLogin.LoginCallBack(){

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					onLoadCompleteWithProgress();
					BaseModel.Response response = User.parseJSONObject(responseInfo.result);					
					
					if(response.success){	
						((MainActivity)RegisterFrag.this.getActivity()).updateDrawerMenu();
						
						RegisterFrag.this.toast(R.string.reg_and_login_success);
						
						// Routes by the logged-in user's identity. Suppliers are offered the
						// company form and drivers the driver form; buyers simply close this
						// screen. Any other id leaves the screen open.
						if ( app().user().getIdentity_id() == 2 ){	//供应商
							new AlertDialog.Builder(RegisterFrag.this.getActivity()).setTitle(R.string.notice)
							.setMessage(R.string.no_company_registered)
							.setPositiveButton(R.string.fill_info, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
						    		//增加一个frag
									closeAndShow(new AccountCompanyEditFrag());
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									close();
								}
							}).show();
						}else if( app().user().getIdentity_id() == 1) {	//采购商
							close();
						}else if( app().user().getIdentity_id() == 3 ){	//物流商
							new AlertDialog.Builder(RegisterFrag.this.getActivity()).setTitle(R.string.notice)
							.setMessage(R.string.no_driver_info_registered)
							.setPositiveButton(R.string.fill_info, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
							    	closeAndShow(new AccountDriverEditFrag());
								}
							}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									close();
								}
							}).show();
						}

					}else{
						// A rejected login keeps this screen open so the user can retry.
						new AlertDialog.Builder(RegisterFrag.this.getActivity()).setTitle(R.string.login_failed)
						.setMessage(R.string.login_not_match)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).show();
					}					

				}

				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadCompleteWithProgress();
					
					// Any transport failure is shown as a timeout message, whatever the cause.
					MyHelper.showErrorText(RegisterFrag.this.getActivity(), RegisterFrag.this.str(R.string.loading_time_exceeded));
				}
			});			
			
		}
	}
	
	/**
	 * Fetches the cities of the given province and replaces the city spinner's items with them.
	 */
	public void loadCity(Region region){
		if( !is_loading ){
			is_loading = true;
			super.loadDataWithProgress(R.string.loading);
			
			RequestParams params = getBaseParams();
			// For the placeholder, this sends id 0.
			params.addQueryStringParameter("id", "" + region.getId());
			
			HttpUtils http = getBaseHttpUtils();			
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/register/province"), params, new RequestCallBack<String>(){

				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current,	boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					onLoadCompleteWithProgress();
					try{
						// Any parse error is caught and logged, and the city list keeps its
						// previous items.
						BaseModel.Response response = Enquiry.parseJSONArray(responseInfo.result);					
						// The response array is mapped field by field onto Region objects by
						// fastjson.
						List<Region> regions = JSON.parseArray(response.arr.toString(), Region.class);    
						
						RegisterFrag.this.refreshCity(regions);
						
						RegisterFrag.this.loading = null;						 						

					}catch(Exception e){
						e.printStackTrace();
					}						
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadCompleteWithProgress();
				}});			
			
		}
	}
	
	@Override
	public void loadData(){
		if( !is_loading ){
			is_loading = true;
			super.loadData();
			
			RequestParams params = getBaseParams();
			
			HttpUtils http = getBaseHttpUtils();			
			http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/register/form"), params, new RequestCallBack<String>(){

				@Override
				public void onStart() {
				}

				@Override
				public void onLoading(long total, long current,	boolean isUploading) {
				}

				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					onLoadComplete();
					try{
						BaseModel.Response response = Enquiry.parseJSONObject(responseInfo.result);					
						// Only obj of the response is kept, mapped onto RegForm.
						regForm = JSON.parseObject(response.obj.toString(), RegForm.class);    
						
						// If parsing throws, updateView is skipped and the spinners stay empty.
						RegisterFrag.this.updateView();
						
						RegisterFrag.this.loading = null;						 						

					}catch(Exception e){
						e.printStackTrace();
					}						
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					onLoadComplete();
				}});				
		}		
	}
	
	@Override
	public void updateView(){
		
    	// Builds an HTML link to /app/law. The whole TextView opens it in WebViewActivity, passing
    	// title and url in a Bundle under the key "data".
    	String law = str(R.string.law_agreement_1) + "<a href='" + AppUrl.createUrl("/app/law") + "'>" + str(R.string.law_agreement_2) + "</a>";    	    	
    	tvLaw.setText(Html.fromHtml(law));
    	tvLaw.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getActivity(), WebViewActivity.class);
				Bundle b = new Bundle();
				
				b.putString("title", str(R.string.law_agreement_2) );
				b.putString("url", AppUrl.createUrl("/app/law"));
				
				i.putExtra("data", b);
				startActivity(i);
			}
		});
    	    			
		// An id‑0 placeholder at position 0 makes it the initial selection. Submitting without
		// choosing sends category_id 0.
		StoreCategory category = new StoreCategory();
		category.setId(0);
		category.setName(str(R.string.please_select_category));
		categoryAdapter.add(category);		
		ArrayList<StoreCategory> storeCategoryArr = regForm.getStore_category();				
		// Appends without clearing, so a second updateView call would duplicate the placeholder
		// and all items.
		categoryAdapter.addAll( storeCategoryArr );
		categoryAdapter.notifyDataSetChanged();        
		
		ArrayList<Market> marketArr = regForm.getMarkets();		
		// No placeholder here, so the first market returned is selected by default.
		marketAdapter.addAll( marketArr );
		marketAdapter.notifyDataSetChanged();						
		
		// The province placeholder becomes the initial selection, which also triggers loadCity
		// with id 0.
		Region province = new Region();
		province.setId(0);
		province.setRegion_name( str(R.string.please_select_privince) );
		provinceAdapter.add(province);		
		ArrayList<Region> storeProvinceArr = regForm.getStore_province();		
		provinceAdapter.addAll( storeProvinceArr );
		provinceAdapter.notifyDataSetChanged();		
	}
	
	public void refreshCity(List<Region> regions){
		// Clears the list first so each province replaces, rather than appends to, the previous
		// cities. An empty list leaves only the placeholder.
		cityAdapter.clear();
		Region city = new Region();
		city.setId(0);
		city.setRegion_name( str(R.string.please_select_city) );
		cityAdapter.add(city);		

		for( Region item : regions ){		
			cityAdapter.add(item);
		}					
		
		cityAdapter.notifyDataSetChanged();		
		
	}  
	
	
}
