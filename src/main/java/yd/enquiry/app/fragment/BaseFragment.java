/*
 * Base class for screens swapped in and out of R.id.fragment_container in a MainActivity. It keeps
 * paging state for lists: loadData shows the loading view, a subclass fetches the data and then
 * calls an onLoadComplete variant. Scroll and pull-to-refresh listeners call loadData again, and
 * pull-to-refresh first resets to page 1. Navigation helpers run fragment transactions and can
 * first route through a LoginFrag, which carries the real target in toShow. onAttach creates the
 * progress dialog and registers a local broadcast receiver, which onDetach unregisters; it also
 * builds request params carrying the stored credentials.
 */
package yd.enquiry.app.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

import yd.enquiry.app.App;
import yd.enquiry.app.MainActivity;
import yd.enquiry.app.R;

@SuppressWarnings("ALL")
public abstract class BaseFragment extends Fragment {
  public static final boolean REQUIRE_LOGIN = true;

  /* for debug */
  protected boolean debug = true;
  protected boolean reload = false;
  /**
   * Fragment that close() shows after popping this one; LoginFrag receives the real destination
   * here through setToShow.
   */
  protected BaseFragment toShow = null;

  /**
   * Fragment.instantiate creates the fragment by class name, so the cast fails if name is not a
   * BaseFragment subclass.
   */
  public static BaseFragment newInstance(Context cxt, String name, Bundle arg) {
    return (BaseFragment) Fragment.instantiate(cxt, name, arg);
  }

  /* for page loading setup */
  protected boolean is_loading = false;
  /**
   * Set when a load reports zero items; reset only by resetVal and clearData.
   */
  protected boolean no_more_data = false;
  /**
   * Scroll snapshot written by the listener's onScroll and read by its onScrollStateChanged to
   * decide when to auto-load.
   */
  protected int currentLastItem = 0;
  protected int currentTotalItemCount = 0;
  protected int current_page = 1;
  protected int mLastFirstVisibleItem = 0;
  protected int mLastVisibleItemCount = 0;

  /**
   * Puts paging back on page 1 with empty scroll counters; onAttach calls it on every attach.
   */
  public void resetVal() {
    is_loading = false;
    no_more_data = false;
    currentLastItem = 0;
    currentTotalItemCount = 0;
    current_page = 1;
    mLastFirstVisibleItem = 0;
    mLastVisibleItemCount = 0;
  }

  /**
   * Only increments the counter; the subclass decides when a page has been consumed.
   */
  public void nextPage() {
    current_page++;
  }

  /* Progress Dialog for loading */
  protected ProgressDialog pd;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    /* Progress Dialog */
    pd = new ProgressDialog(activity);

    /* LocalBroadcastManager and LocalBroadcastReceiver */
    myBroadcastReceiver = new MyBroadcastReceiver();
    // Listens for local "CONTENTS_NOTIFICATION" broadcasts. A new receiver is registered on every
    // attach and unregistered in onDetach.
    IntentFilter filter = new IntentFilter("CONTENTS_NOTIFICATION");
    // Kept in a field so onDetach unregisters the same receiver from the same manager.
    lbm = LocalBroadcastManager.getInstance(activity);
    lbm.registerReceiver(myBroadcastReceiver, filter);

    /* Default Value */
    resetVal();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    lbm.unregisterReceiver(myBroadcastReceiver);
  }

  public String getTitle() {
    return "";
  }

  @Override
  public void onStart() {
    super.onStart();

  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

  }

  @Override
  public void onResume() {
    super.onResume();
    // Title is pushed on every resume; the cast requires the host activity to be a MainActivity.
    updateTitle();
  }

  public void updateTitle() {
    ((MainActivity) getActivity()).setPageTitle(getTitle());
  }

  /**
   * Unlike the pull-to-refresh listeners, this keeps current_page, so it reloads whatever page is
   * current.
   */
  public void refresh() {
    loadData();
  }

  /*
   * Util
   */
  public App app() {
    return (App) getActivity().getApplication();
  }

  /**
   * Returns "" instead of throwing when the lookup fails, for example when getActivity() is null
   * after detach.
   */
  public String str(int str_id) {
    String str = "";
    try {
      str = getActivity().getString(str_id);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return str;
  }

  /**
   * Returns this so calls can chain, as in new LoginFrag().setToShow(frag).
   */
  public BaseFragment setToShow(BaseFragment toShow) {
    this.toShow = toShow;
    return this;
  }

  /*
   * Loading and Data Update Handle
   */
  protected View content;
  /**
   * Subclasses assign these views; every helper below null-checks them, so a screen may leave any
   * of them unset.
   */
  protected View loading;
  protected View list_empty;

  /* for normal layout */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  public void showProgress(boolean show) {
    // On API 13 and above, content is faded by alpha instead of hidden, so it stays VISIBLE but
    // transparent while loading.
    if (loading != null && content != null) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        loading.setVisibility(show ? View.VISIBLE : View.GONE);

        content.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {

          }
        });

      } else {
        loading.setVisibility(show ? View.VISIBLE : View.GONE);
        content.setVisibility(show ? View.GONE : View.VISIBLE);
      }
    }
  }

  /* load for loading page */
  public void showLoading() {
    // Only the first page swaps in the loading view, so later pages load without hiding the list
    // already shown.
    if (loading != null && content != null && current_page == 1) {
      loading.setVisibility(View.VISIBLE);
      content.setVisibility(View.GONE);
    }
  }

  public void hideLoading() {
    if (loading != null) {
      loading.setVisibility(View.GONE);
    }

    if (content != null) {
      content.setVisibility(View.VISIBLE);
    }
  }

  /**
   * pd is created in onAttach, so this works only after the fragment is attached.
   */
  public void showProgress(String msg) {
    pd.setMessage(msg);
    pd.show();
  }

  public void hideProgress() {
    pd.dismiss();
  }

  /**
   * Resets only the page and end-of-data flag; is_loading and the scroll counters keep their
   * values.
   */
  public void clearData() {
    current_page = 1;
    no_more_data = false;
  }

  /**
   * The base version only updates views and does not touch is_loading or no_more_data; overriding
   * subclasses call it before fetching.
   */
  public void loadData() {
    showLoading();
    if (list_empty != null) {
      list_empty.setVisibility(View.GONE);
    }
  }

  public void onLoadComplete() {
    hideLoading();
    is_loading = false;
  }

  public void loadDataWithProgress() {
    // R.string.loading goes to the int overload, which resolves it through getString.
    loadDataWithProgress(R.string.loading);
  }

  public void loadDataWithProgress(String msg) {
    showProgress(msg);
  }

  public void loadDataWithProgress(int msg_id) {
    showProgress(getString(msg_id));
  }

  public void onLoadCompleteWithProgress() {
    hideProgress();
    is_loading = false;
  }

  /**
   * Example: page 1 returns 0 items, so no_more_data is set and the empty view appears. Page 3
   * returns 0 items, so the flag is set but the empty view stays hidden.
   */
  public void onLoadComplete(int dataCount) {
    hideLoading();

    if (dataCount == 0) {
      no_more_data = true;
    }

    if (list_empty != null && dataCount == 0 && current_page == 1) {
      list_empty.setVisibility(View.VISIBLE);
    }

    is_loading = false;
  }

  /**
   * The Handler binds to the calling thread's Looper, so call this from a thread that has one,
   * such as the main thread.
   */
  public void delay(Runnable runnable, int time) {
    Handler handler = new Handler();
    handler.postDelayed(runnable, time);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
  }

  /*
   * Page Control
   */
  public void replace(BaseFragment frag) {
    // Popping the whole back stack first makes frag the new root, so Back will not return to
    // earlier screens.
    FragmentManager fm = getActivity().getSupportFragmentManager();

    // clear back stack
    fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.fragment_container, frag);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    ft.commit();
  }

  // replace with checking whether login or not
  public void replace(BaseFragment frag, boolean require_login) {
    // Without a login, LoginFrag is shown instead, and its close() later shows frag through
    // toShow.
    if (require_login && !app().isLogin()) {
      replace(new LoginFrag().setToShow(frag));
    } else {
      replace(frag);
    }
  }

  /**
   * Adds on top with a back-stack entry, so the current fragment stays underneath and Back removes
   * frag.
   */
  public void show(BaseFragment frag) {
    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    ft.addToBackStack(null);
    ft.add(R.id.fragment_container, frag);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    ft.commit();
  }

  public void closeAndShow(BaseFragment frag) {
    // close() may already show toShow before this replace is queued.
    close();

    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
    ft.addToBackStack(null);
    ft.replace(R.id.fragment_container, frag);
    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    ft.commit();
  }

  public void show(BaseFragment frag, boolean require_login) {
    if (require_login && !app().isLogin()) {
      show(new LoginFrag().setToShow(frag));
    } else {
      show(frag);
    }
  }

  /**
   * Unlike the one-argument version, this path adds with show() rather than replacing.
   */
  public void closeAndShow(BaseFragment frag, boolean require_login) {
    close();
    if (require_login && !app().isLogin()) {
      show(new LoginFrag().setToShow(frag));
    } else {
      show(frag);
    }
  }

  public void close() {
    // popBackStack is asynchronous; the pop and the following show are queued in call order.
    getActivity().getSupportFragmentManager().popBackStack();
    if (toShow != null)
      show(toShow);
  }

  public void closeAndRefresh() {
    getActivity().getSupportFragmentManager().popBackStack();
    ((MainActivity) getActivity()).refreshFrag();
  }

  public void forceClose() {
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /*
   * Local Broadcast Receiver
   */
  protected LocalBroadcastManager lbm;
  protected MyBroadcastReceiver myBroadcastReceiver;

  public class MyBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Only logs; subclasses may extend onReceive to react to CONTENTS_NOTIFICATION.
      sLog("onReceive");
    }
  }

  /*
   * Network Access
   */
  public RequestParams getBaseParams() {
    // When logged in, adds a Basic header under the name AUTHENTICATION. Example: username "a" and
    // password "b" give "Basic YTpi". NO_WRAP keeps the value free of line breaks, and getBytes
    // uses the default charset.
    RequestParams params = new RequestParams();
    if (app().isLogin()) {
      String base64EncodedCredentials = "Basic " + Base64.encodeToString((app().user().getUsername() + ":" + app().user().getPassword()).getBytes(), Base64.NO_WRAP);
      params.addHeader("AUTHENTICATION", base64EncodedCredentials);
    }
    return params;
  }

  public HttpUtils getBaseHttpUtils() {
    HttpUtils http = new HttpUtils();
    // Timeout is 30000 ms and the default cache expiry is 100 ms, so cached responses are reused
    // only very briefly.
    http.configTimeout(30000);
    http.configDefaultHttpCacheExpiry(100L);
    return http;
  }

  /*
   * Autoload listener on ListView
   */
  public AbsListView.OnScrollListener getOnScrollListener() {
    return new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Auto-loads once scrolling stops at the end. Example: first=10, visible=10, total=20
        // gives currentLastItem 20 == 20. The visible-count check keeps it from firing before the
        // list has reported a layout.
        if (mLastVisibleItemCount > 0 && currentLastItem == currentTotalItemCount) {
          if (scrollState == SCROLL_STATE_IDLE) {
            loadData();
          }
        }
      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mLastFirstVisibleItem = firstVisibleItem;
        mLastVisibleItemCount = visibleItemCount;
        currentTotalItemCount = totalItemCount;
        currentLastItem = firstVisibleItem + visibleItemCount;
      }
    };
  }

  public PullToRefreshBase.OnRefreshListener<ListView> getOnRefreshListener() {
    return new PullToRefreshBase.OnRefreshListener<ListView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // clearData goes first so the reload starts at page 1, where showLoading takes effect.
        clearData();
        loadData();
      }
    };
  }

  public PullToRefreshBase.OnRefreshListener<ScrollView> getOnScrollViewRefreshListener() {
    return new PullToRefreshBase.OnRefreshListener<ScrollView>() {

      @Override
      public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
        clearData();
        loadData();
      }
    };
  }

  /*
   * Auto fix height of ListView
   */
  public void setListViewHeightBasedOnChildren(BaseAdapter adapter, ListView listView) {
    // Each row is measured unconstrained (measure(0,0)) and the heights are summed, plus one
    // divider between each pair. Example: three 50 px rows with a 2 px divider give 150 + 4 = 154.
    if (adapter == null) {
      return;
    }

    int totalHeight = 0;
    for (int i = 0; i < adapter.getCount(); i++) {
      View listItem = adapter.getView(i, null, listView);
      listItem.measure(0, 0);
      totalHeight += listItem.getMeasuredHeight();
    }

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
    listView.setLayoutParams(params);
  }

  /*
   * Common Function
   */
  public void toast(int msg_id) {
    try {
      // Appending "" turns a null into text; any exception, such as one from a detached fragment,
      // is swallowed.
      Toast.makeText(getActivity(), str(msg_id) + "", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      // ignore
    }
  }

  public void toast(String msg) {
    try {
      Toast.makeText(getActivity(), msg + "", Toast.LENGTH_SHORT).show();
    } catch (Exception e) {
      // ignore
    }
  }

  /*
   * Log
   */
  public void sLog(String str) {
    // Logs under the tag "test", prefixed with the concrete subclass name, only while debug is
    // true.
    if (debug)
      Log.v("test", getClass().getSimpleName() + ": " + str);
  }

  /**
   * Subclasses implement this to redraw their views; nothing in this class calls it.
   */
  public abstract void updateView();
}
