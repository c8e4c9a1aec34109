/*
 * Drives the permission-request activity through Robolectric: launch intents with the game URI and
 * optional title, icon and default-path extras, the storage permission request and its answers,
 * and both buttons. The config tests delete and optionally preseed the app's config file, launch,
 * then compare the bytes written.
 */
package com.valranex.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RequestPermissionActivityTest {
	/**
	 * Every launch carries this URI, and the started emulator intent must pass it on unchanged.
	 */
	private static final Uri GAME = Uri.parse("file:///sdcard/game.iso");

	private static Intent game() {
		return new Intent().setData(GAME);
	}

	/**
	 * setup() runs create, start and resume, so layout, the permission request and the config
	 * write are done before the caller checks anything.
	 */
	private static Activity start(Intent intent) {
		return Robolectric.buildActivity(RequestPermissionActivity.class, intent).setup().get();
	}

	private static String title(Activity activity) {
		return ((TextView) activity.findViewById(R.id.activity_request_activity_title)).getText().toString();
	}

	@Test
	public void launchShowsTitleAndIconAndNeedsData() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 3x2 PNG, so the width read back from the icon shows that the extra's bytes were
		// decoded and displayed.
		Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		Activity activity = start(game().putExtra("title", "Game").putExtra("bitmap", png.toByteArray()));
		assertEquals("Game", title(activity));
		ImageView icon = activity.findViewById(R.id.activity_request_activity_icon);
		assertEquals(3, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());
		assertFalse(activity.isFinishing());

		// Without a title extra the layout's default text stays; without data the activity
		// finishes at once.
		assertEquals("这是游戏标题", title(start(game())));
		assertTrue(start(new Intent()).isFinishing());
	}

	/**
	 * Deleting first keeps an earlier launch's file from leaking in; before is written raw only
	 * when given.
	 */
	private static byte[] config(String defaultPath, int... before) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config");
		file.delete();
		if (before.length > 0) {
			Files.write(file.toPath(), bytes(before));
		}
		start(game().putExtra("default_path", defaultPath));
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * Narrows each int to a byte so records can be written as small numbers and char literals.
	 */
	private static byte[] bytes(int... values) {
		byte[] bytes = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			bytes[i] = (byte) values[i];
		}
		return bytes;
	}

	@Test
	public void configHoldsThePathRecord() throws Exception {
		// From these cases the file is a leading 2, then records of a two-byte length, a two-byte
		// key and data; the path record has key 3.
		assertArrayEquals(bytes(2, 4, 0, 3, 0, '/', 'y'), config("/y"));
		// An empty default path falls back to the external storage directory.
		assertArrayEquals(config(Environment.getExternalStorageDirectory().getAbsolutePath()), config(""));
		// the path record is replaced, the others are kept
		assertArrayEquals(bytes(2, 4, 0, 1, 0, 9, 9, 4, 0, 3, 0, '/', 'y', 3, 0, 5, 0, 7),
				config("/y", 2, 4, 0, 1, 0, 9, 9, 5, 0, 3, 0, '/', 'a', 'b', 3, 0, 5, 0, 7));
		// With a leading 1 instead of 2, the old records are discarded rather than kept.
		assertArrayEquals(bytes(2, 4, 0, 3, 0, '/', 'y'), config("/y", 1, 4, 0, 1, 0, 9, 9));
		// a record cut in its length or in its bytes is dropped
		assertArrayEquals(bytes(2, 4, 0, 1, 0, 9, 9, 4, 0, 3, 0, '/', 'y'), config("/y", 2, 4, 0, 1, 0, 9, 9, 7));
		assertArrayEquals(bytes(2, 4, 0, 1, 0, 9, 9, 4, 0, 3, 0, '/', 'y'), config("/y", 2, 4, 0, 1, 0, 9, 9, 5, 0, 1));
	}

	@Test
	public void launchRequestsStorageAndWarnsOnRefusal() {
		Activity activity = start(game());
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// 1023 is the request code, and the results below are sent back with it.
		assertEquals(1023, request.requestCode);
		assertArrayEquals(new String[] { WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		activity.onRequestPermissionsResult(1023, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals("你必须授予SDCard读写权限才能运行PSP", ShadowToast.getTextOfLatestToast());
		// A refusal only warns; the activity stays open.
		assertFalse(activity.isFinishing());
	}

	private static void assertSureStartsEmulator(boolean held) {
		Activity activity = start(game());
		activity.findViewById(R.id.activity_request_activity_sure).performClick();
		if (!held) {
			assertFalse(activity.isFinishing());
			// Clears whatever was started so far, so the intent read below is the one started
			// after the grant.
			shadowOf(activity).clearNextStartedActivities();
			activity.onRequestPermissionsResult(1023, new String[] { WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(new ComponentName("com.valranex.app", "com.imagine.BaseActivity"), started.getComponent());
		assertEquals(GAME, started.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void sureStartsTheEmulatorWithStorage() {
		assertSureStartsEmulator(false);
		// Granting at application level means the second run finds the permission held, so the
		// click starts the emulator directly.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
		assertSureStartsEmulator(true);
	}

	@Test
	public void cancelFinishes() {
		Activity activity = start(game());
		activity.findViewById(R.id.activity_request_activity_cancel).performClick();
		assertTrue(activity.isFinishing());
	}
}
