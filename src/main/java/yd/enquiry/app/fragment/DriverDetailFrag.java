/*
 * Loads one driver record by the id in the fragment arguments, fills the profile, car and photo
 * views from it, and posts favourite or blacklist toggles for that driver. loadData runs on every
 * onStart; its callback parses the response into the shared user field and calls updateView, and
 * the click handlers read that same field for the ids and the current flags. The is_loading flag
 * from the base fragment gates loadData, the favourite request and blockUser alike, so none of
 * them starts while it is set. Each toggle request ends in a notice dialog; when the server
 * reports success, pressing OK calls loadData, which relabels the buttons.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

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

import java.util.ArrayList;

import yd.enquiry.app.GoodsImageViewActivity;
import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

/**
 * Shows one driver's profile and car, and toggles the favourite and blacklist state for that
 * driver. The user field stays null until the first successful loadData; until then the photos
 * and buttons do nothing.
 */
public class DriverDetailFrag extends BaseFragment {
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
    @ViewInject(R.id.car_type)
    TextView car_type;
    @ViewInject(R.id.load)
    TextView load;
    @ViewInject(R.id.from)
    TextView from;
    @ViewInject(R.id.car_plate)
    TextView car_plate;
    @ViewInject(R.id.driver_img)
    ImageView driver_img;
    @ViewInject(R.id.plate_img)
    ImageView plate_img;
    @ViewInject(R.id.cert_img)
    ImageView cert_img;
    @ViewInject(R.id.blocked)
    TextView blocked;
    @ViewInject(R.id.btnAddFavor)
    Button btnAddFavor;
    @ViewInject(R.id.btnAddBlackList)
    Button btnAddBlackList;
    /**
     * Created in onAttach because it needs the host activity as context; updateView uses it to
     * load the three thumbnails into their image views.
     */
    private BitmapUtils bitmapUtils;
    /**
     * Replaced as a whole on each successful loadData, so the toggle handlers read the favourite
     * and block flags from the most recent load.
     */
    private User user;

    @Override
    public String getTitle() {
        return str(R.string.driver_info);
    }

    /**
     * Stores the driver id under the key "id". loadData reads it back with a default of 0, so an
     * instance built without this factory requests id 0.
     */
    public static DriverDetailFrag newInstance(Context context, long id){
        Bundle args = new Bundle();
        args.putLong("id", id);
        return (DriverDetailFrag) newInstance(context, DriverDetailFrag.class.getName(), args);
    }

    /**
     * Whichever image is tapped, the viewer gets the full images in a fixed order: driver, plate,
     * certificate. Empty URLs are skipped.
     */
    @OnClick({R.id.driver_img, R.id.plate_img, R.id.cert_img})
    public void imageClicked(View v){
        if(user == null)
            return;
        ArrayList<String> urls = new ArrayList<>();
        // Each full-size URL is added only when it is non-empty. For example, with an empty plate
        // image the list is [driver, cert] and the viewer opens with two images.
        if(!user.getCar().getDriver_img().isEmpty())
            urls.add(user.getCar().getDriver_img());
        if(!user.getCar().getCar_plate_img().isEmpty())
            urls.add(user.getCar().getCar_plate_img());
        if(!user.getCar().getCar_cert_img().isEmpty())
            urls.add(user.getCar().getCar_cert_img());
        // When all three URLs are empty nothing is started, so tapping a placeholder does nothing.
        if(urls.size()>0) {
            Intent intent = new Intent(getActivity(), GoodsImageViewActivity.class);
            intent.putExtra("images", urls);
            startActivity(intent);
        }
    }

    @OnClick(R.id.btnAddFavor)
    public void btnAddFavorClick(View v){
        // is_loading blocks a second tap while a request is in flight. user must be loaded because
        // it supplies the ids and the current favourite flag.
        if(!is_loading && user != null){
            is_loading = true;
            super.loadDataWithProgress(R.string.loading);
            RequestParams params = this.getBaseParams();
            params.addBodyParameter("user_id", "" + user.getId());
            params.addBodyParameter("store_id", "" + user.getStore_id());
            String url;
            // The current flag picks the endpoint, so the button toggles: a driver already
            // favoured goes to destroy, any other driver goes to create.
            if(user.getIs_favor())
                url = AppUrl.createUrl("/favourites/destroy");
            else
                url = AppUrl.createUrl("/favourites/create");
            HttpUtils http = this.getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Called before parsing, so it still runs when parsing throws and the
                    // exception is only printed.
                    onLoadCompleteWithProgress();
                    try {
                        final BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                                .setMessage(response.msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Only a successful response reloads the driver, which
                                        // re-reads is_favor and relabels the button. On failure
                                        // the server message is shown and the state is left as it
                                        // was.
                                        if (response.success)
                                            loadData();
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    // Network failures show no dialog; only the completion call runs.
                    onLoadCompleteWithProgress();
                }
            });
        }
    }

    @OnClick(R.id.btnAddBlackList)
    public void btnAddBlackListClick(View v){
        if(user == null)
            return;
        // Removing a driver from the blacklist goes straight to blockUser, while adding one asks
        // for confirmation first.
        if(user.getIs_blocked())
            blockUser();
        else{
            new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                    .setMessage(R.string.blacklist_comfirm)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            blockUser();
                        }
                    }).show();
        }
    }

    /**
     * Reached from btnAddBlackListClick, which has already returned when user is null. The
     * endpoint mirrors the favourite toggle: a blocked driver goes to destroy, any other driver
     * goes to create.
     */
    public void blockUser(){
        if(!is_loading){
            is_loading = true;
            super.loadDataWithProgress(R.string.loading);
            RequestParams params = this.getBaseParams();
            params.addBodyParameter("user_id", "" + user.getId());
            params.addBodyParameter("store_id", "" + user.getStore_id());
            String url;
            if(user.getIs_blocked())
                url = AppUrl.createUrl("/blacklist/destroy");
            else
                url = AppUrl.createUrl("/blacklist/create");
            HttpUtils http = this.getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    onLoadCompleteWithProgress();
                    try {
                        final BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                                .setMessage(response.msg)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // A reload on success updates both the button label and
                                        // the visibility of the blocked banner from the new
                                        // is_blocked value.
                                        if (response.success)
                                            loadData();
                                    }
                                }).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    onLoadCompleteWithProgress();
                }
            });
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Built at attach time, so it exists before onStart triggers the first load and
        // updateView.
        bitmapUtils=new BitmapUtils(activity);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // 不用父類的menu
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_driver_detail, container, false);
        //注册xUtils;
        ViewUtils.inject(this, viewRoot);
        // Hands this layout's loading and content views to the fields inherited from the base
        // fragment.
        loading = viewRoot.findViewById(R.id.loading);
        content = viewRoot.findViewById(R.id.content);
        // Without this call onCreateOptionsMenu is never invoked, and the menu would not be
        // cleared.
        setHasOptionsMenu(true);
        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the fragment starts again, for example after returning from the image
        // viewer, so the data is refreshed. The is_loading guard in loadData drops the call if a
        // request is still running.
        loadData();
    }

    @Override
    public void loadData() {
        if(!is_loading){
            is_loading = true;
            super.loadData();
            // An absent id yields 0 and is sent as the string "0".
            String id = String.valueOf(getArguments().getLong("id", 0));
            RequestParams params = this.getBaseParams();
            params.addQueryStringParameter("id", id);
            HttpUtils http = this.getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/driver/show"), params, new RequestCallBack<String>() {
                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Pairs with super.loadData above, just as the toggle callbacks pair
                    // loadDataWithProgress with onLoadCompleteWithProgress.
                    onLoadComplete();
                    try {
                        BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                        // When success is false, user keeps its previous value. The views then
                        // keep the last good data, or stay unfilled on the first load.
                        if (response.success) {
                            // response.obj is turned back into text and parsed again into a User
                            // with fastjson.
                            user = JSON.parseObject(response.obj.toString(), User.class);
                            updateView();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException e, String s) {
                    onLoadComplete();
                }
            });
        }
    }

    @Override
    public void updateView() {
        // Needs a non-null user with a car, a plate and a region; loadData calls it only after
        // setting user from a successful response.
        blocked.setVisibility(user.getIs_blocked()?View.VISIBLE:View.GONE);
        // The sex label is appended to the name. Any value other than "M", null included, gets the
        // female label.
        username.setText(user.getName() + ("M".equals(user.getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f)));
        // Concatenating "" makes a null email display as the text "null" rather than throw.
        email.setText(user.getEmail() + "");
        // An empty tel shows "--". Otherwise the three parts are joined by dashes: national 86,
        // country 21 and tel 5550100 give "86-21-5550100".
        tel.setText(user.getTel().isEmpty() ? "--" : (user.getNational_no() + "-" + user.getCountry_no() + "-" + user.getTel()));
        mobile.setText(user.getMobile().isEmpty() ? "--" : user.getMobile());
        qq.setText(user.getQq().isEmpty() ? "--" : user.getQq());
        car_type.setText(user.getCar().getType().getName() + "");
        load.setText(user.getCar().getLoad() + "");
        // Joins the plate name and the letter directly, then a space before the number: "X", "A"
        // and "12345" give "XA 12345".
        car_plate.setText(user.getCar().getPlate().getName() + user.getCar().getLetter() + " " + user.getCar().getCar_plate());
        from.setText(user.getCar().getPlate().getRegion().getRegion_name() + "");
        // Placeholders are set first, so a reload with an empty thumbnail clears the previous
        // image instead of leaving it.
        driver_img.setImageResource(R.drawable.placeholder);
        plate_img.setImageResource(R.drawable.placeholder);
        cert_img.setImageResource(R.drawable.placeholder);
        if (!user.getCar().getDriver_thumb().isEmpty())
            bitmapUtils.display(driver_img, user.getCar().getDriver_thumb() + "");
        if (!user.getCar().getCar_plate_thumb().isEmpty())
            bitmapUtils.display(plate_img, user.getCar().getCar_plate_img() + "");
        if (!user.getCar().getCar_cert_thumb().isEmpty())
            bitmapUtils.display(cert_img, user.getCar().getCar_cert_thumb() + "");
        // Both labels follow the flags just loaded, so each button names the action its next click
        // will request.
        btnAddFavor.setText(user.getIs_favor()?str(R.string.cancel_favor):str(R.string.add_favor));
        btnAddBlackList.setText(user.getIs_blocked()?str(R.string.cancel_blacklist):str(R.string.add_blacklist));
    }
}
