/*
 * Tests the delivery screens against the test server, with shippers, suppliers and drivers
 * registered as identities 1, 2 and 3. Deliveries, cars and quotes are seeded straight through the
 * API by delivery(), car() and quote(). The screens are then driven and read with rowOf(), open(),
 * selected(), message() and error(), and the outcomes are checked again through API calls. The
 * tests cover browsing by car type and region, posting, quoting, editing and cancelling, the form
 * checks when fields are missing or the spinner lists fail to load, and how expired and cancelled
 * deliveries show.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import yd.enquiry.app.fragment.AccountCompanyEditFrag;
import yd.enquiry.app.fragment.AccountDriverEditFrag;
import yd.enquiry.app.fragment.DeliveryDetailFrag;
import yd.enquiry.app.fragment.DeliveryEditFrag;
import yd.enquiry.app.fragment.MyDeliveryDetailFrag;
import yd.enquiry.server.EnquiryServer;

/** Deliveries browsed, posted, edited, cancelled and quoted on; the form checks and the expired and cancelled branches. */
public class DeliveryTest extends Harness {
	/**
	 * SOON lies three days ahead, so those deliveries stay open; PAST is a fixed date already
	 * gone, which gives expired ones.
	 */
	static final String SOON = LocalDate.now().plusDays(3).toString(), PAST = "2020-01-02";
	static final int OK = DialogInterface.BUTTON_POSITIVE;

	/** Posts a delivery as the user given, leaving at 08:30 on the date given. */
	private JSONObject delivery(String user, int type, int region, String from, String date) {
		// Returns the created delivery's result object, whose id and created_at the tests read
		// later.
		return call("/delivery/create", user, PASSWORD, "Delivery[car_type_id]", "" + type, "Delivery[car_region_id]", "" + region,
				"Delivery[goods_weight]", "2吨", "Delivery[start_date]", date, "Delivery[start_hour]", "8", "Delivery[start_min]", "30",
				"Delivery[delivery_from]", from, "Delivery[delivery_to]", "上海").getJSONObject("result");
	}

	private void car(String driver) {
		// Gives the driver a car; without one, quoting ends in no_driver_info_registered.
		call("/car/update", driver, PASSWORD, "UserCar[car_type_id]", "1", "UserCar[load]", "5", "UserCar[car_plate_id]", "1",
				"UserCar[letter]", "A", "UserCar[car_plate]", "12345");
	}

	private void quote(String driver, long delivery, String price) {
		call("/delivery/quote", driver, PASSWORD, "DeliveryQtn[delivery_id]", "" + delivery, "DeliveryQtn[price]", price);
	}

	private String selected(int spinner) {
		return String.valueOf(((Spinner) view(spinner)).getSelectedItem());
	}

	/** The row of the list on top that shows the text given, -1 if none. */
	private int rowOf(String s) {
		// Matches by substring, so a place name finds its row whatever else the row shows;
		// matching rows start at 1, hence the checks against > 0.
		List<String> r = rows(list(R.id.list_view));
		for (int i = 0; i < r.size(); i++)
			if (r.get(i).contains(s))
				return i;
		return -1;
	}

	private void open(String s) {
		row(list(R.id.list_view), rowOf(s));
	}

	private String message() {
		return String.valueOf(shadowOf(dialog()).getMessage());
	}

	private String error(int field) {
		return String.valueOf(((EditText) view(field)).getError());
	}

	private String str(int id) {
		return activity.getString(id);
	}

	@Test
	public void browseByCarTypeAndRegionAndOpenOne() {
		register(1, "ship");
		delivery("ship", 1, 1, "广州", SOON);
		delivery("ship", 2, 2, "杭州", SOON);
		start();
		drawer(R.string.slide_new_delivery);
		assertTrue(rowOf("广州") > 0 && rowOf("杭州") > 0);
		Spinner type = view(R.id.car_type);
		// Two picks in quick succession: the first one's page is still on its way at the second.
		type.getOnItemSelectedListener().onItemSelected(type, null, 1, 1);
		type.getOnItemSelectedListener().onItemSelected(type, null, 2, 2);
		settle();
		// Only the second pick, type 2, may decide the rows.
		assertTrue(rowOf("杭州") > 0 && rowOf("广州") < 0);
		select(R.id.car_type, 2);
		// Position 2 of the type spinner is 厢式货车, the type of the 杭州 delivery.
		assertEquals("厢式货车", selected(R.id.car_type));
		assertTrue(rowOf("杭州") > 0 && rowOf("广州") < 0);
		select(R.id.car_type, 0);
		// All types with region position 1 leaves only the 广州 one.
		select(R.id.car_region, 1);
		assertTrue(rowOf("广州") > 0 && rowOf("杭州") < 0);
		open("广州");
		assertTrue(top() instanceof DeliveryDetailFrag);
		click(R.id.btnQtn);
		// A shipper tapping quote gets func_only_for_driver and stays on the detail.
		assertEquals(str(R.string.func_only_for_driver), toast());
		assertEquals("广州", text(R.id.delivery_form));
		// Region 1 and type 1 show as 华南 - 小型货车, and the start as the date plus 08:30.
		assertEquals("华南 - 小型货车", text(R.id.car_type));
		assertEquals(SOON + " 08:30", text(R.id.start_time));
		assertEquals("ship名" + str(R.string.radio_sex_m), text(R.id.user_name));
	}

	@Test
	public void postOpenWithQuotesEditAndCancelADelivery() throws Exception {
		register(1, "ship");
		// Two drivers with cars, so both can quote.
		for (String d : new String[]{"d1", "d2"}) {
			register(3, d);
			car(d);
		}
		startAs("ship", PASSWORD);
		drawer(R.string.slide_add_delivery);
		select(R.id.car_type, 1);
		select(R.id.car_region, 1);
		type(R.id.delivery_from, "广州");
		type(R.id.delivery_to, "杭州");
		type(R.id.start_date, SOON);
		type(R.id.goods_weight, "3吨");
		// The form's position-1 picks come back as 华东 - 厢式货车, and hour position 9 with minute
		// position 2 as 09:30.
		select(R.id.start_hour, 9);
		select(R.id.start_min, 2);
		click(R.id.btnSubmit);
		assertEquals("货运发布成功", message());
		answer(OK);
		// The new id is read from the server's list for the logged-in user, as its first entry.
		long id = call("/delivery/list", "ship", PASSWORD, "user_id", "" + activity.app().user().getId())
				.getJSONArray("result").getJSONObject(0).getLongValue("id");
		quote("d1", id, "300");
		quote("d2", id, "200");

		drawer(R.string.slide_my_delivery);
		// The dumped rows serve as assertion message, showing what was listed if the two-quote row
		// is missing.
		assertTrue(rows(list(R.id.list_view)).toString(), rowOf("2条报价") > 0);
		open("广州");
		assertTrue(top() instanceof MyDeliveryDetailFrag);
		assertEquals("华东 - 厢式货车", text(R.id.car_type));
		assertEquals(SOON + " 09:30", text(R.id.start_time));
		assertEquals(str(R.string.accepting_qtn), text(R.id.status));
		ListView qtns = (ListView) view(R.id.list_view);
		// Quotes show cheapest first; sort position 3 puts the 300 one first.
		assertEquals("[d2名 小型货车 ￥200.0, d1名 小型货车 ￥300.0]", rows(qtns).toString());
		select(R.id.sort, 3);
		assertEquals("[d1名 小型货车 ￥300.0, d2名 小型货车 ￥200.0]", rows(qtns).toString());

		// The server now lists the car types and regions in another order than by id.
		Field seed = EnquiryServer.class.getDeclaredField("seed");
		seed.setAccessible(true);
		// Rotating by -1 moves the first entry to the end, so the edit form must choose its
		// selections by id: filling them by position would show other names.
		Collections.rotate(((JSONObject) seed.get(server)).getJSONArray("car_types"), -1);
		Collections.rotate(((JSONObject) seed.get(server)).getJSONArray("car_regions"), -1);
		click(R.id.btnEdit);
		assertTrue(top() instanceof DeliveryEditFrag);
		assertEquals("厢式货车", selected(R.id.car_type));
		assertEquals("华东", selected(R.id.car_region));
		assertEquals("9", selected(R.id.start_hour));
		assertEquals("30", selected(R.id.start_min));
		type(R.id.goods_weight, "4吨");
		click(R.id.btnSubmit);
		assertEquals("货运修改成功", message());
		answer(OK);
		// Success returns to the owner's detail with the new weight.
		assertTrue(top() instanceof MyDeliveryDetailFrag);
		assertEquals("4吨", text(R.id.goods_weight));

		// Cancelling asks first, then reports; afterwards the status reads cancelled, the quotes
		// keep the chosen sort, and the server marks is_cancel 1.
		click(R.id.btnCancel);
		assertEquals(str(R.string.confirm_cancel_delivery), message());
		answer(OK);
		assertEquals("货运已取消", message());
		answer(OK);
		assertEquals(str(R.string.cancelled), text(R.id.status));
		assertEquals("[d1名 小型货车 ￥300.0, d2名 小型货车 ￥200.0]", rows(qtns).toString());
		// Read with null credentials, without logging in.
		assertEquals(1, call("/delivery/show", null, null, "id", "" + id).getJSONObject("result").getIntValue("is_cancel"));
	}

	@Test
	public void aDriverWithNoCarIsSentToFillItIn() {
		register(1, "ship");
		register(3, "dan");
		delivery("ship", 1, 1, "广州", SOON);
		startAs("dan", PASSWORD);
		drawer(R.string.slide_new_delivery);
		open("广州");
		click(R.id.btnQtn);
		type(R.id.price, "250");
		click(R.id.btn_submit);
		// dan has no car, so the dialog's OK leads to the driver edit form.
		assertEquals(str(R.string.no_driver_info_registered), message());
		answer(OK);
		assertTrue(top() instanceof AccountDriverEditFrag);
	}

	@Test
	public void aDriverQuotesChangesTheQuoteAndFindsItInTheHistory() {
		register(1, "ship");
		register(3, "dan");
		car("dan");
		delivery("ship", 1, 1, "广州", SOON);
		startAs("dan", PASSWORD);
		drawer(R.string.slide_new_delivery);
		open("广州");
		click(R.id.btnQtn);
		// A price of 0 is refused with qtn_failed.
		type(R.id.price, "0");
		click(R.id.btn_submit);
		assertEquals(str(R.string.qtn_failed), toast());
		type(R.id.price, "250");
		click(R.id.btn_submit);
		assertEquals(str(R.string.qtn_success), toast());
		assertTrue(top() instanceof DeliveryDetailFrag);
		// The quote button then shows the price, and reopening the form prefills it.
		assertEquals("￥250.0", text(R.id.btnQtn));
		click(R.id.btnQtn);
		assertEquals("250.0", text(R.id.price));
		type(R.id.price, "240");
		click(R.id.btn_submit);
		assertEquals("￥240.0", text(R.id.btnQtn));
		click(R.id.btnQtn);
		// After one change, any further edit is refused with edit_count_exceeded.
		assertEquals(str(R.string.edit_count_exceeded), toast());

		drawer(R.string.slide_my_qtn);
		// My quotes lists the delivery with the changed price.
		assertTrue(rows(list(R.id.list_view)).toString(), rowOf("￥240.0") > 0);
		open("广州");
		assertEquals("￥240.0", text(R.id.btnQtn));
	}

	@Test
	public void theDeliveryFormsCheckTheirFields() {
		register(2, "sup");
		startAs("sup", PASSWORD);
		drawer(R.string.slide_add_delivery);
		// A supplier with no company can't post; OK opens the company edit form.
		assertEquals(str(R.string.no_company_registered), message());
		answer(OK);
		assertTrue(top() instanceof AccountCompanyEditFrag);

		register(1, "ship");
		delivery("ship", 1, 1, "广州", SOON);
		startAs("ship", PASSWORD);
		drawer(R.string.slide_add_delivery);
		// Empty submits stop at the first missing field: start date first, then weight.
		click(R.id.btnSubmit);
		assertEquals("请输入出发时间", error(R.id.start_date));
		type(R.id.start_date, SOON);
		click(R.id.btnSubmit);
		assertEquals("请输入货物重量", error(R.id.goods_weight));

		drawer(R.string.slide_my_delivery);
		open("广州");
		click(R.id.btnEdit);
		type(R.id.delivery_to, "");
		click(R.id.btnSubmit);
		assertEquals("请输入终点", error(R.id.delivery_to));
		type(R.id.delivery_to, "上海");
		// Position 0 of either spinner counts as no choice and gives a toast.
		select(R.id.car_type, 0);
		click(R.id.btnSubmit);
		assertEquals(str(R.string.please_select_car_type), toast());
		select(R.id.car_type, 1);
		select(R.id.car_region, 0);
		click(R.id.btnSubmit);
		assertEquals(str(R.string.please_select_car_region), toast());
		// None of the refused submits reached the server: there is still one delivery, at 2吨.
		assertEquals(1, call("/delivery/list", null, null).getJSONArray("result").size());
		assertEquals("2吨", call("/delivery/list", null, null).getJSONArray("result").getJSONObject(0).getString("goods_weight"));

		// The forms' lists fail to load: a filled form is then not sent.
		server.stop();
		// With the server down, the edit form opens without its lists, so every filled submit is
		// refused with please_select_car_type; the new-delivery form behaves the same.
		activity.onBackPressed();
		settle();
		click(R.id.btnEdit);
		type(R.id.delivery_from, "广州");
		type(R.id.delivery_to, "上海");
		type(R.id.start_date, SOON);
		type(R.id.goods_weight, "3吨");
		click(R.id.btnSubmit);
		assertEquals(str(R.string.please_select_car_type), toast());
		drawer(R.string.slide_add_delivery);
		type(R.id.start_date, SOON);
		type(R.id.goods_weight, "3吨");
		click(R.id.btnSubmit);
		assertEquals(str(R.string.please_select_car_type), toast());
	}

	@Test
	public void expiredAndCancelledDeliveriesInTheScreens() {
		register(1, "ship");
		register(3, "dan");
		car("dan");
		// Three more deliveries: old starts in the past, gone gets cancelled, and late gets dan's
		// quote before its date is moved into the past.
		JSONObject old = delivery("ship", 1, 1, "旧港", PAST);
		long gone = delivery("ship", 1, 1, "废港", SOON).getLongValue("id");
		long late = delivery("ship", 1, 1, "迟港", SOON).getLongValue("id");
		quote("dan", late, "100");
		call("/delivery/cancel", "ship", PASSWORD, "id", "" + gone);
		call("/delivery/update", "ship", PASSWORD, "id", "" + late, "Delivery[car_type_id]", "1", "Delivery[car_region_id]", "1",
				"Delivery[goods_weight]", "2吨", "Delivery[start_date]", PAST, "Delivery[start_hour]", "8", "Delivery[start_min]", "30",
				"Delivery[delivery_from]", "迟港", "Delivery[delivery_to]", "上海");

		startAs("dan", PASSWORD);
		drawer(R.string.slide_new_delivery);
		// Cancelled deliveries are left out of the public list.
		assertTrue(rowOf("废港") < 0);
		String row = rows(list(R.id.list_view)).get(rowOf("旧港"));
		// An expired row shows its creation time and 已截止 instead of the start date.
		assertTrue(row, row.contains(old.getString("created_at")) && row.contains("已截止") && !row.contains(PAST));
		open("旧港");
		// The quote button reads expired, and tapping it keeps the detail on top.
		assertEquals(str(R.string.expired), text(R.id.btnQtn));
		click(R.id.btnQtn);
		assertTrue(top() instanceof DeliveryDetailFrag);
		drawer(R.string.slide_my_qtn);
		row = rows(list(R.id.list_view)).get(rowOf("迟港"));
		// late, quoted before its date moved back, shows 已截止 in dan's quotes, again without the
		// date.
		assertTrue(row, row.contains("已截止") && !row.contains(PAST));

		startAs("ship", PASSWORD);
		drawer(R.string.slide_my_delivery);
		// The owner still sees both, marked cancelled and expired.
		assertTrue(rows(list(R.id.list_view)).get(rowOf("废港")).contains(str(R.string.cancelled)));
		assertTrue(rows(list(R.id.list_view)).get(rowOf("旧港")).contains(str(R.string.expired)));
		open("旧港");
		assertEquals(str(R.string.expired), text(R.id.status));
		// An expired delivery's cancel button opens no dialog.
		click(R.id.btnCancel);
		assertNull(dialog());
	}
}
