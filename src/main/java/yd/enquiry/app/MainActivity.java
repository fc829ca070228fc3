/*
 * Hosts one fragment container beside a navigation drawer whose entries depend on login state and
 * user identity, and turns drawer taps into fragment swaps. On creation it loads the home list,
 * registers a push-message receiver, logs in silently with saved credentials (rebuilding the
 * drawer on success) and asks the server for the latest app version. Fragments change either
 * through replace, which clears the whole back stack, or through show, which pushes onto it; both
 * have variants that put a LoginFrag in front when login is required. A back-stack listener
 * updates the visible fragment's title and, once after refreshFrag, reloads it. An accepted update
 * starts DownloadService, whose results come back through DownloadReceiver as status-bar
 * notifications.
 */
package yd.enquiry.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.security.NoSuchAlgorithmException;

import yd.enquiry.app.fragment.AccountCompanyEditFrag;
import yd.enquiry.app.fragment.AccountIndexFrag;
import yd.enquiry.app.fragment.BaseFragment;
import yd.enquiry.app.fragment.DeliveryAddFrag;
import yd.enquiry.app.fragment.DeliveryIndexFrag;
import yd.enquiry.app.fragment.EnquiryAddFrag;
import yd.enquiry.app.fragment.EnquiryIndexFrag;
import yd.enquiry.app.fragment.EnquiryQtnHistoryFrag;
import yd.enquiry.app.fragment.LoginFrag;
import yd.enquiry.app.fragment.MyDeliveryFrag;
import yd.enquiry.app.fragment.MyEnquiryFrag;
import yd.enquiry.app.fragment.MyFavorFrag;
import yd.enquiry.app.fragment.RegisterFrag;
import yd.enquiry.app.fragment.WebViewFrag;
import yd.enquiry.app.global.AppLogin;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.Version;
import yd.enquiry.app.utils.MD5;

public class MainActivity extends ActionBarActivity {
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Position of the last drawer tap; updatePageTitle reads the current title array at this
	 * index.
	 */
	private int last_selected_idx = 0;
	private DrawerAdapter listAdapter;

	private FragmentManager fm;
	private CharSequence mTitle;

	/**
	 * Titles currently in the drawer; selectItem matches these strings against the slide_*
	 * resource strings to choose an action, so the drawer arrays and those strings must use
	 * identical text.
	 */
	private String[] mDrawerTitles;

	/**
	 * Latest version record from the server, set in checkUpdate's callback and read later by the
	 * update dialog and downloadUpdate.
	 */
	private Version version;

	/**
	 * Action MessageReceiver listens for; senders put the text under KEY_MESSAGE and optional
	 * extras under KEY_EXTRAS.
	 */
	public final static String MESSAGE_RECEIVED_ACTION = "yd.enquiry.app.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	/**
	 * True between onResume and onPause; being static, it can be read without a reference to the
	 * activity.
	 */
	public static boolean isForeground = false;

	// for notification background download
	private NotificationManager mNotificationManager;
	/**
	 * One fixed id, so each progress notification replaces the previous one instead of stacking
	 * beside it.
	 */
	private static final int MY_NOTIFICATION_ID = 1;
	private NotificationCompat.Builder mBuilder;

	// for push
	private MessageReceiver mMessageReceiver;

	// gesture
	private Boolean mRefreshFlag = false;
	private GestureDetector mGestureDetector;
	GestureDetector.OnGestureListener onGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Positive when the fling ends above where it started; for example, raw Y 400 to 390
			// gives 10, which passes the 5-pixel threshold and is logged. The event is always
			// consumed.
			float mx = e1.getRawY() - e2.getRawY();
			if (mx > 5) {
				sLog("up!!!");
			}

			return true;
		}
	};

	@Override
	protected void onResume() {
		isForeground = true;
		super.onResume();
		// Push SDK lifecycle calls are paired with the one in onPause.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		isForeground = false;
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Receiver registered in onCreate must be released here, otherwise the system reports it
		// as leaked with the activity.
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	public boolean onTouch(View v, MotionEvent event) {
		return mGestureDetector.onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_fragment_container);
		fm = getSupportFragmentManager();
		// Runs after every back-stack change, including the pops done by replace, so the fragment
		// now visible resets the action-bar title; when refreshFrag has set the flag, that
		// fragment also reloads once and the flag is cleared.
		fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				BaseFragment bf = (BaseFragment) fm
						.findFragmentById(R.id.fragment_container);
				if (bf != null) {
					bf.updateTitle();
					if (mRefreshFlag) {
						bf.refresh();
						mRefreshFlag = false;
					}
				}
			}
		});
		// Home list is the starting content and gets no back-stack entry, so Back from here
		// reaches the exit dialog.
		fm.beginTransaction()
				.add(R.id.fragment_container, new EnquiryIndexFrag(), "tag")
				.commit();

		ColorDrawable colorDrawable = new ColorDrawable(
				Color.parseColor("#ffffff"));
		getSupportActionBar().setBackgroundDrawable(colorDrawable);

		// for push
		registerMessageReceiver();

		// Titles reflect the login state at this moment; updateDrawerMenu rebuilds them once the
		// silent login below succeeds.
		mTitle = str(R.string.app_name);
		mDrawerTitles = getDrawerTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		listAdapter = new DrawerAdapter(this, R.layout.drawer_list_item,
				R.id.title, mDrawerTitles);

		mDrawerList.setAdapter(listAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Toggle binds the action-bar home icon to the drawer; the empty open and close hooks
		// leave the title unchanged.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			public void onDrawerClosed(View view) {
			}

			public void onDrawerOpened(View drawerView) {
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Both calls are needed for the home icon to act as the drawer button that
		// onOptionsItemSelected passes to the toggle.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		// Silent login runs only when a username and at least one form of the password are stored.
		SharedPreferences preferences = getSharedPreferences("adminPrefs",
				Context.MODE_PRIVATE);
		String username = preferences.getString("username", null);
		String password = preferences.getString("password", null);
		// LoginFrag saves the hash; a plain password saved before that is hashed here.
		String md5PW = preferences.getString("password_md5", null);
		if (username != null && (password != null || md5PW != null)) {
			try {
				// A stored hash wins over the plain password; if hashing fails, md5PW stays null
				// and the login is still sent with it.
				if (md5PW == null)
					md5PW = MD5.md5(password);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			// Only success has an effect: the drawer is rebuilt for the user's identity, while a
			// failure leaves the current menu as it is.
			new AppLogin(this).login(username, md5PW, new AppLogin.LoginCallBack() {
				@Override
				public void onSuccess(ResponseInfo<String> responseInfo) {
					updateDrawerMenu();
				}

				@Override
				public void onFailure(HttpException error, String msg) {
				}
			});
		}

		// for notification download
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Version check runs on every creation whether or not the login above has finished.
		checkUpdate();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Drawer indicator is synced after state restore, when the drawer's open or closed state
		// is known.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Toggle consumes the home-icon tap to open or close the drawer; any other item falls
		// through to the default handling.
		return (mDrawerToggle.onOptionsItemSelected(item) || super
				.onOptionsItemSelected(item));
	}

	/**
	 * Picks the array from login state and identity id 1, 2 or 3. For a logged-in user with any
	 * other id no branch matches, so the previous titles are kept and returned unchanged.
	 */
	public String[] getDrawerTitle() {
		// 1: purchaser
		// 2: supplier
		// 3: driver
		// not logged in: public

		if (!app().isLogin()) {
			mDrawerTitles = getResources().getStringArray(R.array.all_user_array);
		} else if (app().user().getIdentity_id() == 1) {
			mDrawerTitles = getResources().getStringArray(R.array.purchaser_array);
		} else if (app().user().getIdentity_id() == 2) {
			mDrawerTitles = getResources().getStringArray(R.array.supplier_array);
		} else if (app().user().getIdentity_id() == 3) {
			mDrawerTitles = getResources().getStringArray(R.array.driver_array);
		}
		return mDrawerTitles;
	}

	/** Swaps fragments in the main content view */
	private class DrawerItemClickListener implements
			ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Stored before selectItem so updatePageTitle can later find the tapped title.
			last_selected_idx = position;
			selectItem(position);
		}
	}

	/**
	 * Adapter keeps its own array reference, so setData followed by notify is how a login or
	 * logout reaches the list.
	 */
	public void updateDrawerMenu() {
		listAdapter.setData(getDrawerTitle());
		listAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses the last tapped drawer position, not the fragment that is actually visible.
	 */
	public void updatePageTitle() {
		this.getSupportActionBar().setTitle(mDrawerTitles[last_selected_idx]);
	}

	public void setPageTitle(String title) {
		this.getSupportActionBar().setTitle(title);
	}

	/** Swaps fragments in the main content view */
	private void selectItem(final int position) {
		// Swap waits 200 ms so the drawer close started below can run first; the title is read
		// inside the Runnable from the array current at that time.
		delay(new Runnable() {

			@Override
			public void run() {
				String title = mDrawerTitles[position];
				// A title matching none of these strings swaps nothing and only rebuilds the
				// drawer at the end.
				if (title.equals(getString(R.string.slide_home))) {
					replace(new EnquiryIndexFrag());
				} else if (title.equals(getString(R.string.slide_add_enquiry))) {
					// Logged-in non-purchasers get a toast and a purchaser without a store is
					// offered the company edit screen; a logged-out user falls through to show,
					// whose login flag puts LoginFrag in front.
					if (app().isLogin()) {
						if (app().user().getIdentity_id() != 1) {
							Toast.makeText(
									MainActivity.this,
									str(R.string.only_for_purchase)
											+ "",
									Toast.LENGTH_SHORT).show();
							// Returning here also skips the drawer rebuild at the end of the
							// Runnable.
							return;
						} else {
							if (app().user().getStore() == null) {
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(R.string.notice)
										.setMessage(
												R.string.no_company_registered)
										.setPositiveButton(
												R.string.ok,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														show(new AccountCompanyEditFrag(), true);
													}
												})
										.setNegativeButton(R.string.cancel,
												null).show();
								return;
							}
						}
					}

					show(new EnquiryAddFrag(), true);
				} else if (title.equals(getString(R.string.slide_new_enquiry))) {
					replace(new EnquiryIndexFrag());
				} else if (title.equals(getString(R.string.slide_add_delivery))) {
					// Only identity 3 is blocked; logged-out users reach the login gate inside
					// show.
					if (app().isLogin()) {
						if (app().user().getIdentity_id() == 3) {
							Toast.makeText(
									MainActivity.this,
									str(R.string.only_for_purchase_and_supplier)
											+ "",
									Toast.LENGTH_SHORT).show();
							return;
						}
					}
					show(new DeliveryAddFrag(), true);
				} else if (title.equals(getString(R.string.slide_new_delivery))) {
					replace(new DeliveryIndexFrag());
				} else if (title.equals(getString(R.string.slide_my_enquiry))) {
					replace(new MyEnquiryFrag(), true);
				} else if (title.equals(getString(R.string.slide_my_delivery))) {
					replace(new MyDeliveryFrag(), true);
				} else if (title.equals(getString(R.string.slide_my_qtn))) {
					replace(new EnquiryQtnHistoryFrag(), true);
				} else if (title.equals(getString(R.string.slide_my_favor))) {
					replace(new MyFavorFrag(), true);
				} else if (title.equals(getString(R.string.slide_my_account))) {
					replace(new AccountIndexFrag(), true);
				} else if (title.equals(getString(R.string.slide_login))
						|| title.equals(getString(R.string.slide_logout))) {
					if (app().isLogin()) {
						// Logout returns to home with a cleared stack, and updateDrawerMenu at the
						// end swaps in the public menu.
						app().logout();
						replace(new EnquiryIndexFrag());
						toast(str(R.string.logout_success));
					} else {
						// With require_login set and no user, replace substitutes a LoginFrag
						// built with setToShow on the account page.
						replace(new AccountIndexFrag(), true);
					}
				} else if (title.equals(getString(R.string.slide_register))) {
					replace(new RegisterFrag());
				} else if (title.equals(getString(R.string.slide_exit))) {
					// Moving the task back before finishing sends the user to the launcher rather
					// than to an activity underneath.
					moveTaskToBack(true);
					finish();
				} else if (title.equals(getString(R.string.slide_contact_us))) {
					// Contact page is pushed onto the back stack without any login check.
					show(WebViewFrag.newInstance(MainActivity.this,
							str(R.string.slide_contact_us),
							AppUrl.createUrl("/about/contact")));
				}

				updateDrawerMenu();
			}
		}, 200);

		// These run at once, before the delayed swap, so the drawer starts closing immediately.
		mDrawerList.setItemChecked(position, true);
		mDrawerLayout.closeDrawer(mDrawerList);
	}

	/**
	 * Count and items come from its own data field, so setData can change the list without
	 * touching the array passed to the superclass.
	 */
	public class DrawerAdapter extends ArrayAdapter<String> {
		private int resource;

		private String[] data;
		private LayoutInflater mInflater;

		class ViewHolder {
			public TextView title;
		}

		public void setData(String[] data) {
			this.data = data;
		}

		public DrawerAdapter(Context context, int resource,
				int textViewResourceId, String[] data) {
			super(context, resource, textViewResourceId, data);
			this.resource = resource;
			this.data = data;
			this.textViewResourceId = textViewResourceId;
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public String getItem(int position) {
			return data[position];
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works with the position instead.
			return 0;
		}

		private int textViewResourceId;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// titles starting with "-" are section headers
			String mtitle = data[position];
			View view = null;
			// A fresh view is inflated on every call. A leading "-" marks a section header, which
			// uses the header layout and shows the text without the dash, e.g. "-Account" shows as
			// "Account"; both layouts must contain the view with textViewResourceId.
			if (mtitle.startsWith("-")) {
				view = mInflater.inflate(R.layout.drawer_list_item_header,
						null);
			} else {
				view = mInflater.inflate(resource, null);
			}
			TextView title = (TextView) view.findViewById(textViewResourceId);

			if (mtitle.startsWith("-")) {
				title.setText(mtitle.substring(1));
			} else {
				title.setText(mtitle);
			}

			return view;
		}
	}

	/**
	 * Fetches the server's version record and offers an update whenever its code differs from the
	 * installed versionCode.
	 */
	public void checkUpdate() {
		RequestParams params = getBaseParams();
		HttpUtils http = getBaseHttpUtils();

		http.send(HttpRequest.HttpMethod.GET, AppUrl.createUrl("/app/version"),
				params, new RequestCallBack<String>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						try {
							// Reply is unwrapped twice: first the envelope, then its obj is turned
							// back into a string and parsed as Version. Any parsing error is
							// swallowed, so a malformed reply shows nothing.
							BaseModel.Response response = Version
									.parseJSONObject(responseInfo.result);
							version = JSON.parseObject(response.obj.toString(),
									Version.class);

							// Example: server code 12 against installed 11 shows the dialog and
							// equal codes do nothing; a lower server code also prompts, since only
							// inequality is tested.
							if (version.getCode() != getAppVersionCode()) {
								new AlertDialog.Builder(MainActivity.this)
										.setTitle(R.string.update_notice)
										.setMessage(
												getString(
														R.string.update_desc,
														version.getVersion(),
														version.getLog()))
										.setPositiveButton(
												R.string.update,
												new DialogInterface.OnClickListener() {
													public void onClick(
															DialogInterface dialog,
															int whichButton) {
														// use service to download, prompt in status bar
														Intent intent = new Intent(
																MainActivity.this,
																DownloadService.class);
														// Service receives the URL and a receiver bound to a
														// Handler created here on the main thread, so its
														// results are delivered on the UI thread.
														intent.putExtra(
																"url",
																version.getUrl());
														intent.putExtra(
																"receiver",
																new DownloadReceiver(
																		new Handler()));
														startService(intent);
													}
												}).setNegativeButton(R.string.cancel, null)
										.show();

							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	/**
	 * Returns 0 when the package lookup fails, so any server code other than 0 then triggers the
	 * prompt.
	 */
	public int getAppVersionCode() {
		int versionCode = 0;
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return versionCode;
	}

	/**
	 * Saves under the external Download folder using the last URL segment as the name, e.g.
	 * ".../app-1.2.apk" becomes "app-1.2.apk", then opens the installer on the result. version
	 * must already be set by checkUpdate.
	 */
	public void downloadUpdate() {
		final String fileName = version.getUrl().substring(
				version.getUrl().lastIndexOf("/") + 1);
		HttpUtils http = new HttpUtils();
		http.download(version.getUrl(),
				Environment.getExternalStorageDirectory().getPath()
						+ "/Download/" + fileName, true, // 如果目标文件存在，接着未完成的部分继续下载。服务器不支持RANGE时必须返回ture。
				true, // 如果从请求返回信息中获取到文件名，下载完成后自动重命名。
				new RequestCallBack<File>() {

					@Override
					public void onStart() {
					}

					@Override
					public void onLoading(long total, long current,
							boolean isUploading) {
					}

					@Override
					public void onSuccess(ResponseInfo<File> responseInfo) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(
								Uri.fromFile(responseInfo.result),
								"application/vnd.android.package-archive");
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
					}
				});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press is forwarded; held-key repeats get the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			onBackPressed(); // 后退键用于弹出返回确认
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		// Back pops one pushed fragment; at the root, where replace always leaves the stack, it
		// asks before finishing.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			new AlertDialog.Builder(MainActivity.this)
					.setTitle(R.string.exit_confirm)
					.setMessage(R.string.exit_app_confirm)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									finish();
								}
							}).setNegativeButton(R.string.cancel, null).show();
		}
	}

	/**
	 * 返回主fragment 
	 */
	public void goBackStackMain() {
		// Pops from the first entry inclusive, returning to the fragment shown before any show
		// call; does nothing when the stack is empty.
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack(fm.getBackStackEntryAt(0).getName(),
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
	}

	public void refreshFrag() {
		// Read by the back-stack listener in onCreate: the next back-stack change calls refresh on
		// the then-visible fragment and clears the flag, so callers set it before popping.
		mRefreshFlag = true;
	}

	public App app() {
		return (App) getApplication();
	}

	public String str(int id) {
		return this.getString(id);
	}

	public void delay(Runnable runnable, int time) {
		// Handler binds to the calling thread's looper; the callers here run on the main thread,
		// so runnables run on the UI thread.
		Handler handler = new Handler();
		handler.postDelayed(runnable, time);
	}

	/**
	 * Root-level navigation: pops the whole back stack, then swaps the container content without
	 * adding an entry, tagged with the fragment's class name.
	 */
	public void replace(BaseFragment frag) {
		// clear all
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentTransaction ft = fm.beginTransaction();

		ft.replace(R.id.fragment_container, frag, frag.getClass().getName());

		sLog(frag.getClass().getName());

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	/**
	 * When login is required and absent, the target is handed to a LoginFrag through setToShow
	 * instead of being shown directly.
	 */
	public void replace(BaseFragment frag, boolean require_login) {
		if (require_login && !app().isLogin())
			replace(new LoginFrag().setToShow(frag));
		else
			replace(frag);
	}

	/**
	 * Pushes frag over the current one with an unnamed back-stack entry, so Back returns to the
	 * previous fragment.
	 */
	public void show(BaseFragment frag) {
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.fragment_container, frag);

		ft.addToBackStack(null);

		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
		ft.commit();
	}

	public void show(BaseFragment frag, boolean require_login) {
		if (require_login && !app().isLogin())
			show(new LoginFrag().setToShow(frag));
		else
			show(frag);
	}

	/**
	 * Returns null at the root even though a fragment is displayed; only fragments pushed by show
	 * count as active.
	 */
	public BaseFragment getActiveFragment() {
		if (fm.getBackStackEntryCount() == 0) {
			return null;
		}

		return (BaseFragment) fm.findFragmentById(R.id.fragment_container);
	}

	public void toast(String msg) {
		try {
			// Appending "" turns a null message into the text "null"; any exception from showing
			// the toast is ignored.
			Toast.makeText(this, msg + "", Toast.LENGTH_SHORT).show();
		} catch (Exception e) {

		}
	}

	public void sLog(String str) {
		Log.v("test", this.getClass().getSimpleName() + ": " + str);
	}

	/**
	 * When logged in, every request built from these params carries the user's username and stored
	 * password as headers; logged-out requests carry none.
	 */
	public RequestParams getBaseParams() {
		RequestParams params = new RequestParams();
		if (app().isLogin()) {
			params.addHeader("X_USERNAME", app().user().getUsername() + "");
			params.addHeader("X_PASSWORD", app().user().getPassword() + "");
		}

		return params;
	}

	public HttpUtils getBaseHttpUtils() {
		HttpUtils http = new HttpUtils();

		// 30-second timeout for every request made through this helper.
		http.configTimeout(30 * 1000);
		http.configDefaultHttpCacheExpiry(100);

		return http;
	}

	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Builds "message : <text>" plus an extras line when extras is non-empty, and passes
			// the result to setCustomMsg.
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {

				String message = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append(KEY_MESSAGE + " : " + message + "\n");
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
				}
				setCustomMsg(showMsg.toString());
			}
		}
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// Registered in onCreate and removed in onDestroy, so broadcasts are received only while
		// this activity exists.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}

	private void setCustomMsg(String msg) {
	}

	/**
	 * Receives DownloadService results on the Handler given when it was created.
	 */
	private class DownloadReceiver extends ResultReceiver {
		public DownloadReceiver(Handler handler) {
			super(handler);
		}

		@Override
		protected void onReceiveResult(int resultCode, Bundle resultData) {
			super.onReceiveResult(resultCode, resultData);

			// progress update from DownloadService
			if (resultCode == 8344) {
				// Only result code 8344 reaches here; the data must carry "progress" and
				// "dirfile", and the install intent for dirfile is built for both cases below.
				int progress = resultData.getInt("progress");
				String dirfile = resultData.getString("dirfile");

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(dirfile)),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				// New builder for each result, so no setting from the earlier notification carries
				// over.
				mBuilder = new NotificationCompat.Builder(
						getApplicationContext());

				// Progress 0 posts an ongoing notice with an indeterminate bar; any non-zero value
				// posts a finished notice under the same id and launches the installer at once.
				if (progress == 0) {
					PendingIntent pendingIntent = PendingIntent.getActivity(
							MainActivity.this, 0, intent,
							Intent.FLAG_ACTIVITY_NEW_TASK);
					mBuilder.setContentTitle(str(R.string.app_name))
							.setContentText(str(R.string.apk_updating))
							.setAutoCancel(true)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pendingIntent)
							.setProgress(100, progress, true);

					mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());
				} else {
					PendingIntent pendingIntent = PendingIntent.getActivity(
							MainActivity.this, 0, intent,
							Intent.FLAG_ACTIVITY_NEW_TASK);
					mBuilder.setContentTitle(str(R.string.app_name))
							.setContentText(str(R.string.apk_update_finished))
							.setAutoCancel(true)
							.setSmallIcon(R.drawable.ic_launcher)
							.setContentIntent(pendingIntent);

					mNotificationManager.notify(MY_NOTIFICATION_ID, mBuilder.build());

					// Started from the application context, which is why the intent carries
					// FLAG_ACTIVITY_NEW_TASK.
					getApplicationContext().startActivity(intent);
				}
			}
		}
	}
}
