/*
 * Checks how BaseModel turns a response body into a Response. success is true only for 1 or "1",
 * msg defaults to an empty string, and obj or arr holds result. Text that is not JSON gives a
 * failure with no object.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import yd.enquiry.app.model.BaseModel;
import yd.enquiry.app.model.BaseModel.Response;

/** The response envelope {"success", "msg", "result"} as BaseModel reads it. */
public class EnvelopeTest {
	@Test
	public void onlySuccessOneCountsAndTheMessageIsKept() {
		Response r = BaseModel.parseJSONObject("{\"success\":1,\"msg\":\"好\",\"result\":{\"id\":5}}");
		assertTrue(r.success);
		assertEquals("好", r.msg);
		assertEquals(5, r.obj.optInt("id"));
		assertTrue(BaseModel.parseJSONArray("{\"success\":\"1\",\"result\":[1,2]}").success);
		r = BaseModel.parseJSONObject("{\"success\":0,\"msg\":\"用户名或密码错误\"}");
		assertFalse(r.success);
		assertEquals("用户名或密码错误", r.msg);
		assertFalse(BaseModel.parseJSONObject("{\"success\":2}").success);
		// 2 and boolean true are both failures; only the value one counts as success.
		assertFalse(BaseModel.parseJSONObject("{\"success\":true,\"msg\":\"x\"}").success);
	}

	@Test
	public void missingKeysGiveEmptyValuesAndBadJsonAFailure() {
		Response r = BaseModel.parseJSONObject("{\"success\":1,\"result\":null}");
		assertTrue(r.success);
		assertEquals("", r.msg);
		// A null result still gives an empty object rather than null when success is 1.
		assertEquals(0, r.obj.length());
		r = BaseModel.parseJSONArray("{}");
		assertFalse(r.success);
		assertEquals(0, r.arr.length());
		r = BaseModel.parseJSONObject("<html>502</html>");
		assertFalse(r.success);
		assertEquals("", r.msg);
		// For a body that is not JSON, obj stays null while msg is still an empty string.
		assertNull(r.obj);
		// A result of the wrong shape for parseJSONArray, an object here, makes the whole response
		// a failure even though success is 1. arr is left empty.
		r = BaseModel.parseJSONArray("{\"success\":1,\"msg\":\"x\",\"result\":{}}");
		assertFalse(r.success);
		assertEquals(0, r.arr.length());
	}
}
