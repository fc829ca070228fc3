/*
 * Tests the enquiry list and search screens end to end against the test server. Enquiries are
 * seeded either through postEnquiry or through post, which sends a hand-built multipart form with
 * basic authentication straight to /enquiry/create. The tests then change spinners, open rows,
 * scroll and search, and read the list back through goods(), which keeps the first word of every
 * non-empty row. They cover filter resets, page answers that arrive late, paging up to an empty
 * page, search history and the photo viewer.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;

import yd.enquiry.app.fragment.EnquiryDetailFrag;
import yd.enquiry.app.fragment.SearchFrag;
import yd.enquiry.app.global.AppUrl;
import yd.enquiry.app.utils.MD5;

public class BrowseEnquiriesTest extends Harness {
	/**
	 * Three arbitrary bytes: the test only compares them byte for byte after download, so they
	 * need not form a real image.
	 */
	static final byte[] PHOTO = { 1, 2, 3 };

	@Test
	public void filterSortOpenAndPhotosFullScreen() throws Exception {
		register(1, "buyer");
		post("扳手", 1, 1, 30, null);
		post("硫酸", 2, 3, 7, PHOTO);
		post("钳子", 1, 2, 3, null);
		start();
		// Only category 1 shows at first, newest first: 钳子 then 扳手; 硫酸 is in category 2.
		assertEquals(Arrays.asList("钳子", "扳手"), goods());
		select(R.id.sort, 1);
		assertEquals(Arrays.asList("扳手", "钳子"), goods());
		// Market position 2 leaves only 钳子, posted to market 2.
		select(R.id.market, 2);
		assertEquals(Arrays.asList("钳子"), goods());
		// Changing category resets the market to all markets, so 硫酸, posted to market 3, shows.
		select(R.id.category, 1);
		assertEquals(activity.getString(R.string.all_market), ((Spinner) view(R.id.market)).getSelectedItem().toString());
		assertEquals(Arrays.asList("硫酸"), goods());

		// Row 0 is empty (goods() drops such rows), so the single enquiry sits at row 1.
		row(list(R.id.list_view), 1);
		assertTrue(top() instanceof EnquiryDetailFrag);
		assertEquals("硫酸", text(R.id.goods_name));
		assertEquals(activity.getString(R.string.desc) + ": 送货上门", text(R.id.desc));
		assertEquals("规格", text(R.id.goods_desc));
		ViewPager pager = view(R.id.pager);
		pager.findViewById(R.id.photo_thumb).performClick();
		// The thumb starts the photo viewer with the photo URLs in the images extra; the first URL
		// must serve PHOTO unchanged.
		Intent photos = shadowOf(activity).getNextStartedActivity();
		List<String> urls = photos.getStringArrayListExtra("images");
		assertArrayEquals(PHOTO, new URL(urls.get(0)).openStream().readAllBytes());
		// Building the viewer from that same Intent must give a pager of exactly one page.
		ViewGroup full = (ViewGroup) Robolectric.buildActivity(GoodsImageViewActivity.class, photos).setup().get().findViewById(android.R.id.content);
		assertEquals(1, ((ViewPager) full.getChildAt(0)).getAdapter().getCount());
	}

	@Test
	public void aSearchListsTheMatchingEnquiriesByCategoryAndIsKeptInTheHistory() throws Exception {
		register(1, "buyer");
		postEnquiry("buyer", "螺丝刀");
		postEnquiry("buyer", "扳手");
		post("螺丝帽", 2, 3, 7, null);
		start();
		search();
		type(R.id.search_text, "螺丝");
		((EditText) view(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_GO);
		settle();
		assertEquals(activity.getString(R.string.title_enquiry_search), title());
		// The search keeps the list's first category, so 螺丝帽 in category 2 is hidden, and 扳手
		// doesn't match.
		assertEquals(Arrays.asList("螺丝刀"), goods());
		select(R.id.category, 1);
		assertEquals(activity.getString(R.string.all_market), ((Spinner) view(R.id.market)).getSelectedItem().toString());
		assertEquals(Arrays.asList("螺丝帽"), goods());

		// Two backs leave the results and the search screen; reopening search lists the earlier
		// query as history, and tapping it runs the query again.
		activity.onBackPressed();
		activity.onBackPressed();
		settle();
		search();
		assertEquals(Arrays.asList("螺丝"), rows(list(R.id.list_view)));
		row(list(R.id.list_view), 0);
		assertEquals(Arrays.asList("螺丝刀"), goods());
	}

	@Test
	public void filtersChangedWhileAPageLoadsShowTheLastFiltersOnBothLists() throws Exception {
		register(1, "buyer");
		post("螺丝A", 1, 1, 30, null);
		post("螺丝B", 1, 1, 3, null);
		post("螺丝C", 1, 2, 7, null);
		start();
		assertEquals(Arrays.asList("螺丝C", "螺丝B", "螺丝A"), goods());
		// Market 1 and the second sort, both picked before the first page returns, must leave only
		// A and B in the second sort's order; C is in market 2.
		marketAndSortAtOnce();
		assertEquals(Arrays.asList("螺丝A", "螺丝B"), goods());

		search();
		type(R.id.search_text, "螺丝");
		((EditText) view(R.id.search_text)).onEditorAction(EditorInfo.IME_ACTION_GO);
		settle();
		// The search results list must end up the same way.
		assertEquals(Arrays.asList("螺丝C", "螺丝B", "螺丝A"), goods());
		marketAndSortAtOnce();
		assertEquals(Arrays.asList("螺丝A", "螺丝B"), goods());
	}

	/** Picks the first market, then the second sort before the market's page comes back. */
	private void marketAndSortAtOnce() {
		((Spinner) view(R.id.market)).setSelection(1, false);
		((Spinner) view(R.id.sort)).setSelection(1, false);
		settle();
	}

	@Test
	public void aSearchSentWithTheEnterKeyOpensOnceAndTheScreenMayTurnAtOnce() {
		register(1, "buyer");
		postEnquiry("buyer", "螺丝刀");
		start();
		search();
		type(R.id.search_text, "螺丝");
		// Down and up of one Enter press must open the results only once: a single back lands on
		// SearchFrag.
		view(R.id.search_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		view(R.id.search_text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		settle();
		assertEquals(Arrays.asList("螺丝刀"), goods());
		activity.onBackPressed();
		settle();
		assertTrue(top() instanceof SearchFrag);

		// The search screen opens and the device turns before its keyboard is asked for.
		activity.onBackPressed();
		shadowOf(activity).clickMenuItem(R.id.action_search);
		// Attaching the search screen at once lets recreate() run before the keyboard is asked
		// for; the test passes as long as nothing throws.
		activity.getSupportFragmentManager().executePendingTransactions();
		activity.recreate();
		settle();
	}

	private void search() {
		shadowOf(activity).clickMenuItem(R.id.action_search);
		settle();
		assertTrue(top() instanceof SearchFrag);
	}

	@Test
	public void scrollingLoadsTheNextPageUntilAPageComesBackEmpty() {
		register(1, "buyer");
		for (int i = 1; i <= 11; i++)
			postEnquiry("buyer", "货" + i);
		start();
		// Pages hold ten rows; the second page brings the oldest, 货1.
		assertEquals(10, goods().size());
		scrollToEnd();
		assertEquals("货1", goods().get(10));
		scrollToEnd();
		// The third page comes back empty and shows the no_more_data toast.
		assertEquals(activity.getString(R.string.no_more_data), toast());
		postEnquiry("buyer", "货12");
		// After an empty page no more loads: 货12, posted later, never appears and the count stays
		// 11.
		scrollToEnd();
		assertEquals(11, goods().size());
	}

	@Test
	public void anEmptyListShowsTheEmptyView() {
		start();
		assertEquals(View.VISIBLE, view(R.id.list_empty).getVisibility());
	}

	/** Scrolls the list to its last row and lets it come to rest. */
	private void scrollToEnd() {
		PullToRefreshListView p = view(R.id.list_view);
		// Selects near the end of the inner ListView, settles, then reports an idle scroll state
		// to p directly, as a finished fling would.
		p.getRefreshableView().setSelection(p.getRefreshableView().getCount() - 2);
		settle();
		p.onScrollStateChanged(p.getRefreshableView(), AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		settle();
	}

	/** The goods names that the list's rows show, in order. */
	private List<String> goods() {
		// Keeps non-empty rows and takes the text before the first space, e.g. a row starting "扳手
		// " gives 扳手.
		return rows(list(R.id.list_view)).stream().filter(r -> !r.isEmpty()).map(r -> r.split(" ")[0]).collect(Collectors.toList());
	}

	/** Posts an enquiry of one goods item as "buyer", with a photo when one is given. */
	private void post(String goods, int category, int market, int expiry, byte[] photo) throws Exception {
		// Names and values alternate; besides the goods name and photo, expiry, category and
		// market are the only fields a test varies.
		String[] form = { "Enquiry[delivery_time]", "7", "Enquiry[expiry_period]", "" + expiry, "Enquiry[category_id]", "" + category,
				"Enquiry[marketIds]", "" + market, "Enquiry[desc]", "送货上门", "Goods[0][goods_name]", goods, "Goods[0][qty]", "1", "Goods[0][unit]", "个",
				"Goods[0][desc]", "规格" };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Each pair becomes one form-data part under boundary b; the text goes out as UTF-8 so the
		// Chinese values survive.
		for (int i = 0; i < form.length; i += 2)
			out.write(("--b\r\nContent-Disposition: form-data; name=\"" + form[i] + "\"\r\n\r\n" + form[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		if (photo != null) {
			// The photo part has a file name but no Content-Type, and its raw bytes follow the
			// blank line.
			out.write("--b\r\nContent-Disposition: form-data; name=\"Images0[0]\"; filename=\"p.jpg\"\r\n\r\n".getBytes());
			out.write(photo);
			out.write("\r\n".getBytes());
		}
		// The closing --b-- ends the body; the Content-Type header below must name the same
		// boundary b.
		out.write("--b--\r\n".getBytes());
		HttpURLConnection c = (HttpURLConnection) new URL(AppUrl.createUrl("/enquiry/create")).openConnection();
		// The password goes as its MD5 hex in an AUTHENTICATION header, not the standard
		// Authorization one.
		c.setRequestProperty("AUTHENTICATION", "Basic " + Base64.getEncoder().encodeToString(("buyer:" + MD5.md5(PASSWORD)).getBytes()));
		c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(out.toByteArray());
		// Reading the status also sends the request; anything but 200 fails the seeding.
		assertEquals(200, c.getResponseCode());
	}
}
