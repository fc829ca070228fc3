/*
 * Covers registration for the three identities through the drawer's register form. fill picks the
 * identity radio and types the common fields. submit taps register, waits, and returns the open
 * dialog's message or null. Expected spinner contents are built from the server's own register
 * form, so they follow whatever categories, provinces and markets it serves. The failure tests
 * stop the server or type bad values and check whether the refusal lands on a field, a toast or
 * nowhere.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import yd.enquiry.app.fragment.AccountCompanyEditFrag;
import yd.enquiry.app.fragment.AccountDriverEditFrag;

public class RegisterTest extends Harness {
	/**
	 * Reads every item by position, so items never drawn still count; String.valueOf turns a null
	 * item into "null" instead of throwing.
	 */
	private List<String> entries(int spinner) {
		Spinner s = view(spinner);
		List<String> l = new ArrayList<>();
		for (int i = 0; i < s.getCount(); i++)
			l.add(String.valueOf(s.getItemAtPosition(i)));
		return l;
	}

	/** A placeholder string, then the names a list of the server's register form holds. */
	private List<String> offered(int placeholder, JSONArray list, String key) {
		List<String> l = new ArrayList<>();
		// Passing 0 leaves the placeholder out, as for the market spinner.
		if (placeholder != 0)
			l.add(activity.getString(placeholder));
		for (int i = 0; i < list.size(); i++)
			l.add(list.getJSONObject(i).getString(key));
		return l;
	}

	private void fill(int identity, String username) {
		start();
		drawer(R.string.slide_register);
		click(identity);
		type(R.id.email, username + "@example.com");
		type(R.id.username, username);
		type(R.id.password, PASSWORD);
		type(R.id.confirmPassword, PASSWORD);
		type(R.id.name, username + "名");
		type(R.id.tel, "13800000000");
	}

	private String submit() {
		click(R.id.btnRegister);
		pause(1000);
		// null means no dialog opened, which the refusal and form-check tests expect.
		return dialog() == null ? null : String.valueOf(shadowOf(dialog()).getMessage());
	}

	private String error(int field) {
		CharSequence e = ((EditText) view(field)).getError();
		// A field without an error gives null here, never the text "null".
		return e == null ? null : e.toString();
	}

	private JSONObject account(String username) {
		return call("/account/show", username, PASSWORD).getJSONObject("result");
	}

	/** Submits, agrees to the registration notice, and checks the login that follows. */
	private void registersAndLogsIn(int drawerArray) {
		assertEquals(activity.getString(R.string.reg_success), submit());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowToast.showedToast(activity.getString(R.string.reg_and_login_success)));
		assertEquals(Arrays.asList(activity.getResources().getStringArray(drawerArray)), drawerEntries());
	}

	@Test
	public void aPurchaserRegistersWithTheFormsListsAndAProvincesCities() {
		fill(R.id.radioPurchase, "amy");
		JSONObject form = call("/register/form", null, null).getJSONObject("result");
		// Both spinners start with their placeholder, then list store_category names and
		// store_province region_name values in the server's order.
		assertEquals(offered(R.string.please_select_category, form.getJSONArray("store_category"), "name"), entries(R.id.category));
		assertEquals(offered(R.string.please_select_privince, form.getJSONArray("store_province"), "region_name"), entries(R.id.province));
		// The personal category hides the company name field, and the enterprise category shows it
		// again.
		select(R.id.category, "个人");
		assertEquals(View.GONE, view(R.id.company_name).getVisibility());
		select(R.id.category, "企业");
		assertEquals(View.VISIBLE, view(R.id.company_name).getVisibility());
		type(R.id.company_name, "艾米贸易");
		select(R.id.province, "广东");
		// After choosing 广东, the city spinner must match the list the server gives for province id
		// 10, behind the city placeholder.
		assertEquals(offered(R.string.please_select_city, call("/register/province?id=10", null, null).getJSONArray("result"), "region_name"), entries(R.id.city));
		select(R.id.city, "深圳");
		registersAndLogsIn(R.array.purchaser_array);
		JSONObject amy = account("amy");
		// The new account keeps the chosen city, and its store is named after the typed company
		// name.
		assertEquals("深圳", amy.getJSONObject("city").getString("region_name"));
		assertEquals("艾米贸易", amy.getJSONObject("store").getString("name"));
	}

	@Test
	public void aPurchaserWhoseFormNeverCameIsToldTheRequestFailed() {
		// With the server down before the form loads, submit opens no dialog and a
		// loading_time_exceeded toast appears instead.
		server.stop();
		fill(R.id.radioPurchase, "amy");
		assertNull(submit());
		assertEquals(activity.getString(R.string.loading_time_exceeded), toast());
	}

	@Test
	public void aProvinceWhoseCitiesFailToComeLeavesNoProgressShown() {
		fill(R.id.radioPurchase, "amy");
		server.stop();
		select(R.id.province, "广东");
		// No dialog may still be showing after the failed city load.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aSupplierRegistersInAMarketAndIsSentToFillInTheCompany() {
		fill(R.id.radioSupplier, "sue");
		// A supplier sees the market row in place of the company row.
		assertEquals(View.GONE, view(R.id.company_info_row).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.market_info_row).getVisibility());
		JSONArray markets = call("/register/form", null, null).getJSONObject("result").getJSONArray("markets");
		assertEquals(offered(0, markets, "name"), entries(R.id.market));
		// Picking the second market makes the saved market_id prove that the selection was sent,
		// not the first entry.
		select(R.id.market, markets.getJSONObject(1).getString("name"));
		registersAndLogsIn(R.array.supplier_array);
		// After logging in, a supplier without a company is asked to add one, and confirming opens
		// the company edit form.
		assertEquals(activity.getString(R.string.no_company_registered), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountCompanyEditFrag);
		assertEquals(markets.getJSONObject(1).getLongValue("id"), account("sue").getLongValue("market_id"));
	}

	@Test
	public void aDriverRegistersAndIsSentToFillInTheCar() {
		fill(R.id.radioDriver, "dan");
		assertEquals(View.GONE, view(R.id.company_info_row).getVisibility());
		assertEquals(View.GONE, view(R.id.market_info_row).getVisibility());
		registersAndLogsIn(R.array.driver_array);
		assertEquals(activity.getString(R.string.no_driver_info_registered), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountDriverEditFrag);
		// The driver radio registers identity 3.
		assertEquals(3, account("dan").getIntValue("identity_id"));
	}

	@Test
	public void aRefusalIsMarkedOnTheFieldTheServerNames() {
		register(1, "amy");
		// First a taken username, then a new username with a taken email, so each refusal is
		// checked on its own. The final login refusal shows that the second attempt made no
		// account.
		fill(R.id.radioDriver, "amy");
		assertNull(submit());
		assertEquals("用户名已存在", error(R.id.username));
		type(R.id.username, "amy2");
		type(R.id.email, "amy@example.com");
		assertNull(submit());
		assertEquals("邮箱已被注册", error(R.id.email));
		assertEquals(0, call("/account/login", "amy2", PASSWORD).getIntValue("success"));
	}

	@Test
	public void theFormChecksStopTheRequest() {
		fill(R.id.radioDriver, "dan");
		// Each bad value is corrected before the next is tried. Email format and password mismatch
		// land on their fields, a 5-character password and a 7-digit mobile give toasts, and an
		// empty mobile marks its field.
		type(R.id.email, "dan.example.com");
		assertNull(submit());
		assertEquals("电子邮箱格式不正确", error(R.id.email));
		type(R.id.email, "dan@example.com");
		type(R.id.confirmPassword, "secret2");
		assertNull(submit());
		assertEquals("密码输入不一致", error(R.id.confirmPassword));
		type(R.id.password, "12345");
		type(R.id.confirmPassword, "12345");
		assertNull(submit());
		assertEquals(activity.getString(R.string.please_input_correct_pw), toast());
		type(R.id.password, PASSWORD);
		type(R.id.confirmPassword, PASSWORD);
		type(R.id.tel, "1380000");
		assertNull(submit());
		assertEquals(activity.getString(R.string.please_input_correct_mobile), toast());
		type(R.id.tel, "");
		assertNull(submit());
		assertEquals("请输入手机号码", error(R.id.tel));
		// The login refusal shows that none of these attempts created an account.
		assertEquals(0, call("/account/login", "dan", PASSWORD).getIntValue("success"));
	}
}
