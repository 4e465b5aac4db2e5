/*
 * Stand-in for the outside library com.wyvern (not served by any registry): what the USB DMX
 * drivers share. While a driver is open, a sender thread of its own writes the latest DMX frame
 * to the interface, so the caller of send never waits on USB.
 */
package com.wyvern.android.driver.usb.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import com.wyvern.connection.Connectable;
import com.wyvern.connection.ConnectionCallback;
import com.wyvern.connection.ConnectionState;

import java.io.IOException;
import java.io.OutputStream;

public abstract class UsbDmxDriver implements Connectable
{
	/*
	 * Frame written to the interface for each DMX frame, FRAME_LENGTH (518) bytes:
	 *   0x7E         start byte
	 *   6            label: send this DMX frame
	 *   0x01 0x02    length of the data that follows, 513, low byte first
	 *   0x00         DMX start code
	 *   512 bytes    DMX slots 1 to 512
	 *   0xE7         end byte
	 */
	public static final int FRAME_LENGTH = 518;

	protected final Context context;
	protected final UsbManager manager;
	private final Handler main = new Handler(Looper.getMainLooper());
	private ConnectionCallback callback;
	private OutputStream out;
	private byte[] pending;

	protected UsbDmxDriver(Context context)
	{
		this.context = context;
		manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
	}

	/** Opens (or asks permission for) an interface of this driver's kind already attached. */
	public abstract void start();

	/** Handles the attach, detach and permission broadcasts. */
	public abstract void onNewIntent(Intent intent);

	public void setCallback(ConnectionCallback callback)
	{
		this.callback = callback;
	}

	public synchronized boolean isOpen()
	{
		return out != null;
	}

	public ConnectionState getConnectionState()
	{
		return isOpen() ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
	}

	/** Takes the 512 DMX slots; only the latest frame not yet written is kept. */
	public synchronized void send(byte[] dmx)
	{
		if (out == null)
			return;
		pending = new byte[FRAME_LENGTH];
		pending[0] = 0x7E;
		pending[1] = 6;
		pending[2] = (byte)(513 & 0xFF);
		pending[3] = (byte)(513 >> 8);
		System.arraycopy(dmx, 0, pending, 5, Math.min(dmx.length, 512));
		pending[FRAME_LENGTH - 1] = (byte)0xE7;
		notifyAll();
	}

	public synchronized void close()
	{
		close(out);
	}

	/** The broadcast the system sends back with the user's answer to a permission request. */
	protected PendingIntent permissionIntent(String action)
	{
		// mutable: the system adds the device or accessory and EXTRA_PERMISSION_GRANTED
		return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
				PendingIntent.FLAG_MUTABLE);
	}

	/** The interface is open: frames go to stream until close (which closes stream) or a write fails. */
	protected void opened(final OutputStream stream)
	{
		synchronized (this)
		{
			out = stream;
			pending = null;
		}
		Thread sender = new Thread(() ->
		{
			try
			{
				while (true)
					stream.write(next(stream));
			}
			catch (IOException | InterruptedException e)
			{
				close(stream);
			}
		}, "USB DMX sender");
		sender.setDaemon(true);
		sender.start();
		changed();
	}

	private synchronized byte[] next(OutputStream stream) throws IOException, InterruptedException
	{
		while (out == stream && pending == null)
			wait();
		if (out != stream)
			throw new IOException("closed");
		byte[] frame = pending;
		pending = null;
		return frame;
	}

	private synchronized void close(OutputStream stream)
	{
		if (stream == null || stream != out)
			return;
		out = null;
		notifyAll();
		try
		{
			stream.close();
		}
		catch (IOException e)
		{
		}
		changed();
	}

	/** Tells the callback on the main thread. */
	private void changed()
	{
		final ConnectionCallback cb = callback;
		final ConnectionState state = getConnectionState();
		if (cb != null)
			main.post(() -> cb.connectionChanged(this, state));
	}
}
