/*
 * Runs one permission flow from the console, configured by the system properties permission
 * (default 0), message, ok and answer. It calls PermissionCheck, taps OK on any dialog it shows,
 * and returns the system's answer; Unity messages are printed to standard output.
 */
package com.fenmevel.androidnative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the Unity game's part under Robolectric, calling the plug-in as the game's C# does,
 * then plays the player (taps OK) and the system (answers -Danswer=grant|deny).
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void run() {
		// Sends log output, including the Unity messages, to the console.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidNativeClass.PermissionCheck(activity, Integer.getInteger("permission", 0),
				System.getProperty("message", "The game saves your photos."), System.getProperty("ok", "OK"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog means PermissionCheck has already reported or sent nothing, as when the
		// permission is held or the value is unknown.
		if (dialog == null) return;
		System.out.println("Dialog: " + shadowOf(dialog).getMessage() + " [" + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "]");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidNativeClassTest.idle();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		// Any value but "deny", including none, grants.
		boolean deny = "deny".equals(System.getProperty("answer"));
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
				AndroidNativeClassTest.answer(deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED));
		AndroidNativeClassTest.idle();
	}
}
