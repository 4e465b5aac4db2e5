/*
 * Stand-in for the outside library com.wyvern (not served by any registry): a TCP server on a free
 * port that offers each incoming connection to its callback; a refused one is closed.
 */
package com.wyvern.driver.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer
{
	public interface ServerCallback
	{
		boolean accept(TCPClient client);
	}

	private final ServerSocket server;
	private ServerCallback callback;

	public TCPServer() throws IOException
	{
		server = new ServerSocket(0);
	}

	public void setCallback(ServerCallback callback)
	{
		this.callback = callback;
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void start()
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				while (!server.isClosed())
				{
					try
					{
						TCPClient client = new TCPClient(server.accept());
						if (callback == null || !callback.accept(client))
							client.close();
					}
					catch (IOException e)
					{
						if (!server.isClosed())
							e.printStackTrace();
					}
				}
			}
		}, "TCPServer " + getPort()).start();
	}

	public void close()
	{
		try
		{
			server.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
