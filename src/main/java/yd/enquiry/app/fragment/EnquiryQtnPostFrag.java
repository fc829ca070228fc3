/*
 * Lets a supplier create or update a quotation for one goods item of an enquiry. newInstance puts
 * enquiry_id and goods_id into the arguments. onAttach schedules loadData, which fetches
 * "/goods/show", fills the goods, user and enquiry fields, and calls updateView to check
 * eligibility and fill the form. A submit shows progress and runs Saripaar validation over the
 * three required inputs. After a confirm dialog, postQtn sends the form to the qtn "update" or
 * "create" action, depending on whether the goods already has a quoted price.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Required;

import org.json.JSONException;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Enquiry;
import yd.enquiry.app.model.Goods;
import yd.enquiry.app.model.User;
import yd.enquiry.app.utils.DecimalDigitsInputFilter;

public class EnquiryQtnPostFrag extends BaseFragment implements Validator.ValidationListener {

    /**
     * Both ids are stored as longs and read back later with a default of 0.
     */
    public static EnquiryQtnPostFrag newInstance(Context context, long enquiry_id, long goods_id) {
        Bundle args = new Bundle();
        args.putLong("enquiry_id", enquiry_id);
        args.putLong("goods_id", goods_id);

        return (EnquiryQtnPostFrag) newInstance(context, EnquiryQtnPostFrag.class.getName(), args);
    }

    @Override
    public String getTitle() {
        return str(R.string.title_qtn_add);
    }

    private Validator validator;
    /**
     * Stays null until loadData parses it, and updateView dereferences it without a null check.
     * updateView is only called after that parse succeeds.
     */
    private Enquiry enquiry;
    // An empty Goods until the load replaces it: a form whose load failed sends goods id 0, which
    // the server refuses, rather than crashing.
    private Goods goods = new Goods();
    /**
     * Can stay null. updateView checks it for null before each of its two user checks.
     */
    private User user;

    /**
     * The order values fix the sequence in which Saripaar checks the rules: price, then
     * delivery_time, then remarks. Only the first failing rule is reported.
     */
    @ViewInject(R.id.price) @Required(order = 1, message = "请输入单价") EditText price;
    @ViewInject(R.id.tvSpotOffers) TextView tvSpotOffers;
    @ViewInject(R.id.spot_offers) CheckBox spot_offers;
    @ViewInject(R.id.row_delivery_time) View row_delivery_time;
    @ViewInject(R.id.delivery_time) @Required(order = 2, message = "请输入交货期") EditText delivery_time;
    @ViewInject(R.id.remarks) @Required(order = 3, message = "请输入规格属性/备注") EditText remarks;
    @ViewInject(R.id.btnSubmit) Button btnSubmit;
    @ViewInject(R.id.similarity) Spinner similarity;

    @ViewInject(R.id.goods_name) TextView goods_name;
    @ViewInject(R.id.qty) TextView qty;
    @ViewInject(R.id.with_tax) TextView with_tax;
    @ViewInject(R.id.desc) TextView desc;
    /**
     * The similarity choices run from 0 to 100 in steps of 10. postQtn sends the string at the
     * spinner's position, so position 3 sends "30".
     */
    String[] adapterData = {"0","10","20","30","40","50","60","70","80","90","100" };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The load is posted with a 100 ms delay instead of running inside onAttach. updateView,
        // reached from the response, writes to views that are injected in onCreateView.
        delay(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 100);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.frag_qtn_post, container, false);
        ViewUtils.inject(this, viewRoot); //注入view和事件

        // A new Validator is built each time the view is created. It reads the @Required
        // annotations on this fragment's fields.
        validator = new Validator(this);
        validator.setValidationListener(this);

        //适配器
        ArrayAdapter<String> arr_adapter= new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, adapterData);
        arr_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        similarity.setAdapter(arr_adapter);

        return viewRoot;
    }

    @Override
    public void onStart () {
        super.onStart();
    }

    @OnClick(R.id.btnSubmit)
    public void btnSubmitClicked(View v) {
        // Progress is shown before validating. onValidationFailed hides it again when a rule
        // fails, onValidationSucceeded before its confirm dialog.
        super.loadDataWithProgress(str(R.string.loading_upload));
        // Calls back into onValidationSucceeded or onValidationFailed.
        validator.validate();
    }

    /**
     * Does nothing. The checkbox state is only read when postQtn builds its parameters.
     */
    @OnCompoundButtonCheckedChange(R.id.spot_offers)
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked){

    }

    @Override
    public void updateView() {

        // Users with identity_id 1 cannot quote. The dialog's OK closes the fragment, and the
        // return leaves the form unfilled.
        if (user != null && user.getIdentity_id() == 1) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.notice)
                    .setMessage(R.string.user_not_supp)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    close();
                                }
                            }).show();
            return;
        }

        // A user who is not authenticated gets the same dialog-and-close treatment, with a
        // different message.
        if (user != null && !user.getIs_auth()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.notice)
                    .setMessage(R.string.user_not_auth)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    close();
                                }
                            }).show();
            return;
        }

        // Quoting on goods that are not approved is refused in the same way.
        if (!goods.getIs_approved()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.notice)
                    .setMessage(R.string.enquiry_not_approved)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    close();
                                }
                            }).show();
            return;
        }

        // Unlike the checks above, this one has no return. The form is still filled behind the
        // expired notice, and OK closes the fragment.
        if (enquiry.getTime_remain_int() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.notice)
                    .setMessage(R.string.enquiry_expired)
                    .setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    close();
                                }
                            }).show();
        }

        goods_name.setText(goods.getGoods_name() + "");
        qty.setText(goods.getQty() + goods.getUnit());
        desc.setText(goods.getDesc() + "");
        // The spot-offer flag is read from the enquiry nested in goods, not from the enquiry
        // field.
        tvSpotOffers.setText( (goods.getEnquiry().getSpot_offers() ? str(R.string.yes) : str(R.string.no)) + "");
        // Shows the tax type name when tax_type_id is above 0, and the "no" label otherwise.
        with_tax.setText(( (enquiry.getTax_type_id() > 0) ? enquiry.getTaxType().getName() : str(R.string.no) ) + "");

        // setFilters replaces any filters already on the price field, so calling updateView more
        // than once does not stack them.
        price.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(2)});

        // A quoted price above 0 means a quotation already exists. The form is prefilled from it
        // and the button is relabelled. postQtn applies the same test to choose the "update"
        // action.
        if (goods.getQtn().getPrice() > 0) {
            price.setText(goods.getQtn().getPrice() + "");
            spot_offers.setChecked( goods.getQtn().getSpot_offers());
            delivery_time.setText( goods.getQtn().getDelivery_time() + "" );
            remarks.setText(goods.getQtn().getRemarks() + "");
            similarity.setSelection( goods.getQtn().getSimilarityToIndex());

            btnSubmit.setText(str(R.string.update_qtn));
        }
    }

    @Override
    public void onValidationSucceeded() {
        // Hides the progress started in btnSubmitClicked; postQtn shows its own.
        onLoadCompleteWithProgress();
        // Only the OK button posts. There is no cancel button, so dismissing the dialog sends
        // nothing.
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notice)
                .setMessage(str(R.string.post_qtn_confirm))
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                postQtn();
                            }
                        }).show();

    }


    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // Hides the progress started in btnSubmitClicked.
        onLoadCompleteWithProgress();
        String message = failedRule.getFailureMessage();

        // An EditText that fails validation gets focus and an inline error. Any other view reports
        // its failure with a toast.
        if (failedView instanceof EditText) {
            failedView.requestFocus();
            ((EditText) failedView).setError(message);
        } else {
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void loadData() {
        // This uses the same base-class guard as the history list: no request is sent while one is
        // in flight or after no_more_data is set.
        if (is_loading || no_more_data) {
            return;
        }
        is_loading = true;
        super.loadDataWithProgress();
        // The goods id is read from the arguments, falling back to 0 when it is missing.
        String goods_id = String.valueOf(getArguments().getLong("goods_id", 0) );

        RequestParams params = getBaseParams();

        params.addQueryStringParameter("id", goods_id);

        HttpUtils http = getBaseHttpUtils();

        http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/goods/show"), params,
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
                        // Progress is hidden before parsing, so it is hidden on both the success
                        // and refusal branches.
                        onLoadCompleteWithProgress();

                        // On success, obj holds three nested objects: goods, user and enquiry.
                        BaseModel.Response response = Enquiry.parseJSONObject(responseInfo.result);

                        if (response.success) {

                            sLog(responseInfo.result);

                            try {
                                // Each nested object is turned back into text and parsed by
                                // fastjson, in the order goods, user, enquiry. A missing key
                                // throws JSONException, which skips updateView and can leave goods
                                // already replaced while enquiry stays null.
                                goods = JSON.parseObject(response.obj.getJSONObject("goods").toString(), Goods.class);

                                user = JSON.parseObject(response.obj.getJSONObject("user").toString(), User.class);

                                enquiry = JSON.parseObject(response.obj.getJSONObject("enquiry").toString(), Enquiry.class);

                                updateView();

                            } catch ( JSONException e ) {
                                e.printStackTrace();
                            }

                        }else{
                            // A refusal from the server shows its msg, and OK closes the fragment.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.notice)
                                    .setMessage( response.msg )
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog,
                                                                    int which) {
                                                    close();
                                                }
                                            }).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // On a network failure only the progress is hidden, and the form stays
                        // empty.
                        onLoadCompleteWithProgress();
                    }
                });//http
    }

    public void postQtn() {
        // Shows progress with the upload label. Both callbacks hide it again.
        super.loadDataWithProgress(str(R.string.loading_upload));

        String enquiry_id = String.valueOf(getArguments().getLong("enquiry_id", 0) );

        RequestParams params = getBaseParams();
        // The qtn id comes from the goods' existing quotation and the goods id from the loaded
        // goods. The enquiry id comes from the arguments, not from the loaded enquiry.
        params.addBodyParameter("qtn_id", goods.getQtn().getId() + "");
        params.addBodyParameter("goods_id", goods.getId() + "");
        params.addBodyParameter("enquiry_id", enquiry_id);

        // The price is sent as typed. The input filter set in updateView is what limits its
        // decimal places.
        params.addBodyParameter("price", price.getText().toString() + "");
        // The checkbox is sent as "1" when checked and "0" otherwise.
        params.addBodyParameter("spot_offers", (spot_offers.isChecked() ? "1" : "0") + "");

        params.addBodyParameter("delivery_time", delivery_time.getText().toString() + "");
        params.addBodyParameter("similarity", adapterData[similarity.getSelectedItemPosition()] + "");

        params.addBodyParameter("remarks", remarks.getText().toString() + "");

        String qtn_action = "";

        // For example, an existing quoted price of 15.0 picks "update", while 0 picks "create".
        // AppUrl.params combines "qtn" and the action into the path.
        if ( goods.getQtn().getPrice() > 0) {
            qtn_action = "update";
        }else {
            qtn_action = "create";
        }

        HttpUtils http = getBaseHttpUtils();

        http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl(AppUrl.params("qtn", qtn_action)), params,
                new RequestCallBack<String>() {

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {

                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {

                        Log.v("test", "" + responseInfo.result);

                        // Only the success flag and msg of this parse are used.
                        BaseModel.Response response = Goods.parseJSONObject(responseInfo.result);
                        if (response.success) {

                            toast(str(R.string.qtn_success));

                            // On success a toast is shown and closeAndRefresh leaves the form.
                            closeAndRefresh();

                        }else{
                            // The failure dialog's OK only dismisses it, so the form stays open
                            // for correction and resubmission.
                            new AlertDialog.Builder(getActivity())
                                    .setTitle(R.string.qtn_failed)
                                    .setMessage(response.msg)
                                    .setPositiveButton(R.string.ok,
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(
                                                        DialogInterface dialog,
                                                        int which) {

                                                }
                                            }).show();
                        }

                        // Progress is hidden after either branch of the response.
                        onLoadCompleteWithProgress();
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure only hides the progress, so the form keeps its input.
                        onLoadCompleteWithProgress();
                    }
                });

    }


}// class
