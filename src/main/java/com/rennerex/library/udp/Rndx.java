package com.rennerex.library.udp;

/**
 * RC4 keyed with the password followed by the rndx (challenge) of the interface; see the protocol
 * at the top of Device.
 */
class Rndx
{
	private final int[] s = new int[256];
	private int i, j;
	
	Rndx(byte[] password, byte[] rndx)
	{
		rc4_init(password, rndx);
	}
	
	/**
	 * RC4 key schedule with the key password + rndx.
	 */
	void rc4_init(byte[] password, byte[] rndx)
	{
		byte[] key = new byte[password.length + rndx.length];
		System.arraycopy(password, 0, key, 0, password.length);
		System.arraycopy(rndx, 0, key, password.length, rndx.length);
		
		for (int k = 0; k < 256; k++)
		{
			s[k] = k;
		}
		
		for (int k = 0, m = 0; k < 256; k++)
		{
			m = (m + s[k] + (key[k % key.length] & 0xFF)) & 0xFF;
			swap(k, m);
		}
		
		i = j = 0;
	}
	
	/**
	 * XORs length bytes of data from offset with the next bytes of the RC4 key stream.
	 */
	void getEncoded(byte[] data, int offset, int length)
	{
		for (int n = offset; n < offset + length; n++)
		{
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			swap(i, j);
			data[n] ^= s[(s[i] + s[j]) & 0xFF];
		}
	}
	
	private void swap(int a, int b)
	{
		int t = s[a];
		s[a] = s[b];
		s[b] = t;
	}
}
