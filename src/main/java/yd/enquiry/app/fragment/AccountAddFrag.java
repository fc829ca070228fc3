/*
 * Collects registration details, checks them with Saripaar annotations and posts them to
 * "/account/add". A tap on btnRegister shows progress and runs the validator. If validation fails,
 * progress is hidden and the first failing field is marked; if it succeeds, doRegister is
 * scheduled through delay. doRegister hashes the password with MD5 and sends the form, and the
 * reply either confirms and calls closeAndRefresh or puts the server's message on the field the
 * server names. The validator is built in onCreateView after view injection, so it exists before
 * the button can be tapped.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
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
import com.mobsandgeeks.saripaar.annotation.ConfirmPassword;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;
import yd.enquiry.app.utils.MD5;

public class AccountAddFrag extends BaseFragment implements Validator.ValidationListener {
    private Validator validator;

    /**
     * The order values decide which rule is reported, because the validator stops at the first
     * failing rule in ascending order. With email and name both empty, the email required message
     * (order 1) appears, not the name one (order 5). The format checks (orders 8 to 10) are
     * reached only once every required field is filled.
     */
    @ViewInject(R.id.name)
    @Required(order = 5, message = "请输入您的姓名")
    private EditText etName;
    @ViewInject(R.id.email)
    @Required(order = 1, message = "请输入电子邮箱")
    @Email(order = 10, message = "电子邮箱格式不正确")
    private EditText etEmail;
    @ViewInject(R.id.username)
    @Required(order = 2, message = "请输入登入名称")
    private EditText etUsername;

    @ViewInject(R.id.btnRegister)
    private Button btnRegister;

    /**
     * This Password rule is paired with the ConfirmPassword rule on etConfirmPassword, which
     * compares the text of the two fields.
     */
    @ViewInject(R.id.password)
    @Required(order = 3, message = "请输入密码")
    @Password(order = 8, message = "请输入正确的密码")
    private EditText etPassword;

    @ViewInject(R.id.confirmPassword)
    @Required(order = 4, message = "请输入确认密码")
    @ConfirmPassword(order = 9, message = "密码输入不一致")
    private EditText etConfirmPassword;

    @ViewInject(R.id.tel)
    @Required(order = 6, message = "请输入手机号码")
    private EditText etTel;
    @ViewInject(R.id.radioSex)
    private RadioGroup rgSex;

    @Override
    public String getTitle() {
        return str(R.string.title_assistance_add);
    }

    @Override
    public void updateView() {
    }

    public AccountAddFrag() {

    }

    /**
     * loadData runs here on attach and again in every onStart.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        loadData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_account_add, container, false);
        ViewUtils.inject(this, viewRoot);
        validator = new Validator(this);
        validator.setValidationListener(this);

        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @OnClick(R.id.btnRegister)
    public void btnRegisterClicked(View v) {
        // Progress is shown before validation starts. onValidationFailed hides it, while on
        // success nothing here hides it before doRegister runs.
        showProgress(str(R.string.loading_verify));
        validator.validate();
    }


    @Override
    public void onValidationSucceeded() {
        // Registration is not sent straight from the validation callback; it is handed to delay
        // with a value of 1000.
        delay(new Runnable() {
            @Override
            public void run() {
                doRegister();
            }
        }, 1000);
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        hideProgress();

        String message = failedRule.getFailureMessage();
        // Text fields get focus and an inline error; any other view falls back to a toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    public String getSelectedSex() {
        // "M" is the fallback: with no button checked, getCheckedRadioButtonId returns -1, which
        // matches neither case, so the result stays "M".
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

    public void doRegister() {
        super.loadDataWithProgress(str(R.string.loading_register));

        // Only one request goes out while is_loading is true. This method sets it before building
        // the request, so a repeated call in that state sends nothing.
        if (!is_loading) {
            is_loading = true;
            final String username = etUsername.getText().toString();
            final String password = etPassword.getText().toString();
            final String name = etName.getText().toString();
            final String email = etEmail.getText().toString();
            final String tel = etTel.getText().toString();
            String md5PW = "";
            // The server receives the MD5 digest of the typed password, not the plain text; a
            // NoSuchAlgorithmException is only printed.
            try {
                md5PW = MD5.md5(password);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            // getBaseParams supplies the common parameters. The form fields are then added as body
            // parameters, each prefixed with "" so the value is a String.
            RequestParams params = getBaseParams();
            params.addBodyParameter("username", "" + username);
            params.addBodyParameter("password", "" + md5PW);
            params.addBodyParameter("name", "" + name);
            params.addBodyParameter("email", "" + email);
            params.addBodyParameter("tel", "" + tel);
            params.addBodyParameter("sex", "" + getSelectedSex());

            HttpUtils http = getBaseHttpUtils();

            http.send(HttpRequest.HttpMethod.POST,
                    AppUrl.createUrl("/account/add"),
                    params,
                    new RequestCallBack<String>() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Called before the reply is parsed, and also in onFailure, so every
                            // outcome of the request passes through it.
                            onLoadCompleteWithProgress();
                            BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                            if (response.success) {
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.notice)
                                        .setMessage(R.string.reg_success)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                closeAndRefresh();
                                            }
                                        }).show();
                            } else {
                                // A failure reply may name the offending field in obj under
                                // "field_name". For username, name and email, that field gets
                                // focus, has its cursor moved to the end of its text, and shows
                                // the server message as its error.
                                String field_name = null;
                                try {
                                    field_name = response.obj.getString("field_name");
                                    if (field_name.compareTo("username") == 0) {
                                        etUsername.requestFocus();
                                        etUsername.setSelection(etUsername.getText().length());
                                        etUsername.setError(response.msg);
                                    } else if (field_name.compareTo("name") == 0) {
                                        etName.requestFocus();
                                        etName.setSelection(etName.getText().length());
                                        etName.setError(response.msg);
                                    } else if (field_name.compareTo("email") == 0) {
                                        etEmail.requestFocus();
                                        etEmail.setSelection(etEmail.getText().length());
                                        etEmail.setError(response.msg);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // field_name is still null only when getString threw, meaning obj
                                // had no usable "field_name"; in that case the message is shown in
                                // a dialog instead.
                                if (field_name == null) {
                                    new AlertDialog.Builder(getActivity())
                                            .setTitle(R.string.reg_failed)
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
                            // A transport failure only ends the loading state; no message is shown
                            // to the user.
                            onLoadCompleteWithProgress();
                        }
                    });
        }
    }
}
