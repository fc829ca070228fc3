/*
 * Shows a supplier contact person, fetched by the user id passed to newInstance. onStart calls
 * loadData, which sends a GET to the supplier contact endpoint. A successful reply is parsed into
 * a User, and updateView fills the name, email, phone and qq views. The email, mobile and tel
 * views open a mail chooser or the dialer. Until a load succeeds, user is null, so those handlers
 * do nothing.
 */
package yd.enquiry.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class SupplierContactFrag extends BaseFragment{
    @ViewInject(R.id.name) TextView name;
    @ViewInject(R.id.mobile) TextView mobile;
    @ViewInject(R.id.tel) TextView tel;
    @ViewInject(R.id.email) TextView email;
    @ViewInject(R.id.qq) TextView qq;
    /**
     * Stays null until the first successful reply. Each click handler checks for that before
     * reading it.
     */
    private User user;

    public static SupplierContactFrag newInstance(Context context, long user_id) {
        Bundle args = new Bundle();
        args.putLong("user_id", user_id);
        // The id goes into the arguments, and loadData reads it back with a default of 0.
        return (SupplierContactFrag) newInstance(context, SupplierContactFrag.class.getName(), args);
    }

    @Override
    public String getTitle() {
        return str(R.string.title_contact);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_supplier_contact, container, false);
        content = viewRoot.findViewById(R.id.content);
        ViewUtils.inject(this, viewRoot);
        loading = viewRoot.findViewById(R.id.loading);

        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user == null) return;
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("text/plain");
                // EXTRA_EMAIL takes an array of addresses, so the single contact address is
                // wrapped in a one-element array. The subject and body start empty for the user to
                // fill in.
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{user.getEmail()});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                // The chooser lets the user pick a mail app rather than going straight to a
                // default one.
                startActivity(Intent.createChooser(emailIntent, "Send Email"));
            }
        });

        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dialing needs both a loaded user and a non-empty mobile number. Otherwise the
                // tap does nothing.
                if(user != null && !user.getMobile().isEmpty()){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getMobile()));
                    startActivity(intent);
                }
            }
        });
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(user != null && !user.getTel().isEmpty()){
                    // The dial string is national_no-country_no-tel. For example 86, 10 and 1234
                    // give tel:86-10-1234, matching what updateView shows.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + user.getNational_no()+"-"+user.getCountry_no()+"-"+user.getTel()));
                    startActivity(intent);
                }
            }
        });
        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        loadData();
    }

    @Override
    public void loadData() {
        // Along with blocking a second request while one runs, this also skips loading once
        // no_more_data is set.
        if(is_loading || no_more_data) return;
        is_loading = true;
        super.loadData();

        String user_id = String.valueOf(getArguments().getLong("user_id", 0l));

        RequestParams params = getBaseParams();
        params.addQueryStringParameter("id", user_id);

        HttpUtils http = getBaseHttpUtils();
        http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/supplier/contact"), params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                sLog(responseInfo.result);
                BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                if(response.success){
                    // The Response's obj is turned back into JSON text and parsed into a User.
                    // updateView runs only on this success path, which ensures user is set before
                    // it is read.
                    user = JSON.parseObject(response.obj.toString(), User.class);
                    updateView();
                }
                // This runs whether or not the reply reported success, so the loading state ends
                // on both paths, as it also does in onFailure.
                onLoadComplete();
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                onLoadComplete();
            }
        });
    }

    @Override
    public void updateView() {
        // Any sex value other than "M", including null, gets the radio_sex_f suffix.
        name.setText(user.getName() + ("M".equals(user.getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f)));
        email.setText(user.getEmail()+"");
        tel.setText(!user.getTel().isEmpty() ? user.getNational_no()+"-"+user.getCountry_no()+"-"+user.getTel() : "--");
        mobile.setText(!user.getMobile().isEmpty() ? user.getMobile() : "--");
        // As with tel and mobile, an empty qq value is shown as "--".
        qq.setText(!user.getQq().isEmpty() ? user.getQq() : "--");
    }
}
