/*
 * Lists a company's accounts in two tabs, active and inactive, and lets a manager deactivate,
 * reactivate or add accounts. loadData fetches the company record, replaces the store field with
 * the parsed result and calls updateView, which switches to the first tab and writes both tab
 * titles with their counts. A single adapter is repointed between store's two user lists by the
 * tab handlers. currentTabIndex, set in those handlers, decides each row button's label and which
 * confirm dialog it opens. A confirmed dialog calls deleteUser or activeUser, which read the row
 * at the adapter's lastClickIdx, post its user id, and on success clear and reload everything.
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
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.util.ArrayList;

import yd.enquiry.app.R;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Store;
import yd.enquiry.app.model.User;

/**
 * onStart does not clear before loading; loadData replaces the adapter's list rather than
 * appending to it, so repeated starts do not duplicate rows.
 */
public class QtnAssistanceFrag extends BaseFragment {

    @ViewInject(R.id.list_view)
    ListView list_view;
    @ViewInject(R.id.page_title_1)
    TextView pageTitle1;
    @ViewInject(R.id.page_title_2)
    TextView pageTitle2;
    @ViewInject(R.id.assistance_add)
    Button assistance_add;

    /**
     * This one adapter serves both tabs and holds whichever list object was last passed to its
     * setData.
     */
    public AssistanceListAdapter adapter;
    public AssistanceListAdapter adapter2;

    /**
     * Starts as an empty Store in onAttach so the tab handlers and the adapter have lists before
     * the first response; each successful load replaces it with a new object.
     */
    private Store store;

    public PullToRefreshScrollView viewRoot;

    public String getTitle() {
        return str(R.string.title_assistance);
    }

    /**
     * 0 is the active tab and 1 the inactive tab; the adapter reads this while binding rows and on
     * button clicks, so it must be set before notifyDataSetChanged.
     */
    public int currentTabIndex = 0;

    @OnClick(R.id.assistance_add)
    public void addAssistanceClicked(View v) {
        // Non-managers get a toast. A manager is stopped by the user-limit dialog once the active
        // count reaches the rank's limit (for example 5 users against a limit of 5); otherwise the
        // add-account screen opens.
        if (this.app().user().getIs_manager()) {
            if (store.getUsers().size() >= store.getRank().getUser_number()) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.user_limit)
                        .setPositiveButton(R.string.ok, null).show();
            } else
                show(new AccountAddFrag());
        } else {
            toast(str(R.string.func_only_for_manager));
        }
    }

    @OnClick(R.id.page_title_1)
    public void pageTitle1Clicked(View v) {
        currentTabIndex = 0;
        /**
         * 点击选项卡一
         */
        pageTitle1.setBackgroundColor(getResources().getColor(R.color.white));
        pageTitle2.setBackgroundColor(getResources().getColor(R.color.grayF3));
        // The view argument is unused, which lets updateView call this handler with null to reset
        // to the first tab.
        adapter.setData(store.getUsers());
        adapter.notifyDataSetChanged();
    }

    @OnClick(R.id.page_title_2)
    public void pageTitle2Clicked(View v) {
        currentTabIndex = 1;
        /**
         * 点击选项卡二
         */
        pageTitle1.setBackgroundColor(getResources().getColor(R.color.grayF3));
        pageTitle2.setBackgroundColor(getResources().getColor(R.color.white));
        // setData ignores null, so a null inactive list would leave the previous tab's rows
        // showing under this tab.
        adapter.setData(store.getUnactiveUsers());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 初始化适配器
        store = new Store();
        // The adapter starts on the empty store's users list, which matches the first tab.
        adapter = new AssistanceListAdapter(activity, store.getUsers(), R.layout.frag_qtn_assistance_row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = (PullToRefreshScrollView) inflater.inflate(R.layout.frag_qtn_assistance, container, false);
        content = viewRoot.findViewById(R.id.content);
        // Injection also registers the OnClick and OnItemClick handlers, so it must follow
        // inflation and come before the list is configured.
        ViewUtils.inject(this, viewRoot);

        viewRoot.setOnRefreshListener(getOnScrollViewRefreshListener());

        list_view.setAdapter(adapter);
        list_view.setEmptyView(viewRoot.findViewById(R.id.list_empty));
        loading = viewRoot.findViewById(R.id.loading);
        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads on every start; a second call made while a load is running is ignored by the
        // guard in loadData.
        loadData();
    }

    @Override
    public void loadData() {
        // Skips the request while one is running or after no_more_data is set.
        if (!is_loading && !no_more_data) {
            is_loading = true;

            super.loadData();
            RequestParams params = getBaseParams();
            HttpUtils http = getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/company/show"), params, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // The pull gesture and base loading state end before parsing, so they stop
                    // even if parsing throws.
                    viewRoot.onRefreshComplete();
                    onLoadComplete();

                    try {
                        // 获取到列表数据
                        BaseModel.Response response = Store.parseJSONObject(responseInfo.result);

                        // On an unsuccessful response nothing changes: the old store, adapter list
                        // and titles stay.
                        if (response.success) {
                            // The response's obj is turned back into text with toString and parsed
                            // again with fastjson into a fresh Store, which the tab handlers read
                            // from then on.
                            store = JSON.parseObject(response.obj.toString(), Store.class);
                            adapter.setData(store.getUsers());

                            // updateView resets to the first tab, which sets the adapter's list
                            // and notifies again, so a load lands on the active tab even if the
                            // inactive tab was open.
                            updateView();
                            adapter.notifyDataSetChanged();
                            loading = null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    viewRoot.onRefreshComplete();
                    onLoadComplete();
                }
            });
        }
    }

    @Override
    public void updateView() {
        pageTitle1Clicked(null);
        // Fills the first title with the active count and the rank's limit, so 3 users and a limit
        // of 5 pass "3" and "5" as format arguments; the second title gets the inactive count.
        pageTitle1.setText(getString(R.string.accounts_manage_and_count, store.getUsers().size() + "", store.getRank().getUser_number()
                + ""));
        pageTitle2.setText(getString(R.string.accounts_manage_unactive, store.getUnactiveUsers().size() + ""));
    }

    @Override
    public void clearData() {
        super.clearData();
        // Clears the very list object last passed to setData, which is the current tab's store
        // list; no notify is sent here.
        adapter.data.clear();
    }

    public void deleteUser() {
        // 只有管理员能操作
        if (this.app().user().getIs_manager()) {
            // A call from a non-manager does nothing at all. loadDataWithProgress is called before
            // the is_loading check, so it runs even when no request follows.
            super.loadDataWithProgress("");
            if (!is_loading) {
                is_loading = true;
                // lastClickIdx indexes whichever list the adapter holds now, which is the tab
                // that was showing when the row button was tapped.
                final User model = adapter.data.get(adapter.lastClickIdx);
                RequestParams params = getBaseParams();
                // Sends the account's user id; the success and failure messages show that this
                // deactivates the account.
                params.addBodyParameter("userid", "" + model.getId());
                HttpUtils http = getBaseHttpUtils();
                http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/company/destroy_user"), params, new RequestCallBack<String>() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onLoading(long total, long current, boolean isUploading) {
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        onLoadCompleteWithProgress();
                        BaseModel.Response response = User.parseJSONObject(responseInfo.result);

                        if (response.success) {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.unactive_success)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // After the success dialog is acknowledged, the
                                            // current list is emptied and the company reloaded,
                                            // which also returns the view to the first tab.
                                            clearData();
                                            loadData();
                                        }
                                    }).show();
                        } else {
                            new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.unactive_failed)
                                    .setPositiveButton(R.string.ok, null).show();
                        }
                    }

                    @Override
                    public void onFailure(HttpException error, String msg) {
                        // A network failure only ends the progress UI; no message is shown.
                        onLoadCompleteWithProgress();
                    }
                });
            }
        }
    }

    public void activeUser() {
        // 只有管理员能操作
        if (this.app().user().getIs_manager()) {
            // Uses the same limit as adding: reactivation is refused when active users already
            // number at least the rank's user_number (for example 5 of 5), before any progress UI
            // or request.
            if (store.getUsers().size() >= store.getRank().getUser_number()) {
                new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.user_limit)
                        .setPositiveButton(R.string.ok, null).show();
            } else {
                super.loadDataWithProgress("");
                if (!is_loading) {
                    is_loading = true;
                    // Reads the row recorded when the inactive tab's button was tapped, indexed
                    // against the list the adapter holds now.
                    final User model = adapter.data.get(adapter.lastClickIdx);
                    RequestParams params = getBaseParams();
                    params.addBodyParameter("userid", "" + model.getId());
                    HttpUtils http = getBaseHttpUtils();
                    http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/company/active_user"), params, new RequestCallBack<String>() {

                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onLoading(long total, long current, boolean isUploading) {
                        }

                        @Override
                        public void onSuccess(ResponseInfo<String> responseInfo) {
                            onLoadCompleteWithProgress();
                            BaseModel.Response response = User.parseJSONObject(responseInfo.result);

                            if (response.success) {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.active_success)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // On acknowledgement the list is cleared and the
                                                // company reloaded, and the reload switches back to
                                                // the first tab.
                                                clearData();
                                                loadData();
                                            }
                                        }).show();
                            } else {
                                new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.active_failed)
                                        .setPositiveButton(R.string.ok, null).show();
                            }
                        }

                        @Override
                        public void onFailure(HttpException error, String msg) {
                            // A network failure only ends the progress UI; no message is shown.
                            onLoadCompleteWithProgress();
                        }
                    });
                }
            }
        }
    }

    @OnItemClick(R.id.list_view)
    public void itemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the current tab's list directly, with no offset, and opens the
        // enquiry user screen for that account.
        final User model = adapter.data.get(position);
        show(EnquiryUserFrag.newInstance(getActivity(), 0, model.getId(), false));
    }

    public class AssistanceListAdapter extends BaseAdapter {
        public LayoutInflater mInflater;
        public int resource;

        public ArrayList<User> data;

        /**
         * Row index of the last tapped action button; deleteUser and activeUser read it after the
         * confirm dialog.
         */
        public int lastClickIdx;

        public AssistanceListAdapter(Context context, ArrayList<User> data, int res) {
            this.mInflater = LayoutInflater.from(context);
            this.data = data;
            this.resource = res;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Each bind looks every subview up again; the holder only rides along as the view's
            // tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(resource, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            final User model = data.get(position);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.name.setText(model.getName() + "");
            holder.icon_manager = (TextView)convertView.findViewById(R.id.icon_manager);
            // The manager badge shows only for manager accounts; setting GONE otherwise also
            // clears it from recycled rows.
            holder.icon_manager.setVisibility(model.getIs_manager() ? View.VISIBLE : View.GONE);
            holder.last_login = (TextView)convertView.findViewById(R.id.last_login);
            holder.last_login.setText(model.getLast_login() + "");
            holder.btnAct = (TextView)convertView.findViewById(R.id.btnAct);
            // Storing the position on the button lets the click handler read the row this view is
            // bound to now, even after it has been recycled.
            holder.btnAct.setTag(position);
            // On tab 0 the button reads as the deactivate action, and on tab 1 as the activate
            // action.
            holder.btnAct.setText(currentTabIndex == 0 ? str(R.string.action_unactive) : str(R.string.action_active));
            holder.btnAct.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int position = (Integer)v.getTag();
                    // 记录被操作的用户位置
                    lastClickIdx = position;
                    User model = data.get(position);
                    // On the first tab, only a row whose user is not a manager leads to the
                    // deactivate prompt; a manager's row offers nothing.
                    if (currentTabIndex == 0 && !model.getIs_manager())
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.confirm_delete_this_user)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        deleteUser();
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                    else if (currentTabIndex != 0)
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.confirm_active_this_user)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        activeUser();
                                    }
                                }).setNegativeButton(R.string.cancel, null).show();
                }
            });

            return convertView;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            User model = data.get(position);
            // Row ids are the user ids.
            return model.getId();
        }

        public void setData(ArrayList<User> data) {
            // A null list is ignored and the previous list is kept; otherwise the adapter keeps
            // the given list object itself as its data.
            if (data == null) return;
            this.data = data;
        }

        class ViewHolder {
            public Button delete_user;
            public TextView name;
            public TextView last_login;
            public TextView balance;
            public TextView icon_manager;
            public TextView btnAct;
        }
    }
}
