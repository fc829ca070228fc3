/*
 * Drives the account screens in Robolectric: each test registers users, logs in, taps through the
 * screens and checks labels, dialogs and the fragment on top, then confirms the outcome by calling
 * the server API directly. It covers what each of the three identities sees, the detail and edit
 * screens with email verification, an update the server refuses, a password change followed by a
 * fresh login, and leaving the app while a request is in flight.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;

import org.junit.Test;

import yd.enquiry.app.fragment.AccountChangeInfoFrag;
import yd.enquiry.app.fragment.AccountDetailFrag;
import yd.enquiry.app.fragment.AccountIndexFrag;
import yd.enquiry.app.utils.MD5;

public class AccountTest extends Harness {
	/**
	 * One character per id, in the order given: 1 when visible, 0 when invisible or gone; e.g.
	 * only the first, second and fourth visible gives "1101".
	 */
	private String visible(int... ids) {
		StringBuilder b = new StringBuilder();
		for (int id : ids)
			b.append(view(id).getVisibility() == View.VISIBLE ? 1 : 0);
		return b.toString();
	}

	@Test
	public void theAccountPageSuitsEachIdentity() {
		// rows: account management, my enquiries, my quotations, my deliveries (1 shown)
		String[] users = {"amy", "sue", "dan"}, identities = {"采购商", "供应商", "司机"}, rows = {"1101", "1011", "0010"};
		// Identity numbers 1 to 3 line up with identities and rows; amy's "1101" hides only my
		// quotations, dan's "0010" shows only my deliveries.
		for (int i = 0; i < 3; i++) {
			register(i + 1, users[i]);
			startAs(users[i], PASSWORD);
			drawer(R.string.slide_my_account);
			assertEquals(users[i] + "名", text(R.id.username));
			assertEquals(identities[i], text(R.id.identity));
			// The user name as assertion message tells which identity failed.
			assertEquals(users[i], rows[i], visible(R.id.acc_manage_row, R.id.my_enquiry_row, R.id.my_qtn_row, R.id.my_delivery_row));
		}
		// Runs after the loop, so dan, the last identity, is logged in, and his company row reads
		// car_info.
		assertEquals(activity.getString(R.string.car_info), text(R.id.my_company));
	}

	@Test
	public void myDetailsEmailVerificationAndChangingThem() throws Exception {
		register(1, "amy");
		startAs("amy", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.my_info);
		assertEquals("amy", text(R.id.username));
		assertEquals("amy名" + activity.getString(R.string.radio_sex_m), text(R.id.name));
		assertEquals("--020-1", text(R.id.tel));
		assertEquals(activity.getString(R.string.email_auth_failed), text(R.id.icon_email_auth));
		click(R.id.btn_auth_email);
		// The dialog must repeat the message the server itself returns for verify_email.
		assertEquals(call("/account/verify_email", "amy", PASSWORD).getString("msg"), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		click(R.id.change_info);
		assertEquals("amy@example.com", text(R.id.email));
		type(R.id.name, "艾米");
		type(R.id.tel, "");
		type(R.id.mobile, "13800000000");
		click(R.id.radioSexF);
		click(R.id.btnSubmit);
		assertEquals(activity.getString(R.string.update_success), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountDetailFrag);
		assertEquals("艾米" + activity.getString(R.string.radio_sex_f), text(R.id.name));
		assertEquals("13800000000", text(R.id.mobile));
		assertEquals(activity.getString(R.string.email_auth_success), text(R.id.icon_email_auth));
		// The server must hold the new name, sex F, the emptied tel as "" and the new mobile.
		JSONObject amy = call("/account/show", "amy", PASSWORD).getJSONObject("result");
		assertEquals(Arrays.asList("艾米", "F", "", "13800000000"), Arrays.asList(amy.getString("name"), amy.getString("sex"), amy.getString("tel"), amy.getString("mobile")));

		// A restart keeps what was typed; an update the server refuses leaves the form open with its
		// message; leaving the app before the answer comes.
		click(R.id.change_info);
		type(R.id.name, "艾米丽");
		// restart() must bring back the unsent name typed before it.
		restart();
		assertEquals("艾米丽", text(R.id.name));
		// Changing the password behind the app makes its next request with the old one fail; the
		// dialog must carry the server's own refusal message for update.
		call("/account/change_pw", "amy", PASSWORD, "newpassword", MD5.md5("other1"));
		click(R.id.btnSubmit);
		assertEquals(call("/account/update", "amy", PASSWORD).getString("msg"), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// A refusal keeps the edit form on top instead of returning to the details.
		assertTrue(top() instanceof AccountChangeInfoFrag);
		submitThenLeave();
		assertNull(dialog());
	}

	@Test
	public void changingMyPasswordThenLoggingInWithTheNewOne() {
		register(2, "sue");
		startAs("sue", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.change_pw);
		// An empty submit stops at the new-password field.
		click(R.id.btnSubmit);
		assertEquals("请输入新密码", String.valueOf(((EditText) view(R.id.pw)).getError()));
		type(R.id.pw, "newpass1");
		type(R.id.confirm_pw, "newpass2");
		click(R.id.btnSubmit);
		assertEquals("Passwords don't match", String.valueOf(((EditText) view(R.id.confirm_pw)).getError()));
		// The mismatch sent nothing: the old password still logs in.
		assertEquals(1, call("/account/login", "sue", PASSWORD).getIntValue("success"));
		type(R.id.confirm_pw, "newpass1");
		click(R.id.btnSubmit);
		assertEquals(activity.getString(R.string.pw_update_success), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		// Success returns to the account index, still logged in as sue.
		assertTrue(top() instanceof AccountIndexFrag);
		click(R.id.my_info);
		assertEquals("sue", text(R.id.username));
		activity.onBackPressed();
		settle();
		click(R.id.logout);
		type(R.id.username, "sue");
		type(R.id.password, "newpass1");
		click(R.id.btnLogin);
		// Waits for the login answer; the drawer then lists the supplier entries that identity 2
		// gets.
		pause(1000);
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.supplier_array)), drawerEntries());

		// Leaving the app before the answer comes.
		drawer(R.string.slide_my_account);
		click(R.id.change_pw);
		type(R.id.pw, "newpass2");
		type(R.id.confirm_pw, "newpass2");
		submitThenLeave();
		assertNull(dialog());
	}
}
