/*
 * Records programs through the editor and plays them, checking the output byte of unit 1's channel
 * 0 while program worker threads post to the main looper. The record helper makes one scene per
 * value, times sets WAIT with no fade, and waitFor polls until playback reaches the expected
 * scene. Further tests cover how manual values, CLEAR MANUAL, FREEZE, switching programs and the
 * master interact with playback.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.ViewGroup;

import org.junit.Test;

/** Program editing and playback, and the rules between manual values and playback. */
public class ProgramTest extends AppTestBase {

	/**
	 * The save-scene button exists only while the editor is open, so null means the editor is
	 * closed.
	 */
	private myButton saveScene() {
		return findOrNull(screen(), myButton.class, b -> b.res == R.drawable.btn_edit_save);
	}

	private cProgram newProgram() {
		text(screen(), a.getString(R.string.NEW_PROGRAM)).performClick();
		idle();
		return a.program;
	}

	/** NEW PROGRAM, one scene per value of slider 1 on unit 1, SAVE PROGRAM. */
	private cProgram record(int... values) {
		cProgram p = newProgram();
		// Tapping the id only when the unit is unselected keeps unit 1 selected across several
		// recordings.
		if (!MainActivity.units.get(0).isSelected())
			selectUnit(0);
		for (int v : values) {
			drag(slider(0), v);
			// Each value is dragged before the save, since a scene is refused until a slider has
			// moved.
			saveScene().performClick();
		}
		button(a.getString(R.string.SAVE_PROGRAM)).performClick();
		idle();
		return p;
	}

	/** WAIT as given (0..255, 51 = 2 s), SPEED 0: scenes change at once and hold. */
	private void times(int wait) {
		drag(a.waitSlider, wait);
		drag(a.speedSlider, 0);
	}

	@Test
	public void editorSavesScenesAfterASliderMovedAndThenTheProgram() {
		cProgram p = newProgram();
		assertSame(p, a.programs.get(0));

		// No slider has moved yet, so the save is refused with a dialog.
		saveScene().performClick();
		AlertDialog refused = dialog();
		assertEquals(a.getString(R.string.cant_save_scene_title), shadowOf(refused).getTitle().toString());
		button(a.getString(R.string.SAVE_PROGRAM)).performClick();
		assertNotSame(refused, dialog());
		assertNotNull("still editing", saveScene());
		// A new program already counts one scene, and the refused save did not add another.
		assertEquals(1, p.sceneCount());

		selectUnit(0);
		drag(slider(0), 100);
		saveScene().performClick();
		drag(slider(0), 200);
		saveScene().performClick();
		button(a.getString(R.string.SAVE_PROGRAM)).performClick();

		assertNull("editor closed", saveScene());
		// Two saves give two scenes, with the first save filling scene 0, the scene the new
		// program started with.
		assertEquals(2, p.sceneCount());
		assertEquals(100, p.getScene(0).get(0));
		assertEquals(200, p.getScene(1).get(0));
		assertSame(p, a.programs.get(0));
	}

	@Test
	public void cancelDeletesANewProgram() {
		newProgram();
		button(a.getString(R.string.CANCEL_PROGRAM)).performClick();
		assertTrue(a.programs.isEmpty());
		assertNull(saveScene());
	}

	@Test
	public void aPlayedProgramReachesItsSecondSceneAndStopsOnTheNextTap() throws Exception {
		cProgram p = record(100, 200);
		// Slider 1 back at 0 and CLEAR MANUAL leave the output showing only playback.
		times(51);
		drag(slider(0), 0);
		button(a.getString(R.string.CLEAR_MANUAL)).performClick();
		assertEquals(0, out(0));

		p.button.performClick();
		assertEquals("2/1", p.text.getText().toString());
		// Scene 2 holds 200; with WAIT at 2 s it arrives within waitFor's 5 s limit.
		waitFor(() -> out(0) == 200);
		assertTrue(p.isRunning());
		assertTrue(a.isBlinking(p.button));

		p.button.performClick();
		assertFalse(p.isRunning());
		// Stopping the only running program clears the app-wide running flag.
		assertFalse(myApplication.running);
		assertFalse(a.isBlinking(p.button));
	}

	@Test
	public void aStopAndStartWithinOneTickLeavesOneWorker() throws Exception {
		cProgram p = record(100, 200);
		// programs that earlier tests left running
		long others = workers();
		p.button.performClick();
		// its worker is in the loop
		Thread.sleep(100);
		// A stop and a start back to back, within one tick of the worker; the count then shows the
		// old worker exited and only one new one runs.
		p.button.performClick();
		p.button.performClick();
		Thread.sleep(300);
		assertTrue(p.isRunning());
		assertEquals(others + 1, workers());
		p.button.performClick();
	}

	/** The threads that run a program's loop. */
	private static long workers() {
		// A thread counts when any frame on its stack belongs to a nested or anonymous class of
		// cProgram, whose names start with cProgram$.
		return Thread.getAllStackTraces().values().stream().filter(trace -> java.util.Arrays.stream(trace)
				.anyMatch(f -> f.getClassName().startsWith(cProgram.class.getName() + "$"))).count();
	}

	@Test
	public void tappingAnotherProgramSwitches() throws Exception {
		cProgram first = record(100, 200);
		cProgram second = record(30, 40);
		times(51);

		first.button.performClick();
		waitFor(() -> out(0) == 200);
		second.button.performClick();
		// Tapping the second program stops the first and plays the second, whose last scene is 40.
		waitFor(() -> out(0) == 40);
		assertFalse(first.isRunning());
		assertFalse(a.isBlinking(first.button));
		assertTrue(second.isRunning());
	}

	@Test
	public void aManualValueHoldsAgainstPlaybackUntilClearManual() throws Exception {
		cProgram p = record(100, 200);
		times(51);
		p.button.performClick();
		waitFor(() -> out(0) == 200);

		drag(slider(0), 30);
		// Sleeping and idling for about 200 ms gives playback posts time to overwrite the manual
		// 30 if it did not hold.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals(30, out(0));

		button(a.getString(R.string.CLEAR_MANUAL)).performClick();
		// CLEAR MANUAL hands channel 0 back to the program, which is on its 200 scene.
		waitFor(() -> out(0) == 200);
	}

	@Test
	public void theEditorPutsOutFullLevelAndLeavingItRestoresMaster() {
		SliderView master = (SliderView) ((ViewGroup) a.waitSlider.getParent()).getChildAt(2);
		drag(master, 51);
		newProgram();
		selectUnit(0);
		drag(slider(0), 200);
		// In the editor the master at 20 % is not applied, so 200 comes out in full.
		assertEquals(200, out(0));

		button(a.getString(R.string.CANCEL_PROGRAM)).performClick();
		// After cancelling, the master applies again: 200 × 0.2 = 40.
		assertEquals(40, out(0));
	}

	@Test
	public void freezeHoldsTheOutputUntilReleased() throws Exception {
		cProgram p = record(100, 200);
		// A small WAIT makes scenes change quickly, so an unfrozen output would move during the
		// sleeps below.
		times(3);
		p.button.performClick();
		waitFor(() -> out(0) == 200);
		myToggleButton freeze = button("FREEZE");
		freeze.performClick();
		// the program thread ends after its current tick
		Thread.sleep(300);
		idle();
		// held is read after the thread has ended; 400 ms more must not change it.
		int held = out(0);
		Thread.sleep(400);
		idle();
		assertEquals(held, out(0));
		assertFalse(p.isRunning());

		freeze.performClick();
		// Releasing FREEZE restarts playback, which moves the output off the held value.
		waitFor(() -> out(0) != held);
		assertTrue(p.isRunning());
	}
}
