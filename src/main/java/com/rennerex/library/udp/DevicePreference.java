/*
 * Keeps the stored and live settings of one network device: a 32-bit MAC, label, password, SSID,
 * network and security modes, and transient data learned at discovery such as firmware versions,
 * network capability bits and UDP sequence numbers. Persisted fields go to a tag-length-value
 * stream in write and come back in load. The configure dialog collects new values into a
 * ConfigHolder for a listener, which can apply them with setConfig or reconfigure. Connection work
 * goes to a Device made in connect, and while it is connecting, a new password or rndx re-sends
 * the connect request. The netType bits decide which dialog fields appear and how security codes
 * map to spinner positions.
 */
package com.rennerex.library.udp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.rennerex.library.InterfaceConfig;
import com.rennerex.library.R;
import com.wyvern.android.list.Adapterable;
import com.wyvern.driver.udp.UDPDriver;
import com.wyvern.general.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Comparable gives the device list its order, and Adapterable lets a list adapter ask each
 * instance for its own row view.
 */
class DevicePreference implements Comparable<DevicePreference>, Adapterable
{
	////// STATIC //////
	
	// milliseconds
	public static final long DISCOVERED_REFRESH_RATE = 3500;
	// milliseconds
	private static final long DISCOVER_VALIDATION_TIME = 2500;
	private static final byte BOOL_FALSE = 0x00;
	
	// record tags of the stored preference
	private static final byte OUT_END = 0x00,
							OUT_MAC = 0x01, 
							OUT_NMODE = 0x02, 
							OUT_SMODE = 0x03, 
							OUT_SSID = 0x04, 
							OUT_LABEL = 0x05, 
							OUT_PASSWORD = 0x06, 
							OUT_AUTOCONNECT = 0x07, 
							OUT_SECKEY = 0x08;
	
	/**
	 * Size of the zero-filled rndx buffer each instance starts with. setRndx replaces it with a
	 * copy of whatever length the caller passes.
	 */
	private static final int RNDX_LENGTH = 16;
	
	/**
	 * Cap applied by setPassword and by the dialog's length filter. A longer password is cut to
	 * its first 16 bytes.
	 */
	static final int PASSWORD_MAX_LENGTH = 16;
	/**
	 * Cap applied by setSSID and by the SSID field's length filter.
	 */
	private static final int SSID_MAX_LENGTH = 32;
	/**
	 * Cap applied by setLabel and by the label field's length filter.
	 */
	private static final int LABEL_MAX_LENGTH = 31;

	// status of device
	public static final int STATUS_UNCONFIGURED = 0x00;
	/**
	 * isConfigured tests bit 0, so it is true for CONFIGURED (1) and CONNECTED (3) and false for
	 * UNCONFIGURED (0) and SOFTWARE_REQUIRED (2).
	 */
	public static final int STATUS_CONFIGURED = 0x01;
	public static final int STATUS_SOFTWARE_REQUIRED = 0x02;
	public static final int STATUS_CONNECTED = 0x03;
	
	// NET modes
	public static final byte MODE_INFRASTRUCTURE = 0x01;
	/**
	 * Default value of the mode field. setNetType chooses between this and MODE_INFRASTRUCTURE.
	 */
	public static final byte MODE_SOFTAP = 0x04;
	
	// security KEY modes:
	public final static byte SECURITY_OPEN = 0x00;

	/**
	 * The values overlap: WEP40 equals WPAPSK (1) and WEP104 equals WPA2PSK (2). The dialog
	 * mapping yields only OPEN, WPAPSK, WPA2PSK and WPAAUTO.
	 */
	public final static byte SECURITY_WPAPSK = 0x01;
	public final static byte SECURITY_WPAAUTO = 0x7;
	public final static byte SECURITY_WPA2PSK = 0x02;
	public final static byte SECURITY_WEP40 = 0x01;
	public final static byte SECURITY_WEP104 = 0x02;
	
	/**
	 * DMX input codes. Each code equals its position in DMXIN_LABELS.
	 */
	public static final byte MODE_DMXIN_ARTNET = 0x0;
	
	public static final byte MODE_DMXIN_DMXOUT = 0x1;
	
	/**
	 * DMX output codes. Each code equals its position in DMXOUT_LABELS, so code 2 shows the third
	 * label.
	 */
	public static final byte MODE_DMXOUT_NWCONT_DICONT = 0x0;
	
	public static final byte MODE_DMXOUT_NWLEG_DICONT = 0x1;
	
	public static final byte MODE_DMXOUT_NWCONT_DILEG = 0x2;
	
	public static final byte MODE_DMXOUT_NWLEG_DILEG = 0x3;
	
	/**
	 * Merger codes. Each code equals its position in MERGER_LABELS.
	 */
	public static final byte MODE_MERGER_NWPRIOR = 0;
	
	public static final byte MODE_MERGER_DMXINPRIOR = 1;
	
	/**
	 * Keeps only printable ASCII, 0x20 (space) through '~' (0x7E), in label and SSID input, which
	 * matches the byte range getStringLength accepts.
	 */
	public static final InputFilter ASCII_CHAR_FILTER = new InputFilter() 
	{                           
	    public CharSequence filter(CharSequence source, int start, int end,
	                Spanned dest, int dstart, int dend) {               
	             
	        // Edits the editor's own builder in place. It walks backwards so that each deletion
	        // does not shift the indexes still to be checked, then returns the same object as the
	        // replacement.
	        if (source instanceof SpannableStringBuilder) {
	            SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder)source;
	            for (int i = end - 1; i >= start; i--) { 
	                char currentChar = source.charAt(i);
	                if (currentChar < 0x20 || currentChar > '~') {
	                    sourceAsSpannableBuilder.delete(i, i+1);
	                }
	            }
	            return source;
	        } else {
	            // For other sources it builds a new string from the kept characters, so "a\tb"
	            // becomes "ab". The returned text always replaces the typed range.
	            StringBuilder filteredStringBuilder = new StringBuilder();
	            for (int i = start; i < end; i++) { 
	                char currentChar = source.charAt(i);
	                if (currentChar >= 0x20 && currentChar <= '~') {
	                    filteredStringBuilder.append(currentChar); 
	                }
	            }
	            return filteredStringBuilder.toString();
	        }
	    }
	};
	 
	////// VARIABLES //////
	
	// unique id
	private int mac;
	/**
	 * The setters always keep label, password and SSID as non-null byte arrays, and the
	 * constructor starts them as empty arrays.
	 */
	private byte[] password;
	private byte[] label;
	private byte[] ssid;
	/**
	 * Stored network mode. setNetType overwrites it whenever capability bits arrive.
	 */
	private byte mode = MODE_SOFTAP;
	private byte security = SECURITY_OPEN;
	/**
	 * Unlike the other text settings, the security key is held as a String and is not cut to a
	 * printable prefix.
	 */
	private String secKey;
	
	// bitmask for different network capabilities
	private transient byte netType = -1;
	
	// configure options
	private transient byte dmxIn;
	
	private transient byte merger;
	
	private transient byte dmxOut;
	
	// hardware Version
	private transient short hwver;
	// boot sw version
	private transient short bootswver;
	// app sw version
	private transient short appver;
	// day of build
	private transient byte day;
	// month of build
	private transient byte month;
	// year of build
	private transient byte year;
	
	/**
	 * Persisted by write under OUT_AUTOCONNECT as one byte, 0 or 1.
	 */
	private boolean autoConnect = false;
	// not-serialized parameters ////////////////////
		
	// timestamp fo discovery (0 for not yet)
	private transient long discovered = 0;

	/**
	 * Only the four STATUS_ constants are handled by compareTo and getListView. Any other value
	 * falls to their defaults.
	 */
	private transient int status = STATUS_UNCONFIGURED;

	/**
	 * Destination used by sendConfigureMessage. It is null until setAddress is called.
	 */
	private transient InetAddress address = null;
	private transient int remotePort = 0;
	
	// UDP SEQ:
	// actual seq
	private transient int actualSeq = 0;
	// initial seq
	private transient int initSeq = 0;
	
	// vendor id of device
	private transient short vid = 0;
	// product id of device
	private transient short pid = 0;
	// app firmware code
	private transient short firmwareCode = 0;
	
	/**
	 * Sixteen zero bytes until setRndx. Together with the password, it seeds the encoder in
	 * rndxEncode.
	 */
	private transient byte[] rndx = new byte[RNDX_LENGTH];
	
	/**
	 * Created on the first rndxEncode call and re-seeded on every later call.
	 */
	private transient Rndx rndxEncoder = null;
	
	/**
	 * Null until connect. While it is null, getState reports NOT_STARTED and all delegating calls
	 * do nothing.
	 */
	private transient Device device = null;
	
	/**
	 * Shared interface settings. specialSettingsEnabled adds the DMX and merger controls, and the
	 * object is also handed to Device and ConfigHolder.
	 */
	private final transient InterfaceConfig config;
	
	////// METHODS //////
	
	private DevicePreference(InterfaceConfig config)
	{
		// The private constructor, used directly by load, fills every array field so that getters,
		// write and getListView never see null.
		this.config = config;
		setMac(mac);
		setAddress(null);
		setRemotePort(0);
		// device is still null here, so setPassword sees NOT_STARTED and sends no connect request.
		setPassword("".getBytes());
		setLabel("".getBytes());
		setSSID("".getBytes());
		setSecKey("".getBytes());
	}
	
	/**
	 * Public entry point for a device identified by its MAC.
	 */
	public DevicePreference(int mac, InterfaceConfig config)
	{
		this(config);
		setMac(mac);
	}
	
	/**
	 * Maps a security code to a spinner position. The two tables must follow
	 * SECURITY_LABELS_WIFI_2 (OPEN, WPAPSK, WPA2PSK) and SECURITY_LABELS_WIFI (OPEN, WPAAUTO). For
	 * example, WPA2PSK (2) gives position 2 on a wifi2 device, and WPAAUTO (7) gives 1 otherwise.
	 * Any other code gives -1.
	 */
	private final int getIndexForSecurity(byte security)
	{
		if (isWifi2())
		{
			switch (security)
			{
				case SECURITY_OPEN:
					return 0;
					
				case SECURITY_WPA2PSK:
					return 2;
					
				case SECURITY_WPAPSK:
					return 1;
					
				default:
					return -1;
			}
		}
		else
		{
			switch (security)
			{
				case SECURITY_OPEN:
					return 0;
					
				case SECURITY_WPAAUTO:
					return 1;
					
				default:
					return -1;
			}
		}
	}
	
	/**
	 * Inverse of getIndexForSecurity, used when the dialog is saved. On a non-wifi2 device,
	 * position 1 gives WPAAUTO (7). An unknown position gives -1.
	 */
	private final byte getSecurityForIndex(int index)
	{
		if (isWifi2())
		{
			switch (index)
			{
				case 0:
					return SECURITY_OPEN;
					
				case 2:
					return SECURITY_WPA2PSK;
					
				case 1:
					return SECURITY_WPAPSK;
					
				default:
					return -1;
			}
		}
		else
		{
			switch (index)
			{
				case 0:
					return SECURITY_OPEN;
					
				case 1:
					return SECURITY_WPAAUTO;
					
				default:
					return -1;
			}
		}
	}
	
	/**
	 * Position and code are the same for all four output modes, for example NWCONT_DILEG (2) gives
	 * 2. Any other byte gives -1.
	 */
	private final static int getIndexForDmxOut(byte dmxOut)
	{
		switch (dmxOut)
		{
			case MODE_DMXOUT_NWCONT_DILEG:
				return 2;
			case MODE_DMXOUT_NWCONT_DICONT:
				return 0;
			case MODE_DMXOUT_NWLEG_DICONT:
				return 1;
			case MODE_DMXOUT_NWLEG_DILEG:
				return 3;
		}
		
		return -1;
	}
	
	/**
	 * Inverse mapping, read from the output spinner on save.
	 */
	private final static byte getDmxOutForIndex(int index)
	{
		switch (index)
		{
			case 0:
				return MODE_DMXOUT_NWCONT_DICONT;
			case 1:
				return MODE_DMXOUT_NWLEG_DICONT;
			case 2:
				return MODE_DMXOUT_NWCONT_DILEG;
			case 3:
				return MODE_DMXOUT_NWLEG_DILEG;
		}
		
		return -1;
	}
	
	/**
	 * ARTNET (0) gives 0 and DMXOUT (1) gives 1. Any other byte gives -1.
	 */
	private final static int getIndexForDmxIn(byte dmxIn)
	{
		switch (dmxIn)
		{
			case MODE_DMXIN_ARTNET:
				return 0;
			case MODE_DMXIN_DMXOUT:
				return 1;
		}
		
		return -1;
	}
	
	/**
	 * Inverse mapping, read from the input spinner on save.
	 */
	private final static byte getDmxInForIndex(int index)
	{
		switch (index)
		{
			case 0:
				return MODE_DMXIN_ARTNET;
			case 1:
				return MODE_DMXIN_DMXOUT;
		}
		
		return -1;
	}
	
	/**
	 * NWPRIOR (0) gives 0 and DMXINPRIOR (1) gives 1. Any other byte gives -1.
	 */
	private final static int getIndexForMerger(byte merger)
	{
		switch (merger)
		{
			case MODE_MERGER_NWPRIOR:
				return 0;
			case MODE_MERGER_DMXINPRIOR:
				return 1;
		}
		
		return -1;
	}
	
	/**
	 * Inverse mapping, read from the merger spinner on save.
	 */
	private final static byte getMergerForIndex(int index)
	{
		switch (index)
		{
			case 0:
				return MODE_MERGER_NWPRIOR;
			case 1:
				return MODE_MERGER_DMXINPRIOR;
		}
		
		return -1;
	}
	
	/**
	 * The label order in these arrays must match the index tables above, because spinner positions
	 * are converted through them.
	 */
	private final static String[] SECURITY_LABELS_WIFI = {"OPEN", "WPAAUTO"};
	
	private final static String[] SECURITY_LABELS_WIFI_2 = {"OPEN", "WPAPSK", "WPA2PSK"};
	
	private final static String[] DMXIN_LABELS = {"DMX in -> ART-Net", "DMX in -> DMX out"};
	
	private final static String[] DMXOUT_LABELS = {"Network: controller, DMX in: controller", "Network: effect generator, DMX in: controller", 
		"Network: controller, DMX in: effect generator", "Network: effect generator, DMX in: effect generator"};
	
	private final static String[] MERGER_LABELS = {"Wifi priority against DMX input", "DMX input priority against WiFi"};
	
	/**
	 * Returns the configured network whose status is CURRENT. It returns null when there is no
	 * connection info, the configured list is null, or no entry is current.
	 */
	private static WifiConfiguration getCurrentWifiConfiguration(WifiManager manager)
	{
		WifiInfo info = manager.getConnectionInfo();
		
		if (info == null)
		{
			return null;
		}
		
        List<WifiConfiguration> networks = manager.getConfiguredNetworks();
        
        if (networks == null)
        {
            return null;
        }
        
        WifiConfiguration config = null;
        
        for (WifiConfiguration conn : networks)
        {
            // currently connected network
            if (conn.status == WifiConfiguration.Status.CURRENT)
            {
                config = conn;
                break;
            }
        }
        
        return config;
	}
	
	/**
	 * Proposes a security code from the phone's current network, not from this device's stored
	 * value. WPA_PSK key management gives WPA2PSK on wifi2 devices and WPAAUTO otherwise. Anything
	 * else, including having no current network, gives OPEN.
	 */
	private byte getSecurity(WifiManager man)
	{
		WifiConfiguration config = getCurrentWifiConfiguration(man);
		
		if (config == null)
		{
			return SECURITY_OPEN;
		}
		
		return config.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK)?(isWifi2()?SECURITY_WPA2PSK:SECURITY_WPAAUTO):SECURITY_OPEN;
	}
	
	/**
	 * Show configure dialog and pass new configuration of this device to the listener on positive button click.
	 * @param context context for dialog
	 * @param listener receives the new configuration of this device
	 */
	public void showConfigureDialog(final Context context, final ConfigureCompletedListener listener)
	{
		// Builds the whole form in code inside a ScrollView. It reads the current fields and
		// netType, but it never writes to this object.
		ScrollView scroll = new ScrollView(context);
		
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// Checked means soft-AP. The switch is disabled when netType lacks the soft-AP capability
		// bit.
		final Switch mode = new Switch(context);
		mode.setTextOn("Soft-AP");
		mode.setTextOff("Infrastructure");
		mode.setText(R.string.Mode$);
		mode.setEnabled(canSoftap());
		
		TextView labelText = new TextView(context);
		labelText.setTextColor(Color.WHITE);
		labelText.setText(R.string.Label$);
		
		final EditText et = new EditText(context);
		et.setSelectAllOnFocus(true);
		et.setSingleLine();
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		et.setMinWidth(200);
		et.setHint(R.string.Label);
		et.setText(getStringLabel());
		// The label field is limited to 31 printable ASCII characters, the same limits setLabel
		// applies to stored labels.
		et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(LABEL_MAX_LENGTH), ASCII_CHAR_FILTER });
		
		TextView pwText = new TextView(context);
		pwText.setTextColor(Color.WHITE);
		pwText.setText(R.string.Password$);
		
		final EditText passwordet = new EditText(context);
		passwordet.setSelectAllOnFocus(true);
		passwordet.setHint(R.string.Password);
		passwordet.setSingleLine();
		passwordet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		passwordet.setMinWidth(200);
		passwordet.setText(getStringPassword());
		// The password fields only cap the length. setPassword later keeps just the leading
		// printable bytes.
		passwordet.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH) });
		
		TextView againText = new TextView(context);
		againText.setTextColor(Color.WHITE);
		againText.setText(R.string.Password_again$);
		
		// A save is accepted only when this field equals the first password field.
		final EditText againet = new EditText(context);
		againet.setSelectAllOnFocus(true);
		againet.setHint(R.string.Password_again);
		againet.setSingleLine();
		againet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		againet.setMinWidth(200);
		againet.setText(getStringPassword());
		againet.setFilters(new InputFilter[] { new InputFilter.LengthFilter(PASSWORD_MAX_LENGTH) });
		
		TextView ssidText = new TextView(context);
		ssidText.setTextColor(Color.WHITE);
		ssidText.setText("SSID:");
		
		final EditText ssidet = new EditText(context);
		ssidet.setSelectAllOnFocus(true);
		ssidet.setHint("SSID");
		ssidet.setSingleLine();
		ssidet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		ssidet.setMinWidth(200);
		ssidet.setFilters(new InputFilter[] { new InputFilter.LengthFilter(SSID_MAX_LENGTH), ASCII_CHAR_FILTER });
		
	    // local wifi lookup
	    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	    // The SSID is prefilled from the phone's current Wi-Fi connection when there is one, and
	    // otherwise from the stored SSID.
	    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	    String wifissid = wifiInfo == null? null: wifiInfo.getSSID();
	    
	    System.out.println(wifissid);
	    
	    if (wifissid != null && wifissid.length() >= 2)
	    {
		    // Android reports a UTF-8 SSID wrapped in double quotes, so the first and last
		    // characters are removed: "\"Home\"" becomes Home. The length check above keeps
		    // substring(1, length-1) valid.
		    if (wifissid.startsWith("\""))
		    {
		    	ssidet.setText(wifissid.substring(1, wifissid.length()-1));
		    }
		    else
		    {
		    	ssidet.setText(wifissid);
		    }
	    }
	    else
	    {
	    	ssidet.setText(getStringSSID());
	    }
	    
	    final CheckBox autocb = new CheckBox(context);
	    autocb.setChecked(autoConnect);
	    autocb.setText(R.string.Connect_automatically);
	    
	    final TextView secText = new TextView(context);
	    secText.setTextColor(Color.WHITE);
	    secText.setText(R.string.Security$);
	    
	    // Which label set is shown depends on isWifi2, and getSecurityForIndex must read the
	    // position with that same mapping.
	    final Spinner securitysp = new Spinner(context, Spinner.MODE_DIALOG);
	    ArrayAdapter<String> securityAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, isWifi2()?SECURITY_LABELS_WIFI_2:SECURITY_LABELS_WIFI);
		securitysp.setAdapter(securityAdapter);
		securitysp.setMinimumWidth(200);
		
		final TextView seckeyText = new TextView(context);
		seckeyText.setTextColor(Color.WHITE);
		seckeyText.setText(R.string.Security_key$);
		
		final EditText seckeyet = new EditText(context);
		seckeyet.setSelectAllOnFocus(true);
		seckeyet.setHint(R.string.Security_key);
		seckeyet.setSingleLine();
		seckeyet.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		seckeyet.setMinWidth(200);
		seckeyet.setText(getSecKey());
		
		securitysp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				// Position 0 is OPEN in both label sets, so the key field is hidden only for an
				// open network.
				int vis = pos == 0 ? EditText.INVISIBLE:EditText.VISIBLE;
				seckeyText.setVisibility(vis);
				seckeyet.setVisibility(vis);
			}			

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{	
			}			
		});
		
		Log.wtf("DevicePreference", "showConfigureDialog(): Security: " + security);
		
		// The initial selection comes from the phone's network. getSecurity returns only OPEN, or
		// WPA2PSK on wifi2, or WPAAUTO otherwise, so the lookup always finds a position: 0 or 2 on
		// wifi2, and 0 or 1 otherwise.
		securitysp.setSelection(getIndexForSecurity(getSecurity(wifiManager)));
	    
	    // Ethernet devices hide every Wi-Fi control and reset the spinner to 0, so the save
	    // handler reads OPEN.
	    if (isEthernet())
	    {
	    	ssidet.setVisibility(EditText.GONE);
		    ssidText.setVisibility(TextView.GONE);
		    secText.setVisibility(EditText.GONE);
		    securitysp.setVisibility(EditText.GONE);
		    seckeyText.setVisibility(EditText.GONE);
		    seckeyet.setVisibility(EditText.GONE);
		    securitysp.setSelection(0);
	    }
		
		layout.addView(mode, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(labelText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(et, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(pwText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(passwordet, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(againText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(againet, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(ssidText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(ssidet, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(autocb, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(secText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(securitysp, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(seckeyText, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		layout.addView(seckeyet, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		Spinner dmxinSpinner = null;
		Spinner dmxoutSpinner = null;
		Spinner mergerSpinner = null;
		
		// The DMX and merger spinners exist only with special settings enabled. Otherwise they
		// stay null, and onClick reads them only under that same condition.
		if (config.specialSettingsEnabled)
		{
			TextView text = new TextView(context);
		    text.setTextColor(Color.WHITE);
		    text.setText("DMX input mode:");
			
		    layout.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    
		    dmxinSpinner = new Spinner(context);
		    ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, DMXIN_LABELS);
		    dmxinSpinner.setAdapter(adapter);
		    dmxinSpinner.setMinimumWidth(200);
		    dmxinSpinner.setSelection(getIndexForDmxIn(dmxIn));
		    
		    layout.addView(dmxinSpinner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    
		    text = new TextView(context);
		    text.setTextColor(Color.WHITE);
		    text.setText("DMX output mode:");
			
		    layout.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    
		    dmxoutSpinner = new Spinner(context);
		    adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, DMXOUT_LABELS);
		    dmxoutSpinner.setAdapter(adapter);
		    dmxoutSpinner.setMinimumWidth(200);
		    dmxoutSpinner.setSelection(getIndexForDmxOut(dmxOut));
		    
		    layout.addView(dmxoutSpinner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    
		    text = new TextView(context);
		    text.setTextColor(Color.WHITE);
		    text.setText("Merger mode:");
			
		    layout.addView(text, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		    
		    mergerSpinner = new Spinner(context);
		    adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, MERGER_LABELS);
		    mergerSpinner.setAdapter(adapter);
		    mergerSpinner.setMinimumWidth(200);
		    mergerSpinner.setSelection(getIndexForMerger(merger));
		    
		    layout.addView(mergerSpinner, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		
		scroll.addView(layout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Soft-AP hides the security choice unless the device is wifi2, while
				// infrastructure always shows it.
				int vis = isChecked ? (isWifi2() ? EditText.VISIBLE: EditText.INVISIBLE) : EditText.VISIBLE;
				secText.setVisibility(vis);
				securitysp.setVisibility(vis);
			}
		});
		
		// The switch is set after the listener is attached, so the listener runs when it turns on
		// for soft-AP. For infrastructure the state does not change, and the default visible
		// controls already match.
		mode.setChecked(isSoftAp());
	
		// The positive button is given a null listener here, and the real handler is attached in
		// onShow.
		final AlertDialog dialog = new AlertDialog.Builder(context)	
			.setTitle(R.string.Configure_device)
			.setView(scroll)
			.setNegativeButton(R.string.Cancel, null)	
			.setPositiveButton(R.string.Save, null).create();
		
		// Final copies let the click handler capture spinners that were assigned conditionally
		// above.
		final Spinner dmxinSpinnerCopy = dmxinSpinner;
		
		final Spinner mergerSpinnerCopy = mergerSpinner;
		
		final Spinner dmxoutSpinnerCopy = dmxoutSpinner;
					
		// positive button listener is set on show so the dialog stays open on invalid input
		dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                // The dialog's buttons exist only once it is shown, which is why this lookup
                // happens inside onShow.
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                    	// start configuration:
                    	byte nmode = mode.isChecked() ? MODE_SOFTAP : MODE_INFRASTRUCTURE;
                    	String pw = passwordet.getText().toString();
                    	String again = againet.getText().toString();
                    	String ssidstring = ssidet.getText().toString();
                    	// The position is converted with the current netType, the same mapping
                    	// that chose the labels.
                    	byte security = getSecurityForIndex(securitysp.getSelectedItemPosition());
                    	String seckey = seckeyet.getText().toString();
                    	
                    	System.out.println("click secutity: " + security + " selected pos: " + securitysp.getSelectedItemPosition());
                    	
                    	// On a plain Wi-Fi device in soft-AP mode the security spinner is hidden,
                    	// so OPEN is forced whatever it shows.
                    	if (isWifi() && nmode == MODE_SOFTAP)
                    	{
                    		security = SECURITY_OPEN;
                    	}
                    	
                    	// config if is genuine passwords
                    	if (pw.equals(again))
                    	{                    		
                    		// Ethernet needs no SSID or key, so the only check is the matching
                    		// passwords.
                    		if (isEthernet())
                    		{
                    			if (listener != null)
                    			{
	                    			ConfigHolder holder;
	                    	
	                    			// The longer ConfigHolder constructor also carries the DMX
	                    			// input, merger and DMX output codes from the spinners.
	                    			if (config.specialSettingsEnabled)
	                    			{
	                    				holder = new ConfigHolder(config, nmode, security, et.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey, 
                								getDmxInForIndex(dmxinSpinnerCopy.getSelectedItemPosition()), 
                								getMergerForIndex(mergerSpinnerCopy.getSelectedItemPosition()), 
                								getDmxOutForIndex(dmxoutSpinnerCopy.getSelectedItemPosition()));
	                    			}
	                    			else
	                    			{
	                    				holder = new ConfigHolder(config, nmode, security, et.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey);
	                    			}
	                    			
	                    			// The listener receives this instance and the collected
	                    			// values. Applying them (setConfig, reconfigure) is left to
	                    			// the listener.
	                    			listener.result(DevicePreference.this, holder);
                    			}
                    			
	                    		// The dialog closes after a valid save even when there is no
	                    		// listener.
	                    		dialog.dismiss();
                    		}
                    		else if (isEthernet() || (ssidstring.length() > 0))
                    		{
                    			// A security key is required unless the chosen security is OPEN.
                    			if (security == SECURITY_OPEN || (seckey.length() > 0))
                    			{
	                    			if (listener != null)
	                    			{
	                    				ConfigHolder holder;
	                    	
	                    				if (config.specialSettingsEnabled)
		                    			{
	                    					holder = new ConfigHolder(config, nmode, security, et.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey,
                    								getDmxInForIndex(dmxinSpinnerCopy.getSelectedItemPosition()), 
                    								getMergerForIndex(mergerSpinnerCopy.getSelectedItemPosition()), 
                    								getDmxOutForIndex(dmxoutSpinnerCopy.getSelectedItemPosition()));
		                    			}
		                    			else
		                    			{
		                    				holder = new ConfigHolder(config, nmode, security, et.getText().toString().getBytes(), pw.getBytes(), ssidstring.getBytes(), autocb.isChecked(), seckey);
		                    			}
	                    				
		                    			listener.result(DevicePreference.this, holder);
	                    			}
	                    		
	                    			dialog.dismiss();
                    			}
                    			else
                    			{
                    				// On a failed check only a toast appears, and the dialog stays
                    				// open with the input intact.
                    				Toast.makeText(context, "Must specify security key", Toast.LENGTH_SHORT).show();
                    			}
                    		}
                    		else
                    		{
                    			Toast.makeText(context, "Must specify ssid", Toast.LENGTH_SHORT).show();
                    		}
                    	}
                    	else
                    	{
                    		// The passwords are checked first, so mismatched passwords hide any
                    		// SSID or key errors.
                    		Toast.makeText(context, R.string.Passwords_doesnt_match, Toast.LENGTH_SHORT).show();
                    	}
                    }
                });
            }
        });
		
		dialog.show();
	}
	
	public void setMac(int mac)
	{
		this.mac = mac;
	}
	
	public void setMac(byte[] mac)
	{
		// Big-endian: {0x12, 0x34, 0x56, 0x78} becomes 0x12345678.
		this.mac = Utils.byteArrayToInt_BigEndian(mac);
	}
	
	public int getMac()
	{
		return mac;
	}
	
	public byte[] getMacArray()
	{
		// Inverse of setMac(byte[]), giving four bytes with the most significant first.
		return Utils.intToByteArray_BigEndian(mac);
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setStatus(int status)
	{
		this.status = status;
	}
	
	public short getVid()
	{
		return vid;
	}
	
	public void setVid(short vid)
	{
		this.vid = vid;
	}
	
	public short getPid()
	{
		return pid;
	}
	
	public void setPid(short pid)
	{
		this.pid = pid;
	}
	
	/**
	 * Returns vendor firmware app code.
	 * @return firmware app code
	 */
	public short getFrmCode()
	{
		return firmwareCode;
	}
	
	public void setFirmwareCode(short frmCode)
	{
		this.firmwareCode = frmCode;
	}
	
	public int getRemotePort()
	{
		return remotePort;
	}
	
	public void setRemotePort(int remotePort)
	{
		this.remotePort = remotePort;
	}
	
	public void setRndx(byte[] rndx)
	{	
		// Stores a copy of the caller's array. If a Device is mid-connect, the connect request is
		// sent again.
		this.rndx = Arrays.copyOf(rndx, rndx.length);
		
		if (getState() == Device.DeviceState.CONNECTING)
		{
			this.device.sendConnect();
		}
	}
	
	public byte[] getLabel()
	{
		return label;
	}
	
	public String getStringLabel()
	{
		// Decoded with the platform default charset. setLabel keeps only printable ASCII, so this
		// is ASCII text in practice.
		return new String(label);
	}
	
	public void setLabel(byte[] label)
	{
		// Keeps only the printable prefix, so "Stage" followed by zero padding becomes the five
		// bytes of "Stage".
		setLabel(label, getStringLength(label));
	}
	
	public void setLabel(byte[] label, int length)
	{
		// The copy is capped at 31 bytes, so a length of 40 keeps the first 31. A length beyond
		// the array pads with zero bytes (Arrays.copyOf).
		this.label = Arrays.copyOf(label, length > LABEL_MAX_LENGTH ? LABEL_MAX_LENGTH:length);
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	public void setAddress(InetAddress address)
	{
		this.address = address;
	}

	public boolean isConfigured()
	{
		// A bit test rather than equality, so a connected device also counts as configured.
		return (status & STATUS_CONFIGURED) == STATUS_CONFIGURED;
	}
	
	public byte getMode()
	{
		return mode;
	}
	
	public void setMode(byte mode)
	{
		this.mode = mode;
	}
	
	public byte[] getPassword()
	{
		return password;
	}
	
	public String getStringPassword()
	{
		return new String(password);
	}
	
	public void setPassword(byte[] password)
	{
		// The printable-prefix length is computed first, then capped at 16 in the overload below.
		setPassword(password, getStringLength(password));
	}
	
	public void setPassword(byte[] password, int length)
	{
		// Each password change during CONNECTING re-sends the connect request, as setRndx does.
		this.password = Arrays.copyOf(password, length > PASSWORD_MAX_LENGTH ? PASSWORD_MAX_LENGTH:length);
		
		if (getState() == Device.DeviceState.CONNECTING)
		{
			this.device.sendConnect();
		}
	}
	
	public byte[] getSSID()
	{
		return ssid;
	}
	
	public String getStringSSID()
	{
		return new String(ssid);
	}
	
	public void setSSID(byte[] ssid)
	{
		setSSID(ssid, getStringLength(ssid));
	}
	
	public void setSSID(byte[] ssid, int length)
	{
		this.ssid = Arrays.copyOf(ssid, length > SSID_MAX_LENGTH ? SSID_MAX_LENGTH:length);
	}
	
	public byte getSecurity()
	{
		return security;
	}
	
	public void setSecurity(byte security)
	{
		this.security = security;
	}
	
	public int getActualSeq()
    {
		return this.actualSeq;
	}
	
	public void setActualSeq(int actualSeq)
	{
		this.actualSeq = actualSeq;
	}
	
	public int getInitSeq() 
	{
		return initSeq;
	}
	
	public void setInitSeq(int initSeq) 
	{
		this.initSeq = initSeq;
	}
	
	public boolean isConnected()
	{
		return getState() == Device.DeviceState.CONNECTED;
	}
	
	/**
	 * An in-progress connect is reused by re-sending its request. In any other state, the old
	 * Device is closed and a new one is built and started with the given callback.
	 */
	public void connect(Context context, Device.DeviceCallback callback) throws IOException
	{
		if (device != null)
		{
			if (device.getState() == Device.DeviceState.CONNECTING)
			{
				device.sendConnect();
			}
			else
			{
				device.close();
				device = new Device(context, this, config);
				device.setCallback(callback);
				device.start();
			}
		}
		else
		{
			device = new Device(context, this, config);
			device.setCallback(callback);
			device.start();
		}
	}
	
	public Device.DeviceState getState()
	{
		// Without a Device the state is NOT_STARTED, which isConnected and the setters' connect
		// checks rely on.
		return device != null ? device.getState() : Device.DeviceState.NOT_STARTED;
	}
	
	/**
	 * Ignored unless connected. It does not update this object's fields.
	 */
	public void reconfigure(ConfigHolder config)
	{
		if (isConnected())
		{
			device.reconfigure(config);
		}
	}
	
	/**
	 * Both close and disconnect drop the Device reference, so the next connect builds a new one.
	 */
	public void close()
	{
		if (device != null)
		{
			device.close();
	    	device = null;
		}
	}
	
	public void disconnect()
	{
		if (device != null)
		{
			device.disconnect();
	    	device = null;
		}
	}
	
	/**
	 * Data sent while not connected is dropped.
	 */
	public void driverSend(byte[] data)
	{
		if (isConnected())
		{
			device.driverSend(data);
		}
	}
	
	public void sendConfigureMessage() throws SocketException
	{
		// The message is built from the current fields, including the transient DMX and merger
		// codes, which write does not persist.
		byte[] data = ConfigHolder.getConfigMessage(config, mode, security, label, password, ssid, secKey, dmxIn, merger, dmxOut);
		
		// Sent to the address and port set through setAddress and setRemotePort.
		UDPDriver.sendData(data, getAddress(), getRemotePort());
	}
	
	public void rndxEncode(byte data[], int offset)
	{		
		if (rndxEncoder == null)
		{
			// The encoder is re-seeded with the password and rndx on every call, so each call
			// encodes from a fresh state.
			rndxEncoder = new Rndx(password, rndx);
		}
		else
		{
			rndxEncoder.rc4_init(password, rndx);
		}
		
		// Encodes 16 bytes of data, starting at offset, through the encoder.
		rndxEncoder.getEncoded(data, offset, 16);
	}

	public boolean isAutoConnect()
    {
		return this.autoConnect;
	}
	
	public void setAutoConnect(boolean autoConnect)
	{
		this.autoConnect = autoConnect; 
	}

	public boolean isDiscovered()
    {
		// True for 2500 ms after setDiscovered(true). With discovered at 0 the elapsed time is
		// huge, so it is false. For example, a device set at t and checked at t+3000 is no longer
		// discovered.
		return (System.currentTimeMillis() - discovered) < DISCOVER_VALIDATION_TIME;
	}
	
	public void setDiscovered(boolean discovered)
	{
		this.discovered = discovered ? System.currentTimeMillis() : 0; 
	}
	
	public void setConfig(ConfigHolder holder)
	{
		// Copies every holder field. setPassword can re-send a connect request if a Device is
		// mid-connect.
		setMode(holder.mode);
		setSecurity(holder.security);
		setLabel(holder.label);
		setPassword(holder.password);
		setSSID(holder.ssid);
		setAutoConnect(holder.autoconnect);
		setSecKey(holder.secKey);
		setDmxIn(holder.dmxIn);
		setDmxOut(holder.dmxOut);
		setMerger(holder.merger);
	}
	
	public String getSecKey()
	{
		return secKey;
	}
	
	public void setSecKey(byte[] secKey)
	{
		// The full array is kept, with no printable-prefix trimming or length cap.
		setSecKey(secKey, secKey.length);
	}
	
	public void setSecKey(byte[] secKey, int length)
	{
		this.secKey = new String(Arrays.copyOf(secKey, length));
	}
	
	public void setSecKey(String secKey)
	{
		this.secKey = secKey;
	}
	
	public short getAppver()
	{
		return appver;
	}
	
	public void setAppver(short appver)
	{
		this.appver = appver;
	}
	
	public int getDay()
	{
		// Read as unsigned, so a stored byte of -1 returns 255. The same applies to month and
		// year.
		return (int)day & 0xFF;
	}
	
	public void setDay(byte day)
	{
		this.day = day;
	}
	
	public int getMonth()
	{
		return (int)month & 0xFF;
	}
	
	public void setMonth(byte month)
	{
		this.month = month;
	}
	
	public int getYear()
	{
		return (int)year & 0xFF;
	}
	
	public void setYear(byte year)
	{
		this.year = year;
	}
	
	public int getHwver()
	{
		// Read as unsigned 16 bits, from 0 to 65535. The same applies to bootswver.
		return (int)hwver & 0xFFFF;
	}
	
	public void setHwver(short hwver)
	{
		this.hwver = hwver;
	}
	
	public int getBootswver()
	{
		return (int)bootswver & 0xFFFF;
	}
	
	public void setBootswver(short bootswver)
	{
		this.bootswver = bootswver;
	}
	
	public byte getNetType()
	{
		return netType;
	}
	
	public boolean isSoftAp()
	{
		return mode == MODE_SOFTAP;
	}
	
	public void setNetType(byte netType)
	{
		Log.w("DevicePreference", "setNetType(): " + netType);
		this.netType = netType;		
		
		// Soft-AP is chosen only when bit 0 (capable) and bit 1 are both set. For example, netType
		// 3 gives soft-AP, while 2 gives infrastructure. Any stored mode is overwritten.
		if (canSoftap() && (netType & 2) == 2)
		{
			setMode(MODE_SOFTAP);
		}
		else
		{
			setMode(MODE_INFRASTRUCTURE);
		}
	}
	
	public boolean canSoftap()
	{
		// Bit 0 marks soft-AP capability. It also enables the mode switch in the dialog.
		return (netType & 1) == 1;
	}
	
	public boolean isWifi()
	{
		// Bits 2 and 3 hold the link type: 0 means Wi-Fi, 4 Ethernet and 8 Wi-Fi 2. A value of 12
		// matches none of these checks.
		return (netType & 12) == 0;
	}
	
	public boolean isEthernet()
	{
		return (netType & 12) == 4;
	}
	
	public boolean isWifi2()
	{
		return (netType & 12) == 8;
	}
	
	public void showRdmDialog(Context context)
	{
		if (device != null)
		{
			device.showRdmDialog(context);
		}
	}
	
	/**
	 * Each record is a tag byte, a two-byte big-endian length and the payload, and a single
	 * OUT_END byte ends the stream. The MAC, for example, is written as 01 00 04 followed by four
	 * bytes. Transient fields are not written.
	 */
	public void write(OutputStream os) throws IOException
	{
		//store only data
		
		// mac
		os.write(OUT_MAC);
		os.write(Utils.shortToByteArray_BigEndian((short)4));
		os.write(Utils.intToByteArray_BigEndian(mac));
		
		// net mode
		os.write(OUT_NMODE);
		os.write(Utils.shortToByteArray_BigEndian((short)1));
		os.write(mode);
		
		// security mode
		os.write(OUT_SMODE);
		os.write(Utils.shortToByteArray_BigEndian((short)1));
		os.write(security);
		
		// password
		os.write(OUT_PASSWORD);
		os.write(Utils.shortToByteArray_BigEndian((short)password.length));
		os.write(password);
		
		// label
		os.write(OUT_LABEL);
		os.write(Utils.shortToByteArray_BigEndian((short)label.length));
		os.write(label);
		
		// ssid
		os.write(OUT_SSID);
		os.write(Utils.shortToByteArray_BigEndian((short)ssid.length));
		os.write(ssid);
		
		// autoconnect
		os.write(OUT_AUTOCONNECT);
		os.write(Utils.shortToByteArray_BigEndian((short)1));
		os.write(autoConnect ? (byte)0x01:(byte)0x00);
		
		// security key
		os.write(OUT_SECKEY);
		
		// The length is that of the encoded bytes in the default charset, not the String's
		// character count.
		byte[] skey = secKey.getBytes();
		
		os.write(Utils.shortToByteArray_BigEndian((short)skey.length));
		
		os.write(skey);
		
		os.write(OUT_END);
	}
	
	public static DevicePreference load(InputStream is, InterfaceConfig config) throws IOException
	{
		// Starts from the private constructor's empty defaults, so records that are absent keep
		// those values.
		DevicePreference preference = new DevicePreference(config);
		byte type = 0;
		
		while(true)
		{		
			int read = is.read();
			// A stream that ends before OUT_END throws EOFException instead of returning a partial
			// preference.
			if(read == -1)
				throw new EOFException();
			type = (byte)read;

			if(type == OUT_END)
			{
				// A preference that never received a nonzero MAC is reported as null.
				return preference.getMac() == 0? null:preference;
			}
			
			// A fresh 1024-byte buffer is used for each record.
			byte[] buffer = new byte[1024];
			
			// read length of data
			is.read(buffer, 0, 2);
			// The first two buffer bytes hold the big-endian payload length.
			int len = Utils.byteArrayToShort_BigEndian(buffer);
			
			switch(type)
			{
				case OUT_MAC:
					is.read(buffer, 0, len);
					preference.setMac(Utils.byteArrayToInt_BigEndian(buffer));
					break;
					
				case OUT_NMODE:
					// One-byte records are read directly, because write always gives them a length
					// of 1.
					preference.setMode((byte)is.read());
					break;
					
				case OUT_SMODE:
					preference.setSecurity((byte)is.read());
					break;
					
				case OUT_PASSWORD:
					is.read(buffer, 0, len);
					// This takes len bytes without the printable-prefix check, still capped at 16
					// bytes.
					preference.setPassword(buffer, len);
					break;
					
				case OUT_SSID:
					is.read(buffer, 0, len);
					preference.setSSID(buffer, len);
					break;
					
				case OUT_LABEL:
					is.read(buffer, 0, len);
					preference.setLabel(buffer, len);
					break;

				case OUT_AUTOCONNECT:
					// Any nonzero byte counts as true.
					preference.setAutoConnect((byte)is.read() != 0x00);
					break;
					
				case OUT_SECKEY:
					is.read(buffer, 0, len);
					preference.setSecKey(buffer, len);
					break;
			
				default:
					// Payloads of unknown tags are read and discarded, so the next tag is read
					// from the right place.
					is.read(buffer, 0, len);
			}
		}
	}
	
	public static int getStringLength(byte array[])
	{
		int i = 0;
		
		// Counts the leading bytes from 32 to 126. {'A','B',0,'C'} gives 2. Bytes of 128 or more
		// are negative in Java, so they also stop the count.
		while(i < array.length && array[i] >= 32 && array[i] < 127)
		{
			++i;
		}
		
		return i;
	}

	/**
	 * Compares devices for sorting in the devices list.
	 * Discovered devices come first; within a group configured or connected devices
	 * come before the others, configured ones are ordered by label, the others by MAC.
	 */
	@Override
	public int compareTo(DevicePreference another)
	{
		// Discovered devices come first. Within each group, configured and connected devices come
		// before unconfigured ones and software-required ones.
		if (isDiscovered())
		{
			if (another.isDiscovered())
			{
				switch (getStatus())
				{
					case STATUS_UNCONFIGURED:
					case STATUS_SOFTWARE_REQUIRED:
						
						switch (another.getStatus())
						{
							case STATUS_UNCONFIGURED:
							case STATUS_SOFTWARE_REQUIRED:
								
								//compare MACS
								return getMac() > another.getMac() ? 1 : (getMac() < another.getMac() ? -1 : 0);
							
							case STATUS_CONFIGURED:
							case STATUS_CONNECTED:
								return 1;
						}
					
					case STATUS_CONFIGURED:
					case STATUS_CONNECTED:
						
						switch (another.getStatus())
						{
							case STATUS_UNCONFIGURED:
							case STATUS_SOFTWARE_REQUIRED:
								return -1;
							
							case STATUS_CONFIGURED:
							case STATUS_CONNECTED:
								
								// compare labels
								return getStringLabel().compareTo(another.getStringLabel());
						}
				}
			}
			else
			{
				// This device is discovered and the other is not, so this one sorts first.
				return -1;
			}
		}
		else
		{
			if (another.isDiscovered())
			{
				// Only the other device is discovered, so it sorts first.
				return 1;
			}
			else
			{
				switch (getStatus())
				{
					case STATUS_UNCONFIGURED:
					case STATUS_SOFTWARE_REQUIRED:
						
						switch (another.getStatus())
						{
							case STATUS_UNCONFIGURED:
							case STATUS_SOFTWARE_REQUIRED:
								
								//compare MACS
								return getMac() > another.getMac() ? 1 : (getMac() < another.getMac() ? -1 : 0);
							
							case STATUS_CONFIGURED:
							case STATUS_CONNECTED:
								return 1;
						}
					
					case STATUS_CONFIGURED:
					case STATUS_CONNECTED:
						
						switch (another.getStatus())
						{
							case STATUS_UNCONFIGURED:
							case STATUS_SOFTWARE_REQUIRED:
								return -1;
							
							case STATUS_CONFIGURED:
							case STATUS_CONNECTED:
								
								// compare labels
								return getStringLabel().compareTo(another.getStringLabel());
						}
				}
			}
		}
		
		// Reached when a status is outside the four constants.
		return 0;
	}
	
	////// ADAPTERABLE //////

	@Override
	public View getListView(final Context context, View convertView, ViewGroup parent)
	{
		// Builds a new row on each call instead of reusing convertView.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setPadding(7, 13, 7, 13);
		
		final TextView titleTv = new TextView(context);
		titleTv.setId(1);
		titleTv.setGravity(Gravity.CENTER_VERTICAL);
		titleTv.setTextColor(Color.WHITE);
		titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		
		TextView statusTv = new TextView(context);
		statusTv.setGravity(Gravity.CENTER_VERTICAL);
		statusTv.setId(2);
		statusTv.setTextColor(Color.WHITE);
		statusTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		
		layout.addView(titleTv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		layout.addView(statusTv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		
		String label = " " + getStringLabel();
		
		byte[] m = getMacArray();
		// Formats the four big-endian MAC bytes as hex, so 0x0A1B2C3D shows as 0A:1B:2C:3D.
		String mac = String.format("%02X:%02X:%02X:%02X", m[0] & 0xFF, m[1] & 0xFF, m[2] & 0xFF, m[3] & 0xFF);
		
		switch (getStatus())
		{
		case STATUS_UNCONFIGURED:
			titleTv.setText("MAC: " + mac);
			// The app and boot versions show the high byte as major and the low byte as minor, so
			// 0x0203 displays as v.2.3. The hardware version is shown as one number.
			statusTv.setText(context.getString(R.string.Status$_) + context.getString(R.string.Unconfigured) + 
					String.format("\nASW: v.%d.%d     HW: v.%d     BSW: v.%d.%d", 
							getAppver() >>> 8, getAppver() & 0xFF, getHwver(), getBootswver() >>> 8, getBootswver() & 0xFF));
			
			break;
			
		case STATUS_CONFIGURED:
			titleTv.setText(context.getString(R.string.Label$) + label);
			statusTv.setText(context.getString(R.string.Status$_) + context.getString(R.string.Configured) + 
					String.format("\nASW: v.%d.%d     HW: v.%d     BSW: v.%d.%d", 
							getAppver() >>> 8, getAppver() & 0xFF, getHwver(), getBootswver() >>> 8, getBootswver() & 0xFF));
			
			break;
			
		case STATUS_SOFTWARE_REQUIRED:
			titleTv.setText("MAC: " + mac);
			// Devices that need software show the firmware code instead of the app version.
			statusTv.setText(context.getString(R.string.Status$_) + context.getString(R.string.Software_required) + 
					String.format(Locale.getDefault(), "\nFRM: %d     HW: v.%d     BSW: v.%d.%d", 
							getFrmCode(), getHwver(), getBootswver() >>> 8, getBootswver() & 0xFF));
			
			break;
			
		case STATUS_CONNECTED:
			titleTv.setText(context.getString(R.string.Label$) + label);
			statusTv.setText(context.getString(R.string.Status$_) + context.getString(R.string.Connected));
			
			break;
			
		default:
			// An unknown status leaves the title empty.
			statusTv.setText(context.getString(R.string.Status$_) + "Unknown status");
		}
		
		if (isDiscovered())
		{
			titleTv.setTextColor(Color.WHITE);
			statusTv.setTextColor(Color.WHITE);
		}
		else
		{
			// An undiscovered device replaces whatever text was set above with its MAC and "Not
			// visible", shown in gray.
			titleTv.setTextColor(Color.GRAY);
			statusTv.setTextColor(Color.GRAY);
			
			titleTv.setText("MAC: " + mac);
			statusTv.setText("Not visible");
		}
		
		return layout;
	}

	public void setDmxIn(byte dmxIn)
	{
		// The DMX input, merger and DMX output settings are transient. They feed
		// sendConfigureMessage and the dialog's preselection but are not written by write.
		this.dmxIn = dmxIn;
	}

	public void setMerger(byte merger)
	{
		this.merger = merger;
	}

	public void setDmxOut(byte dmxOut)
	{
		this.dmxOut = dmxOut;
	}
}
