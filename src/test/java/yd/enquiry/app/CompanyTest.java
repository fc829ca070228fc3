/*
 * Tests a supplier's company screens and account management against the test server. Each test
 * registers sue as identity 2 and gives her company the COMPANY fields from UserPagesTest through
 * /store/update, then works the screens. company() and names() read the results back from
 * /company/show, so the checks don't rest on the screens alone. act() confirms the dialog that a
 * row's button opens, and the last test shows that three active accounts fill the rank's limit.
 */
package yd.enquiry.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import yd.enquiry.app.fragment.AccountAddFrag;
import yd.enquiry.app.fragment.AccountCompanyFrag;
import yd.enquiry.app.global.AppUrl;

/** A supplier's company and its accounts, and the account limit of the company's rank. */
public class CompanyTest extends Harness {
	/**
	 * Formats a string resource with the args given, as the account count title needs.
	 */
	private String s(int id, Object... args) {
		return activity.getString(id, args);
	}

	private JSONObject company() {
		return call("/company/show", "sue", PASSWORD).getJSONObject("result");
	}

	@Test
	public void viewTheCompanyAndEditItWithAPicture() throws Exception {
		register(2, "sue");
		call("/store/update", "sue", PASSWORD, UserPagesTest.COMPANY);
		startAs("sue", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.my_company);
		assertEquals(Arrays.asList("苏记五金", "中国", "生产厂家", "五金工具", "深圳五金市场", "苏" + s(R.string.radio_sex_f), "--12345678", "--"),
				Arrays.asList(text(R.id.name), text(R.id.country), text(R.id.type), text(R.id.industry), text(R.id.market), text(R.id.user_name),
						text(R.id.tel), text(R.id.website)));

		click(R.id.change_company);
		assertEquals("苏记五金", text(R.id.name));
		// The edit form preselects the saved market at spinner position 2.
		assertEquals(2, ((Spinner) view(R.id.market)).getSelectedItemPosition());
		type(R.id.name, "苏记工具");
		type(R.id.website, "www.example.com");
		// A real 40x30 PNG in a temp file serves as the picked picture.
		File png = File.createTempFile("shop", ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		click(R.id.store_pic);
		// Item 1 of the picture dialog starts a picker for a result; the result fed back carries
		// the file Uri.
		shadowOf(dialog()).clickOnItem(1);
		settle();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
		// After restart the type spinner must be filled again, with 4 entries, before submitting.
		restart();
		assertEquals(4, ((Spinner) view(R.id.type)).getCount());
		click(R.id.btnSubmit);
		answer(BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountCompanyFrag);
		assertEquals("苏记工具", text(R.id.name));
		assertEquals("www.example.com", text(R.id.website));
		// The upload is checked on the server: its thumb path starts with /upload/, and tapping
		// the picture opens the viewer at AppUrl.base plus that path.
		String pic = company().getJSONObject("pic").getString("thumb_url");
		assertTrue(pic, pic.startsWith("/upload/"));
		click(R.id.store_pic);
		assertEquals(Arrays.asList(AppUrl.base + pic), shadowOf(activity).getNextStartedActivity().getSerializableExtra("images"));

		// Leaving the app before the answer to the update comes.
		click(R.id.change_company);
		submitThenLeave();
		assertNull(dialog());
	}

	private ListView accounts() {
		return (ListView) view(R.id.list_view);
	}

	private void act(int row) {
		// Builds the row view through the adapter instead of finding it on screen, then confirms
		// the dialog its button opens.
		accounts().getAdapter().getView(row, null, accounts()).findViewById(R.id.btnAct).performClick();
		answer(BUTTON_POSITIVE);
	}

	private List<String> names(String key) {
		// Sorted so the check does not depend on the server's order.
		return company().getJSONArray(key).stream().map(u -> ((JSONObject) u).getString("username")).sorted().toList();
	}

	@Test
	public void addAnAccountDeactivateItAndActivateItAgain() {
		register(2, "sue");
		call("/store/update", "sue", PASSWORD, UserPagesTest.COMPANY);
		call("/account/add", "sue", PASSWORD, "username", "ann", "password", "x", "name", "安", "email", "ann@example.com");
		startAs("sue", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.acc_manage);
		// Row 0 is sue herself, and her own button opens no dialog.
		assertTrue(rows(accounts()).get(0).startsWith("sue名"));
		accounts().getAdapter().getView(0, null, accounts()).findViewById(R.id.btnAct).performClick();
		assertNull(dialog());
		click(R.id.assistance_add);
		assertTrue(top() instanceof AccountAddFrag);
		type(R.id.email, "tom@example.com");
		type(R.id.username, "tom");
		type(R.id.password, PASSWORD);
		type(R.id.confirmPassword, PASSWORD);
		type(R.id.name, "汤姆");
		type(R.id.tel, "12345678");
		click(R.id.btnRegister);
		pause(1000);
		assertEquals(s(R.string.reg_success), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		// Three accounts now, sue, ann and tom, and both numbers in the title read 3.
		assertEquals(3, accounts().getAdapter().getCount());
		assertEquals(s(R.string.accounts_manage_and_count, "3", "3"), text(R.id.page_title_1));

		// Row 2 is tom; deactivating him moves him to the server's unactiveUsers.
		act(2);
		assertEquals(s(R.string.unactive_success), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(Arrays.asList("tom"), names("unactiveUsers"));
		// The second title switches the list to the inactive accounts, where tom is row 0;
		// activating him brings all three back.
		click(R.id.page_title_2);
		assertEquals("汤姆", rows(accounts()).get(0).split(" ")[0]);
		act(0);
		assertEquals(s(R.string.active_success), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		assertEquals(Arrays.asList("ann", "sue", "tom"), names("users"));
		assertEquals(3, accounts().getAdapter().getCount());
	}

	@Test
	public void theRankLimitsTheActiveAccounts() {
		register(2, "sue");
		call("/store/update", "sue", PASSWORD, UserPagesTest.COMPANY);
		// tom is added and then passed to destroy_user, which leaves him inactive: the last check
		// finds exactly one inactive account.
		for (String u : new String[] { "tom", "ann", "ben" }) {
			JSONObject added = call("/account/add", "sue", PASSWORD, "username", u, "password", "x", "name", u, "email", u + "@example.com");
			if (u.equals("tom"))
				call("/company/destroy_user", "sue", PASSWORD, "userid", added.getJSONObject("result").getString("id"));
		}
		startAs("sue", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.acc_manage);
		// sue, ann and ben are active, and both numbers read 3.
		assertEquals(s(R.string.accounts_manage_and_count, "3", "3"), text(R.id.page_title_1));
		click(R.id.assistance_add);
		// Adding a fourth account is refused with user_limit.
		assertEquals(s(R.string.user_limit), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		click(R.id.page_title_2);
		// Activating tom would pass the limit too, so he stays the one inactive account.
		act(0);
		assertEquals(s(R.string.user_limit), shadowOf(dialog()).getMessage());
		assertEquals(1, names("unactiveUsers").size());
	}
}
