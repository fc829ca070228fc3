/*
 * Drives the login screen through the shared harness. Each test registers users on the test
 * server, starts the activity and works the drawer and the form. It then checks the dialog, the
 * drawer entries, the fragment on top and the preferences file that prefs reads. The tests also
 * see which login survives a fresh start and which is forgotten.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import yd.enquiry.app.fragment.AccountIndexFrag;
import yd.enquiry.app.fragment.LoginFrag;
import yd.enquiry.app.fragment.WebViewFrag;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.model.User;

public class LoginTest extends Harness {
	private List<String> array(int id) {
		return Arrays.asList(activity.getResources().getStringArray(id));
	}

	private SharedPreferences prefs() {
		return activity.getSharedPreferences("adminPrefs", Context.MODE_PRIVATE);
	}

	/**
	 * Types both fields and taps login, then waits 1000 ms before returning; every assertion made
	 * right after a call relies on that wait.
	 */
	private void login(String user, String password) {
		type(R.id.username, user);
		type(R.id.password, password);
		click(R.id.btnLogin);
		pause(1000);
	}

	@Test
	public void wrongPasswordShowsTheServersMessageAndTheRightOneLogsIn() {
		register(2, "sam");
		start();
		drawer(R.string.slide_login);
		login("sam", "wrong1");
		// The expected text is the server's own msg for the same failed login, fetched by
		// repeating the request, so the test holds no message of its own.
		assertEquals(call("/account/login", "sam", "wrong1").getString("msg"), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("", text(R.id.password));
		login("sam", PASSWORD);
		assertEquals(array(R.array.supplier_array), drawerEntries());
		assertTrue(top() instanceof AccountIndexFrag);
		assertEquals("sam", prefs().getString("username", null));
		// Only the username is kept: no stored preference value may equal the password.
		assertFalse(prefs().getAll().containsValue(PASSWORD));
		((App) activity.getApplication()).setUser(new User());
		// With the in-memory user cleared just above, a new start must still bring back the
		// supplier drawer from what was saved.
		start();
		assertEquals(array(R.array.supplier_array), drawerEntries());
	}

	@Test
	public void aSavedLoginLogsInAtStartAndLoggingOutForgetsIt() {
		register(3, "dan");
		startAs("dan", PASSWORD);
		assertEquals(array(R.array.driver_array), drawerEntries());
		drawer(R.string.slide_logout);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.logout_success)));
		assertEquals(array(R.array.all_user_array), drawerEntries());
		// Logging out must empty the preferences file, so the next start shows the logged-out
		// drawer again.
		assertTrue(prefs().getAll().isEmpty());
		start();
		assertEquals(array(R.array.all_user_array), drawerEntries());
	}

	@Test
	public void theForgottenPasswordPageOpens() {
		start();
		drawer(R.string.slide_login);
		click(R.id.tvForgotPw);
		assertTrue(top() instanceof WebViewFrag);
		assertEquals(activity.getString(R.string.title_forgot_pw), title());
		assertEquals(AppUrl.createUrl("/account/forgot_pw"), shadowOf((WebView) top().getView()).getLastLoadedUrl());
	}

	@Test
	public void theLoginFormAsksForUsernameAndPassword() {
		start();
		drawer(R.string.slide_login);
		click(R.id.btnLogin);
		// An empty form is stopped on the username field; with a username but no password it is
		// stopped on the password field, and after a second the login form is still on top with
		// nothing saved.
		assertEquals("请输入用户名/电邮", String.valueOf(((EditText) view(R.id.username)).getError()));
		type(R.id.username, "sam");
		click(R.id.btnLogin);
		assertEquals("请输入密码", String.valueOf(((EditText) view(R.id.password)).getError()));
		pause(1000);
		assertTrue(top() instanceof LoginFrag);
		assertTrue(prefs().getAll().isEmpty());
	}
}
