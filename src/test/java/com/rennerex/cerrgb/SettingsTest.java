/*
 * Covers the unit settings dialogs, saving on pause and restoring at the next start, and export
 * and import of settings files. Dialogs are reached by long clicks and menu picks, and each helper
 * idles the main looper after a click, so the dialog that follows is shown before latest fetches
 * it. The restart test clears the static unit list and blackOut, so only the file written on pause
 * can bring the values back.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

/** Unit settings, save and restore, and import / export. */
public class SettingsTest extends AppTestBase {

	static AlertDialog latest() {
		idle();
		return dialog();
	}

	/**
	 * Passes the adapter's view for the row so the list's click listener gets a real item view,
	 * then idles for the dialog that click opens.
	 */
	static void clickItem(AlertDialog dialog, int which) {
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
		idle();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * The list this opens is used by position below: 0 channel count, 1 automatic addressing, 2
	 * base address, 3 channels.
	 */
	private AlertDialog unitSettings(cUnit unit) {
		unit.idTv.performLongClick();
		return latest();
	}

	@Test
	public void unitSettingsMoveTheOutput() {
		cUnit unit = MainActivity.units.get(1);
		// base address 100
		clickItem(unitSettings(unit), 2);
		AlertDialog numberDialog = latest();
		NumberChanger number = (NumberChanger) shadowOf(numberDialog).getView();
		// a long press on + whose touch is cancelled stops repeating
		View plus = number.findViewById(2);
		touch(plus, MotionEvent.ACTION_DOWN, 1);
		// After 1 s of looper time the held + has repeated, so the value is above 0; after the
		// cancel, another second must leave it unchanged.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		touch(plus, MotionEvent.ACTION_CANCEL, 1);
		int held = number.getValue();
		assertTrue(held > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(held, number.getValue());
		number.setValue(100);
		click(numberDialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(100, unit.getBaseAddress());

		// channel 1 becomes a constant 77, not mastered
		clickItem(unitSettings(unit), 3);
		ListView channels = (ListView) shadowOf(latest()).getView();
		channels.performItemClick(channels.getAdapter().getView(0, null, channels), 0, 0);
		AlertDialog channelDialog = latest();
		// The channel dialog's children, by position, are a Switch, a NumberChanger and another
		// Switch.
		android.widget.LinearLayout outer = (android.widget.LinearLayout) shadowOf(channelDialog).getView();
		((android.widget.Switch) outer.getChildAt(0)).setChecked(false);
		((NumberChanger) outer.getChildAt(1)).setValue(77);
		((android.widget.Switch) outer.getChildAt(2)).setChecked(false);
		click(channelDialog, DialogInterface.BUTTON_POSITIVE);

		// With the master at half, byte 100, the first byte of the unit at base 100, must still
		// read 77.
		app.masterPercent = 0.5f;
		assertEquals(77, app.getBuffer()[100]);

		// channel count 8, applied for the selected units too
		MainActivity.units.get(3).setSelected(true);
		clickItem(unitSettings(unit), 0);
		AlertDialog countDialog = latest();
		((NumberChanger) shadowOf(countDialog).getView()).setValue(8);
		// The neutral button applies the count to the selected units too: unit 4 gets 8 while
		// unselected unit 3 keeps 5.
		click(countDialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(8, unit.getChannelCount());
		assertEquals(8, MainActivity.units.get(3).getChannelCount());
		assertEquals(5, MainActivity.units.get(2).getChannelCount());

		// automatic addressing: spacing starts at the largest channel count
		clickItem(unitSettings(unit), 1);
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		// With 8 as the largest count, units are spaced 8 apart from address 0, so the unit at
		// index 15 starts at 120.
		assertEquals(8 * 15, MainActivity.units.get(15).getBaseAddress());
	}

	@Test
	public void settingsAreSavedOnPauseAndRestoredAtTheNextStart() {
		MainActivity.units.get(2).setSelected(true);
		// Sets the value without a drag; selected unit 3 takes 123 on its channel 1.
		a.sliderValueChanged(1, 123);
		// WAIT 2 s, SPEED 20 %
		drag(a.waitSlider, 51);
		// 51 of 255 is 20 %, so the fade is 400 ms of the 2000 ms WAIT.
		drag(a.speedSlider, 51);
		app.blackOut = true;
		// Pausing writes the settings file that the next start reads.
		controller.pause().stop().destroy();

		// a new process: nothing kept in memory
		MainActivity.units = null;
		app.blackOut = false;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(123, MainActivity.units.get(2).getChannelValue(1));
		assertTrue(app.blackOut);
		assertEquals(2000, cProgram.getWait());
		assertEquals(400, cProgram.getSpeed());
	}

	@Test
	public void exportThenImportRestoresTheSettings() throws Exception {
		MainActivity.units.get(0).setSelected(true);
		a.sliderValueChanged(0, 42);

		// Menu > Export: pick the folder, then a name
		menu(1);
		// Export first asks for a folder; the positive button accepts the offered one, where the
		// file is then expected.
		click(latest(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog name = latest();
		((EditText) shadowOf(name).getView()).setText("show");
		click(name, DialogInterface.BUTTON_POSITIVE);
		File exported = new File(myApplication.CERRGB_DIRECTORY, "show.cerrgb");
		assertTrue(exported.exists());

		a.sliderValueChanged(0, 7);
		// Menu > Import lists the .cerrgb files; picking one loads it
		menu(0);
		AlertDialog files = latest();
		// The list is searched for the exported File because other .cerrgb files may be listed
		// too.
		int index = -1;
		for (int i = 0; i < files.getListView().getCount(); i++)
			if (exported.equals(files.getListView().getItemAtPosition(i)))
				index = i;
		clickItem(files, index);
		assertEquals(42, MainActivity.units.get(0).getChannelValue(0));

		// a file that is not such XML is refused and the settings stay
		File broken = new File(myApplication.CERRGB_DIRECTORY, "broken.cerrgb");
		FileWriter w = new FileWriter(broken);
		w.write("not xml");
		w.close();
		// importFile is called directly, without going through the file list.
		a.importFile(broken);
		// The toast is compared to a literal string, not to a string resource.
		assertEquals("Failed to open settings", ShadowToast.getTextOfLatestToast());
		assertEquals(42, MainActivity.units.get(0).getChannelValue(0));
	}

	private void menu(int item) throws Exception {
		field("menuButton").performClick();
		clickItem(latest(), item);
	}
}
