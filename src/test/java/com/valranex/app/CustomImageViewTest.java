/*
 * Checks that the request layout's backdrop image is scaled to cover its view and centred, by
 * laying the view out at several sizes and reading the drawable's bounds and offsets.
 */
package com.valranex.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomImageViewTest {

	/**
	 * Each offset is half the overflow on its axis, e.g. 400 wide in a 200-wide view gives (400 -
	 * 200) / 2 = 100.
	 */
	private static void assertBackdrop(CustomImageView view, int width, int height, int w, int h, int offsetX, int offsetY) {
		view.layout(0, 0, width, height);
		assertEquals(new Rect(0, 0, w, h), view.background.getBounds());
		assertEquals(offsetX, view.offsetX);
		assertEquals(offsetY, view.offsetY);
	}

	@Test
	public void backdropCoversTheView() {
		ViewGroup layout = (ViewGroup) LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.activity_request_activity, null);
		// The backdrop is the first child of the icon's parent.
		CustomImageView view = (CustomImageView) ((ViewGroup) layout.findViewById(R.id.activity_request_activity_icon).getParent()).getChildAt(0);
		// icon_bg is 100x50
		assertBackdrop(view, 200, 200, 400, 200, 100, 0);
		assertBackdrop(view, 300, 120, 300, 150, 0, 15);
		assertBackdrop(view, 50, 100, 200, 100, 75, 0);
		assertBackdrop(view, 200, 40, 200, 100, 0, 30);
		assertBackdrop(view, 100, 200, 400, 200, 150, 0);
		// 80x40 would fit at scale 0.8, yet the bounds stay 100x50, so the image is not shrunk
		// below its own size here.
		assertBackdrop(view, 80, 40, 100, 50, 10, 5);
	}
}
