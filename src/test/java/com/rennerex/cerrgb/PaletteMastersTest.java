/*
 * Checks the colour palette and the level slider beside it, the master that scales output, and
 * WAIT and SPEED program timing, including WAIT shown as BPM after taps. The tests act through
 * views found in the window, then read output bytes at unit base addresses and the static times in
 * cProgram.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/** The palette and the masters, and the WAIT label in BPM mode. */
public class PaletteMastersTest extends AppTestBase {

	@Test
	public void paletteAndLevelSetTheRgbChannelsAmberAndWhiteTheirs() throws Exception {
		// Unit 2 starts at base address 5, which the checks on out(5) to out(9) rely on.
		selectUnit(1);
		field("colorSelectButton").performClick();
		RGBPaletteView palette = find(screen(), RGBPaletteView.class, p -> true);
		ViewGroup sliders = (ViewGroup) palette.getParent();
		assertEquals(View.VISIBLE, sliders.getVisibility());
		// While shown, the palette panel replaces the slider pager.
		assertEquals(View.INVISIBLE, a.sliderPager.getVisibility());

		// the top of the rim is pure red
		View wheel = palette.paletteView;
		// x is half the wheel's height, so the wheel is taken as square; y 10 lies just inside the
		// rim at the top.
		touch(wheel, MotionEvent.ACTION_DOWN, wheel.getHeight() / 2f, 10);
		touch(wheel, MotionEvent.ACTION_UP, wheel.getHeight() / 2f, 10);
		// unit 2 (base 5): channels 0, 1, 2 follow the red, green and blue sliders
		assertEquals(255, out(5));
		assertEquals(0, out(6));
		assertEquals(0, out(7));

		// The palette's first NewSlider is the level, with a smaller knob; 102 of 255 scales red
		// from 255 to 102.
		drag(find(palette, NewSlider.class, s -> true), 102, MainActivity.getYOnScreen(92, 1327));
		assertEquals(102, out(5));

		// Children 1 and 2 of the palette's parent drive channels 3 and 4, at addresses 8 and 9.
		drag((SliderView) sliders.getChildAt(1), 77);
		drag((SliderView) sliders.getChildAt(2), 33);
		assertEquals(77, out(8));
		assertEquals(33, out(9));
		// Unit 1 is not selected and stays at zero.
		assertEquals(0, out(0));
	}

	@Test
	public void masterScalesMasteredChannelsAndWaitSpeedSetTheProgramTimes() {
		// The master is the third child of the group that holds the WAIT slider.
		SliderView master = (SliderView) ((ViewGroup) a.waitSlider.getParent()).getChildAt(2);
		selectUnit(0);
		// Channel 1 is taken out of mastering, so its 200 should pass through unscaled.
		MainActivity.units.get(0).getChannel(1).mastered = false;
		drag(slider(0), 200);
		drag(slider(1), 200);

		drag(master, 51);
		// 51 of 255 is 20 %, so mastered channel 0 becomes 200 × 0.2 = 40.
		assertEquals("20%", master.valTv.getText().toString());
		assertEquals(40, out(0));
		assertEquals(200, out(1));

		// WAIT 51 of 255 is 2 s; SPEED is the fade time as a percent of WAIT
		drag(a.waitSlider, 51);
		assertEquals("2s", a.waitSlider.valTv.getText().toString());
		// SPEED is still at full, so the fade time equals WAIT.
		assertEquals(2000, cProgram.getWait());
		assertEquals(2000, cProgram.getSpeed());
		drag(a.speedSlider, 128);
		// 128 of 255 is 50.196 %, shown to one decimal, and 2000 ms × 128 / 255 = 1003.9 is taken
		// down to 1003.
		assertEquals("50.2%", a.speedSlider.valTv.getText().toString());
		assertEquals(1003, cProgram.getSpeed());
	}

	@Test
	public void bpmTapsSetWaitUntilTheWaitSliderMoves() throws Exception {
		myToggleButton bpm = button("BPM");
		// The real sleep matters because the tempo comes from the time between taps; 300 ms apart
		// is 60000 / 300 = 200 bpm, the upper bound the check allows.
		touch(bpm, MotionEvent.ACTION_DOWN, 1);
		Thread.sleep(300);
		touch(bpm, MotionEvent.ACTION_DOWN, 1);

		int beats = a.getBpm();
		assertTrue(beats > 0 && beats <= 200);
		assertEquals(beats + "bpm", a.waitSlider.valTv.getText().toString());
		// WAIT becomes one beat in milliseconds, rounded.
		assertEquals(Math.round(60000f / beats), cProgram.getWait());
		assertTrue(a.isBlinking(bpm));

		// Moving WAIT by hand leaves BPM mode.
		drag(a.waitSlider, 51);
		assertEquals("2s", a.waitSlider.valTv.getText().toString());
		assertEquals(2000, cProgram.getWait());
		assertFalse(a.isBlinking(bpm));
	}
}
