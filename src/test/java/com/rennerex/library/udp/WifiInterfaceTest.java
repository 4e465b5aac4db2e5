/*
 * Runs the app against a WifiDmxInterface from standin on the same machine, through the app's UDP
 * devices dialog. start creates that interface with label Stage, the given password and configured
 * flag and one RDM device, then starts MainActivity; each dialog step goes through Robolectric
 * shadows. As discovery and connection run on network threads, every check uses poll, which
 * advances the main looper and real time together for up to eight seconds. tearDown destroys each
 * activity left in apps and closes the interface.
 */
package com.rennerex.library.udp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rennerex.cerrgb.MainActivity;
import com.rennerex.cerrgb.cChannel;
import com.rennerex.cerrgb.cUnit;
import com.rennerex.cerrgb.myApplication;
import com.rennerex.library.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import standin.WifiDmxInterface;

/** The app and the stand-in Wi-Fi DMX interface, both on this machine. */
@RunWith(RobolectricTestRunner.class)
public class WifiInterfaceTest
{
	// unique, as other runs on this machine may announce interfaces too
	private final int mac = new Random().nextInt(Integer.MAX_VALUE) + 1;
	/**
	 * Tests that restart the app remove and destroy the first controller themselves, so tearDown
	 * skips it.
	 */
	private final List<ActivityController<MainActivity>> apps = new ArrayList<>();
	private WifiDmxInterface standin;
	private MainActivity activity;

	@After
	public void tearDown()
	{
		for (ActivityController<MainActivity> c : apps)
			c.pause().stop().destroy();
		if (standin != null)
			standin.close();
	}

	private void start(String password, boolean configured) throws Exception
	{
		// One RDM device, whose UID and label the RDM test reads back.
		standin = new WifiDmxInterface(mac, "Stage", password, configured, Collections.singletonMap("4A4B00000001", "Par left"), null, 0);
		standin.start();
		startApp();
	}

	private void startApp()
	{
		// Set before the activity starts, so the app finds Wi-Fi DHCP info.
		DhcpInfo d = new DhcpInfo();
		d.ipAddress = 0x0100007f;
		d.netmask = 0x000000ff;
		Context c = RuntimeEnvironment.getApplication();
		shadowOf((WifiManager) c.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
		apps.add(Robolectric.buildActivity(MainActivity.class).setup());
		// activity always follows the newest app; app() and the dialogs use it.
		activity = apps.get(apps.size() - 1).get();
	}

	private myApplication app()
	{
		return (myApplication) activity.getApplication();
	}

	private static boolean poll(BooleanSupplier condition) throws InterruptedException
	{
		// Each round advances the looper 50 ms and sleeps 50 ms; the last check runs once more, so
		// a condition met at the deadline still passes.
		for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean() && System.currentTimeMillis() < end;)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	private static AlertDialog dialog()
	{
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Opens the devices dialog and waits until the stand-in is listed there. */
	private DevicePreference device() throws InterruptedException
	{
		// position stays -1 until an entry with this test's mac appears.
		app().showUdpDialog(activity);
		ListView list = (ListView) shadowOf(dialog()).getView();
		assertTrue("not discovered", poll(() -> position(list) >= 0));
		return (DevicePreference) list.getItemAtPosition(position(list));
	}

	private int position(ListView list)
	{
		for (int i = 0; i < list.getCount(); i++)
			if (((DevicePreference) list.getItemAtPosition(i)).getMac() == mac)
				return i;
		return -1;
	}

	/** Taps the device in the devices dialog, then the option. */
	private void choose(int option) throws InterruptedException
	{
		// Opens the devices dialog anew, as the option list replaced it; in these tests option 0
		// connects, 1 configures and 2 lists RDM devices.
		app().showUdpDialog(activity);
		ListView list = (ListView) shadowOf(dialog()).getView();
		// No view is passed; only the position of this test's device matters.
		list.performItemClick(null, position(list), 0);
		shadowOf(dialog()).clickOnItem(option);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void enterPassword(String password)
	{
		((EditText) shadowOf(dialog()).getView()).setText(password);
		// The latest dialog must be the password prompt, whose view is a single EditText.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void connectsSendsTheChannelValueAndListsRdmDevices() throws Exception
	{
		start("secret", true);
		DevicePreference device = device();
		assertEquals("Stage", device.getStringLabel());
		assertEquals(DevicePreference.STATUS_CONFIGURED, device.getStatus());
		choose(0);
		enterPassword("secret");
		assertTrue("not connected", poll(() -> app().isUdpConnected()));

		cUnit unit = MainActivity.units.get(0);
		cChannel channel = unit.getChannel(0);
		channel.mastered = false;
		channel.value = 200;
		// Waits until the interface's last frame holds 200 at the unit's base address.
		assertTrue(poll(() -> standin.lastFrame()[unit.getBaseAddress()] == (byte) 200));

		choose(2);
		String title = activity.getString(R.string.Show_rdm_devices);
		assertTrue(poll(() -> title.equals(String.valueOf(shadowOf(dialog()).getTitle()))));
		ListView rows = dialog().getListView();
		// Row 0 built straight from the adapter; the UID 4A4B00000001 shows split after four
		// digits, as 4A4B:00000001.
		LinearLayout row = (LinearLayout) rows.getAdapter().getView(0, null, rows);
		assertEquals("Par left", ((TextView) row.findViewById(R.id.rdm_detail_text_a)).getText().toString());
		assertEquals("4A4B:00000001", ((TextView) row.findViewById(R.id.rdm_detail_text_b)).getText().toString());
	}

	@Test
	public void wrongPasswordIsRefusedAndAskedAgain() throws Exception
	{
		start("secret", true);
		device();
		choose(0);
		enterPassword("wrong");
		String wrong = activity.getString(R.string.Wrong_password);
		// The refused prompt returns titled Wrong_password and still takes the right one.
		assertTrue(poll(() -> wrong.equals(String.valueOf(shadowOf(dialog()).getTitle()))));
		assertFalse(app().isUdpConnected());
		enterPassword("secret");
		assertTrue(poll(() -> app().isUdpConnected()));
	}

	@Test
	public void savedDeviceIsKnownAndConnectsByItselfAtTheNextStart() throws Exception
	{
		start("secret", true);
		DevicePreference device = device();
		// Set on the listed preference before the activity is destroyed; the next activity must
		// connect with no dialog, from what was stored.
		device.setPassword("secret".getBytes());
		device.setAutoConnect(true);
		apps.remove(0).pause().stop().destroy();
		startApp();
		assertTrue(poll(() -> app().isUdpConnected()));
	}

	@Test
	public void aTruncatedDevicesFileStillStarts() throws Exception
	{
		start("secret", true);
		device().setPassword("secret".getBytes());
		apps.remove(0).pause().stop().destroy();
		// the saved record loses its end marker
		Path saved = RuntimeEnvironment.getApplication().getFileStreamPath("dezeth_lib_save").toPath();
		byte[] bytes = Files.readAllBytes(saved);
		// Drops the last byte; the file must hold at least one byte or copyOf throws.
		Files.write(saved, Arrays.copyOf(bytes, bytes.length - 1));
		startApp();
		assertEquals("Stage", device().getStringLabel());
	}

	@Test
	public void connectionIsLostWhenTheInterfaceFallsSilent() throws Exception
	{
		start("secret", true);
		device();
		choose(0);
		enterPassword("secret");
		assertTrue(poll(() -> app().isUdpConnected()));
		// No more replies: the app must notice by itself, toast Connection_lost and drop the
		// connection.
		standin.close();
		String lost = activity.getString(R.string.Connection_lost);
		assertTrue(poll(() -> lost.equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(app().isUdpConnected());
	}

	@Test
	public void configuresAnUnconfiguredDevice() throws Exception
	{
		start("", false);
		DevicePreference device = device();
		choose(1);
		// The form is the ScrollView's first child.
		LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(dialog()).getView()).getChildAt(0);
		// label, password, password again, SSID
		String[] values = { "Bar", "pw", "pw", "Home" };
		// The fields sit at children 2, 4, 6 and 8: i = 3 gives 2 + 6 = 8 for the SSID.
		for (int i = 0; i < values.length; i++)
			((EditText) form.getChildAt(2 + 2 * i)).setText(values[i]);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the device is configured and discovered again before connecting with the new
		// password.
		assertTrue(poll(() -> device.isConfigured() && device.isDiscovered()));
		assertEquals("Bar", device.getStringLabel());
		choose(0);
		enterPassword("pw");
		assertTrue(poll(() -> app().isUdpConnected()));
	}
}
