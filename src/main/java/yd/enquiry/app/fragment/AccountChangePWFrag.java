/*
 * Changes the account password. A tap on btnSubmit runs Saripaar validation over the two password
 * fields, and success calls submit, which posts the MD5 digest of the new password to
 * "/account/change_pw". On a successful reply, a dialog's OK button stores the digest through
 * app().user().setPassword and closes the screen. Any other outcome shows the update_failed
 * dialog.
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
import com.mobsandgeeks.saripaar.annotation.Password;
import com.mobsandgeeks.saripaar.annotation.Required;

import java.security.NoSuchAlgorithmException;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;
import yd.enquiry.app.utils.MD5;

public class AccountChangePWFrag extends BaseFragment  implements Validator.ValidationListener {
    private Validator validator;

    @Override
    public String getTitle() {
        return str(R.string.title_pw_change);
    }

    /**
     * Rules run in order: an empty new password is reported first, then an empty confirmation,
     * then the Password rule, then ConfirmPassword, which compares the two fields.
     */
    @ViewInject(R.id.pw)
    @Required(order = 1, message = "请输入新密码")
    @Password(order = 3)
    EditText etPw;
    @ViewInject(R.id.confirm_pw)
    @Required(order = 2,message = "请输入确认密码")
    @ConfirmPassword(order = 4)
    EditText etConfirmPw;
    @ViewInject(R.id.btnSubmit)
    Button btnSubmit;

    public AccountChangePWFrag(){}
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Built on attach; it checks the annotated fields injected in onCreateView, and validate
        // is only reached through the btnSubmit click once the view exists.
        validator = new Validator(this);
        validator.setValidationListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void loadData() {

    }

    @Override
    public void updateView() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_account_detail_change_pw, container, false);
        ViewUtils.inject(this, viewRoot);

        return viewRoot;
    }

    @OnClick(R.id.btnSubmit)
    public void btnSubmitClicked(View v){
        validator.validate();
    }


    @Override
    public void onValidationSucceeded() {
        // No checks beyond the annotations run before the request is sent.
        submit();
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


    public void submit(){
        final String pw = etPw.getText().toString();
        // Only the MD5 digest of the new password is posted, under "newpassword"; a
        // NoSuchAlgorithmException is only printed.
        String md5PW = "";
        try {
            md5PW = MD5.md5(pw);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        RequestParams params = getBaseParams();
        params.addBodyParameter("newpassword", "" + md5PW);

        HttpUtils http = getBaseHttpUtils();
        http.send(HttpRequest.HttpMethod.POST,
                AppUrl.createUrl("/account/change_pw"),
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
                        // Returns without showing anything if the fragment was detached before the
                        // reply arrived.
                        if (getActivity() == null)
                            return;
                        BaseModel.Response response = User.parseJSONObject(responseInfo.result);

                        if(response.success){
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.pw_update_success)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            try {
                                                // The digest is recomputed from the field as it
                                                // reads when OK is tapped and saved on app().user(),
                                                // so the stored password matches what was sent
                                                // before close runs.
                                                String pw = etPw.getText().toString();
                                                String md5PW = MD5.md5(pw);
                                                app().user().setPassword("" + md5PW);
                                            } catch (NoSuchAlgorithmException e) {
                                                e.printStackTrace();
                                            }
                                            close();
                                        }
                                    }).show();
                        }else{
                            // A reply with success false gets the generic update_failed text;
                            // response.msg is not shown.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.update_failed)
                                    .setPositiveButton(R.string.ok, null).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // Transport failures show the same dialog, but only while an activity is
                        // attached.
                        if (getActivity() != null)
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.notice)
                                    .setMessage(R.string.update_failed)
                                    .setPositiveButton(R.string.ok, null).show();
                    }
                });
    }
}
