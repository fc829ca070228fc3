/*
 * With one enquiry posted and nobody logged in, the home list must hold its goods name and the
 * drawer must show the logged-out entries.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class StartTest extends Harness {
	@Test
	public void homeListsTheEnquiriesAndTheDrawerTheLoggedOutEntries() {
		register(1, "buyer");
		postEnquiry("buyer", "螺丝刀");
		start();
		assertTrue(rows(list(R.id.list_view)).toString(), rows(list(R.id.list_view)).stream().anyMatch(r -> r.contains("螺丝刀")));
		assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.all_user_array)), drawerEntries());
	}
}
