package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Starts MainActivity as the app builds it and drives it the way a user's touches do. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public abstract class AppTestBase {

	ActivityController<MainActivity>	controller;
	MainActivity											a;
	myApplication											app;

	@Before
	public void start() {
		myApplication.running = false;
		// a first start: no settings file left by an earlier test of this JVM
		settingsFile().delete();
		settingsFile().getParentFile().mkdirs();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		a = controller.get();
		app = (myApplication) a.getApplication();
		idle();
	}

	@After
	public void finish() {
		controller.pause().stop().destroy();
		idle();
		// The settings written on pause would be the next test's start.
		settingsFile().delete();
	}

	static File settingsFile() {
		return new File(myApplication.CERRGB_DIRECTORY, "default.cerrgb");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until cond holds, for real threads that post to it; at most 5 s. */
	static void waitFor(BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (true) {
			idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	int out(int address) {
		return app.getBuffer()[address] & 0xff;
	}

	MainActivity.SliderFragment page(int i) {
		return a.sliderAdapter.getActiveFragment(a.sliderPager, i);
	}

	NewSlider slider(int channel) {
		return page(channel / 5).sliders[channel % 5];
	}

	void selectUnit(int i) {
		MainActivity.units.get(i).idTv.performClick();
	}

	/** Grabs the knob and drags it to target, as a finger does; knob is the knob's height. */
	static void drag(NewSlider s, int target) {
		drag(s, target, MainActivity.getYOnScreen(184, 1327));
	}

	static void drag(NewSlider s, int target, int knob) {
		float travel = s.getHeight() - knob;
		assertTrue("slider laid out", travel > 0);
		float y = travel * (1 - s.getValue() / 255f) + knob / 2f;
		touch(s, MotionEvent.ACTION_DOWN, y);
		touch(s, MotionEvent.ACTION_MOVE, y + travel * (s.getValue() - target) / 255f);
		touch(s, MotionEvent.ACTION_UP, y);
		assertEquals(target, s.getValue());
	}

	static void drag(SliderView v, int target) {
		drag(find(v, NewSlider.class, s -> true), target);
	}

	static void touch(View v, int action, float y) {
		touch(v, action, v.getWidth() / 2f, y);
	}

	static void touch(View v, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static <T extends View> T find(View root, Class<T> type, Predicate<T> p) {
		T found = findOrNull(root, type, p);
		assertNotNull(type.getSimpleName(), found);
		return found;
	}

	static <T extends View> T findOrNull(View root, Class<T> type, Predicate<T> p) {
		if (type.isInstance(root) && p.test(type.cast(root)))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = findOrNull(((ViewGroup) root).getChildAt(i), type, p);
				if (found != null)
					return found;
			}
		return null;
	}

	View screen() {
		return a.getWindow().getDecorView();
	}

	myToggleButton button(String label) {
		return find(screen(), myToggleButton.class, b -> String.join(" ", b.text).equals(label));
	}

	TextView text(View root, String text) {
		return find(root, TextView.class, t -> text.equals(t.getText().toString()));
	}

	/** The dialog just shown, or null. */
	static android.app.AlertDialog dialog() {
		return org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
	}

	/** A private view of the activity that no other handle reaches. */
	View field(String name) throws Exception {
		java.lang.reflect.Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return (View) f.get(a);
	}
}
