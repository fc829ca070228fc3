/*
 * Follows an update from start to install. The server publishes a release, and the start dialog
 * describes it. Confirming starts a download service that the test runs itself, and the finished
 * download posts a notification and starts an install for the saved file.
 */
package yd.enquiry.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class UpdateTest extends Harness {
	@Test
	public void aNewerVersionBringsTheDialogAndTheDownloadEndsInTheInstallNotification() throws Exception {
		// Four bytes suffice; the test only compares the saved file with them byte for byte.
		byte[] apk = { 'P', 'K', 3, 4 };
		server.release(2, "1.1", apk);
		start();
		assertEquals(activity.getString(R.string.update_desc, "1.1", "首个版本"), shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);

		Intent download = shadowOf(activity).getNextStartedService();
		// Robolectric does not run started services by itself, so the captured intent is built and
		// handled here.
		Robolectric.buildIntentService(DownloadService.class, download).create().handleIntent();
		settle();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(activity.getString(R.string.apk_update_finished), shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(apk, Files.readAllBytes(Path.of(install.getData().getPath())));
	}
}
