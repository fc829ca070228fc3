/*
 * Login screen: checks the username and password fields with Saripaar, then hashes the password,
 * saves the username and hash to the adminPrefs preferences, and sends both through AppLogin.
 * Pressing login runs validate(), and on success the validator calls onValidationSucceeded, which
 * defers doLogin. The login callback then either rebuilds MainActivity's drawer and closes this
 * fragment, or shows a dialog and clears the password. The is_loading flag from BaseFragment stops
 * a second request while one is pending, and the fragment also handles the soft keyboard and a
 * show-password checkbox.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.security.NoSuchAlgorithmException;

import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppLogin;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;
import yd.enquiry.app.utils.MD5;

public class LoginFrag extends BaseFragment implements Validator.ValidationListener{

	/**
	 * The order values set which rule Saripaar checks first, so an empty username at order 1 is
	 * reported before anything about the password.
	 */
	@ViewInject(R.id.username)
	@Required(order = 1,message = "请输入用户名/电邮")
	private EditText etUsername;
	
	/**
	 * Required at order 2 runs before the Password rule at order 4, so an empty field gets the
	 * required message rather than the password one.
	 */
	@ViewInject(R.id.password)
	@Required(order = 2,message = "请输入密码")
	@Password(order = 4,message = "请输入正确的密码")
	private EditText etPassword;	
	
	@ViewInject(R.id.textView1)
	private TextView textView1;	
	
	@ViewInject(R.id.btnRegister)
	private Button btnRegister;
	
	@ViewInject(R.id.tvForgotPw)
	private TextView tvForgotPw;

	@ViewInject(R.id.cbShowPw)
	private CheckBox cbShowPw;
	
	@ViewInject(R.id.btnLogin)
	private Button btnLogin;

	/**
	 * Built in onCreateView with this fragment as both the annotated target and the listener;
	 * btnLoginClicked needs it to exist.
	 */
	private Validator validator;
   
    public String getTitle()
    {
    	return str(R.string.title_login);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onStart()
    {   
    	super.onStart();
    }
    
    @Override
	public void onStop() {
    	super.onStop();
  	  	// Hides the keyboard that onCreateView opened, using the username field's window token,
  	  	// which identifies the window both fields share.
  	  	InputMethodManager imm = (InputMethodManager)getActivity()  
                .getSystemService(Context.INPUT_METHOD_SERVICE);  
  	  	imm.hideSoftInputFromWindow(etUsername.getWindowToken(),0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	View viewRoot = inflater.inflate(R.layout.frag_login, container, false);
    	// Fills the @ViewInject fields and binds the @OnClick methods, so every view field used
    	// below stays null until this runs.
    	ViewUtils.inject(this,viewRoot);

    	validator = new Validator(this);
    	validator.setValidationListener(this);
        
    	// Checked shows the password as plain text and unchecked masks it again; only the display
    	// changes, never the text.
    	cbShowPw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				if(isChecked)
				{
					etPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				}
				else
				{
					etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
				}
			}
		});
    	
    	etUsername.requestFocus();
    	// The keyboard request is posted 200 ms later because showSoftInput usually has no effect
    	// until the view is attached to a window, and that has not happened while onCreateView is
    	// still running.
    	etUsername.postDelayed(new Runnable() {			
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getActivity()  
			            .getSystemService(Context.INPUT_METHOD_SERVICE);  
			  	     imm.showSoftInput(etUsername,0);
			}
		}, 200L);
    	
	    return viewRoot;
	}
	
	@OnClick(R.id.btnLogin)
	 public void btnLoginClicked(View v)
	 {
    	// The result does not come back from this call; it arrives through onValidationSucceeded
    	// or onValidationFailed.
    	validator.validate();
	 }
	
	@OnClick(R.id.btnRegister)
	 public void btnRegisterClicked(View v)
	 {
    	// Closes this login screen before opening registration and passes on the same toShow
    	// target.
    	forceClose();
		show(new RegisterFrag().setToShow(toShow));
	 }
	
	@OnClick(R.id.tvForgotPw)
	public void tvForgotPwClicked(View v)
	{
		show(WebViewFrag.newInstance(this.getActivity(),str(R.string.title_forgot_pw), AppUrl.createUrl("/account/forgot_pw")));
	}
	
	@Override
	public void onValidationSucceeded() {
		// doLogin is passed to delay with 1000 rather than being called directly.
		delay(new Runnable() {					
			@Override
			public void run() {
				LoginFrag.this.doLogin();
			}
		},1000);
	}

	@Override
	public void onValidationFailed(View failedView, Rule<?> failedRule) {
		// Only the first failing rule is reported; an EditText gets the message as its inline
		// error and takes focus, and any other view falls back to a toast.
		String message = failedRule.getFailureMessage();
		if (failedView instanceof EditText) {
			failedView.requestFocus();
			((EditText) failedView).setError(message);
		} else {
			Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Left empty because the login request starts from doLogin, not from this hook.
	 */
	@Override
	public void loadData()
	{
		
	}
	
	@Override
	public void showLoading()
	{
		pd.setMessage(str(R.string.loading_login));
		pd.show();
	}
	
	@Override
	public void hideLoading()
	{
		pd.dismiss();
	}
	
	@Override
	public void updateView()
	{
		
	}	
	
	public void doLogin()
	{
		// The base loadData runs before the is_loading guard, so it runs even when this method
		// then returns early.
		super.loadData();
		
		if(is_loading)
			return;
		if(no_more_data)
			return;
		// Set before the request goes out, so a second validated tap returns at the guard above
		// while the first request is pending.
		is_loading = true;
		
		String username = etUsername.getText().toString();
		String password = etPassword.getText().toString();
		
		String md5PW = "";
		// If the MD5 algorithm is unavailable the exception is only printed, and md5PW keeps its
		// initial value, which is then stored and sent as it is.
		try {
			md5PW = MD5.md5(password);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		 SharedPreferences.Editor info = getActivity().getSharedPreferences("adminPrefs", Context.MODE_PRIVATE).edit();  
            info.putString("username", username);
            // The hash the server takes is kept, never the plain text; MainActivity logs in with it at start.
            info.putString("password_md5", md5PW);
            // Drops any value under the plain password key so only the hash stays in these
            // preferences; commit writes synchronously, before the login request starts.
            info.remove("password");
            info.commit();  
		
		new AppLogin(getActivity()).login(username, md5PW, new AppLogin.LoginCallBack(){
			 @Override
			  public void onSuccess(ResponseInfo<String> responseInfo) {
				 // Loading state ends before the response is parsed, so it is cleared whether the
				 // server accepts or rejects the login.
				 LoginFrag.this.onLoadComplete();
					
					BaseModel.Response response = User.parseJSONObject(responseInfo.result);
					// The success branch assumes the host activity is MainActivity, whose drawer
					// menu is rebuilt before this screen closes.
					if(response.success)
					{
						((MainActivity) LoginFrag.this.getActivity()).updateDrawerMenu();
						LoginFrag.this.close();
					}			
					else
					{
						// A rejection shows the server's own message and clears only the password,
						// so the username stays for another try.
						new AlertDialog.Builder(getActivity())
		    			.setTitle(R.string.login_failed)
		    			.setMessage(response.msg)		    			
		    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {	    					
		    					LoginFrag.this.etPassword.setText("");
		    				}
		    			}).show();
					}
					
			  }
			
			  @Override
			  public void onFailure(HttpException error, String msg) {

				  // A transport failure shows a fixed login-failed text instead of a server
				  // message, and the loading state ends only after the dialog is shown.
				  new AlertDialog.Builder(getActivity())
	    			.setTitle(R.string.notice)
	    			.setMessage(R.string.login_failed)
	    			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
	    				public void onClick(DialogInterface dialog, int which) {
	    					LoginFrag.this.etPassword.setText("");
	    				}
	    			}).show();
				 
				LoginFrag.this.onLoadComplete();
			  }
			});	
	}
	
}
