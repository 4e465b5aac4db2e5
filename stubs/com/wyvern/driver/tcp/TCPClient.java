/*
 * Stand-in for the outside library com.wyvern (not served by any registry): one TCP connection.
 * Its read loop appends what arrives to a FIFO buffer and calls dataArrived; a closed or broken
 * connection is told through error.
 */
package com.wyvern.driver.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;

public class TCPClient
{
	public interface ClientCallback
	{
		void dataArrived(TCPClient client);

		void error(TCPClient client, int code);
	}

	public static final int ERROR_CLOSED = 1;
	public static final int ERROR_IO = 2;

	private final Socket socket;
	private ClientCallback callback;
	private byte[] fifo = new byte[8192];
	private int fifoSize = 0;

	TCPClient(Socket socket)
	{
		this.socket = socket;
	}

	public TCPClient(InetAddress address, int port) throws IOException
	{
		this(new Socket(address, port));
	}

	public void setCallback(ClientCallback callback)
	{
		this.callback = callback;
	}

	public void start()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				byte[] buffer = new byte[8192];
				int code = ERROR_CLOSED;
				try
				{
					InputStream is = socket.getInputStream();
					int n;
					while ((n = is.read(buffer)) >= 0)
					{
						synchronized (TCPClient.this)
						{
							if (fifoSize + n > fifo.length)
								fifo = Arrays.copyOf(fifo, Math.max(fifo.length * 2, fifoSize + n));
							System.arraycopy(buffer, 0, fifo, fifoSize, n);
							fifoSize += n;
						}
						if (callback != null)
							callback.dataArrived(TCPClient.this);
					}
				}
				catch (IOException e)
				{
					code = ERROR_IO;
				}
				if (callback != null && !socket.isClosed())
					callback.error(TCPClient.this, code);
				close();
			}
		}, "TCPClient").start();
	}

	public void send(byte[] data, int offset, int length) throws IOException
	{
		socket.getOutputStream().write(data, offset, length);
	}

	public synchronized byte[] getFiFoBuffer()
	{
		return fifo;
	}

	public synchronized int getFifoBufferSize()
	{
		return fifoSize;
	}

	public synchronized void clearFifoBuffer()
	{
		fifoSize = 0;
	}

	/** Drops the first count bytes. */
	public synchronized void popFifoBuffer(int count)
	{
		count = Math.min(count, fifoSize);
		System.arraycopy(fifo, count, fifo, 0, fifoSize - count);
		fifoSize -= count;
	}

	public void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
