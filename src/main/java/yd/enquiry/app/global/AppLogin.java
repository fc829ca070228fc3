/*
 * Logs a user in through /account/login and, when the server returns an active user, registers
 * that user with JPush under an alias and tags. login stores the callback in a field, sends the
 * credentials in a Basic-style header, and on a successful reply saves the parsed User on the App
 * object before tagging. The caller's LoginCallBack gets the raw response on every HTTP success,
 * so it must read the body itself to learn whether the login was accepted.
 */
package yd.enquiry.app.global;

import android.content.Context;
import android.util.Base64;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import yd.enquiry.app.App;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class AppLogin {
    private Context context = null;
    private LoginCallBack callBack = null;

    public AppLogin(Context context){
        this.context = context;
    }

    /**
     * The callback is kept in a field rather than captured, so a setCallback call made before the
     * reply arrives changes which callback is told.
     */
    public void login(final String user_name, String user_pw, final LoginCallBack cb){
        callBack = cb;
        RequestParams params = new RequestParams();
        final String auth = user_name + ":" + user_pw;
        // NO_WRAP keeps the encoded value on one line so it fits in a header; for example, user a
        // with password b gives Basic YTpi.
        String base64EncodedCredentials =
                "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP);
        // 加上登陆权限验证头.
        params.addHeader("AUTHENTICATION", base64EncodedCredentials);
        HttpUtils http = new HttpUtils();
        http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/account/login"),
            params, new RequestCallBack<String>() {
                @Override
                public void onStart() {

                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {

                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    BaseModel.Response response = User.parseJSONObject(responseInfo.result);
                    if(response.success){
                        User user = JSON.parseObject(response.obj.toString(), User.class);
                        // Only a parsed user with a positive id is stored on the App; other
                        // payloads leave the current App user as it was.
                        if(user != null && user.getId() > 0){
                            ((App)context.getApplicationContext()).setUser(user);
                            // Inactive users are still stored on the App but get no alias or tags.
                            if(user.getIs_active()){
                                String identity = user.getIdentity().getCode();
                                long market_id = user.getMarket_id();
                                // Each tag is a prefix plus a value; for identity code X and
                                // market 3 the list holds IX, M3 and IXM3, along with the rank,
                                // store and manager tags.
                                String[] tagArray = new String[]{
                                        "R" + user.getRank().getId(),
                                        "I"+identity, "M"+market_id, "I"+identity+"M"+market_id,
                                        "S"+user.getStore_id(),
                                        "MR" + user.getIs_manager_int()
                                };
                                // The set drops any repeated tag before the tags go to JPush.
                                final Set<String> tagSet = new HashSet<String>(Arrays.asList(tagArray));
                                if(user.getCar() != null){
                                    tagSet.add("CR" + user.getCar().getPlate().getRegion_id());
                                    tagSet.add("CT" + user.getCar().getCar_type_id());
                                }
                                // The alias is U plus the user id, so id 42 gives U42; passing
                                // null asks JPush for no result callback.
                                JPushInterface.setAliasAndTags(context, "U"+user.getId(), tagSet, null);
                            }
                        }
                    }
                    // Reached whether or not the server reported success and whether or not a user
                    // was stored.
                    if(callBack != null)
                        callBack.onSuccess(responseInfo);
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    if(callBack != null)
                        callBack.onFailure(error, msg);
                }
            });
    }

    public LoginCallBack getCallBack(){
        return this.callBack;
    }

    public void setCallback(LoginCallBack cb){
        this.callBack = cb;
    }

    public interface LoginCallBack {
        void onSuccess(ResponseInfo<String> responseInfo);
        void onFailure(HttpException error, String msg);
    }
}
