/*
 * Shows one supplier's contact and company details, and lets the user add or remove that supplier
 * in favourites and the blacklist. onStart calls loadData, which GETs /supplier/show with the id
 * given to newInstance, parses the reply into user and calls updateView to fill the injected
 * views. Each button POSTs to a create or destroy endpoint chosen from the current flag on user.
 * It then shows the server's message in a dialog, and on success reloads so the flags and button
 * labels refresh. All three requests share the inherited is_loading flag, so only one of them
 * starts at a time.
 */
package yd.enquiry.app.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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
import com.lidroid.xutils.view.annotation.event.OnClick;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class SupplierDetailFrag extends BaseFragment {
    /**
     * Filled only by a successful loadData and null until then; the click handlers check it, while
     * updateView assumes it is set.
     */
    private User user;

    @ViewInject(R.id.username)
    TextView username;
    @ViewInject(R.id.email)
    TextView email;
    @ViewInject(R.id.tel)
    TextView tel;
    @ViewInject(R.id.mobile)
    TextView mobile;
    @ViewInject(R.id.qq)
    TextView qq;
    @ViewInject(R.id.com_name)
    TextView com_name;
    @ViewInject(R.id.com_country)
    TextView com_country;
    @ViewInject(R.id.com_type)
    TextView com_type;
    @ViewInject(R.id.com_industry)
    TextView com_industry;
    @ViewInject(R.id.com_address)
    TextView com_address;
    @ViewInject(R.id.com_user_name)
    TextView com_user_name;
    @ViewInject(R.id.com_tel)
    TextView com_tel;
    @ViewInject(R.id.com_mobile)
    TextView com_mobile;
    @ViewInject(R.id.com_website)
    TextView com_website;
    @ViewInject(R.id.com_desc)
    TextView com_desc;
    @ViewInject(R.id.blocked)
    TextView blocked;
    @ViewInject(R.id.btnAddFavor)
    Button btnAddFavor;
    @ViewInject(R.id.btnAddBlackList)
    Button btnAddBlackList;

    /**
     * The id goes into the argument Bundle under "id", which loadData reads back with a default of
     * 0, so it is kept when the fragment is re-created.
     */
    public static SupplierDetailFrag newInstance(Context context, long id){
        Bundle args = new Bundle();
        args.putLong("id", id);
        return (SupplierDetailFrag) newInstance(context, SupplierDetailFrag.class.getName(), args);
    }

    @Override
    public String getTitle() {
        return str(R.string.title_supplier_info);
    }

    @OnClick(R.id.btnAddFavor)
    public void btnAddFavorClick(View v){
        // The is_loading flag keeps a second tap from sending another request while one is in
        // flight. A tap does nothing until loadData has filled user.
        if(!is_loading && user != null){
            is_loading = true;
            // Starts the progress UI; both callbacks below end it with onLoadCompleteWithProgress.
            super.loadDataWithProgress(R.string.loading);
            RequestParams params = getBaseParams();
            params.addBodyParameter("user_id", ""+user.getId());
            params.addBodyParameter("store_id", ""+user.getStore_id());
            // The request flips the current state: a supplier that is already a favourite is
            // removed, otherwise it is added, with the same user_id and store_id body either way.
            String url = user.getIs_favor() ? AppUrl.createUrl("/favourites/destroy") :
                    AppUrl.createUrl("/favourites/create");
            HttpUtils http = getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            // Progress is ended before parsing, so a reply that fails to parse
                            // still ends it; the exception is only printed and no dialog appears.
                            SupplierDetailFrag.this.onLoadCompleteWithProgress();
                            try{
                                final BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.notice)
                                        .setMessage(response.msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Reloading only on success makes updateView relabel
                                                // the button from the new is_favor value, while a
                                                // failure message leaves the view as it was;
                                                // loadData does nothing if is_loading is still set
                                                // at that moment.
                                                if(response.success){
                                                    loadData();
                                                }
                                            }
                                        }).show();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A network failure ends the progress without showing the user any
                            // message.
                            SupplierDetailFrag.this.onLoadCompleteWithProgress();
                        }
                    });
        }
    }

    @OnClick(R.id.btnAddBlackList)
    public void btnAddBlackListClick(View v){
        // Same guard as the favourite button: taps are ignored while any request is in flight or
        // before user is loaded.
        if(!is_loading && user != null){
            is_loading = true;
            super.loadDataWithProgress(R.string.loading);
            RequestParams params = getBaseParams();
            params.addBodyParameter("user_id", ""+user.getId());
            params.addBodyParameter("store_id", ""+user.getStore_id());
            // The choice between removing and adding comes from is_blocked, the same flag that
            // shows the blocked label in updateView.
            String url = user.getIs_blocked() ? AppUrl.createUrl("/blacklist/destroy") :
                    AppUrl.createUrl("/blacklist/create");
            HttpUtils http = getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params,
                    new RequestCallBack<String>() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {

                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            SupplierDetailFrag.this.onLoadCompleteWithProgress();
                            try{
                                final BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                                new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.notice)
                                        .setMessage(response.msg)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(response.success){
                                                    // A successful change reloads the supplier, so the
                                                    // blocked label and the button text follow the
                                                    // server's state.
                                                    loadData();
                                                }
                                            }
                                        }).show();
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            SupplierDetailFrag.this.onLoadCompleteWithProgress();
                        }
                    });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_supp_detail, container, false);
        // content and loading are assigned here for the base class; onStart runs after
        // onCreateView, so both are set before the first loadData.
        content = viewRoot.findViewById(R.id.content);
        // Fills every @ViewInject field from viewRoot and binds the two @OnClick methods; before
        // this call the TextView and Button fields are null.
        ViewUtils.inject(this, viewRoot);
        loading = viewRoot.findViewById(R.id.loading);
        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start refreshes the details each time the fragment comes back into
        // view.
        loadData();
    }

    @Override
    public void loadData() {
        // A start that arrives while another request is in flight is dropped, not queued.
        if(!is_loading){
            is_loading = true;
            super.loadData();
            // A missing argument yields "0", which is sent as the id as it is.
            String id = String.valueOf(getArguments().getLong("id", 0));
            RequestParams params = getBaseParams();
            params.addQueryStringParameter("id", id);
            HttpUtils http = getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/supplier/show"), params,
                new RequestCallBack<String>() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        // Uses onLoadComplete rather than the progress variant, matching the plain
                        // super.loadData call that started this request.
                        SupplierDetailFrag.this.onLoadComplete();
                        try{
                            BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                            // When the reply's success is false, user and the views keep their
                            // previous values.
                            if(response.success){
                                // The payload in obj is turned back into text and parsed again
                                // with fastjson into a User.
                                SupplierDetailFrag.this.user = JSON.parseObject(response.obj.toString(), User.class);
                                SupplierDetailFrag.this.updateView();
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        SupplierDetailFrag.this.onLoadComplete();
                    }
                });
        }
    }

    @Override
    public void updateView() {
        // The blocked label is shown only while is_blocked is true.
        blocked.setVisibility(user.getIs_blocked() ? View.VISIBLE : View.GONE);
        // Only the exact value "M" gets the male suffix; any other value, null included, gets the
        // female one.
        username.setText(user.getName() + ("M".equals(user.getSex()) ? str(R.string.radio_sex_m) :
                str(R.string.radio_sex_f)));
        // Appending "" turns a null email into the text "null" instead of throwing.
        email.setText(user.getEmail() + "");
        // A non-empty phone is joined with dashes: national_no 86, country_no 21 and tel 5550000
        // give 86-21-5550000, and an empty tel shows --. getTel, getMobile and getQq must not
        // return null here.
        tel.setText(!user.getTel().isEmpty() ?
                user.getNational_no() + "-" + user.getCountry_no() + "-" + user.getTel() : "--");
        mobile.setText(!user.getMobile().isEmpty() ? user.getMobile() : "--");
        qq.setText(!user.getQq().isEmpty() ? user.getQq() : "--");

        // Store fields follow the same pattern: empty strings show --, and +"" covers nulls on the
        // plain fields. The store and its country, type and category objects must be present.
        com_name.setText(user.getStore().getName() + "");
        com_country.setText(user.getStore().getCountry().getRegion_name());
        com_type.setText(user.getStore().getType().getName());
        com_industry.setText(user.getStore().getCategory().getName());
        com_address.setText(user.getStore().getAddress() + "");
        com_user_name.setText(!user.getStore().getUser_name().isEmpty() ? user.getStore().getUser_name() + "" : "--");
        // The gender suffix is appended only when a contact name was shown, so an empty name stays
        // plain --.
        if(!user.getStore().getUser_name().isEmpty())
            com_user_name.append("M".equals(user.getStore().getUser_gender()) ? str(R.string.radio_sex_m) :
                    str(R.string.radio_sex_f));
        com_tel.setText(!user.getStore().getTel().isEmpty() ?
                user.getStore().getNational_no() + "-" + user.getStore().getCountry_no() + "-"
                        + user.getStore().getTel() : "--");
        com_mobile.setText(!user.getStore().getUser_mobile().isEmpty() ?
                user.getStore().getUser_mobile() : "--");
        com_website.setText(!user.getStore().getWebsite().isEmpty() ?
                user.getStore().getWebsite() + "" : "--");
        com_desc.setText(user.getStore().getDesc() + "");
        // Button labels mirror the same flags the click handlers use to pick create or destroy.
        btnAddFavor.setText(user.getIs_favor() ? str(R.string.cancel_favor) : str(R.string.add_favor));
        btnAddBlackList.setText(user.getIs_blocked() ? str(R.string.cancel_blacklist) : str(R.string.add_blacklist));
    }
}
