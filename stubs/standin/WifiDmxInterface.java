/*
 * Stand-in for the Wi-Fi DMX interface hardware (a device these machines lack). A separate program
 * that speaks the protocol described at the top of src/main/java/com/rennerex/library/udp/Device.java
 * and shares no code with the app: it announces itself about once per second, answers the
 * challenge and the connect (checking the password with its own RC4), takes configure messages,
 * answers the RDM request and prints the DMX values it receives.
 *
 *   java -cp target/classes standin.WifiDmxInterface [--mac 0A0B0C0D] [--label Stage] [--password secret]
 *       [--configured] [--rdm 4A4B00000001:Par left,4A4B00000002:Par right] [--announce 127.255.255.255] [--port 0]
 *
 * --announce defaults to the broadcast address of the loopback network; --port 0 takes a free port.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

public class WifiDmxInterface
{
	static final byte[] HEADER = "CerRGB".getBytes(StandardCharsets.US_ASCII);
	static final int DISCOVERY_PORT = 4950;
	static final int ANNOUNCE = 1, CHALLENGE_REQUEST = 2, CHALLENGE = 3, CONNECT = 4, ACCEPTED = 5, REFUSED = 6,
			DISCONNECT = 7, KEEPALIVE = 8, DMX = 16, CONFIGURE = 18, CONFIGURED = 19, RDM_REQUEST = 20, RDM_DEVICES = 21;
	static final int PAYLOAD = 9, LABEL_LENGTH = 32, SESSION_TIMEOUT = 5000;

	private final int mac;
	private final Map<String, String> rdm;
	private final InetAddress announceTo;
	private final DatagramSocket socket;
	private final Random random = new Random();
	private String label, password;
	private boolean configured, softAp = true;
	private byte[] rndx = new byte[16], previousRndx = new byte[16];
	private SocketAddress session;
	private long sessionHeard;
	private int seq;
	private volatile byte[] lastFrame = new byte[512];
	private byte[] printed;
	private long printedAt;

	/**
	 * @param rdm RDM devices: UID as 12 hex digits -> label
	 * @param announceTo null for the broadcast address of the loopback network
	 * @param port own UDP port, 0 for any free one
	 */
	public WifiDmxInterface(int mac, String label, String password, boolean configured, Map<String, String> rdm,
			InetAddress announceTo, int port) throws IOException
	{
		this.mac = mac;
		this.label = label;
		this.password = password;
		this.configured = configured;
		this.rdm = rdm;
		if (announceTo == null)
		{
			byte[] a = InetAddress.getLoopbackAddress().getAddress();
			a[1] = a[2] = a[3] = (byte) 0xFF;
			announceTo = InetAddress.getByAddress(a);
		}
		this.announceTo = announceTo;
		socket = new DatagramSocket(null);
		socket.setBroadcast(true);
		socket.bind(new InetSocketAddress(port));
		random.nextBytes(rndx);
	}

	public void start()
	{
		thread("announce", () ->
		{
			while (!socket.isClosed())
			{
				announce();
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		thread("receive", () ->
		{
			byte[] buffer = new byte[2048];
			while (!socket.isClosed())
			{
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				try
				{
					socket.receive(p);
					received(Arrays.copyOf(p.getData(), p.getLength()), p.getSocketAddress());
				}
				catch (IOException e)
				{
					if (!socket.isClosed())
						e.printStackTrace();
				}
			}
		});
	}

	public void close()
	{
		socket.close();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	/** The last DMX frame received from the connected app (512 values). */
	public byte[] lastFrame()
	{
		return lastFrame.clone();
	}

	private static void thread(String name, Runnable r)
	{
		Thread t = new Thread(r, "WifiDmxInterface " + name);
		t.setDaemon(true);
		t.start();
	}

	private synchronized void announce()
	{
		previousRndx = rndx;
		rndx = new byte[16];
		random.nextBytes(rndx);
		if (session != null && System.currentTimeMillis() - sessionHeard > SESSION_TIMEOUT)
		{
			System.out.println("session of " + session + " timed out");
			session = null;
		}
		byte[] m = message(ANNOUNCE, 0, 33 + LABEL_LENGTH);
		int p = PAYLOAD;
		for (int i = 0; i < 4; i++)
			m[p + i] = (byte) (mac >>> (24 - 8 * i));
		m[p + 4] = (byte) (session != null ? 3 : configured ? 1 : 0);
		m[p + 5] = (byte) (softAp ? 3 : 1);
		// hardware 1, boot software 1.0, application 1.2, built 17.12.25
		byte[] versions = { 0, 1, 1, 0, 1, 2, 17, 12, 25 };
		System.arraycopy(versions, 0, m, p + 6, versions.length);
		m[p + 15] = (byte) (getPort() >> 8);
		m[p + 16] = (byte) getPort();
		System.arraycopy(rndx, 0, m, p + 17, 16);
		putString(label, m, p + 33, LABEL_LENGTH - 1);
		send(m, new InetSocketAddress(announceTo, DISCOVERY_PORT));
		if (session != null)
			send(message(KEEPALIVE, 0, 0), session);
	}

	private synchronized void received(byte[] m, SocketAddress from)
	{
		if (m.length < PAYLOAD || !Arrays.equals(Arrays.copyOf(m, 6), HEADER))
			return;
		boolean fromSession = from.equals(session);
		if (fromSession)
			sessionHeard = System.currentTimeMillis();
		int rs = m[8];
		switch (((m[6] & 0xFF) << 8) | (m[7] & 0xFF))
		{
			case CHALLENGE_REQUEST:
				byte[] challenge = message(CHALLENGE, rs, 16);
				System.arraycopy(rndx, 0, challenge, PAYLOAD, 16);
				send(challenge, from);
				break;
			case CONNECT:
				byte[] proof = Arrays.copyOfRange(m, PAYLOAD, PAYLOAD + 16);
				if (Arrays.equals(proof, proof(rndx)) || Arrays.equals(proof, proof(previousRndx)))
				{
					System.out.println("connected: " + from);
					session = from;
					sessionHeard = System.currentTimeMillis();
					send(message(ACCEPTED, rs, 0), from);
				}
				else
				{
					System.out.println("wrong password from " + from);
					send(message(REFUSED, rs, 0), from);
				}
				break;
			case DISCONNECT:
				if (fromSession)
				{
					System.out.println("disconnected: " + from);
					session = null;
				}
				break;
			case DMX:
				if (fromSession)
					dmx(Arrays.copyOfRange(m, PAYLOAD, PAYLOAD + 512));
				break;
			case CONFIGURE:
				if (!configured || fromSession)
				{
					configure(m);
					send(message(CONFIGURED, rs, 0), from);
				}
				break;
			case RDM_REQUEST:
				if (fromSession)
				{
					byte[] list = message(RDM_DEVICES, rs, 1 + rdm.size() * (6 + LABEL_LENGTH));
					list[PAYLOAD] = (byte) rdm.size();
					int k = PAYLOAD + 1;
					for (Map.Entry<String, String> e : rdm.entrySet())
					{
						long uid = Long.parseLong(e.getKey(), 16);
						for (int i = 0; i < 6; i++)
							list[k + i] = (byte) (uid >>> (40 - 8 * i));
						putString(e.getValue(), list, k + 6, LABEL_LENGTH - 1);
						k += 6 + LABEL_LENGTH;
					}
					send(list, from);
				}
				break;
		}
	}

	/** ConfigHolder's fields: tag, then value; the end tag 0 ends them. */
	private void configure(byte[] m)
	{
		String ssid = "";
		for (int k = PAYLOAD; k < m.length;)
		{
			switch (m[k++])
			{
				case 1: // net mode
					softAp = m[k++] == 4;
					break;
				case 2: // security mode
					k++;
					break;
				case 7: // DMX in, out, merger modes
					k += 3;
					break;
				case 3: // SSID, zero terminated
					ssid = string(m, k, m.length - k);
					k += ssid.length() + 1;
					break;
				case 4: // security key: length, key
					k += 1 + (m[k] & 0xFF);
					break;
				case 5: // label, zero terminated
					label = string(m, k, m.length - k);
					k += label.length() + 1;
					break;
				case 6: // password, 16 bytes zero padded
					password = string(m, k, 16);
					k += 16;
					break;
				default:
					k = m.length;
			}
		}
		configured = true;
		System.out.println("configured: label \"" + label + "\", " + (softAp ? "soft-AP" : "SSID \"" + ssid + "\""));
	}

	private void dmx(byte[] frame)
	{
		lastFrame = frame;
		long now = System.currentTimeMillis();
		if (!Arrays.equals(frame, printed) && now - printedAt >= 1000)
		{
			StringBuilder s = new StringBuilder("DMX:");
			for (int i = 0, n = 0; i < 512 && n < 16; i++)
				if (frame[i] != 0)
				{
					s.append(" ").append(i + 1).append("=").append(frame[i] & 0xFF);
					n++;
				}
			System.out.println(s.length() > 4 ? s : "DMX: all 0");
			printed = frame;
			printedAt = now;
		}
	}

	/** 16 zero bytes RC4-encoded with the key password + rndx */
	private byte[] proof(byte[] rndx)
	{
		byte[] pw = password.getBytes(StandardCharsets.US_ASCII);
		byte[] key = Arrays.copyOf(pw, pw.length + 16);
		System.arraycopy(rndx, 0, key, pw.length, 16);
		int[] s = new int[256];
		for (int i = 0; i < 256; i++)
			s[i] = i;
		for (int i = 0, j = 0; i < 256; i++)
		{
			j = (j + s[i] + (key[i % key.length] & 0xFF)) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
		}
		byte[] out = new byte[16];
		for (int n = 0, i = 0, j = 0; n < 16; n++)
		{
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int t = s[i];
			s[i] = s[j];
			s[j] = t;
			out[n] = (byte) s[(s[i] + s[j]) & 0xFF];
		}
		return out;
	}

	private byte[] message(int command, int replySeq, int payloadLength)
	{
		byte[] m = new byte[PAYLOAD + payloadLength];
		System.arraycopy(HEADER, 0, m, 0, 6);
		m[6] = (byte) (command >> 8);
		m[7] = (byte) command;
		m[8] = (byte) (command == ANNOUNCE || command == KEEPALIVE ? seq++ : replySeq);
		return m;
	}

	private void send(byte[] m, SocketAddress to)
	{
		try
		{
			socket.send(new DatagramPacket(m, m.length, to));
		}
		catch (IOException e)
		{
			if (!socket.isClosed())
				e.printStackTrace();
		}
	}

	private static void putString(String s, byte[] m, int offset, int max)
	{
		byte[] b = s.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(b, 0, m, offset, Math.min(b.length, max));
	}

	/** ASCII up to the first zero byte, at most max bytes */
	private static String string(byte[] m, int offset, int max)
	{
		int n = 0;
		while (n < max && m[offset + n] != 0)
			n++;
		return new String(m, offset, n, StandardCharsets.US_ASCII);
	}

	public static void main(String[] args) throws Exception
	{
		int mac = new Random().nextInt() | 1, port = 0;
		String label = "Wi-Fi DMX", password = "";
		boolean configured = false;
		Map<String, String> rdm = new LinkedHashMap<>();
		InetAddress announceTo = null;
		for (int i = 0; i < args.length; i++)
		{
			switch (args[i])
			{
				case "--mac": mac = (int) Long.parseLong(args[++i], 16); break;
				case "--label": label = args[++i]; break;
				case "--password": password = args[++i]; break;
				case "--configured": configured = true; break;
				case "--rdm":
					for (String d : args[++i].split(","))
						rdm.put(d.substring(0, d.indexOf(':')), d.substring(d.indexOf(':') + 1));
					break;
				case "--announce": announceTo = InetAddress.getByName(args[++i]); break;
				case "--port": port = Integer.parseInt(args[++i]); break;
				default:
					System.err.println("usage: WifiDmxInterface [--mac HEX] [--label L] [--password P] [--configured]"
							+ " [--rdm UID:LABEL,...] [--announce ADDRESS] [--port N]");
					System.exit(2);
			}
		}
		WifiDmxInterface device = new WifiDmxInterface(mac, label, password, configured, rdm, announceTo, port);
		device.start();
		System.out.printf("Wi-Fi DMX interface stand-in %08X (%s) on port %d, announcing to %s:%d%n", mac,
				configured ? "configured" : "unconfigured", device.getPort(), device.announceTo.getHostAddress(), DISCOVERY_PORT);
		Thread.sleep(Long.MAX_VALUE);
	}
}
