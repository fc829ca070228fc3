/*
 * Exercises a purchaser's company page and its edit form. openCompany logs in and goes through the
 * account page to the company page, and page reads the name, category and address rows that the
 * tests compare. The tests edit through the form, then stop the server to check failed loads and a
 * second submit. They also switch the category to personal to watch the company rows hide and the
 * company-name check return.
 */
package yd.enquiry.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import yd.enquiry.app.fragment.AccountPurchaserEditFrag;
import yd.enquiry.app.fragment.AccountPurchaserFrag;

/** A purchaser's company, and the personal (个人, id 11) purchaser who has none. */
public class PurchaserCompanyTest extends Harness {
	private List<String> page() {
		return Arrays.asList(text(R.id.name), text(R.id.category), text(R.id.address));
	}

	private void openCompany() {
		startAs("amy", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.my_company);
		assertTrue(top() instanceof AccountPurchaserFrag);
	}

	@Test
	public void viewAndEditThePurchasersCompany() {
		register(1, "amy");
		openCompany();
		assertEquals(Arrays.asList("amy公司", "企业", "广东广州"), page());
		assertEquals("--020-1", text(R.id.tel));

		click(R.id.btnChangeCompany);
		assertEquals("amy公司", text(R.id.company_name));
		type(R.id.company_name, "艾米贸易");
		// The page after submit shows the name typed before restart, so the form must keep it
		// across the restart.
		restart();
		assertEquals(4, ((Spinner) view(R.id.category)).getCount());
		select(R.id.category, "个体工商户");
		select(R.id.province, "浙江");
		select(R.id.city, "杭州");
		type(R.id.address, "西湖路8号");
		type(R.id.mobile, "13800000000");
		click(R.id.btnSubmit);
		answer(BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountPurchaserFrag);
		// The address row joins province, city and street with no separator between them.
		assertEquals(Arrays.asList("艾米贸易", "个体工商户", "浙江杭州西湖路8号"), page());
		assertEquals("13800000000", text(R.id.mobile));

		// A province whose cities fail to come, then leaving the app before the update's answer comes.
		click(R.id.btnChangeCompany);
		// With the server stopped, choosing a province cannot load its cities, and no dialog may
		// be left showing after the failure.
		server.stop();
		select(R.id.province, "广东");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		submitThenLeave();
		// After submitThenLeave, no dialog may appear for the update's late answer.
		assertNull(dialog());
	}

	@Test
	public void anUpdateWithoutTheFormsListsOrTheServerFailsAndMayBeSentAgain() {
		register(1, "amy");
		openCompany();
		server.stop();
		click(R.id.btnChangeCompany);
		type(R.id.company_name, "艾米贸易");
		click(R.id.btnSubmit);
		// A failed update shows the app's update_failed text; once that is confirmed, a second
		// submit opens a dialog again, so one failure does not block sending.
		assertEquals(activity.getString(R.string.update_failed), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		click(R.id.btnSubmit);
		assertNotNull(dialog());
	}

	@Test
	public void aPersonalPurchaserHasNoCompanyRowsAndNeedsNoCompanyName() {
		register(1, "amy");
		openCompany();
		click(R.id.btnChangeCompany);
		select(R.id.category, "个人");
		assertFalse(view(R.id.row_company).isShown());
		type(R.id.company_name, "");
		click(R.id.btnSubmit);
		answer(BUTTON_POSITIVE);
		// Personal with an empty company name is accepted: the name row shows the user's own name,
		// the tel row is gone, and the server stores store_id 0.
		assertEquals(Arrays.asList("amy名", "个人", "广东广州"), page());
		assertEquals(View.GONE, view(R.id.row_tel).getVisibility());
		assertEquals(0, call("/account/show", "amy", PASSWORD).getJSONObject("result").getLongValue("store_id"));

		click(R.id.btnChangeCompany);
		assertTrue(top() instanceof AccountPurchaserEditFrag);
		assertEquals("个人", ((Spinner) view(R.id.category)).getSelectedItem().toString());
		assertFalse(view(R.id.row_company).isShown());
		select(R.id.category, "企业");
		click(R.id.btnSubmit);
		// Switched back to enterprise, the empty company name is refused on the field itself, the
		// form stays on top and no dialog opens.
		assertTrue(top() instanceof AccountPurchaserEditFrag);
		assertEquals("请输入公司名称", String.valueOf(((EditText) view(R.id.company_name)).getError()));
		assertNull(dialog());
	}
}
