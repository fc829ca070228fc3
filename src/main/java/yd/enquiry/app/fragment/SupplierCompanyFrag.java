/*
 * Shows one supplier company's profile, fetched from the server by the store id passed to
 * newInstance. Each onStart calls loadData. loadData sends a GET to the store show endpoint and
 * parses the reply into a Store. updateView then fills the text views from that Store. Tapping the
 * website, mobile or tel view opens a browser or the dialer from the Store currently held.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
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
import yd.enquiry.app.model.Store;

public class SupplierCompanyFrag extends BaseFragment {
    @ViewInject(R.id.website) TextView website;
    @ViewInject(R.id.name) TextView name;
    @ViewInject(R.id.country) TextView country;
    @ViewInject(R.id.type) TextView type;
    @ViewInject(R.id.industry) TextView industry;
    @ViewInject(R.id.address) TextView address;
    @ViewInject(R.id.user_name) TextView user_name;
    @ViewInject(R.id.mobile) TextView mobile;
    @ViewInject(R.id.tel) TextView tel;
    @ViewInject(R.id.desc) TextView desc;
    private Store store;

    /**
     * The id travels in the fragment arguments, where loadData reads it back. A missing argument
     * is read as 0.
     */
    public static SupplierCompanyFrag newInstance(Context context, long store_id) {
        Bundle args = new Bundle();
        args.putLong("store_id", store_id);
        return (SupplierCompanyFrag)newInstance(context, SupplierCompanyFrag.class.getName(), args);
    }

    @Override
    public String getTitle() {
        return str(R.string.title_company);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An empty Store is in place before the first load, so the click listeners always have an
        // object to read. A successful load replaces it.
        store = new Store();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_supplier_company, container, false);
        // content and loading are looked up here, outside injection, and are left for the base
        // class to work with.
        content = viewRoot.findViewById(R.id.content);
        ViewUtils.inject(this, viewRoot);
        loading = viewRoot.findViewById(R.id.loading);

        website.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scheme is added because the stored website has none, and ACTION_VIEW needs a
                // full URI to find a browser.
                String url = "http://"+store.getWebsite();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        mobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!store.getUser_mobile().isEmpty()){
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + store.getUser_mobile()));
                    startActivity(intent);
                }
            }
        });
        tel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!store.getTel().isEmpty()){
                    // The dial string joins three parts with dashes. For example national_no 86,
                    // country_no 21 and tel 5555 give tel:86-21-5555, the same text updateView
                    // shows.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + store.getNational_no()+"-"+store.getCountry_no()+"-"+store.getTel()));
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
        // onStart runs on every return to this screen, so this flag stops a second request while
        // one is still running.
        if(is_loading) return;
        is_loading = true;
        super.loadData();

        String store_id = String.valueOf(getArguments().getLong("store_id", 0l));

        RequestParams params = getBaseParams();
        params.addQueryStringParameter("id", store_id);
        sLog("store_id: " + store_id);

        HttpUtils http = getBaseHttpUtils();
        http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/store/show"), params, new RequestCallBack<String>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {

            }

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                sLog(responseInfo.result);
                // The reply is first read as a generic Response. Only when it reports success is
                // its obj turned back into JSON text and parsed with fastjson into a Store.
                BaseModel.Response response = Store.parseJSONObject(responseInfo.result);
                if(response.success){
                    store = JSON.parseObject(response.obj.toString(), Store.class);
                    updateView();
                }
                // This runs whether or not the reply reported success, so the loading state ends
                // on every answered request as well as on failure.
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
        name.setText(store.getName()+"");
        country.setText(store.getCountry().getRegion_name());
        type.setText(store.getType().getName());
        industry.setText(store.getCategory().getName());
        address.setText(store.getAddress()+"");
        // Any gender other than "M", including null, gets the radio_sex_f suffix.
        user_name.setText(store.getUser_name() + ("M".equals(store.getUser_gender()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f)));
        // An empty tel shows "--". Otherwise the text uses the same dashed format the tel click
        // listener dials.
        tel.setText(!store.getTel().isEmpty() ? store.getNational_no()+"-"+store.getCountry_no()+"-"+store.getTel() : "--");
        mobile.setText(!store.getUser_mobile().isEmpty() ? store.getUser_mobile() : "--");
        website.setText(store.getWebsite()+"");
        desc.setText(store.getDesc() + "");
    }
}
