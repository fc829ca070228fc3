/*
 * Base class for the screen tests. Before each test it starts EnquiryServer on a free port and
 * points AppUrl.base at it; after each test it stops the server. Tests start MainActivity through
 * start or startAs, then drive views found on the top fragment with click, select, drawer, row and
 * answer. Each of these calls settle, so that requests on the HttpUtils pool finish and their
 * callbacks run on the main looper before the next step. call, register and postEnquiry reach the
 * server directly over HTTP, to prepare data or read back what the app sent.
 */
package yd.enquiry.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.utils.MD5;
import yd.enquiry.server.EnquiryServer;

/** Starts the server replacement and the app through its manifest, and drives the screens as a person would. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	protected EnquiryServer server;
	protected MainActivity activity;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the server pick a free port. base is set before any activity exists, so
		// every app URL uses the new port.
		server = EnquiryServer.start(0);
		AppUrl.base = "http://127.0.0.1:" + server.port();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected MainActivity start() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	/** Starts the app with a saved login, which MainActivity logs in with. */
	protected MainActivity startAs(String username, String password) {
		// commit writes at once, so the saved login is in place before start builds MainActivity.
		RuntimeEnvironment.getApplication().getSharedPreferences("adminPrefs", Context.MODE_PRIVATE).edit()
				.putString("username", username).putString("password", password).commit();
		return start();
	}

	/** Runs the main looper and its clock until no request is in flight and nothing is due soon. */
	protected void settle() {
		// settle runs at most 300 turns of 100 ms of looper time, 30 s of clock in all. It stops
		// early after three quiet turns in a row, so one idle turn between two requests does not
		// end it.
		int quiet = 0;
		for (int i = 0; i < 300 && quiet < 3; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			boolean busy = pool().getActiveCount() > 0 || !pool().getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			// A quiet turn waits too: a request just handed to a worker does not count as active yet.
			sleep(busy ? 10 : 5);
		}
	}

	private static ThreadPoolExecutor pool() {
		try {
			// The static POOL field of HttpUtils is read by reflection. If the field is missing,
			// the test fails with an AssertionError.
			Field f = HttpUtils.class.getDeclaredField("POOL");
			f.setAccessible(true);
			return (ThreadPoolExecutor) f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interrupt flag is set again so callers can still see it; the wait is simply cut
			// short.
			Thread.currentThread().interrupt();
		}
	}

	/** The activity stops and starts again, as when the user comes back to the app or the camera hands back. */
	protected void restart() {
		Instrumentation i = new Instrumentation();
		i.callActivityOnStop(activity);
		i.callActivityOnRestart(activity);
		i.callActivityOnStart(activity);
		settle();
	}

	/** Taps the screen's submit button, then the app is closed before the answer comes. */
	protected void submitThenLeave() {
		view(R.id.btnSubmit).performClick();
		// The activity is destroyed right after the click and before settle, so the request is
		// still pending when the activity goes away.
		new Instrumentation().callActivityOnDestroy(activity);
		settle();
	}

	/** The screen on top of the fragment container. */
	protected Fragment top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(int id) {
		// Views are looked up only inside the top fragment's view. A missing id fails with its
		// resource name and the fragment's class.
		View v = top().getView().findViewById(id);
		if (v == null)
			fail("no view " + activity.getResources().getResourceEntryName(id) + " on " + top().getClass().getSimpleName());
		return (T) v;
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void type(int id, String text) {
		((EditText) view(id)).setText(text);
	}

	protected void click(int id) {
		view(id).performClick();
		settle();
	}

	protected void select(int spinner, int position) {
		((Spinner) view(spinner)).setSelection(position);
		settle();
	}

	/** Selects the spinner's entry that shows the label given. */
	protected void select(int spinner, String label) {
		Spinner s = view(spinner);
		// Labels are compared exactly against toString of each adapter item, and the first match
		// wins.
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(label)) {
				select(spinner, i);
				return;
			}
		fail("no " + label + " in " + activity.getResources().getResourceEntryName(spinner));
	}

	protected String title() {
		return String.valueOf(activity.getSupportActionBar().getTitle());
	}

	protected List<String> drawerEntries() {
		ListAdapter a = ((ListView) activity.findViewById(R.id.left_drawer)).getAdapter();
		List<String> l = new ArrayList<>();
		for (int i = 0; i < a.getCount(); i++)
			l.add(String.valueOf(a.getItem(i)));
		return l;
	}

	protected void drawer(int titleId) {
		ListView l = (ListView) activity.findViewById(R.id.left_drawer);
		// The entry is found by the drawer's item texts. A title that is missing fails with the
		// whole entry list.
		int i = drawerEntries().indexOf(activity.getString(titleId));
		if (i < 0)
			fail("no drawer entry " + activity.getString(titleId) + " in " + drawerEntries());
		// A fresh row view from the adapter is passed in, and the position is also used as the id.
		l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
		settle();
	}

	/** The list with the id given, the one inside a pull-to-refresh list too. */
	protected ListView list(int id) {
		View v = view(id);
		// For a PullToRefreshListView the inner refreshable ListView is returned, since rows and
		// row work on its adapter.
		return v instanceof PullToRefreshListView ? ((PullToRefreshListView) v).getRefreshableView() : (ListView) v;
	}

	/** The texts that each row of a list shows, joined by spaces; header rows too. */
	protected List<String> rows(ListView list) {
		List<String> l = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			l.add(texts(list.getAdapter().getView(i, null, list)).trim());
		return l;
	}

	protected static String texts(View v) {
		// A TextView adds its text plus a space. Only visible children of a group are walked, so
		// hidden text never shows up, although the view passed in is not itself checked.
		if (v instanceof TextView)
			return ((TextView) v).getText() + " ";
		StringBuilder b = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (((ViewGroup) v).getChildAt(i).getVisibility() == View.VISIBLE)
					b.append(texts(((ViewGroup) v).getChildAt(i)));
		return b.toString();
	}

	/** Clicks row i of a list, counting rows as the list itself does. */
	protected void row(ListView list, int i) {
		// Unlike drawer, the adapter's own item id is passed here, so code keyed on the id sees
		// what a real tap gives.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
		settle();
	}

	/** The alert dialog shown last, progress dialogs aside. */
	protected AlertDialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Dialogs are searched newest first. A ProgressDialog is also an AlertDialog, so it is
		// skipped explicitly, as are dialogs no longer showing; null comes back when none is left.
		for (int i = shown.size() - 1; i >= 0; i--)
			if (shown.get(i) instanceof AlertDialog && !(shown.get(i) instanceof ProgressDialog) && shown.get(i).isShowing())
				return (AlertDialog) shown.get(i);
		return null;
	}

	protected void answer(int button) {
		// If no alert dialog is showing, dialog returns null and this line throws, failing the
		// test.
		dialog().getButton(button).performClick();
		settle();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// Requests of a test's own, to make data or to read what the server holds.

	protected static final String PASSWORD = "secret1";

	/** Registers a user of identity 1 purchaser, 2 supplier or 3 driver, with password PASSWORD. */
	protected JSONObject register(int identity, String username) {
		try {
			// The password is sent as its MD5 hash. With a null user, call adds no auth header.
			return call("/account/register", null, null, "identity_id", "" + identity, "username", username,
					"password", MD5.md5(PASSWORD), "name", username + "名", "email", username + "@example.com",
					"tel", "020-1", "sex", "M", "company_name", username + "公司", "category_id", "1",
					"province_id", "10", "city_id", "101", "market_id", "1");
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Posts an enquiry with one goods item as the purchaser given. */
	protected JSONObject postEnquiry(String purchaser, String goodsName) {
		return call("/enquiry/create", purchaser, PASSWORD, "Enquiry[delivery_time]", "7", "Enquiry[expiry_period]", "7",
				"Enquiry[category_id]", "1", "Enquiry[marketIds]", "1", "Enquiry[desc]", "", "Enquiry[with_tax]", "0",
				"Goods[0][goods_name]", goodsName, "Goods[0][qty]", "10", "Goods[0][unit]", "个", "Goods[0][desc]", "规格");
	}

	protected JSONObject call(String path, String user, String password, String... form) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(AppUrl.createUrl(path)).openConnection();
			if (user != null)
				c.setRequestProperty("AUTHENTICATION", "Basic " + Base64.getEncoder()
						.encodeToString((user + ":" + MD5.md5(password)).getBytes(StandardCharsets.UTF_8)));
			StringBuilder body = new StringBuilder();
			// form holds name, value pairs. Each is URL-encoded and joined with &, so ("id", "5",
			// "a", "b c") gives id=5&a=b+c.
			for (int i = 0; i < form.length; i += 2)
				body.append(i > 0 ? "&" : "").append(URLEncoder.encode(form[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(form[i + 1], "UTF-8"));
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written before getInputStream sends the request. A failing reply makes
			// getInputStream throw, which surfaces as an AssertionError.
			c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = c.getInputStream()) {
				in.transferTo(out);
			}
			return JSON.parseObject(out.toString("UTF-8"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the clock on by ms, for the steps the app delays (the forms wait 1 s before they send), then settles. */
	protected void pause(long ms) {
		// idleFor moves the clock forward by ms in one step and runs everything due in that time,
		// before the usual settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		settle();
	}
}
