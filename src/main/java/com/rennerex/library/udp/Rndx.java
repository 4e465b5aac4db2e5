package com.rennerex.library.udp;

// SKELETON: to be written for real
class Rndx
{
	Rndx(byte[] password, byte[] rndx) {}
	void rc4_init(byte[] password, byte[] rndx) {}
	void getEncoded(byte[] data, int offset, int length) {}
}
