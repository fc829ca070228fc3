/*
 * Drives a supplier's quote on a purchaser's enquiry. enquiryAndSupplier sets up both accounts and
 * the enquiry over HTTP. The supplier then opens the enquiry from the home list, quotes, edits
 * once, is refused a second edit, and finds the quote in the history. The other tests cover a
 * submit after the server stops, a history request refused after a password change, and an enquiry
 * already completed.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import yd.enquiry.app.fragment.EnquiryQtnPostFrag;

public class EnquiryQuoteTest extends Harness {
	String goodsId;

	/** A purchaser's enquiry, and a supplier with a company; returns the goods id. */
	String enquiryAndSupplier() {
		register(1, "buyer");
		postEnquiry("buyer", "钢管");
		register(2, "supp");
		call("/store/update", "supp", PASSWORD, "name", "钢材行");
		// The returned id is that of the first entry in the purchaser's enquiry list, read
		// straight from the server.
		return call("/enquiry/list", "buyer", PASSWORD).getJSONArray("result").getJSONObject(0).getString("id");
	}

	@Test
	public void supplierQuotesChangesTheQuoteOnceAndFindsItInTheHistory() {
		String id = enquiryAndSupplier();
		startAs("supp", PASSWORD);
		// Row 1 of the home list, counted as the list itself counts, is the posted enquiry.
		row(list(R.id.list_view), 1);
		click(R.id.btnQtn);
		type(R.id.price, "12.5");
		type(R.id.delivery_time, "3");
		type(R.id.remarks, "现货");
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.qtn_success), toast());
		assertEquals(activity.getString(R.string.already_quote), text(R.id.btnQtn));

		click(R.id.btnQtn);
		assertEquals("12.5", text(R.id.price));
		assertEquals(activity.getString(R.string.update_qtn), text(R.id.btnSubmit));
		type(R.id.price, "11");
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		JSONObject q = call("/goods/show", "supp", PASSWORD, "id", id).getJSONObject("result").getJSONObject("goods").getJSONObject("qtn");
		// The server holds the new price 11 and still the remarks typed for the first quote.
		assertEquals(11, q.getDoubleValue("price"), 0);
		assertEquals("现货", q.getString("remarks"));

		click(R.id.btnQtn);
		// After one change the quote button gives the edit-count message instead of opening the
		// form.
		assertEquals(activity.getString(R.string.edit_count_exceeded), toast());

		drawer(R.string.slide_my_qtn);
		String row = rows(list(R.id.list_view)).get(1);
		// The history shows the price with two decimals after the currency sign, so 11 appears as
		// the sign followed by 11.00.
		assertTrue(row, row.contains("钢管") && row.contains(activity.getString(R.string.dollar_sign) + "11.00"));
	}

	@Test
	public void aFormWhoseGoodsFailedToLoadIsSubmittedWithoutACrash() {
		enquiryAndSupplier();
		startAs("supp", PASSWORD);
		row(list(R.id.list_view), 1);
		// The server is stopped after the enquiry has opened, so the form's own requests fail.
		// Submitting must then leave the form on top with no dialog still showing.
		server.stop();
		click(R.id.btnQtn);
		type(R.id.price, "12.5");
		type(R.id.delivery_time, "3");
		type(R.id.remarks, "现货");
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(top() instanceof EnquiryQtnPostFrag);
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing));
	}

	@Test
	public void theHistoryStopsLoadingWhenTheServerRefusesIt() {
		register(2, "supp");
		startAs("supp", PASSWORD);
		// The password is changed on the server after login, so the saved login no longer matches
		// and the history request is refused. The loading view must then be hidden.
		call("/account/change_pw", "supp", PASSWORD, "newpassword", "other1");
		drawer(R.string.slide_my_qtn);
		assertEquals(View.GONE, view(R.id.loading).getVisibility());
	}

	@Test
	public void anExpiredEnquiryTakesNoQuote() {
		// The purchaser completes the enquiry before the supplier starts, so the quote button
		// gives the expired message.
		call("/enquiry/complete", "buyer", PASSWORD, "id", enquiryAndSupplier());
		startAs("supp", PASSWORD);
		row(list(R.id.list_view), 1);
		click(R.id.btnQtn);
		assertEquals(activity.getString(R.string.enquiry_expired), toast());
	}
}
