/*
 * Checks which alias and tags the app hands to JPushInterface at login, read from the static
 * fields that setAliasAndTags fills. forgetPush clears both before each test, so any value seen
 * comes from that test's own login.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jpush.android.api.JPushInterface;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import yd.enquiry.app.utils.MD5;

public class PushTagsTest extends Harness {
	@Before
	public void forgetPush() {
		JPushInterface.alias = null;
		JPushInterface.tags = null;
	}

	@Test
	public void loginRegistersTheAliasAndTheTagsOfTheUser() {
		JSONObject u = register(1, "buyer").getJSONObject("result");
		startAs("buyer", PASSWORD);
		assertEquals("U" + u.getLong("id"), JPushInterface.alias);
		// The alias is U followed by the user id, and one tag is S followed by the store_id from
		// the register answer.
		assertEquals(Set.of("R1", "IP", "M0", "IPM0", "S" + u.getLong("store_id"), "MR1"), JPushInterface.tags);
	}

	@Test
	public void aDriversCarAddsItsRegionAndTypeTags() {
		register(3, "driver");
		call("/car/update", "driver", PASSWORD, "UserCar[car_type_id]", "3", "UserCar[car_plate_id]", "2");
		startAs("driver", PASSWORD);
		assertTrue(JPushInterface.tags.toString(), JPushInterface.tags.containsAll(Set.of("ID", "CR2", "CT3")));
	}

	@Test
	public void anInactiveUserLogsInWithoutPushTags() throws Exception {
		register(1, "boss");
		long clerk = call("/account/add", "boss", PASSWORD, "username", "clerk", "password", MD5.md5(PASSWORD), "name", "职员",
				"email", "clerk@example.com").getJSONObject("result").getLong("id");
		// A clerk removed through the boss's company still logs in but gets no alias or tags.
		call("/company/destroy_user", "boss", PASSWORD, "userid", "" + clerk);
		startAs("clerk", PASSWORD);
		assertTrue(((App) activity.getApplication()).isLogin());
		assertNull(JPushInterface.alias);
		assertNull(JPushInterface.tags);
	}
}
