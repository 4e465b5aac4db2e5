/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a DMX interface that
 * is a USB accessory (the tablet is the USB device); frames go out through the accessory's file
 * descriptor.
 */
package com.wyvern.android.driver.usb.accessory;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.ParcelFileDescriptor;

import com.wyvern.android.driver.usb.host.UsbDmxDriver;

public class UsbAccessoryDriver extends UsbDmxDriver
{
	public static final String ACTION_USB_PERMISSION = "com.wyvern.android.driver.usb.accessory.USB_PERMISSION_GRANTED";

	private UsbAccessory accessory;

	public UsbAccessoryDriver(Context context)
	{
		super(context);
	}

	public void start()
	{
		UsbAccessory[] list = manager.getAccessoryList();
		if (list != null && list.length > 0)
			attach(list[0]);
	}

	public void onNewIntent(Intent intent)
	{
		UsbAccessory a = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
		if (a == null)
			return;
		String action = intent.getAction();
		if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action))
			attach(a);
		else if (ACTION_USB_PERMISSION.equals(action) && intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
			open(a);
		else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action) && a.equals(accessory))
			close();
	}

	private void attach(UsbAccessory a)
	{
		if (isOpen())
			return;
		if (manager.hasPermission(a))
			open(a);
		else
			manager.requestPermission(a, permissionIntent(ACTION_USB_PERMISSION));
	}

	private void open(UsbAccessory a)
	{
		if (isOpen())
			return;
		ParcelFileDescriptor fd = manager.openAccessory(a);
		if (fd == null)
			return;
		accessory = a;
		opened(new ParcelFileDescriptor.AutoCloseOutputStream(fd));
	}
}
