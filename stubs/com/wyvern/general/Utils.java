/*
 * Stand-in for the outside library com.wyvern (not served by any registry): the byte-order helpers
 * that this project calls.
 */
package com.wyvern.general;

public class Utils
{
	public static byte[] shortToByteArray_BigEndian(short value)
	{
		return new byte[] { (byte)(value >>> 8), (byte)value };
	}

	public static byte[] intToByteArray_BigEndian(int value)
	{
		byte[] result = new byte[4];
		intToByteArray_BigEndian(value, result, 0);
		return result;
	}

	public static void intToByteArray_BigEndian(int value, byte[] target, int offset)
	{
		for (int i = 0; i < 4; i++)
		{
			target[offset + i] = (byte)(value >>> (24 - 8 * i));
		}
	}

	public static int byteArrayToInt_BigEndian(byte[] data)
	{
		return byteArrayToInt_BigEndian(data, 0);
	}

	public static int byteArrayToInt_BigEndian(byte[] data, int offset)
	{
		int result = 0;
		for (int i = 0; i < 4; i++)
		{
			result = (result << 8) | (data[offset + i] & 0xFF);
		}
		return result;
	}

	public static short byteArrayToShort_BigEndian(byte[] data)
	{
		return byteArrayToShort_BigEndian(data, 0);
	}

	public static short byteArrayToShort_BigEndian(byte[] data, int offset)
	{
		return (short)(((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static long byteArrayToLong_LowEndian(byte[] data, int offset)
	{
		long result = 0;
		for (int i = 7; i >= 0; i--)
		{
			result = (result << 8) | (data[offset + i] & 0xFF);
		}
		return result;
	}

	public static byte[] longToByteArray_LowEndian(long value)
	{
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++)
		{
			result[i] = (byte)(value >>> (8 * i));
		}
		return result;
	}
}
