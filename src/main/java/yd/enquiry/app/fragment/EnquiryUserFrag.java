/*
 * Shows the profile of the user behind an enquiry and lets a logged-in viewer block or favour that
 * user. onStart calls loadData, which GETs /purchaser/show with the enquiry and user ids from the
 * arguments, replaces the user field on success and renders it with updateView. The block and
 * favour buttons POST to a create or destroy endpoint picked from the current is_blocked or
 * is_favor flag. After the server message is acknowledged, a successful change reloads the profile
 * so the labels flip. All three requests check the inherited is_loading flag and set it when they
 * start, so while it is set the others return without sending.
 */
package yd.enquiry.app.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;

public class EnquiryUserFrag extends BaseFragment {

	@ViewInject(R.id.func_row)
	View func_row;
	
	@ViewInject(R.id.addBlackList)
	Button btnAddBlackList;
	
	@ViewInject(R.id.addFavorList)
	Button btnAddFavorList;
	
	@ViewInject(R.id.blocked)
	TextView blocked;
	
	@ViewInject(R.id.user_name)
	TextView user_name;
	
	@ViewInject(R.id.rank)
	TextView rank;
	
	@ViewInject(R.id.email)
	TextView email;
	
	@ViewInject(R.id.qq)
	TextView qq;
	
	@ViewInject(R.id.tel)
	TextView tel;
	
	@ViewInject(R.id.mobile)
	TextView mobile;
	
	@ViewInject(R.id.auth_rank)
	TextView auth_rank;
	
	@ViewInject(R.id.company)
	TextView company;
	
	@ViewInject(R.id.category)
	TextView category;
	
	@ViewInject(R.id.region)
	TextView region;
	
	@ViewInject(R.id.address)
	TextView address;
	
	public User user;	
	
	/**
	 * allow_blacklist, together with the login state, decides whether the action row is shown; the
	 * two ids are read back when the profile is loaded.
	 */
	public static EnquiryUserFrag newInstance(Context context, long enquiry_id, long user_id, boolean allow_blacklist)
	{
		Bundle args = new Bundle();
		args.putLong("enquiry_id", enquiry_id);
		args.putLong("user_id", user_id);
		args.putBoolean("allow_blacklist", allow_blacklist);
		return (EnquiryUserFrag) newInstance(context, EnquiryUserFrag.class.getName(), args);
	}	
	
	@Override
	public String getTitle()
	{
		return str(R.string.title_user_info);
	}
	
	// 当Fragment与Activity发生关联时调用
	@Override
	public void onAttach(Activity activity)
	{		
		super.onAttach(activity);
		// An empty User exists from attach time, before any response has replaced it.
		user = new User();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Because the menu is cleared before the superclass call, any items the superclass adds
		// stay in place.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);		
	}
	
	// 创建该Fragment的视图
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View viewRoot = inflater.inflate(R.layout.frag_enquiry_user, container, false);
		content = viewRoot.findViewById(R.id.content);
	    ViewUtils.inject(this, viewRoot);
	    loading = viewRoot.findViewById(R.id.loading);
	    
	    boolean allow_blacklist = getArguments().getBoolean("allow_blacklist");
	    // The action row is made visible only when the argument allows it and a user is logged in;
	    // otherwise its layout visibility is left as it is.
	    if(allow_blacklist && app().isLogin()) {
	    	func_row.setVisibility(View.VISIBLE);
	    }
	    
		setHasOptionsMenu(true);
		
		return viewRoot;
	}
	
	// 当Fragment所在的Activity被启动完成后调用
	@Override
	public void onStart()
	{
		super.onStart();
		loadData();
	}
	
	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position, long id) {
		
	}	
	
	@Override
	public void updateView()
	{
		// This runs after each successful load, so every label is rebuilt from the newly parsed
		// user.
		blocked.setVisibility(user.getIs_blocked() ? View.VISIBLE : View.GONE);
		
		user_name.setText(user.getName() + "");
		// Any sex value other than "M", null included, appends the female label.
		user_name.append("M".equals(user.getSex()) ? str(R.string.radio_sex_m) : str(R.string.radio_sex_f));
		rank.setText(user.getRank() + "");
		email.setText(user.getEmail() + "");
		qq.setText(user.getQq() + "");
		tel.setText(user.getTel() + "");
		mobile.setText(user.getMobile()+ "");
		auth_rank.setText(user.getAuth_rank().getName() + "");
		
		// Button labels follow the current flags, and the click listeners are attached again on
		// every refresh.
		btnAddBlackList.setText(user.getIs_blocked() 
				? str(R.string.cancelblock) 
				: str(R.string.block));
		btnAddBlackList.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// A tap while logged out opens the login screen instead of sending a request.
				if(app().isLogin()) {
					blockUserConfirm();
				}
				else {
					show(new LoginFrag());
				}
			}
		});
		
		btnAddFavorList.setText(user.getIs_favor() 
				? str(R.string.cancel_favor) 
				: str(R.string.add_favor));
		btnAddFavorList.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(app().isLogin()) {
					addFavor();
				}
				else {
					show(new LoginFrag());
				}
			}
		});
	    
		
		// A positive store id shows the store's name and category; otherwise company and category
		// both show the personal label.
		if(user.getStore_id()>0) {
		    company.setText(user.getStore().getName() + "");
		    // Province and city names are joined with no separator.
		    region.setText(user.getProvince().getRegion_name() + user.getCity().getRegion_name() + "");
		    // Identity id 2 takes the store's category, and any other id takes its store category.
		    if(user.getIdentity_id() == 2) {
			    category.setText(user.getStore().getCategory().getName() + "");
		    }
		    else {
			    category.setText(user.getStore().getStoreCategory().getName() + "");
		    }		    
		}
		else {
		    
			company.setText(R.string.personal);
		    region.setText(user.getProvince().getRegion_name() + user.getCity().getRegion_name() + "");
		    
		    category.setText(R.string.personal);
		}
	}
	
	public void blockUserConfirm() {
		
		// Unblocking is sent at once; only blocking goes through a confirmation dialog, whose OK
		// button calls blockUser.
		if(user.getIs_blocked()) {
			blockUser();
		}
		else {
			new AlertDialog.Builder(getActivity())                           
			.setTitle(R.string.notice)                         
			.setMessage(R.string.blacklist_comfirm)                   
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ 
			            @Override             
			            public void onClick(DialogInterface dialog, int which) {                 
			            	
			            	blockUser();
			            }             
			}).show();
		}
	}
	
	public void blockUser() {
		
	    // is_loading is shared with loadData and addFavor, so a tap while it is set does nothing.
	    if(is_loading) {
	    	return;
	    }  
	    
	    is_loading = true;
	    super.loadDataWithProgress(R.string.loading);

		RequestParams params = getBaseParams();
		// For a user without a store, store_id is sent as 0.
		params.addBodyParameter("user_id", user.getId() + "");
		params.addBodyParameter("store_id", user.getStore_id() + "");
		
		// The current flag picks the endpoint, so one button toggles: a blocked user goes to
		// destroy, and any other user goes to create.
		String url = user.getIs_blocked() 
				? AppUrl.createUrl("/blacklist/destroy") 
						: AppUrl.createUrl("/blacklist/create");

        HttpUtils http = getBaseHttpUtils();     
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>(){

            @Override
            public void onLoading(long total, long current, boolean isUploading) {}
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	
            	// The progress indicator is closed before parsing, so it also closes when the
            	// reply cannot be parsed; a parse error then shows no dialog.
            	onLoadCompleteWithProgress();
            	
            	try {
					final BaseModel.Response response = User.parseJSONObject(responseInfo.result);
					
					new AlertDialog.Builder(getActivity())                           
					.setTitle(R.string.notice)                         
					.setMessage(response.msg)                   
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ 
					            @Override             
					            public void onClick(DialogInterface dialog, int which) {                 
					            	// The server message is shown either way, but the profile, and
					            	// with it the button label, is reloaded only after a
					            	// successful change and the OK tap.
					            	if(response.success) {
					            		loadData();
					            	}
					            }             
					}).show();
				}
            	catch(Exception e) {
					e.printStackTrace();				
				}
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            	
                // A network failure only closes the progress indicator; no message is shown and
                // the flags stay as they were.
                onLoadCompleteWithProgress();
            }});		
	}	

	public void addFavor() {
		
	    if(is_loading) {
	    	return;
	    }  
	    
	    is_loading = true;
	    super.loadDataWithProgress(R.string.loading);

		RequestParams params = getBaseParams();
		params.addBodyParameter("user_id", user.getId() + "");
		params.addBodyParameter("store_id", user.getStore_id() + "");
		
		// This is the same toggle as in blockUser: a favoured user goes to the destroy endpoint,
		// and any other user goes to create.
		String url = user.getIs_favor()
				? AppUrl.createUrl("/favourites/destroy") 
						: AppUrl.createUrl("/favourites/create");

        HttpUtils http = getBaseHttpUtils();     
        http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>(){

            @Override
            public void onLoading(long total, long current, boolean isUploading) {}
            @Override
            public void onStart() {}

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
            	
                onLoadCompleteWithProgress();
            	
            	try {
					final BaseModel.Response response = User.parseJSONObject(responseInfo.result);
					
					new AlertDialog.Builder(getActivity())                           
					.setTitle(R.string.notice)                         
					.setMessage(response.msg)                   
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener(){ 
					            @Override             
					            public void onClick(DialogInterface dialog, int which) {                 
					            	// As with blocking, only a successful reply acknowledged with
					            	// OK reloads the profile, which flips the favour label.
					            	if(response.success) {
					            		loadData();
					            	}
					            }             
					}).show();
				}
            	catch(Exception e) {
					e.printStackTrace();				
				}
            }

            @Override
            public void onFailure(HttpException error, String msg) {
            	
                onLoadCompleteWithProgress();
            }});		
	}
	
	@Override
	public void loadData() {
		
		if(is_loading || no_more_data) {
			return;
		}		
		
		is_loading = true;
		
		super.loadData();
		// A missing id falls back to 0 and is still sent.
		String enquiry_id = String.valueOf(getArguments().getLong("enquiry_id", 0));
		String user_id = String.valueOf(getArguments().getLong("user_id", 0));
		RequestParams params = getBaseParams();
		params.addQueryStringParameter("enquiry_id", enquiry_id);
		params.addQueryStringParameter("user_id", user_id);
		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/purchaser/show"), params, new RequestCallBack<String>() {

			@Override
			public void onLoading(long total, long current, boolean isUploading) {}
			@Override
			public void onStart() {	}

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				sLog(responseInfo.result);
				
				// Load state ends before parsing, so it ends even when the reply cannot be parsed.
				onLoadComplete();
				
				try {
					BaseModel.Response response = User.parseJSONObject(responseInfo.result);
					// An unsuccessful reply keeps the previous user object and leaves the view
					// untouched.
					if(response.success) {
						user = JSON.parseObject(response.obj.toString(), User.class);
						
						updateView();
						
						loading = null;
					}
				}
				catch(Exception e) {
					e.printStackTrace();				
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				
				onLoadComplete();
			}});
	}
	
}
