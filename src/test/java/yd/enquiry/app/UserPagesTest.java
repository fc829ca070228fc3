/*
 * Walks the pages one user sees of another. It covers a purchaser's page with its favour and block
 * buttons, the favourites and blacklist lists with their delete buttons, and the supplier and
 * driver pages opened from favourites. Setup goes straight to the server through call, using
 * COMPANY for a supplier's company and car updates for the driver. The last parts stop the server,
 * tap the buttons of a page whose load failed, and require the page to stay in place with no
 * dialog.
 */
package yd.enquiry.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import yd.enquiry.app.fragment.SupplierContactFrag;
import yd.enquiry.app.fragment.SupplierDetailFrag;

/** Favourites, the blacklist, and the pages of a purchaser, a supplier and a driver. */
public class UserPagesTest extends Harness {
	/** Gives a supplier a company, as the company form would. */
	static String[] COMPANY = { "name", "苏记五金", "type", "1", "category", "1", "market", "2", "country", "1", "address", "人民路1号",
			"user_name", "苏", "user_gender", "F", "tel", "12345678", "user_mobile", "", "user_qq", "", "website", "", "desc", "专营扳手" };

	private String s(int id) {
		return activity.getString(id);
	}

	/** Clicks a button inside row i of a list that has a header row. */
	private void clickInRow(ListView list, int i, int button) {
		// Position i + 1 skips the header at 0. The row is built fresh from the adapter rather
		// than found on screen, and settle lets the click's results arrive.
		list.getAdapter().getView(i + 1, null, list).findViewById(button).performClick();
		settle();
	}

	private void back() {
		activity.onBackPressed();
		settle();
	}

	@Test
	public void favourAndBlockFromAPurchasersPageThenRemoveThemFromTheLists() {
		register(1, "amy");
		register(2, "sue");
		call("/store/update", "sue", PASSWORD, COMPANY);
		postEnquiry("amy", "扳手");
		String goods = call("/enquiry/list", null, null).getJSONArray("result").getJSONObject(0).getString("id");
		call("/qtn/create", "sue", PASSWORD, "goods_id", goods, "price", "9.5", "delivery_time", "3", "remarks", "");
		startAs("sue", PASSWORD);
		row(list(R.id.list_view), 1);
		click(R.id.info_row);
		click(R.id.addFavorList);
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.cancel_favor), text(R.id.addFavorList));
		click(R.id.addBlackList);
		assertEquals(s(R.string.blacklist_comfirm), shadowOf(dialog()).getMessage());
		// Blocking needs two confirmations. Afterwards the button reads cancelblock and the
		// blocked mark is visible.
		answer(BUTTON_POSITIVE);
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.cancelblock), text(R.id.addBlackList));
		assertEquals(View.VISIBLE, view(R.id.blocked).getVisibility());

		drawer(R.string.slide_my_favor);
		// Rows are the empty header, one entry and the empty footer; the entry reads name, company
		// and the delete label.
		assertEquals(Arrays.asList("", "amy名 amy公司 删除", ""), rows(list(R.id.list_view)));
		clickInRow(list(R.id.list_view), 0, R.id.delete_user);
		answer(BUTTON_POSITIVE);
		assertEquals(s(R.string.remove_success), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		// After the delete only the header and footer remain, a count of 2, and the empty view
		// shows.
		assertEquals(2, list(R.id.list_view).getAdapter().getCount());
		assertTrue(view(R.id.list_empty).isShown());
		assertTrue(call("/favourites/list", "sue", PASSWORD).getJSONArray("result").isEmpty());

		drawer(R.string.slide_my_account);
		click(R.id.my_blacklist);
		assertEquals(Arrays.asList("", "amy名 amy公司 删除", ""), rows(list(R.id.list_view)));
		clickInRow(list(R.id.list_view), 0, R.id.delete_user);
		answer(BUTTON_POSITIVE);
		answer(BUTTON_POSITIVE);
		assertTrue(call("/blacklist/list", "sue", PASSWORD).getJSONArray("result").isEmpty());
	}

	@Test
	public void aPurchasersASuppliersAndADriversPage() {
		// Identities 1, 2 and 3 go to bob, sue and dan; index 0 of the name array is never used.
		for (int i = 1; i <= 3; i++)
			register(i, new String[] { "", "bob", "sue", "dan" }[i]);
		register(1, "amy");
		call("/store/update", "sue", PASSWORD, COMPANY);
		call("/car/update", "dan", PASSWORD, "UserCar[car_type_id]", "2", "UserCar[load]", "5", "UserCar[car_plate_id]", "1",
				"UserCar[letter]", "B", "UserCar[car_plate]", "12345");
		// All three are favoured in this order, so favourites rows 1, 2 and 3 are bob, sue and
		// dan.
		for (String u : new String[] { "bob", "sue", "dan" })
			call("/favourites/create", "amy", PASSWORD, "user_id", "" + id(u), "store_id", "0");
		startAs("amy", PASSWORD);
		drawer(R.string.slide_my_favor);
		ListView favours = list(R.id.list_view);
		// The driver's row shows the car type where the others show a company.
		assertEquals(Arrays.asList("", "bob名 bob公司 删除", "sue名 苏记五金 删除", "dan名 厢式货车 删除", ""), rows(favours));

		row(favours, 1);
		// textsOf reads the page field by field in the order of the ids given.
		assertEquals(Arrays.asList("bob名" + s(R.string.radio_sex_m), "普通会员", "bob公司", "企业", "广东广州", "已认证"),
				textsOf(R.id.user_name, R.id.rank, R.id.company, R.id.category, R.id.region, R.id.auth_rank));
		back();
		row(list(R.id.list_view), 2);
		// Tel 12345678 reads "--12345678" and the empty website reads "--"; the favour button
		// offers cancel_favor because sue is already favoured.
		assertEquals(Arrays.asList("sue名" + s(R.string.radio_sex_m), "苏记五金", "中国", "生产厂家", "五金工具", "苏" + s(R.string.radio_sex_f),
				"--12345678", "--", "专营扳手", s(R.string.cancel_favor)), textsOf(R.id.username, R.id.com_name, R.id.com_country, R.id.com_type,
						R.id.com_industry, R.id.com_user_name, R.id.com_tel, R.id.com_website, R.id.com_desc, R.id.btnAddFavor));
		back();
		row(list(R.id.list_view), 3);
		// Plate id 1 with letter B and number 12345 reads "粤B 12345"; the button offers
		// add_blacklist since the driver is not blocked.
		assertEquals(Arrays.asList("dan名" + s(R.string.radio_sex_m), "厢式货车", "5", "粤B 12345", "华南", s(R.string.add_blacklist)),
				textsOf(R.id.username, R.id.car_type, R.id.load, R.id.car_plate, R.id.from, R.id.btnAddBlackList));

		// The driver's page again, but its load fails: the photos and buttons then do nothing.
		back();
		// With the server stopped the driver page's load fails; tapping the photo, favour and
		// blacklist must keep the driver_info title with no dialog.
		server.stop();
		row(list(R.id.list_view), 3);
		for (int button : new int[] { R.id.driver_img, R.id.btnAddFavor, R.id.btnAddBlackList })
			click(button);
		assertEquals(s(R.string.driver_info), title());
		assertEquals(null, dialog());
	}

	@Test
	public void theSupplierPagesTakeTapsAfterTheirLoadFailed() {
		register(1, "amy");
		register(2, "sue");
		long sue = id("sue");
		call("/favourites/create", "amy", PASSWORD, "user_id", "" + sue, "store_id", "0");
		startAs("amy", PASSWORD);
		drawer(R.string.slide_my_favor);
		// Stopping the server before sue's page opens makes its load fail. Taps on favour and
		// blacklist, and then on the contact page's email, mobile and tel, must leave each page on
		// top.
		server.stop();
		row(list(R.id.list_view), 1);
		click(R.id.btnAddFavor);
		click(R.id.btnAddBlackList);
		assertTrue(top() instanceof SupplierDetailFrag);
		activity.show(SupplierContactFrag.newInstance(activity, sue));
		settle();
		for (int v : new int[] { R.id.email, R.id.mobile, R.id.tel })
			click(v);
		assertTrue(top() instanceof SupplierContactFrag);
	}

	private long id(String username) {
		// Looks the id up on the server, so setup needs nothing from register's answer.
		return call("/account/show", username, PASSWORD).getJSONObject("result").getLongValue("id");
	}

	private List<String> textsOf(int... ids) {
		// Collects each view's text in argument order, so a whole page is checked in one
		// comparison.
		String[] t = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			t[i] = text(ids[i]);
		return Arrays.asList(t);
	}
}
