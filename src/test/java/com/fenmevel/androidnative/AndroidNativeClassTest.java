/*
 * Robolectric tests that call AndroidNativeClass.PermissionCheck and GrantPermission for the
 * write-external-storage permission and check which callbacks reach the game, read back as log
 * entries tagged "Unity". The cases are: already granted, API level below 23, asked then granted,
 * asked then denied or answered with no data, and enum value 1. askAndAnswer plays both the player
 * tapping OK and the system returning its result, and idle drains the main looper between steps.
 * Each test builds its own activity.
 */
package com.fenmevel.androidnative;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativeClassTest {
	static final String WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
	/**
	 * Extra keys the platform's permission-request intent uses for the requested names and the
	 * per-name results.
	 */
	static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
	/**
	 * Full expected log line: game object, method and payload, joined as UnityPlayer logs them.
	 */
	static final String GRANTED = "AndroidNativeManager.PermissionRequestCallbackInternal: PERMISSION_GRANTED";
	static final String DENIED = "AndroidNativeManager.PermissionRequestCallbackInternal: PERMISSION_DENIED";

	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Keeps only the message text, in log order, so a test can assert the exact sequence of
	 * callbacks.
	 */
	static List<String> unity() {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
		return messages;
	}

	/**
	 * Runs work posted to the main looper; without it the click handler and result delivery would
	 * not have run when the asserts check.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps OK on the dialog that PermissionCheck shows, then gives the system's answer to the request. */
	void askAndAnswer(Intent data) {
		AndroidNativeClass.PermissionCheck(activity, 0, "Save photos?", "Sure");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save photos?", shadowOf(dialog).getMessage());
		assertEquals("Sure", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The request is seen as an activity started for a result; request code 0 is expected
		// here.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(0, request.requestCode);
		assertArrayEquals(new String[] { WRITE }, request.intent.getStringArrayExtra(NAMES));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
		idle();
		// No fragment may be left after the answer, which lets one test run the whole flow twice
		// in a row.
		assertTrue(activity.getFragmentManager().getFragments().isEmpty());
	}

	static Intent answer(int result) {
		// Result 0 is PackageManager.PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
		return new Intent().putExtra(NAMES, new String[] { WRITE }).putExtra(RESULTS, new int[] { result });
	}

	@Test
	public void alreadyGrantedIsReportedWithoutDialog() {
		shadowOf(activity.getApplication()).grantPermissions(WRITE);
		AndroidNativeClass.PermissionCheck(activity, 0, "m", "ok");
		assertEquals(Arrays.asList(GRANTED), unity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void belowApi23IsGrantedWithoutAsking() {
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is restored in finally, so a failure here cannot leave API 22 in place for later
		// tests.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
		try {
			AndroidNativeClass.PermissionCheck(activity, 0, "m", "ok");
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertEquals(Arrays.asList(GRANTED), unity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void askedAndGranted() {
		askAndAnswer(answer(0));
		assertEquals(Arrays.asList(GRANTED), unity());
	}

	@Test
	public void deniedOrEmptyAnswerIsDenied() {
		askAndAnswer(answer(-1));
		// Null result data must count as a denial, just like an explicit -1.
		askAndAnswer(null);
		assertEquals(Arrays.asList(DENIED, DENIED), unity());
	}

	@Test
	public void unknownPermission() {
		// Value 1 has no permission mapping: the lookup throws, PermissionCheck sends nothing and
		// shows no dialog, but GrantPermission still reports a denial.
		assertThrows(Exception.class, () -> AndroidNativeClass.GetPermissionStringFromEnumInt(1));
		AndroidNativeClass.PermissionCheck(activity, 1, "m", "ok");
		assertTrue(unity().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		AndroidNativeClass.GrantPermission(activity, 1);
		assertEquals(Arrays.asList(DENIED), unity());
	}
}
