/*
 * Runs the whole app end to end: a separate JVM process acts as the Wi-Fi DMX interface, the
 * loopback network is presented as Wi-Fi, and MainActivity is driven through its connection
 * dialogs until DMX data reaches the interface. A reader thread copies the process output into a
 * synchronized list, and the waits poll that list while advancing the main looper. At the end the
 * window is rendered to a PNG at the screenshot system property, and the connection label and the
 * received DMX lines are printed. The finally block tears down the activity and kills the process
 * even when a step fails.
 */
package com.rennerex.cerrgb;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start (README): the app in its host here, Robolectric, on a landscape tablet screen, beside
 * the stand-in Wi-Fi DMX interface run as its own program on this machine. Run it with
 * mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	/**
	 * Given to the interface process on its command line and typed into the app's password dialog,
	 * so both sides hold the same password.
	 */
	private static final String PASSWORD = "secret";

	@Test
	public void start() throws Exception {
		// Uses the same Java runtime as this test and the class path from the standin.classes
		// property; stderr is merged into stdout so a single reader sees all the output.
		Process standin = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("standin.classes"), "standin.WifiDmxInterface", "--label", "Stage", "--password",
				PASSWORD, "--configured").redirectErrorStream(true).start();
		// Synchronized because the reader thread appends lines while the test thread reads the
		// size and sublists.
		final List<String> printed = Collections.synchronizedList(new ArrayList<String>());
		final BufferedReader out = new BufferedReader(new InputStreamReader(standin.getInputStream()));
		// Reads until the process closes its output; a read error simply ends the thread.
		new Thread(new Runnable() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null;) {
						System.out.println("[interface] " + line);
						printed.add(line);
					}
				} catch (Exception e) {
				}
			}
		}).start();

		// this machine's loopback network stands for the Wi-Fi network
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the first octet in the lowest byte, so these values are a loopback
		// address and a mask of one octet; they are set before MainActivity is built.
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		Context context = org.robolectric.RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			final MainActivity activity = controller.get();
			final myApplication app = (myApplication) activity.getApplication();
			// connection is private and has no other handle, so reflection reads it; it is the
			// label the user taps.
			java.lang.reflect.Field f = MainActivity.class.getDeclaredField("connection");
			f.setAccessible(true);
			TextView label = (TextView) f.get(activity);

			// as a user: tap "DMX Wi-Fi", the interface, Connect, and give its password
			label.performClick();
			// The dialog's view is a ListView that fills as interfaces answer, so the test waits
			// for at least one entry before picking the first.
			final ListView devices = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return devices.getCount() > 0;
				}
			});
			devices.performItemClick(null, 0, 0);
			// The idle that follows lets the password dialog appear before it is fetched as the
			// latest dialog.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			shadowOf(Looper.getMainLooper()).idle();
			AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) shadowOf(password).getView()).setText(PASSWORD);
			password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Waits until the app reports a UDP connection, for at most ten seconds.
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					return app.isUdpConnected();
				}
			});
			// let the DMX output run and the interface report what it received
			final int before = printed.size();
			// Only lines printed after the connection count, so an earlier DMX line cannot end the
			// wait.
			waitFor(new BooleanSupplier() {
				public boolean getAsBoolean() {
					for (String line : printed.subList(before, printed.size()))
						if (line.startsWith("DMX"))
							return true;
					return false;
				}
			});

			View screen = activity.getWindow().getDecorView();
			// The decor view is drawn at its laid-out size; NATIVE graphics mode makes the drawing
			// produce real pixels.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			String path = System.getProperty("screenshot");
			FileOutputStream png = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			png.close();

			System.out.println("Screenshot: " + path);
			// Newlines and runs of spaces are collapsed so the multi-line label prints on one
			// line.
			System.out.println("Connection label: " + label.getText().toString().replace("\n", " ").replaceAll(" +", " "));
			// Copied first so the loop does not iterate while the reader thread appends.
			for (String line : new ArrayList<String>(printed))
				if (line.startsWith("DMX"))
					System.out.println("DMX values received by the interface: " + line);
		} finally {
			// Runs even after a failure, so the activity ends its lifecycle and the interface
			// process does not outlive the test.
			controller.pause().stop().destroy();
			standin.destroy();
		}
	}

	/**
	 * Unlike AppTestBase.waitFor, this never fails: after ten seconds it returns and the test
	 * continues from whatever state was reached. Each round advances the main looper's clock by 40
	 * ms so delayed posts run, then sleeps 40 ms of real time for the socket and reader threads.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean()
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(40);
		}
	}
}
