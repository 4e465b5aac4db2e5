package com.rennerex.library;

/**
 * What differs between the apps that talk to the Wi-Fi DMX interfaces: the header of every message
 * and whether the configure dialog offers the DMX in/out/merger modes. The protocol itself is
 * described at the top of com.rennerex.library.udp.Device.
 */
public class InterfaceConfig
{
	public static final InterfaceConfig CERRGB = new InterfaceConfig(new byte[] { 'C', 'e', 'r', 'R', 'G', 'B' }, false);
	
	/** UDP port that the interfaces send their announcements to */
	public static final int DISCOVERY_PORT = 4950;
	
	/** first 6 bytes of every message */
	public final byte[] header;
	public final boolean specialSettingsEnabled;
	
	public InterfaceConfig(byte[] header, boolean specialSettingsEnabled)
	{
		this.header = header;
		this.specialSettingsEnabled = specialSettingsEnabled;
	}
}
