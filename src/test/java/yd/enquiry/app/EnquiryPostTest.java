/*
 * Covers the purchaser's enquiry form and the goods editor, EnquiryAddGoodsActivity, which the
 * form starts for a result. addGoods builds that editor from the started intent, fills it, and can
 * put a PNG into the media store and feed it back through the gallery choice. It then submits and
 * hands the editor's result back to MainActivity. The tests check the posted enquiry against the
 * server, the order of the validation messages, that a cancelled capture or a delete on an empty
 * slot adds no image, and that a picked media uri shows again when the goods are reopened.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class EnquiryPostTest extends Harness {
	/** A one-pixel PNG put in the media store; its content uri. */
	Uri photo(EnquiryAddGoodsActivity g) throws Exception {
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.png");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
		// The row is inserted at the uri the editor itself reports through getUri. Its DATA column
		// then gives a file path, which png fills, so that the uri names a real image.
		Uri uri = g.getContentResolver().insert(g.getUri(), v);
		try (Cursor c = g.getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null)) {
			c.moveToFirst();
			png(new File(c.getString(0)));
		}
		return uri;
	}

	static void png(File f) throws Exception {
		// Parent folders are made first because the storage path may not exist yet in the test
		// file system. Files.write replaces any file already there.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
	}

	/** Taps the image slot given, chooses the gallery and hands back the document given. */
	void pick(EnquiryAddGoodsActivity g, int slot, Uri document) {
		g.findViewById(slot).performClick();
		// Item 1 of the chooser stands for the gallery. The request it started is answered with
		// RESULT_OK and the document uri as data.
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(g).receiveResult(shadowOf(g).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(document));
	}

	static void fill(EnquiryAddGoodsActivity g, String name) {
		String[] values = {name, "20", "箱", "规格A"};
		int[] ids = {R.id.goods_name, R.id.goods_qty, R.id.goods_unit, R.id.goods_remark};
		// values and ids pair up by index: the name, quantity 20, unit and remark. The post test
		// later reads qty 20 back from the server.
		for (int i = 0; i < ids.length; i++)
			((EditText) g.findViewById(ids[i])).setText(values[i]);
	}

	/** Fills the goods editor the screen started for result, with a photo from the picker when asked, and hands its result back. */
	void addGoods(String name, boolean photo) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		EnquiryAddGoodsActivity g = Robolectric.buildActivity(EnquiryAddGoodsActivity.class, started.intent).setup().get();
		fill(g, name);
		if (photo)
			pick(g, R.id.goods_image, Uri.parse("content://com.android.providers.media.documents/document/image%3A" + ContentUris.parseId(photo(g))));
		g.findViewById(R.id.btnSubmit).performClick();
		settle();
		// When validation keeps the editor open, it sets no result and nothing is handed back. The
		// missing-photo test relies on this to leave goods_added empty.
		if (shadowOf(g).getResultIntent() != null)
			shadowOf(activity).receiveResult(started.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		settle();
	}

	@Test
	public void postsAnEnquiryWithAGoodsItemAndItsPhoto() throws Exception {
		register(1, "buyer");
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_add_enquiry);
		type(R.id.delivery_time, "5");
		// The category is chosen by position 1 and the tax type by position 2. The server reads
		// the tax type back as tax_type_id 2.
		select(R.id.category, 1);
		click(R.id.markets);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(R.id.radioWithTaxYes);
		select(R.id.tax_type, 2);
		click(R.id.add_goods);
		addGoods("电钻", true);
		assertTrue(texts(view(R.id.goods_added)).contains("电钻"));
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		// The new enquiry is expected at row index 1 of the list. The full row list is the failure
		// message.
		assertTrue(rows(list(R.id.list_view)).toString(), rows(list(R.id.list_view)).get(1).contains("电钻"));
		JSONObject g = call("/enquiry/list", "buyer", PASSWORD).getJSONArray("result").getJSONObject(0);
		assertEquals(20, g.getIntValue("qty"));
		assertEquals(1, g.getJSONArray("images").size());
		assertEquals(5, g.getJSONObject("enquiry").getIntValue("delivery_time"));
		assertEquals(2, g.getJSONObject("enquiry").getIntValue("tax_type_id"));
	}

	@Test
	public void theFormAsksForEachMissingPartInTurnAndATaxTypeOnlyWithTax() throws Exception {
		register(1, "buyer");
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_add_enquiry);
		click(R.id.btnSubmit);
		// Validation stops at the first gap, in this order: delivery time as a field error, then
		// goods, a goods photo, category, market and tax type. Each later message appears only
		// once the earlier gap is filled.
		assertEquals("请输入交货期", String.valueOf(((EditText) view(R.id.delivery_time)).getError()));
		type(R.id.delivery_time, "5");
		click(R.id.btnSubmit);
		assertEquals(activity.getString(R.string.please_add_goods), toast());
		click(R.id.add_goods);
		addGoods("电钻", false);
		assertEquals(activity.getString(R.string.upload_at_least_one_image), shadowOf(dialog()).getMessage());
		assertEquals(0, ((ViewGroup) view(R.id.goods_added)).getChildCount());
		click(R.id.add_goods);
		addGoods("电钻", true);
		click(R.id.btnSubmit);
		assertEquals(activity.getString(R.string.please_select_category), toast());
		select(R.id.category, 1);
		click(R.id.btnSubmit);
		assertEquals(activity.getString(R.string.please_select_market), toast());
		click(R.id.markets);
		answer(DialogInterface.BUTTON_POSITIVE);
		click(R.id.radioWithTaxYes);
		assertEquals(View.VISIBLE, view(R.id.tax_type_row).getVisibility());
		click(R.id.btnSubmit);
		assertEquals(activity.getString(R.string.please_select_tax_type), toast());
		// Switching back to no tax hides the tax type row and drops that requirement, so the
		// server stores tax_type_id 0.
		click(R.id.radioWithTaxNo);
		assertEquals(View.GONE, view(R.id.tax_type_row).getVisibility());
		click(R.id.btnSubmit);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, call("/enquiry/list", "buyer", PASSWORD).getJSONArray("result").getJSONObject(0).getJSONObject("enquiry").getIntValue("tax_type_id"));
	}

	/** Delete on a slot of a new goods item, then a capture cancelled while an earlier capture's file is still there. */
	@Test
	public void aCancelledCaptureAndDeletingAnEmptySlotAddNoImage() throws Exception {
		register(1, "buyer");
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_add_enquiry);
		click(R.id.add_goods);
		EnquiryAddGoodsActivity g = Robolectric.buildActivity(EnquiryAddGoodsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		g.findViewById(R.id.goods_image).performClick();
		// Item 3 is the delete choice, tried on a slot that holds nothing yet. A PNG is then left
		// at the camera's temp path before the cancel arrives.
		shadowOf(dialog()).clickOnItem(3);
		png(new File(Environment.getExternalStorageDirectory(), "ebuyd_temp.jpg"));
		// onActivityResult is called directly with REQUEST_CAMERA and RESULT_CANCELED while the
		// leftover file exists. The submit must still report that no image was added.
		g.onActivityResult(EnquiryAddGoodsActivity.REQUEST_CAMERA, Activity.RESULT_CANCELED, null);
		fill(g, "电钻");
		g.findViewById(R.id.btnSubmit).performClick();
		settle();
		assertEquals(g.getString(R.string.upload_at_least_one_image), shadowOf(dialog()).getMessage());
	}

	/** A document uri whose id has no colon, into the second slot, the first left empty. */
	@Test
	public void aPhotoPickedAsAMediaUriIntoTheSecondSlotShowsWhenTheGoodsReopen() throws Exception {
		register(1, "buyer");
		startAs("buyer", PASSWORD);
		drawer(R.string.slide_add_enquiry);
		click(R.id.add_goods);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		EnquiryAddGoodsActivity g = Robolectric.buildActivity(EnquiryAddGoodsActivity.class, started.intent).setup().get();
		// The picked uri is the plain media uri from photo, not a documents uri. It goes into
		// goods_image_2 while goods_image stays empty.
		pick(g, R.id.goods_image_2, photo(g));
		fill(g, "电钻");
		g.findViewById(R.id.btnSubmit).performClick();
		shadowOf(activity).receiveResult(started.intent, shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
		((ViewGroup) view(R.id.goods_added)).getChildAt(0).performClick();
		g = Robolectric.buildActivity(EnquiryAddGoodsActivity.class, shadowOf(activity).getNextStartedActivityForResult().intent).setup().get();
		settle();
		assertNotNull(((ImageView) g.findViewById(R.id.goods_image_2)).getDrawable());
	}
}
