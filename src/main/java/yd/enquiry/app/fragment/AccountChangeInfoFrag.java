/*
 * Edits an existing account's profile. The User passed to newInstance is read back from the
 * arguments and fills the form once. A tap on btnSubmit runs annotation validation and then
 * validateForm, and submit posts every field to "/account/update". The reply is shown in a dialog,
 * and on a successful update the OK button calls closeAndRefresh. The validator is built in
 * onAttach but reads fields injected in onCreateView, so validation relies on the view existing.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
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
import com.mobsandgeeks.saripaar.annotation.Required;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class AccountChangeInfoFrag extends BaseFragment implements Validator.ValidationListener {
    private Validator validator;
    /**
     * Set by updateView from the arguments; onStart checks it to decide whether to fill the form.
     */
    private User user;

    @ViewInject(R.id.name)
    @Required(order = 0, message = "请输入您的姓名")
    EditText etName;
    @ViewInject(R.id.email)
    @Required(order = 1, message = "请输入您的電子郵箱")
    EditText etEmail;
    @ViewInject(R.id.national_no)
    EditText etNationalNo;
    @ViewInject(R.id.country_no)
    EditText etCountryNo;
    @ViewInject(R.id.tel)
    EditText etTel;
    @ViewInject(R.id.mobile)
    EditText etMobile;
    @ViewInject(R.id.qq)
    EditText etQq;
    @ViewInject(R.id.btnSubmit)
    Button btnSubmit;
    @ViewInject(R.id.radioSexM)
    private RadioButton radioSexM;
    @ViewInject(R.id.radioSexF)
    private RadioButton radioSexF;
    @ViewInject(R.id.radioSex)
    private RadioGroup rgSex;

    /**
     * Stores the User in a Bundle under "user", which is the key updateView reads back.
     */
    public static AccountChangeInfoFrag newInstance(Context context, User user) {
        Bundle args = new Bundle();
        args.putSerializable("user", user);
        return (AccountChangeInfoFrag) newInstance(context, AccountChangeInfoFrag.class.getName(), args);
    }

    @Override
    public String getTitle() {
        return str(R.string.title_account_edit);
    }

    @OnClick(R.id.btnSubmit)
    public void btnSubmitClicked(View v) {
        validator.validate();
    }

    public boolean validateForm() {
        boolean result = true;

        // The name and email checks repeat the annotated rules. The third branch requires at least
        // one of tel and mobile: if both are empty, a toast appears and no field gets an error.
        if (etName.getText().toString().isEmpty()) {
            etName.requestFocus();
            etName.setError(getString(R.string.please_input_name));
            result = false;
        } else if (etEmail.getText().toString().isEmpty()) {
            etEmail.requestFocus();
            etEmail.setError(getString(R.string.please_input_email));
            result = false;
        } else if (etTel.getText().toString().isEmpty() && etMobile.getText().toString().isEmpty()) {
            toast(R.string.please_input_correct_tel_or_mobile);
            result = false;
        }

        // This chain runs independently of the first, so one pass can set several errors. For
        // example, with name empty and tel set to "1234567" (7 characters), name gets an error,
        // and then tel takes focus with its own. In each pass only one of tel (8 characters) and
        // mobile (11 characters) has its length checked, and tel goes first.
        if(!etTel.getText().toString().isEmpty() && etTel.getText().toString().length()!=8){
            etTel.requestFocus();
            etTel.setError(getString(R.string.please_input_correct_tel));
            result = false;
        }else if(!etMobile.getText().toString().isEmpty() && etMobile.getText().toString().length()!=11){
            etMobile.requestFocus();
            etMobile.setError(getString(R.string.please_input_correct_mobile));
            result = false;
        }

        return result;
    }

    /**
     * Any value other than exactly "M" checks the female button.
     */
    public void setSelectedSex(String sex) {
        if (sex.compareTo("M") == 0) {
            radioSexM.setChecked(true);
        } else {
            radioSexF.setChecked(true);
        }
    }

    public String getSelectedSex() {
        // Falls back to "M" when no button is checked, because -1 matches neither case.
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

    public void submit() {
        String name = etName.getText().toString();
        String email = etEmail.getText().toString();
        String national_no = etNationalNo.getText().toString();
        String country_no = etCountryNo.getText().toString();
        String tel = etTel.getText().toString();
        String mobile = etMobile.getText().toString();
        String qq = etQq.getText().toString();

        // Every field is sent, empty ones included, each turned into a String by the "" prefix;
        // sex comes from the radio group's current choice.
        RequestParams params = getBaseParams();
        params.addBodyParameter("sex", "" + getSelectedSex());
        params.addBodyParameter("name", "" + name);
        params.addBodyParameter("email", "" + email);
        params.addBodyParameter("national_no", "" + national_no);
        params.addBodyParameter("country_no", "" + country_no);
        params.addBodyParameter("tel", "" + tel);
        params.addBodyParameter("mobile", "" + mobile);
        params.addBodyParameter("qq", "" + qq);

        HttpUtils http = getBaseHttpUtils();

        http.send(HttpRequest.HttpMethod.POST,
                AppUrl.createUrl("/account/update"),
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
                        // The user may have left the screen before the answer came.
                        if (getActivity() == null)
                            return;
                        BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                        // On a failure reply the server's own message is shown and the screen
                        // stays open for another try.
                        if (!response.success) {
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.notice)
                                    .setMessage(response.msg)
                                    .setPositiveButton(R.string.ok, null).show();
                            return;
                        }
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.notice)
                                .setMessage(R.string.update_success)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        closeAndRefresh();
                                    }
                                }).show();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Transport failures show the fixed update_failed text rather than any
                        // error details.
                        if (getActivity() == null)
                            return;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.notice)
                                .setMessage(R.string.update_failed)
                                .setPositiveButton(R.string.ok, null).show();

                    }
                });
    }

    public AccountChangeInfoFrag() {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built on attach with this fragment as the listener; the annotated fields it checks are
        // injected later, in onCreateView.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_account_detail_change, container, false);
        ViewUtils.inject(this, viewRoot);
        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Filled once: a later start keeps what the user has typed.
        if (user == null)
            updateView();
    }

    /**
     * Nothing is fetched here, because the data comes from the arguments.
     */
    @Override
    public void loadData() {

    }

    @Override
    public void updateView() {
        // Requires a User under "user" in the arguments, as newInstance stores it.
        user = (User) getArguments().getSerializable("user");

        setSelectedSex(user.getSex());
        etName.setText(user.getName());
        etEmail.setText(user.getEmail());
        // Values that are not text become their text form through the "" prefix.
        etNationalNo.setText("" + user.getNational_no());
        etCountryNo.setText("" + user.getCountry_no());
        etTel.setText("" + user.getTel());
        etMobile.setText("" + user.getMobile());
        etQq.setText("" + user.getQq());

    }

    @Override
    public void onValidationSucceeded() {
        // Runs only after the annotated required checks pass, and adds the phone rules before
        // anything is sent.
        if (validateForm()) {
            submit();
        }
    }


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
