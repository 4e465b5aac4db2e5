package com.rennerex.library;

// SKELETON: to be written for real
public class InterfaceConfig
{
	public static final InterfaceConfig CERRGB = new InterfaceConfig(new byte[] { 'C', 'e', 'r', 'R', 'G', 'B' }, false);

	public final byte[] header;
	public final boolean specialSettingsEnabled;

	public InterfaceConfig(byte[] header, boolean specialSettingsEnabled)
	{
		this.header = header;
		this.specialSettingsEnabled = specialSettingsEnabled;
	}
}
