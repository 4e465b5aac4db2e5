/*
 * Drives the manual sliders the way touches do and checks the 512-byte output buffer the app
 * builds from them. Units are selected by tapping their id labels, and sliders are dragged or
 * nudged through the base-class helpers. Each test then reads output bytes at unit base addresses
 * to see which units and channels followed. Percent entry on a value label, the colour menu on a
 * slider label and black out are covered as well.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.MotionEvent;
import android.widget.EditText;

import com.wyvern.android.views.ClickerButton;

import java.util.Arrays;

import org.junit.Test;

/** Manual control, slider colours and black out. */
public class ManualControlTest extends AppTestBase {

	@Test
	public void sliderDrivesTheSelectedUnitsOnTheOutput() {
		selectUnit(0);
		selectUnit(2);
		// A drag to 199 followed by one + tap gives 200, which shows + steps the slider and its
		// value label by one.
		drag(slider(0), 199);
		// the + button of slider 1 is the page's first ClickerButton
		ClickerButton plus = find(page(0).getView(), ClickerButton.class, b -> true);
		touch(plus, MotionEvent.ACTION_DOWN, 1);
		touch(plus, MotionEvent.ACTION_UP, 1);

		assertEquals(200, slider(0).getValue());
		assertEquals("200", page(0).vals[0].getText().toString());
		// units 1 and 3 (base addresses 0 and 10) follow slider 1 on their channel 0; unit 2 not
		assertEquals(200, out(0));
		assertEquals(200, out(10));
		assertEquals(0, out(5));
		assertEquals(0, out(1));
		// A manual value sets CLEAR MANUAL blinking.
		assertTrue(a.isBlinking(button(a.getString(R.string.CLEAR_MANUAL))));
	}

	@Test
	public void aSlowDragMovesTheKnobStepByStep() {
		NewSlider s = slider(0);
		// The same knob height that AppTestBase.drag uses by default; step is the travel of one
		// value, and y is the knob centre at value 0.
		int knob = MainActivity.getYOnScreen(184, 1327);
		float step = (s.getHeight() - knob) / 255f;
		float y = s.getHeight() - knob / 2f;
		touch(s, MotionEvent.ACTION_DOWN, y);
		// ten moves upwards of 0.3 of a value step each
		for (int i = 1; i <= 10; i++)
			touch(s, MotionEvent.ACTION_MOVE, y - i * 0.3f * step);
		touch(s, MotionEvent.ACTION_UP, y);
		// The last move sits 3.0 steps above the start, so the value is 3; a slider that dropped
		// each 0.3-step move as less than one step would stay at 0.
		assertEquals(3, s.getValue());
	}

	@Test
	public void percentEntryOnTheValueLabel() {
		selectUnit(0);
		enterPercent("50");
		// 50 % of 255 is 127.5, and the expected 128 shows that it is rounded, not truncated.
		assertEquals(128, slider(0).getValue());
		assertEquals(128, out(0));

		// Text that is not a number leaves the value at 128.
		enterPercent("half");
		assertEquals(128, slider(0).getValue());
		assertEquals(128, out(0));
	}

	private void enterPercent(String text) {
		// The long click has to be handled, returning true, for the dialog to open; the text goes
		// into its first EditText.
		assertTrue(page(0).vals[0].performLongClick());
		android.app.AlertDialog d = dialog();
		find(d.getWindow().getDecorView(), EditText.class, e -> true).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aColourTakenFromAnotherSliderIsClearedThere() {
		// A long press on the slider label "1." opens its colour menu, whose item positions are
		// the COLOR_ constants.
		text(page(0).getView(), "1.").performLongClick();
		shadowOf(dialog()).clickOnItem(MainActivity.COLOR_GREEN);
		// black may repeat: it clears nothing
		text(page(0).getView(), "3.").performLongClick();
		shadowOf(dialog()).clickOnItem(MainActivity.COLOR_BLACK);

		// Slider 1 takes green and slider 2 loses it, slider 3, set to black, holds 0, and sliders
		// 4 and 5 keep amber and white.
		assertArrayEquals(new int[] { MainActivity.COLOR_GREEN, 0, 0, MainActivity.COLOR_AMBER, MainActivity.COLOR_WHITE },
				Arrays.copyOf(MainActivity.sliderColors, 5));
		// the unit's swatch now shows slider 1 as green
		selectUnit(0);
		drag(slider(0), 90);
		// Index 1 of the RGBAW values is green, so slider 1's 90 lands in the swatch's green
		// place.
		assertEquals(90, MainActivity.units.get(0).getRGBAWValues()[1]);
	}

	@Test
	public void blackOutZeroesTheWholeOutputWhileOn() {
		selectUnit(0);
		drag(slider(0), 200);
		myToggleButton blackOut = button("BLACK OUT");

		blackOut.performClick();
		// All 512 bytes are zero, including the unit's 200.
		assertArrayEquals(new byte[512], app.getBuffer());
		assertTrue(a.isBlinking(blackOut));

		blackOut.performClick();
		// Turning black out off brings back the value that was kept underneath it.
		assertEquals(200, out(0));
		assertFalse(a.isBlinking(blackOut));
	}
}
