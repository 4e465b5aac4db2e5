/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a UDP socket that may
 * share its port with other sockets on this machine (SO_REUSEADDR), with a receive loop that hands
 * each datagram to dataArrived.
 */
package com.wyvern.driver.udp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UDPDriver
{
	private static final int MAX_PACKET = 2048;

	private final DatagramSocket socket;

	public UDPDriver(int port) throws SocketException
	{
		socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.bind(new InetSocketAddress(port));
	}

	public static void sendData(byte[] data, InetAddress address, int port) throws SocketException
	{
		DatagramSocket s = new DatagramSocket();
		try
		{
			s.send(new DatagramPacket(data, data.length, address, port));
		}
		catch (IOException e)
		{
			throw new SocketException(e.getMessage());
		}
		finally
		{
			s.close();
		}
	}

	public void start()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				byte[] buffer = new byte[MAX_PACKET];
				while (!isClosed())
				{
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try
					{
						socket.receive(packet);
						dataArrived(packet.getData(), packet.getLength(), packet.getAddress(), packet.getPort());
					}
					catch (IOException e)
					{
						if (!isClosed())
							e.printStackTrace();
					}
				}
			}
		}, "UDPDriver " + getLocalPort()).start();
	}

	/** Called on the receive thread for each datagram; data is reused for the next one. */
	protected void dataArrived(byte[] data, int length, InetAddress address, int port)
	{
	}

	public void send(byte[] data, InetAddress address, int port)
	{
		try
		{
			socket.send(new DatagramPacket(data, data.length, address, port));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public void initBroadcast() throws SocketException
	{
		socket.setBroadcast(true);
	}

	public void sendBroadcast(byte[] data, int port)
	{
		InetAddress address = getBroadcastAddress();
		if (address != null)
			send(data, address, port);
	}

	protected InetAddress getBroadcastAddress()
	{
		try
		{
			return InetAddress.getByName("255.255.255.255");
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public int getLocalPort()
	{
		return socket.getLocalPort();
	}

	public boolean isClosed()
	{
		return socket.isClosed();
	}

	public void close()
	{
		socket.close();
	}
}
