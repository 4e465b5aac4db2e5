package com.rennerex.cerrgb;

import java.io.Serializable;

/**
 * Serializable pair of a channel and a value; the fixed serialVersionUID keeps the serialized form
 * stable.
 */
public class ChannelConstant implements Serializable {
	public ChannelConstant(int channel, int value) {
		this.channel= channel;
		this.value= value;
	}
	private static final long serialVersionUID = -6978736528343388414L;
	int channel;
	int value;
}
