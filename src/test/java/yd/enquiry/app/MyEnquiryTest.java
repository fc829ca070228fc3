/*
 * Checks a buyer's own enquiry pages against the test server. Supplier accounts create quotes
 * through call, and then the app's list, sort spinner, edit, cancel and paged loading are driven.
 * The results are compared with what the server reports afterwards. quoters reads the company name
 * from every row of the list view's adapter, so the tests compare order and count, not layout.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import yd.enquiry.app.fragment.BaseFragment;
import yd.enquiry.app.fragment.MyEnquiryQtnFrag;

public class MyEnquiryTest extends Harness {
	/**
	 * Each row view is built fresh from the adapter with no recycled view, so rows are read
	 * whether or not they are on screen.
	 */
	List<String> quoters() {
		ListView l = list(R.id.list_view);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			names.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(R.id.company_name)).getText().toString());
		return names;
	}

	@Test
	public void listsOpensWithQuotesInEachOrderEditsAndCompletes() {
		register(1, "buyer");
		postEnquiry("buyer", "水泵");
		String id = call("/enquiry/list", "buyer", PASSWORD).getJSONArray("result").getJSONObject(0).getString("id");
		String[] prices = {"30", "10", "20"};
		for (int i = 0; i < 3; i++) {
			register(2, "s" + i);
			call("/store/update", "s" + i, PASSWORD, "name", "S" + i);
			call("/qtn/create", "s" + i, PASSWORD, "goods_id", id, "price", prices[i], "delivery_time", "3", "similarity", "80", "remarks", "");
		}
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_my_enquiry);
		assertTrue(rows(list(R.id.list_view)).get(1).contains("水泵"));
		row(list(R.id.list_view), 1);
		assertEquals("水泵", text(R.id.goods_name));
		// Quotes were created in the order S0, S1, S2 at prices 30, 10, 20. Index 0 is newest
		// first, 1 oldest first, 2 cheapest first (10, 20, 30) and 3 dearest first (30, 20, 10).
		// The index equals the spinner position it is checked against.
		List<List<String>> orders = Arrays.asList(Arrays.asList("S2", "S1", "S0"), Arrays.asList("S0", "S1", "S2"),
				Arrays.asList("S1", "S2", "S0"), Arrays.asList("S0", "S2", "S1"));
		assertEquals(orders.get(0), quoters());
		// Positions 1, 2, 3 and then 0 again, so a return to the first sort is checked as well as
		// leaving it.
		for (int p : new int[] {1, 2, 3, 0}) {
			((Spinner) view(R.id.sort)).setSelection(p);
			settle();
			assertEquals("order " + p, orders.get(p), quoters());
		}

		click(R.id.btnEdit);
		type(R.id.delivery_time, "9");
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("9天", text(R.id.delivery_time));

		click(R.id.btnCancel);
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Cancelling takes two confirmations and marks the enquiry expired; the quotes keep the
		// first order afterwards.
		assertEquals(activity.getString(R.string.expired), text(R.id.status));
		assertEquals(orders.get(0), quoters());
		// The server must hold the edited delivery time of 9, a market list of exactly [1], and
		// is_expired set to 1.
		JSONObject e = call("/enquiry/show", "buyer", PASSWORD, "id", id).getJSONObject("result").getJSONObject("enquiry");
		assertEquals(9, e.getIntValue("delivery_time"));
		assertEquals("[1]", e.getJSONArray("market_ids").toString());
		assertEquals(1, e.getIntValue("is_expired"));

		// The quotes screen sorts by price; "up" asked while the "down" load is out is the order shown.
		((BaseFragment) top()).show(MyEnquiryQtnFrag.newInstance(activity, Long.parseLong(id)));
		settle();
		view(R.id.sort_down).performClick();
		view(R.id.sort_up).performClick();
		settle();
		// Expected rows are S0, S2, S1, the quotes at 30, 20 and 10.
		assertEquals(orders.get(3), quoters());
	}

	@Test
	public void anEnquiryWithoutQuotesShowsItsEditAtOnce() {
		register(1, "buyer");
		postEnquiry("buyer", "水泵");
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_my_enquiry);
		row(list(R.id.list_view), 1);
		click(R.id.btnEdit);
		type(R.id.delivery_time, "9");
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("9天", text(R.id.delivery_time));
	}

	/** Eleven quotes: the bottom reached twice before the second page comes asks for it once. */
	@Test
	public void theBottomReachedTwiceLoadsTheNextPageOnce() {
		register(1, "buyer");
		postEnquiry("buyer", "水泵");
		String id = call("/enquiry/list", "buyer", PASSWORD).getJSONArray("result").getJSONObject(0).getString("id");
		// Eleven quotes at prices 10 to 20; the assertion after opening shows ten arrive first, so
		// the second page holds one.
		for (int i = 0; i < 11; i++) {
			register(2, "s" + i);
			call("/store/update", "s" + i, PASSWORD, "name", "S" + i);
			call("/qtn/create", "s" + i, PASSWORD, "goods_id", id, "price", "" + (10 + i), "delivery_time", "3", "similarity", "80", "remarks", "");
		}
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_my_enquiry);
		row(list(R.id.list_view), 1);
		assertEquals(10, quoters().size());
		ScrollView sv = (ScrollView) top().getView();
		// The scroll limit is the content's bottom minus the viewport height. Moving one pixel up
		// and back reaches that bottom a second time before settle lets any load finish.
		int bottom = sv.getChildAt(0).getBottom() - sv.getHeight();
		sv.scrollTo(0, bottom);
		sv.scrollTo(0, bottom - 1);
		sv.scrollTo(0, bottom);
		settle();
		assertEquals(11, quoters().size());
	}
}
