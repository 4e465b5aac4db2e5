/*
 * Drives MainActivity under Robolectric through both ways it reaches a USB DMX interface: as host,
 * writing to a bulk endpoint, and as accessory, writing to a file descriptor. Each test attaches,
 * grants the permission the app asked for, moves slider 1 of unit 1 to 200, waits until a written
 * frame carries 200, then detaches and checks the label.
 */
package com.rennerex.cerrgb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import com.wyvern.android.driver.usb.accessory.UsbAccessoryDriver;
import com.wyvern.android.driver.usb.host.UsbDmxDriver;
import com.wyvern.android.driver.usb.host.UsbHostDriver;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class UsbTest {

	/**
	 * Finds only fields declared on the object's own runtime class, private or not; an inherited
	 * field gives NoSuchFieldException.
	 */
	private static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * The shadowed service where the tests register the attached device or accessory.
	 */
	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	/** The user's "allow": the system sends the app's own permission request back, filled in. */
	private static void grant(String action, String extra, Parcelable what) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// FLAG_NO_CREATE only looks up an existing PendingIntent with this action, package and
		// request code 0, so null means the app never asked for this permission.
		PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent(action).setPackage(app.getPackageName()),
				PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
		assertNotNull("no permission request", request);
		// The fill-in intent adds the device or accessory and the granted flag, as the system
		// does; idling the looper delivers it to the app.
		request.send(app, 0, new Intent().putExtra(extra, what).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The system starts the activity with the attach intent, the app asks permission and gets it; then unit 1
	 * takes 200 on slider 1. Returns the connection label.
	 */
	private static TextView attach(String action, String extra, Parcelable what, String permission) throws Exception {
		// setup runs create, start and resume with the attach intent as launch intent, so the
		// permission request must exist when setup returns.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(action).putExtra(extra, what))
				.setup().get();
		grant(permission, extra, what);
		// Private field of the activity; its text ends with USB once the interface is open.
		TextView label = (TextView) field(activity, "connection");
		assertTrue(label.getText().toString().endsWith("USB"));
		MainActivity.units.get(0).setSelected(true);
		activity.sliderValueChanged(0, 200);
		return label;
	}

	private static void detach(String action, String extra, Parcelable what, TextView label) {
		// The detach arrives as a plain broadcast, not an activity intent.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(extra, what));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(label.getText().toString().contains("USB"));
	}

	@Test
	public void hostInterfaceCarriesTheFrames() throws Exception {
		// One interface of class 255 with one bulk OUT endpoint (address 0x02, direction bit
		// clear) taking 64-byte packets.
		UsbInterface dmx = new UsbInterface(0, 0, "dmx", 255, 0, 0);
		dmx.setEndpoints(new Parcelable[] { new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0) });
		UsbConfiguration config = new UsbConfiguration(1, "c", 0, 50);
		config.setInterfaces(new Parcelable[] { dmx });
		UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 255, 0, 0, "m", "p", "1",
				new UsbConfiguration[] { config }, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
		myApplication app = (myApplication) RuntimeEnvironment.getApplication();
		// false: no permission yet, so the app must request it.
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, false);
		TextView label = attach(UsbManager.ACTION_USB_DEVICE_ATTACHED, UsbManager.EXTRA_DEVICE, device,
				UsbHostDriver.ACTION_USB_PERMISSION);
		// The UsbDeviceConnection the app's host driver opened; its shadow keeps every byte sent
		// in an outgoing stream.
		UsbDeviceConnection connection = (UsbDeviceConnection) field(field(field(app, "lib"), "usbHost"), "connection");
		DataInputStream in = new DataInputStream(shadowOf(connection).getOutgoingDataStream());
		byte[] frame = new byte[UsbDmxDriver.FRAME_LENGTH];
		// Up to 500 rounds, each advancing the looper 40 ms and sleeping 5 ms for the sender
		// thread, keeping the newest whole frame; byte 5 is DMX slot 1 after start byte, label,
		// two length bytes and start code.
		for (int i = 0; i < 500 && (frame[5] & 0xFF) != 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(5);
			while (in.available() >= frame.length)
				in.readFully(frame);
		}
		// 0x7E fits a signed byte; 0xE7 reads back as -25, hence the mask giving 231.
		assertEquals(0x7E, frame[0]);
		assertEquals(200, frame[5] & 0xFF);
		assertEquals(0xE7, frame[frame.length - 1] & 0xFF);

		detach(UsbManager.ACTION_USB_DEVICE_DETACHED, UsbManager.EXTRA_DEVICE, device, label);
	}

	@Test
	public void accessoryInterfaceCarriesTheFramesUntilDetached() throws Exception {
		UsbAccessory accessory = new UsbAccessory("m", "DMX", "d", "1", "u", "s");
		// Makes the shadow list this accessory as attached.
		shadowOf(usbManager()).setAttachedUsbAccessory(accessory);
		TextView label = attach(UsbManager.ACTION_USB_ACCESSORY_ATTACHED, UsbManager.EXTRA_ACCESSORY, accessory,
				UsbAccessoryDriver.ACTION_USB_PERMISSION);
		// what the shadow's accessory file descriptor received
		File written = new File(RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
		byte[] frame = new byte[UsbDmxDriver.FRAME_LENGTH];
		// Keeps the last whole frame and skips a partial tail: with 1300 bytes, 1300 / 518 = 2,
		// and 2 * 518 - 518 = 518, so bytes 518 to 1035 are read.
		for (int i = 0; i < 500 && (frame[5] & 0xFF) != 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			Thread.sleep(5);
			byte[] all = Files.readAllBytes(written.toPath());
			if (all.length >= frame.length)
				System.arraycopy(all, all.length / frame.length * frame.length - frame.length, frame, 0, frame.length);
		}
		assertEquals(200, frame[5] & 0xFF);

		detach(UsbManager.ACTION_USB_ACCESSORY_DETACHED, UsbManager.EXTRA_ACCESSORY, accessory, label);
	}
}
