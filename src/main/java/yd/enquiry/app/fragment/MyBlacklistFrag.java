/*
 * Shows the blacklist entries returned by /blackList/list in a pull-to-refresh list and lets
 * permitted users remove entries through /blackList/destroy. The adapter's list is created empty
 * in onAttach and filled only by addData after a successful fetch. Each onStart clears it and
 * fetches again. A delete goes row button, confirm dialog, lastClickIdx, deleteUser, then on
 * success a dialog whose OK clears and reloads the list. The inherited is_loading flag keeps a
 * second request from starting while one is pending.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.User;
import yd.enquiry.app.model.UserStore;

public class MyBlacklistFrag extends BaseFragment {

	@ViewInject(R.id.list_view)
	PullToRefreshListView listView;	
	private BlackListAdapter adapter;	
	private PullToRefreshScrollView viewRoot;	
	@ViewInject(R.id.assistance_add)
	Button assistance_add;

	@Override
	public String getTitle() {
		return str(R.string.title_my_blacklist);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Created in onAttach, which runs before onCreateView, so the adapter exists by the time
		// listView.setAdapter is called.
		adapter = new BlackListAdapter(activity,	new ArrayList<UserStore>(), R.layout.frag_my_favor_row);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		viewRoot = (PullToRefreshScrollView) inflater.inflate(
				R.layout.frag_my_favor, container, false);
		// content and loading are inherited fields, set here from the inflated layout.
		content = viewRoot.findViewById(R.id.content);
		ViewUtils.inject(this, viewRoot);

		viewRoot.setOnRefreshListener(getOnScrollViewRefreshListener());

		listView.setAdapter(adapter);
		// The empty view shows whenever the adapter count is zero, including while the first fetch
		// is still pending.
		listView.setEmptyView(viewRoot.findViewById(R.id.list_empty));
		loading = viewRoot.findViewById(R.id.loading);

		return viewRoot;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clearing before loading makes each return to this screen replace the rows instead of
		// appending a second copy of them.
		clearData();
		loadData();
	}

	@Override
	public void loadData() {
		if (is_loading)
			return;
		if (no_more_data)
			return;
		// Set before the request is sent, so a refresh pulled while a fetch is in flight returns
		// at the guard above.
		is_loading = true;

		super.loadData();

		RequestParams params = getBaseParams();

		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.GET,
				AppUrl.createUrl("/blackList/list"), params,
				new RequestCallBack<String>() {
					@Override
					public void onStart() {

					}

					@Override
					public void onLoading(long total, long current,boolean isUploading) {

					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The refresh indicator is stopped in both the success and failure
						// callbacks, so a failed fetch does not leave it spinning.
						viewRoot.onRefreshComplete();
						MyBlacklistFrag.this.onLoadComplete();
						// Any exception while building or adding the list is caught and ignored,
						// so an unparseable response leaves the rows already shown in place.
						try{
	        			  ArrayList<UserStore> list = UserStore.buildDataList(responseInfo.result);
						  MyBlacklistFrag.this.adapter.addData(list);
						  MyBlacklistFrag.this.adapter.notifyDataSetChanged();
						  MyBlacklistFrag.this.loading = null;
	        			}catch(Exception ex){}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						viewRoot.onRefreshComplete();
						MyBlacklistFrag.this.onLoadComplete();
					}
				});
	}

	@Override
	public void updateView() {

	}

	@Override
	public void clearData() {
		super.clearData();
		adapter.clearData();
	}

	/**
	 * Backs the list rows with UserStore entries; getView also decides per row whether the delete
	 * button appears and what happens when it is pressed.
	 */
	public class BlackListAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private ArrayList<UserStore> data;
		private int resource;
		private int lastClickIdx;

		public BlackListAdapter(Context context, ArrayList<UserStore> data,int resource) {
			this.mInflater = LayoutInflater.from(context);
			this.data = data;
			this.resource = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder holder;
			// The holder travels with a recycled view as its tag, but its fields are looked up
			// again with findViewById on every call.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(resource, null);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			UserStore model = data.get(position);

			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.name.setText(model.getUser().getName() + "");

			 // identity_id picks the second line: 1 shows the store name when the store id is
			 // above 0 and otherwise the personal string, 2 shows the store name, and 3 shows the
			 // car type name.
			 if(model.getUser().getIdentity_id()==1){
				 
	    		  holder.store = (TextView) convertView.findViewById(R.id.store);
	    		  holder.store.setText(model.getStore().getId()>0?model.getStore().getName()+"":getString(R.string.personal));

	    	  }else if(model.getUser().getIdentity_id()==2){
	    		  holder.store = (TextView) convertView.findViewById(R.id.store);
	    		  holder.store.setText(model.getStore().getName()+"");

	    	  }else if(model.getUser().getIdentity_id()==3){
	    		  holder.store = (TextView) convertView.findViewById(R.id.store);
	    		  holder.store.setText(model.getUser().getCar().getType().getName() + "");

	    	  }

			 holder.delete_user = (Button) convertView.findViewById(R.id.delete_user);

			 // The delete button shows for managers, or when the entry's user_id equals the
			 // current user's id; for example, user 7 sees it only on rows whose user_id is 7.
			 if(app().user().getIs_manager() || app().user().getId() == model.getUser_id())
			 {
				 holder.delete_user.setVisibility(View.VISIBLE);
				 holder.delete_user.setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View arg0) {
						  new AlertDialog.Builder(getActivity())
			    			.setTitle(R.string.notice)
			    			.setMessage(R.string.confirm_delete_this_favor_user)
			    			.setPositiveButton(R.string.ok,
			    					new DialogInterface.OnClickListener() {
			    						public void onClick(DialogInterface dialog, int which) {
			    							// deleteUser takes no argument and reads lastClickIdx,
			    							// so the index has to be stored before the call.
			    							BlackListAdapter.this.lastClickIdx = position;
			    							deleteUser();										
			    						}
			    					}).setNegativeButton(R.string.cancel, null)
			    			.show();
					  } 
					});
			 }
			 else
			 {
				 holder.delete_user.setVisibility(View.GONE);
			 }
			 
			 return convertView;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			UserStore model = data.get(position);
			// Returns the target store id rather than the position.
			return model.getTarget_store_id();
		}
		
		public void clearData()
		{
			data.clear();
		}
		
		/**
		 * A null list is ignored; items are appended after the existing ones, so clearData has to
		 * run first for the new list to replace the old one.
		 */
		public void addData(ArrayList<UserStore> data)
		{
			if (data == null)
				return;
			
			for (UserStore item : data) {
				this.data.add(item);
			}
		}

		class ViewHolder {
			public TextView name;
			public Button delete_user;
			public TextView icon_manager;
			public TextView store;			
		}
	}
	
	@OnItemClick(R.id.list_view)
	public void itemClick(AdapterView<?> parent, View view, int position, long id) {		
		try {
			// The pull-to-refresh list counts a header row, so tapping the first entry gives
			// position 1 and adapter index 0; any exception, such as an index of -1, is caught and
			// printed.
			UserStore model = (UserStore) adapter.getItem(position - 1);

			// Each identity opens its own detail screen, and any other value opens nothing.
			if (model.getUser().getIdentity_id() == 1) {
				show(EnquiryUserFrag.newInstance(getActivity(),0,model.getUser().getId(), false));
			} else if (model.getUser().getIdentity_id() == 2) {
				show(SupplierDetailFrag.newInstance(getActivity(),model.getUser().getId()));

			} else if (model.getUser().getIdentity_id() == 3) {
				show(DriverDetailFrag.newInstance(getActivity(),model.getUser().getId()));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void deleteUser() {
		super.loadDataWithProgress("");

		if (is_loading)
			return;
		is_loading = true;

		// The row is read straight from the adapter's list at lastClickIdx, and the entry's own
		// id, not the user id, is sent as the id parameter.
		UserStore model = adapter.data.get(adapter.lastClickIdx);
		RequestParams params = getBaseParams();
		params.addBodyParameter("id", model.getId() + "");

		HttpUtils http = getBaseHttpUtils();
		http.send(HttpRequest.HttpMethod.POST,
				AppUrl.createUrl("/blackList/destroy"), params,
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
						// The progress is closed before the response is parsed, on both success
						// and failure.
						MyBlacklistFrag.this.onLoadCompleteWithProgress();
						BaseModel.Response response = User
								.parseJSONObject(responseInfo.result);
						sLog(responseInfo.result);
						if (response.success) {
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(R.string.remove_success)
									.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											// The reload waits until the success dialog is
											// dismissed, and clearing first makes the fetched list
											// replace the old rows.
											MyBlacklistFrag.this.clearData();
											MyBlacklistFrag.this.loadData();
										}
									}).show();
						} else {
							// On a rejected delete the list is left as it was.
							new AlertDialog.Builder(getActivity())
									.setTitle(R.string.notice)
									.setMessage(R.string.remove_failed)
									.setPositiveButton(R.string.ok, null).show();
						}

					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// A network failure only closes the progress; no dialog is shown and the
						// list is unchanged.
						MyBlacklistFrag.this.onLoadCompleteWithProgress();
					}
				});
	}	
}
