/*
 * Drives the side drawer of MainActivity through Harness and checks what each entry leads to. The
 * contact entry loads a server page into a WebView, the account entry opens the recharge screen, a
 * page that is visited and then left gives back its broadcast receiver, and the exit entry
 * finishes the activity. Each test calls start or startAs first, so that activity is set before
 * drawer looks up the entry.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;

import yd.enquiry.app.fragment.AccountIndexFrag;
import yd.enquiry.app.fragment.AccountRechargeFrag;
import yd.enquiry.app.global.AppUrl;

public class DrawerPagesTest extends Harness {
	@Test
	public void theContactPageShowsTheServersPage() throws Exception {
		start();
		drawer(R.string.slide_contact_us);
		assertEquals(activity.getString(R.string.slide_contact_us), title());
		String url = shadowOf((WebView) top().getView()).getLastLoadedUrl();
		assertEquals(AppUrl.createUrl("/about/contact"), url);
		// The URL the WebView loaded is fetched again straight from the test server. The check
		// therefore covers the text the server really serves, not only the address.
		assertTrue(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8).contains("客服电话"));
	}

	@Test
	public void theRechargeScreenOpensFromTheAccountPageAndTakesTapsOnItsEmptyPart() {
		register(2, "seller");
		startAs("seller", PASSWORD);
		drawer(R.string.slide_my_account);
		assertTrue(top() instanceof AccountIndexFrag);
		click(R.id.recharge);
		assertTrue(top() instanceof AccountRechargeFrag);
		assertTrue(top().isVisible());
		ViewGroup container = (ViewGroup) top().getView().getParent();
		// The tap lands at the middle of the width and three quarters of the container's height,
		// in the empty part of the recharge screen. After it, the recharge fragment must still be
		// on top.
		float x = container.getWidth() / 2f, y = container.getHeight() * 0.75f;
		container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		settle();
		assertTrue(top() instanceof AccountRechargeFrag);
	}

	@Test
	public void aPageLeftGivesUpItsBroadcastReceiver() throws Exception {
		start();
		// The receiver map is read by reflection because LocalBroadcastManager offers no public
		// count. Its size before the new-delivery page is visited must match its size after the
		// test returns home.
		Field f = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		f.setAccessible(true);
		Map<?, ?> receivers = (Map<?, ?>) f.get(LocalBroadcastManager.getInstance(activity));
		int before = receivers.size();
		drawer(R.string.slide_new_delivery);
		drawer(R.string.slide_home);
		assertEquals(before, receivers.size());
	}

	@Test
	public void exitFromTheDrawerEndsTheApp() {
		start();
		drawer(R.string.slide_exit);
		assertTrue(activity.isFinishing());
	}
}
