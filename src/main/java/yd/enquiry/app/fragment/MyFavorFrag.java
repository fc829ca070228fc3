/*
 * Shows a list of favourited users fetched from the favourites list endpoint and lets a row be
 * opened or removed. Each onStart empties the adapter and calls loadData, whose GET response is
 * parsed into UserStore rows and appended to the adapter. The pull-to-refresh root is told the
 * refresh is over on both success and failure. Tapping a row opens one of three detail screens,
 * chosen by the favoured user's identity id. Removal goes from a row's delete button through a
 * confirm dialog that records the row index in the adapter's lastClickIdx; deleteUser then reads
 * that index, posts the favourite's id, and on success clears and reloads the list.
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

/**
 * Relies on is_loading, no_more_data, content and loading from BaseFragment; loadData and
 * deleteUser each skip their request while is_loading is set.
 */
public class MyFavorFrag extends BaseFragment {

    @ViewInject(R.id.list_view)
    PullToRefreshListView listView;
    @ViewInject(R.id.assistance_add)
    Button assistance_add;

    /**
     * Created in onAttach with an empty list, so it exists before onCreateView binds it to the
     * list view and before onStart's first load.
     */
    private FavorListAdapter adapter;
    private PullToRefreshScrollView viewRoot;

    public String getTitle() {
        return str(R.string.title_my_favor);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // 初始化适配器
        adapter = new FavorListAdapter(activity, new ArrayList<UserStore>(), R.layout.frag_my_favor_row);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        viewRoot = (PullToRefreshScrollView) inflater.inflate(R.layout.frag_my_favor, container, false);
        content = viewRoot.findViewById(R.id.content);
        // Injection must follow inflation so that listView and assistance_add resolve against this
        // root before listView is used below.
        ViewUtils.inject(this, viewRoot);

        viewRoot.setOnRefreshListener(getOnScrollViewRefreshListener());
        listView.setAdapter(adapter);
        // The list shows this view whenever the adapter has no rows, for example before the first
        // response or after a failed load.
        listView.setEmptyView(viewRoot.findViewById(R.id.list_empty));
        loading = viewRoot.findViewById(R.id.loading);
        return viewRoot;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Clearing comes first because onSuccess appends to the adapter rather than replacing its
        // rows; without it, each return to this screen would duplicate the list.
        clearData();
        loadData();
    }

    @Override
    public void loadData() {
        // A call made while a request is in flight, or after no_more_data is set, does nothing.
        if (!is_loading && !no_more_data) {
            is_loading = true;

            super.loadData();
            RequestParams params = getBaseParams();
            HttpUtils http = getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/favourites/list"), params, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    // Both callbacks end the pull gesture and the base loading state before
                    // anything else, so these stop even if parsing later throws.
                    viewRoot.onRefreshComplete();
                    onLoadComplete();

                    // Any exception from parsing or adding is swallowed by the empty catch, which
                    // leaves the adapter unchanged.
                    try {
                        // 获取到列表数据
                        ArrayList<UserStore> list = UserStore.buildDataList(responseInfo.result);

                        // 载入到适配器
                        adapter.addData(list);
                        adapter.notifyDataSetChanged();
                        // This line is reached only on a clean parse, so the loading reference
                        // stays set after a failed one.
                        loading = null;

                    } catch (Exception e) {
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
    }

    @Override
    public void clearData() {
        super.clearData();
        // Empties the adapter's list without notifying the list view; the next successful loadData
        // calls notifyDataSetChanged.
        adapter.clearData();
    }

    @OnItemClick(R.id.list_view)
    public void itemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
            // Subtracts one from the list position before indexing the adapter, so list position 1
            // reads adapter item 0; an out-of-range index throws and is caught below.
            UserStore model = (UserStore)adapter.getItem(position - 1);
            // Identity ids 1, 2 and 3 open the enquiry user, supplier and driver screens, each
            // given the favoured user's id; any other id opens nothing.
            if (model.getUser().getIdentity_id() == 1) {
                show(EnquiryUserFrag.newInstance(getActivity(), 0, model.getUser().getId(), false));
            } else if (model.getUser().getIdentity_id() == 2) {
                show(SupplierDetailFrag.newInstance(getActivity(), model.getUser().getId()));
            } else if (model.getUser().getIdentity_id() == 3) {
                show(DriverDetailFrag.newInstance(getActivity(), model.getUser().getId()));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class FavorListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int resource;

        private ArrayList<UserStore> data;

        /**
         * Written by the confirm dialog just before deleteUser runs, because deleteUser reads the
         * row at this index.
         */
        private int lastClickIdx;

        public FavorListAdapter(Context context, ArrayList<UserStore> data, int res) {
            this.mInflater = LayoutInflater.from(context);
            this.data = data;
            this.resource = res;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Views are reused through the tag holder, but every subview is looked up again on
            // each bind, so the holder only carries references between calls.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(resource, null);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            final UserStore model = data.get(position);
            holder.name = (TextView)convertView.findViewById(R.id.name);
            holder.name.setText("" + model.getUser().getName());
            // The second line of text depends on identity: for 1 it is the store name when the
            // store id is above zero, else the personal label; for 2 it is the store name; for 3
            // it is the car type name.
            if (model.getUser().getIdentity_id() == 1) {
                holder.store = (TextView)convertView.findViewById(R.id.store);
                holder.store.setText(model.getStore().getId() > 0 ? "" + model.getStore().getName() : getString(R.string.personal));
            } else if (model.getUser().getIdentity_id() == 2) {
                holder.store = (TextView)convertView.findViewById(R.id.store);
                holder.store.setText("" + model.getStore().getName());
            } else if (model.getUser().getIdentity_id() == 3) {
                holder.store = (TextView)convertView.findViewById(R.id.store);
                holder.store.setText(model.getUser().getCar().getType().getName() + "");
            }
            holder.delete_user = (Button)convertView.findViewById(R.id.delete_user);

            // Captures this bind's position, so confirming records the row the button was bound
            // to.
            final DialogInterface.OnClickListener onDeleteConfirmed = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    lastClickIdx = position;
                    deleteUser();
                }
            };
            // The delete button is hidden unless the signed-in user is a manager or their id
            // equals the row's user_id; the else branch makes a recycled, hidden button visible
            // again.
            if (!MyFavorFrag.this.app().user().getIs_manager() && MyFavorFrag.this.app().user().getId() != model.getUser_id()) {
                holder.delete_user.setVisibility(View.GONE);
            } else {
                holder.delete_user.setVisibility(View.VISIBLE);
                holder.delete_user.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removal happens only through the positive button; cancel has a null
                        // listener and just closes the dialog.
                        new AlertDialog.Builder(MyFavorFrag.this.getActivity()).setTitle(R.string.notice)
                                .setMessage(R.string.confirm_delete_this_favor_user).setPositiveButton(R.string.ok, onDeleteConfirmed)
                                .setNegativeButton(R.string.cancel, null).show();
                    }
                });
            }
            return convertView;
        }

        public int getCount() {
            return data.size();
        }

        public Object getItem(int position) {
            return data.get(position);
        }

        public long getItemId(int position) {
            UserStore model = data.get(position);
            // Row ids come from the target store id, not from the favourite's own id.
            return model.getTarget_store_id();
        }

        public void clearData() {
            data.clear();
        }

        public void addData(ArrayList<UserStore> data) {
            // A null list is ignored; items are appended in order, so callers must clear first to
            // replace the contents.
            if (data == null) return;

            for (UserStore item : data) {
                this.data.add(item);
            }
        }

        class ViewHolder {
            public Button delete_user;
            public TextView name;
            public TextView store;
            public TextView icon_manager;
        }
    }

    public void deleteUser() {
        // loadDataWithProgress is called before the is_loading check, so it runs even on a call
        // that then sends nothing.
        super.loadDataWithProgress("");
        if (!is_loading) {
            is_loading = true;
            // Reads the row recorded by the confirm dialog, indexed against whatever list the
            // adapter holds at this moment.
            final UserStore model = adapter.data.get(adapter.lastClickIdx);
            RequestParams params = getBaseParams();
            // The server is sent the favourite record's own id, not the user id.
            params.addBodyParameter("id", "" + model.getId());
            HttpUtils http = getBaseHttpUtils();
            http.send(HttpRequest.HttpMethod.POST, AppUrl.createUrl("/favourites/destroy"), params, new RequestCallBack<String>() {

                @Override
                public void onStart() {
                }

                @Override
                public void onLoading(long total, long current, boolean isUploading) {
                }

                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    onLoadCompleteWithProgress();
                    // The body is parsed with User's parser only for its success flag, and it is
                    // also logged.
                    BaseModel.Response response = User.parseJSONObject(responseInfo.result);

                    sLog(responseInfo.result);

                    if (response.success) {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.remove_success)
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Once the success dialog is acknowledged, the adapter is
                                        // emptied and the whole list is fetched again instead of
                                        // the row being removed locally.
                                        clearData();
                                        loadData();
                                    }
                                }).show();
                    } else {
                        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice).setMessage(R.string.remove_failed)
                                .setPositiveButton(R.string.ok, null).show();
                    }
                }

                @Override
                public void onFailure(HttpException error, String msg) {
                    // A network failure only ends the progress UI; no message is shown and the
                    // list is left as it is.
                    onLoadCompleteWithProgress();
                }
            });
        }
    }

}
