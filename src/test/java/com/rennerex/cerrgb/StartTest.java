package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class StartTest {

	@Test
	public void firstStartLoadsTheDefaults() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals("Failed to open settings", ShadowToast.getTextOfLatestToast());
		assertEquals(16, MainActivity.units.size());
		assertEquals(75, MainActivity.units.get(15).getBaseAddress());
		assertEquals(5, MainActivity.units.get(0).getChannelCount());
		assertEquals(MainActivity.COLOR_WHITE, MainActivity.sliderColors[4]);
		assertTrue(activity.findViewById(android.R.id.content) != null);
	}
}
