/*
 * Checks what a first start of MainActivity leaves behind: a toast that settings failed to open,
 * sixteen units with their default addresses and channels, a white slider colour and the DMX and
 * Wi-Fi text shown.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The first start opens the main screen with the defaults. */
public class StartTest extends AppTestBase {

	@Test
	public void firstStartLoadsTheDefaults() {
		assertEquals("Failed to open settings", ShadowToast.getTextOfLatestToast());
		assertEquals(16, MainActivity.units.size());
		assertEquals(75, MainActivity.units.get(15).getBaseAddress());
		assertEquals(5, MainActivity.units.get(0).getChannelCount());
		assertEquals(MainActivity.COLOR_WHITE, MainActivity.sliderColors[4]);
		assertTrue(text(screen(), "DMX\n\nWi-Fi").isShown());
	}
}
