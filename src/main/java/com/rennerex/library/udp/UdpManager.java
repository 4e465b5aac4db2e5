/*
 * Keeps the list of known Wi-Fi DMX interfaces, one per MAC, loaded from and saved to a file and
 * grown by discovery. The discovery socket copies each valid announcement to the main thread,
 * where announced updates or adds the device and may auto-connect it. Device state changes come
 * back through stateChanged, which shows toasts, refreshes the devices dialog and tells the
 * callback the combined state. The dialog's adapter is shared state: refresh fills it only while a
 * dialog is shown. sendDMX hands every frame to each known device.
 */
package com.rennerex.library.udp;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.wyvern.connection.Connectable;
import com.wyvern.connection.ConnectionCallback;
import com.wyvern.connection.ConnectionState;
import com.wyvern.driver.udp.UDPDriver;
import com.wyvern.general.Utils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Wi-Fi DMX interfaces: the known devices (saved and discovered), discovery, the devices
 * dialog and the DMX output to the connected ones. Everything but sendDMX runs on the main thread.
 */
public class UdpManager implements Connectable
{
	/**
	 * Per the protocol layout the payload ends with the 32-byte label at offset 33, so an
	 * announcement needs 9 + 33 + 32 = 74 bytes.
	 */
	private static final int ANNOUNCE_LENGTH = Device.PAYLOAD + 33 + Device.LABEL_LENGTH;
	
	private final Context context;
	private final InterfaceConfig config;
	/**
	 * Copy-on-write, because sendDMX iterates from another thread while the main thread may add
	 * devices.
	 */
	private final List<DevicePreference> devices = new CopyOnWriteArrayList<>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private UDPDriver discovery;
	private WifiManager.MulticastLock lock;
	private ConnectionCallback callback;
	// context of the devices dialog, for asking a password again
	private Context dialogContext;
	private ArrayAdapter<DevicePreference> adapter;
	
	/**
	 * Loads the devices saved under filename: a 2-byte count, then the DevicePreference records.
	 */
	public UdpManager(Context context, String filename, InterfaceConfig config)
	{
		this.context = context;
		this.config = config;
		
		try (DataInputStream is = new DataInputStream(context.openFileInput(filename)))
		{
			// The 2-byte unsigned count matches the big-endian short written by save; records that
			// load as null are skipped.
			for (int n = is.readUnsignedShort(); n > 0; n--)
			{
				DevicePreference preference = DevicePreference.load(is, config);
				
				if (preference != null)
				{
					devices.add(preference);
				}
			}
		}
		catch (IOException e)
		{
			// nothing saved yet
		}
	}
	
	public void save(String filename)
	{
		try (OutputStream os = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			// The count goes first so the constructor knows how many records follow.
			os.write(Utils.shortToByteArray_BigEndian((short)devices.size()));
			
			for (DevicePreference preference : devices)
			{
				preference.write(os);
			}
		}
		catch (IOException e)
		{
			Log.e("UdpManager", "save()", e);
		}
	}
	
	/**
	 * Starts listening for the announcements of the interfaces.
	 */
	public void start()
	{
		try
		{
			discovery = new UDPDriver(InterfaceConfig.DISCOVERY_PORT)
			{
				@Override
				protected void dataArrived(byte[] data, int length, final InetAddress address, int port)
				{
					// Command word 1 (ANNOUNCE) is checked as its two big-endian bytes, 0 and 1.
					if (length >= ANNOUNCE_LENGTH && data[6] == 0 && data[7] == Device.ANNOUNCE
							&& Arrays.equals(Arrays.copyOf(data, 6), config.header))
					{
						// The copy gives the posted task its own bytes, apart from the driver's
						// receive buffer.
						final byte[] m = Arrays.copyOf(data, length);
						main.post(() -> announced(m, address));
					}
				}
			};
			discovery.start();
			// Android's Wi-Fi drops broadcast packets unless a multicast lock is held, so the
			// announcements would not arrive without it.
			lock = ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).createMulticastLock("UdpManager");
			lock.acquire();
		}
		catch (IOException e)
		{
			Log.e("UdpManager", "start()", e);
		}
	}
	
	private void announced(byte[] m, InetAddress address)
	{
		// An announcement posted just before close can still run afterwards; this drops it.
		if (discovery.isClosed())
		{
			return;
		}
		
		int p = Device.PAYLOAD;
		// The first 4 payload bytes, read as a big-endian int, are the MAC that identifies the
		// device.
		int mac = Utils.byteArrayToInt_BigEndian(m, p);
		DevicePreference preference = null;
		
		for (DevicePreference known : devices)
		{
			if (known.getMac() == mac)
			{
				preference = known;
			}
		}
		
		if (preference == null)
		{
			preference = new DevicePreference(mac, config);
			devices.add(preference);
		}
		
		// True only for the first announcement after the device was undiscovered, so auto-connect
		// and the list refresh happen once, not on every announcement.
		boolean appeared = !preference.isDiscovered();
		preference.setStatus(m[p + 4] & 0xFF);
		preference.setNetType(m[p + 5]);
		preference.setHwver(Utils.byteArrayToShort_BigEndian(m, p + 6));
		preference.setBootswver(Utils.byteArrayToShort_BigEndian(m, p + 8));
		preference.setAppver(Utils.byteArrayToShort_BigEndian(m, p + 10));
		preference.setDay(m[p + 12]);
		preference.setMonth(m[p + 13]);
		preference.setYear(m[p + 14]);
		// The port is masked to 0..65535; bytes 0xC3 0x50 read as the short -15536 and become
		// 50000.
		preference.setRemotePort(Utils.byteArrayToShort_BigEndian(m, p + 15) & 0xFFFF);
		preference.setAddress(address);
		preference.setLabel(Arrays.copyOfRange(m, p + 33, p + 33 + Device.LABEL_LENGTH));
		preference.setDiscovered(true);
		// last, as it sends CONNECT while connecting
		preference.setRndx(Arrays.copyOfRange(m, p + 17, p + 33));
		
		if (appeared)
		{
			// An auto-connect device that is already connecting or connected is left alone.
			if (preference.isAutoConnect() && preference.getState() != Device.DeviceState.CONNECTING && !preference.isConnected())
			{
				connect(preference);
			}
			
			refresh();
		}
	}
	
	private void connect(final DevicePreference preference)
	{
		try
		{
			// The Device in the callback is ignored; the change is reported for this preference.
			preference.connect(context, (device, state) -> stateChanged(preference, state));
		}
		catch (IOException e)
		{
			Log.e("UdpManager", "connect()", e);
		}
	}
	
	private void stateChanged(DevicePreference preference, Device.DeviceState state)
	{
		switch (state)
		{
			case CONNECTED:
				Toast.makeText(context, R.string.Connected, Toast.LENGTH_SHORT).show();
				break;
				
			case LOST:
				Toast.makeText(context, R.string.Connection_lost, Toast.LENGTH_SHORT).show();
				break;
				
			case FAILED:
				Toast.makeText(context, R.string.Connection_failed, Toast.LENGTH_SHORT).show();
				break;
				
			case REFUSED:
				// Once showDialog has set a dialog context, a wrong password asks for the password
				// again there instead of only showing a toast.
				if (dialogContext != null)
				{
					askPassword(dialogContext, preference, dialogContext.getString(R.string.Wrong_password));
				}
				else
				{
					Toast.makeText(context, R.string.Wrong_password, Toast.LENGTH_SHORT).show();
				}
				break;
				
			default:
		}
		
		// The list and the callback are updated for every state, including those without a toast.
		refresh();
		
		if (callback != null)
		{
			callback.connectionChanged(this, getConnectionState());
		}
	}
	
	public void sendDMX(byte[] data)
	{
		for (DevicePreference preference : devices)
		{
			preference.driverSend(data);
		}
	}
	
	@Override
	public ConnectionState getConnectionState()
	{
		// Any connected device makes the whole CONNECTED at once; otherwise CONNECTING if any
		// device is connecting, else DISCONNECTED. For states CONNECTING and CONNECTED, the result
		// is CONNECTED.
		ConnectionState state = ConnectionState.DISCONNECTED;
		
		for (DevicePreference preference : devices)
		{
			if (preference.isConnected())
			{
				return ConnectionState.CONNECTED;
			}
			
			if (preference.getState() == Device.DeviceState.CONNECTING)
			{
				state = ConnectionState.CONNECTING;
			}
		}
		
		return state;
	}
	
	public void setCallback(ConnectionCallback callback)
	{
		this.callback = callback;
	}
	
	public void close()
	{
		if (discovery != null)
		{
			discovery.close();
			lock.release();
		}
		
		for (DevicePreference preference : devices)
		{
			preference.close();
		}
		
		// Drops announcements and refresher runs still queued, so none of them touch the closed
		// state later.
		main.removeCallbacksAndMessages(null);
		dialogContext = null;
		adapter = null;
	}
	
	/**
	 * The devices dialog: one row per known device, sorted and refreshed while shown; a tap opens
	 * the options of the device.
	 */
	public void showDialog(final Context context)
	{
		dialogContext = context;
		// The layout resource 0 is never used, since getView lets each preference build its own
		// row.
		final ArrayAdapter<DevicePreference> list = new ArrayAdapter<DevicePreference>(context, 0)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				return getItem(position).getListView(context, convertView, parent);
			}
		};
		adapter = list;
		// The adapter is set first, so this fills the new list right away.
		refresh();
		
		ListView view = new ListView(context);
		view.setAdapter(list);
		view.setOnItemClickListener((parent, v, position, id) -> showOptions(context, list.getItem(position)));
		
		// Reposts itself so the rows refresh every DISCOVERED_REFRESH_RATE while the dialog is
		// shown; the dismiss listener stops it.
		final Runnable refresher = new Runnable()
		{
			@Override
			public void run()
			{
				refresh();
				main.postDelayed(this, DevicePreference.DISCOVERED_REFRESH_RATE);
			}
		};
		main.postDelayed(refresher, DevicePreference.DISCOVERED_REFRESH_RATE);
		
		AlertDialog dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.Devices)
			.setView(view)
			.setNegativeButton(R.string.Close, null)
			.create();
		dialog.setOnDismissListener(d ->
		{
			main.removeCallbacks(refresher);
			
			// A newer dialog may already own the adapter; only this dialog's own list is cleared.
			if (adapter == list)
			{
				adapter = null;
			}
		});
		dialog.show();
	}
	
	private void refresh()
	{
		if (adapter != null)
		{
			// The copy is sorted by DevicePreference's own ordering, leaving the order of devices
			// unchanged.
			List<DevicePreference> sorted = new ArrayList<>(devices);
			Collections.sort(sorted);
			adapter.clear();
			adapter.addAll(sorted);
		}
	}
	
	private void showOptions(final Context context, final DevicePreference preference)
	{
		// Connected devices offer disconnect, reconfigure and RDM; a discovered, unconfigured one
		// also offers configure; all others offer only connect.
		final int[] items = preference.isConnected() ? new int[] { R.string.Disconnect, R.string.Reconfigure, R.string.Show_rdm_devices }
			: preference.isConfigured() || !preference.isDiscovered() ? new int[] { R.string.Connect }
			: new int[] { R.string.Connect, R.string.Configure_device };
		String[] labels = new String[items.length];
		
		for (int i = 0; i < items.length; i++)
		{
			labels[i] = context.getString(items[i]);
		}
		
		new AlertDialog.Builder(context)
			.setTitle(R.string.Device_options)
			.setItems(labels, (dialog, which) ->
			{
				// The choice is matched by string id, so it holds whichever options were listed.
				switch (items[which])
				{
					case R.string.Connect:
						askPassword(context, preference, context.getString(R.string.Password_for$_) + preference.getStringLabel());
						break;
						
					case R.string.Disconnect:
						preference.disconnect();
						break;
						
					case R.string.Configure_device:
						preference.showConfigureDialog(context, (device, holder) ->
						{
							device.setConfig(holder);
							// The configure message is sent on its own thread; a failure is shown
							// on the main thread.
							new Thread(() ->
							{
								try
								{
									device.sendConfigureMessage();
								}
								catch (IOException e)
								{
									main.post(() -> Toast.makeText(context, R.string.Configure_failed, Toast.LENGTH_SHORT).show());
								}
							}).start();
						});
						break;
						
					case R.string.Reconfigure:
						preference.showConfigureDialog(context, (device, holder) ->
						{
							device.setConfig(holder);
							device.reconfigure(holder);
						});
						break;
						
					case R.string.Show_rdm_devices:
						preference.showRdmDialog(context);
						break;
				}
			})
			.show();
	}
	
	private void askPassword(Context context, final DevicePreference preference, String title)
	{
		final EditText password = new EditText(context);
		password.setSingleLine();
		password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		// The field caps the password at PASSWORD_MAX_LENGTH characters and starts with the saved
		// one.
		password.setFilters(new InputFilter[] { new InputFilter.LengthFilter(DevicePreference.PASSWORD_MAX_LENGTH) });
		password.setText(preference.getStringPassword());
		
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setView(password)
			.setNegativeButton(R.string.Cancel, null)
			.setPositiveButton(R.string.Connect, (dialog, which) ->
			{
				// The typed password is stored on the preference before connecting, so the connect
				// uses it.
				preference.setPassword(password.getText().toString().getBytes());
				connect(preference);
			})
			.show();
	}
}
