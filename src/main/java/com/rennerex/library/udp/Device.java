package com.rennerex.library.udp;

/*
 * THE PROTOCOL OF THE WI-FI DMX INTERFACES (the only description; the stand-in interface
 * stubs/standin/WifiDmxInterface.java follows it).
 *
 * Every message is one UDP datagram:
 *   bytes 0-5  header    InterfaceConfig.header
 *   bytes 6-7  command   big-endian word, one of the codes below (ConfigHolder writes 18, CONFIGURE)
 *   byte  8    sequence  the sender's running message count mod 256 (ConfigHolder.SEQ_NUMBER_INDEX);
 *                        a reply carries the sequence of the message it answers
 *   bytes 9-   payload
 *
 * Discovery: about once per second every interface broadcasts ANNOUNCE to port
 * InterfaceConfig.DISCOVERY_PORT. The app keeps one DevicePreference per MAC; its address is the
 * source address of the announcement.
 *    1 ANNOUNCE           interface -> all  MAC (4), status (1: 0 unconfigured, 1 configured,
 *                         2 software required, 3 connected), net type (1: bit 0 can be soft-AP, bit 1
 *                         is soft-AP, bits 2-3: 0 Wi-Fi, 1 Ethernet, 2 Wi-Fi 2), hardware version (2),
 *                         boot software version (2), application version (2), day, month, year of
 *                         build (1 each), UDP port of the interface (2), rndx (16), label (32, zero padded)
 *
 * Session: the app's Device socket talks to that port; the interface answers to the source address
 * and port of the request.
 *    2 CHALLENGE_REQUEST  app -> interface  (empty)
 *    3 CHALLENGE          interface -> app  rndx (16), the current one
 *    4 CONNECT            app -> interface  proof (16): 16 zero bytes RC4-encoded (Rndx) with the key
 *                         password + rndx; the password is the configured one (up to 16 bytes, no padding)
 *    5 ACCEPTED           interface -> app  (empty) the sender is now the interface's one session
 *    6 REFUSED            interface -> app  (empty) wrong proof
 *    7 DISCONNECT         app -> interface  (empty) ends the session
 *    8 KEEPALIVE          interface -> app  (empty) once per second to the session
 *   16 DMX                app -> interface  512 channel values, every 40 ms while connected
 *   18 CONFIGURE          app -> interface  the fields of ConfigHolder; an unconfigured interface takes
 *                         it from anyone, a configured one from its session only
 *   19 CONFIGURED         interface -> app  (empty) the configuration was taken
 *   20 RDM_REQUEST        app -> interface  (empty) session only
 *   21 RDM_DEVICES        interface -> app  count (1), then per RDM device: UID (6), label (32, zero padded)
 *
 * The rndx changes with every ANNOUNCE; the interface takes a proof made with its current or its
 * previous rndx. The interface ends a session after 5 s without a message from it; the app gives
 * up after TIMEOUT without a message from the interface.
 */

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.wyvern.driver.udp.UDPDriver;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One connection attempt or connection to an interface, with its own socket. State changes reach
 * the callback on the main thread.
 */
class Device
{
	enum DeviceState { NOT_STARTED, CONNECTING, CONNECTED, REFUSED, FAILED, LOST, DISCONNECTED }
	
	interface DeviceCallback
	{
		void stateChanged(Device device, DeviceState state);
	}
	
	static final int ANNOUNCE = 1, CHALLENGE_REQUEST = 2, CHALLENGE = 3, CONNECT = 4, ACCEPTED = 5, REFUSED = 6,
			DISCONNECT = 7, KEEPALIVE = 8, DMX = 16, CONFIGURE = 18, CONFIGURED = 19, RDM_REQUEST = 20, RDM_DEVICES = 21;
	
	static final int PAYLOAD = ConfigHolder.SEQ_NUMBER_INDEX + 1;
	
	static final int RNDX_LENGTH = 16, LABEL_LENGTH = 32, UID_LENGTH = 6;
	
	// milliseconds without a message from the interface until connecting fails or the connection is lost
	static final long TIMEOUT = 3000;
	
	// sends and timeouts run here, so no caller (the main thread included) does network I/O
	private static final ScheduledExecutorService SENDER = Executors.newSingleThreadScheduledExecutor(r ->
	{
		Thread t = new Thread(r, "Device sender");
		t.setDaemon(true);
		return t;
	});
	
	private final Context context;
	private final DevicePreference preference;
	private final InterfaceConfig config;
	private final Handler main = new Handler(Looper.getMainLooper());
	private DeviceCallback callback;
	private volatile DeviceState state = DeviceState.NOT_STARTED;
	private volatile long heard;
	private volatile UDPDriver driver;
	private ScheduledFuture<?> watchdog;
	private int seq;
	private Context rdmContext;
	
	Device(Context context, DevicePreference preference, InterfaceConfig config)
	{
		this.context = context;
		this.preference = preference;
		this.config = config;
	}
	
	void setCallback(DeviceCallback callback)
	{
		this.callback = callback;
	}
	
	/**
	 * Opens the socket and asks the interface for its challenge; the answer leads to sendConnect.
	 */
	synchronized void start() throws SocketException
	{
		driver = new UDPDriver(0)
		{
			@Override
			protected void dataArrived(byte[] data, int length, InetAddress address, int port)
			{
				received(data, length);
			}
		};
		driver.start();
		heard = System.currentTimeMillis();
		setState(DeviceState.CONNECTING);
		send(message(CHALLENGE_REQUEST, 0));
		watchdog = SENDER.scheduleWithFixedDelay(this::check, 500, 500, TimeUnit.MILLISECONDS);
	}
	
	DeviceState getState()
	{
		return state;
	}
	
	void sendConnect()
	{
		byte[] m = message(CONNECT, RNDX_LENGTH);
		preference.rndxEncode(m, PAYLOAD);
		send(m);
	}
	
	/**
	 * Sends a DMX frame on the calling thread.
	 */
	void driverSend(byte[] data)
	{
		UDPDriver d = driver;
		
		if (d != null && state == DeviceState.CONNECTED)
		{
			byte[] m = message(DMX, data.length);
			System.arraycopy(data, 0, m, PAYLOAD, data.length);
			d.send(m, preference.getAddress(), preference.getRemotePort());
		}
	}
	
	void reconfigure(ConfigHolder holder)
	{
		byte[] m = holder.getConfigMessage();
		m[ConfigHolder.SEQ_NUMBER_INDEX] = (byte)seq++;
		send(m);
	}
	
	void showRdmDialog(Context context)
	{
		rdmContext = context;
		send(message(RDM_REQUEST, 0));
	}
	
	void disconnect()
	{
		end(DeviceState.DISCONNECTED, true);
	}
	
	void close()
	{
		end(DeviceState.DISCONNECTED, false);
	}
	
	private synchronized void end(DeviceState end, boolean notify)
	{
		final UDPDriver d = driver;
		
		if (d == null)
		{
			return;
		}
		
		if (state == DeviceState.CONNECTED)
		{
			send(message(DISCONNECT, 0));
		}
		
		driver = null;
		watchdog.cancel(false);
		// after the messages queued before
		SENDER.execute(d::close);
		
		if (notify)
		{
			setState(end);
		}
		else
		{
			state = end;
		}
	}
	
	private synchronized void check()
	{
		if (System.currentTimeMillis() - heard > TIMEOUT)
		{
			end(state == DeviceState.CONNECTED ? DeviceState.LOST : DeviceState.FAILED, true);
		}
	}
	
	private void received(byte[] data, int length)
	{
		if (length < PAYLOAD || !Arrays.equals(Arrays.copyOf(data, 6), config.header))
		{
			return;
		}
		
		heard = System.currentTimeMillis();
		
		switch (((data[6] & 0xFF) << 8) | (data[7] & 0xFF))
		{
			case CHALLENGE:
				// sends CONNECT while connecting
				preference.setRndx(Arrays.copyOfRange(data, PAYLOAD, PAYLOAD + RNDX_LENGTH));
				break;
				
			case ACCEPTED:
				synchronized (this)
				{
					if (state == DeviceState.CONNECTING)
					{
						setState(DeviceState.CONNECTED);
					}
				}
				break;
				
			case REFUSED:
				synchronized (this)
				{
					if (state == DeviceState.CONNECTING)
					{
						end(DeviceState.REFUSED, true);
					}
				}
				break;
				
			case CONFIGURED:
				main.post(() -> Toast.makeText(context, R.string.Reconfigured, Toast.LENGTH_SHORT).show());
				break;
				
			case RDM_DEVICES:
				final List<Map<String, String>> rows = new ArrayList<>();
				
				for (int k = PAYLOAD + 1, n = 0; n < (data[PAYLOAD] & 0xFF) && k + UID_LENGTH + LABEL_LENGTH <= length; n++)
				{
					Map<String, String> row = new HashMap<>();
					row.put("uid", String.format("%02X%02X:%02X%02X%02X%02X", data[k], data[k + 1], data[k + 2], data[k + 3], data[k + 4], data[k + 5]));
					k += UID_LENGTH;
					byte[] label = Arrays.copyOfRange(data, k, k + LABEL_LENGTH);
					row.put("label", new String(label, 0, DevicePreference.getStringLength(label)));
					k += LABEL_LENGTH;
					rows.add(row);
				}
				
				main.post(() -> showRdm(rows));
				break;
		}
	}
	
	private void showRdm(List<Map<String, String>> rows)
	{
		if (rdmContext != null)
		{
			new AlertDialog.Builder(rdmContext)
				.setTitle(R.string.Show_rdm_devices)
				.setAdapter(new SimpleAdapter(rdmContext, rows, R.layout.rdm_detail_row, new String[] { "label", "uid" },
						new int[] { R.id.rdm_detail_text_a, R.id.rdm_detail_text_b }), null)
				.setNegativeButton(R.string.Close, null)
				.show();
			rdmContext = null;
		}
	}
	
	private void setState(final DeviceState s)
	{
		state = s;
		final DeviceCallback cb = callback;
		
		if (cb != null)
		{
			main.post(() -> cb.stateChanged(this, s));
		}
	}
	
	private byte[] message(int command, int payloadLength)
	{
		byte[] m = new byte[PAYLOAD + payloadLength];
		System.arraycopy(config.header, 0, m, 0, 6);
		m[6] = (byte)(command >> 8);
		m[7] = (byte)command;
		m[ConfigHolder.SEQ_NUMBER_INDEX] = (byte)seq++;
		return m;
	}
	
	private void send(final byte[] m)
	{
		final UDPDriver d = driver;
		
		if (d != null)
		{
			SENDER.execute(() -> d.send(m, preference.getAddress(), preference.getRemotePort()));
		}
	}
}
