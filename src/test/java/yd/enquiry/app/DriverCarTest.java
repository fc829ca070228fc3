/*
 * Walks a driver through the car record. With no record on file, a dialog leads to the edit form,
 * which is filled through spinners, text and three photos taken through a faked camera, then
 * submitted. The shown record is then checked, its photo viewer is opened, and one field is edited
 * and resubmitted. Media answers the provider call made under the authority media. A small JPEG is
 * written to external storage before the app starts, so that a RESULT_OK from photo has a file
 * behind it. The final server read ties the viewer's image list to the three stored image paths.
 */
package yd.enquiry.app;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Spinner;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import yd.enquiry.app.fragment.AccountDriverEditFrag;
import yd.enquiry.app.fragment.AccountDriverFrag;
import yd.enquiry.app.global.AppUrl;

/** A driver's car, filled in with its photos when there is none yet, then viewed and edited. */
public class DriverCarTest extends Harness {
	/** Stands in for the device's media provider, which scans the file a camera intent names. */
	public static class Media extends ContentProvider {
		/**
		 * Whatever method is asked, call returns a bundle with one fixed image content uri under
		 * EXTRA_STREAM. The other provider methods only return null, zero or true.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
			return b;
		}

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			return null;
		}

		public String getType(Uri u) {
			return null;
		}

		public Uri insert(Uri u, ContentValues v) {
			return null;
		}

		public int delete(Uri u, String s, String[] a) {
			return 0;
		}

		public int update(Uri u, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/** Takes a photo for the image view given, as the camera would, or cancels it. */
	private void photo(int image, int result) {
		click(image);
		// Item 0 of the chooser stands for the camera. The intent it starts is answered with the
		// result code given and no data intent, and settle runs the app's handling.
		shadowOf(dialog()).clickOnItem(0);
		settle();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(camera, result, null);
		settle();
	}

	private List<String> car() {
		// The fields are read in the order car type, load, plate, from, which the expected lists
		// below follow.
		return Arrays.asList(text(R.id.car_type), text(R.id.load), text(R.id.car_plate), text(R.id.from));
	}

	@Test
	public void fillInTheCarWithItsPhotosThenViewAndEditIt() throws Exception {
		register(3, "dan");
		// The provider is registered under the authority media before the app starts, so calls the
		// app makes to that authority reach Media.
		Robolectric.buildContentProvider(Media.class).create("media");
		try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "ebuyd_temp.jpg"))) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		startAs("dan", PASSWORD);
		drawer(R.string.slide_my_account);
		click(R.id.my_company);
		assertEquals(activity.getString(R.string.no_driver_info_registered), shadowOf(dialog()).getMessage());
		answer(BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountDriverEditFrag);
		select(R.id.car_type, "厢式货车");
		select(R.id.city, "浙");
		select(R.id.letter, "C");
		type(R.id.load, "5");
		type(R.id.car_plate, "12345");
		photo(R.id.driver_img, Activity.RESULT_OK);
		photo(R.id.plate_img, Activity.RESULT_CANCELED);
		// A cancelled capture must leave no tag on the plate image view. The next line takes the
		// same slot again with RESULT_OK.
		assertNull(view(R.id.plate_img).getTag());
		photo(R.id.plate_img, Activity.RESULT_OK);
		photo(R.id.cert_img, Activity.RESULT_OK);
		click(R.id.btnSubmit);
		answer(BUTTON_POSITIVE);

		click(R.id.my_company);
		assertTrue(top() instanceof AccountDriverFrag);
		// The plate shows the province and letter spinner values joined, then a space, then the
		// typed number: 浙, C and 12345 give "浙C 12345".
		assertEquals(Arrays.asList("厢式货车", "5", "浙C 12345", "华东"), car());
		click(R.id.driver_img);
		List<?> images = (List<?>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("images");
		// Tapping the driver photo starts a viewer whose serializable images list must hold all
		// three submitted photos. The list's text is the failure message.
		assertEquals(images.toString(), 3, images.size());

		click(R.id.change_company);
		assertEquals("12345", text(R.id.car_plate));
		// The edit form comes back filled from the saved record, including the letter spinner's
		// selection.
		assertEquals("C", ((Spinner) view(R.id.letter)).getSelectedItem());
		type(R.id.load, "8");
		click(R.id.btnSubmit);
		answer(BUTTON_POSITIVE);
		assertTrue(top() instanceof AccountDriverFrag);
		assertEquals(Arrays.asList("厢式货车", "8", "浙C 12345", "华东"), car());
		JSONObject c = call("/car/show", "dan", PASSWORD).getJSONObject("result");
		// The viewer's list runs driver, plate, certificate. Each entry is the server base
		// followed by the relative path the server stored.
		assertEquals(images, Arrays.asList(AppUrl.base + c.get("driver_img"), AppUrl.base + c.get("car_plate_img"), AppUrl.base + c.get("car_cert_img")));
	}
}
