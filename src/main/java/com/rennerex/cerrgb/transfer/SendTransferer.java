/*
 * Sends the app's exported settings to another device over the network. The UDP socket on the
 * given port waits for the first matching announcement, whose last 4 bytes give a TCP port. The
 * handler of the constructing thread then exports the settings to a cache file, and a worker
 * thread streams it. Dismissing the waiting or progress dialog closes the UDP socket and the TCP
 * client, as does the end of the transfer.
 */
package com.rennerex.cerrgb.transfer;

import android.app.AlertDialog;
import android.os.Handler;
import android.widget.Toast;

import com.rennerex.cerrgb.MainActivity;
import com.rennerex.cerrgb.R;
import com.wyvern.android.driver.udp.AndroidUDPDriver;
import com.wyvern.driver.tcp.TCPClient;
import com.wyvern.general.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Waits for a ReceiveTransferer's announcement on the transfer port, then sends the current settings
 * to its TCP port: the 8-byte little-endian length followed by the exported file.
 */
public class SendTransferer extends AndroidUDPDriver {

	private static final int CHUNK = 4096;

	private final MainActivity activity;
	private final Handler handler = new Handler();
	private final AlertDialog dialog;
	private CerProgressDialog progress;
	private TCPClient client;
	private boolean found;

	public SendTransferer(MainActivity mainActivity, int port) throws IOException {
		super(mainActivity, port);
		activity = mainActivity;
		dialog = new AlertDialog.Builder(activity)
		.setTitle(R.string.Send_settings_via_wi_fi)
		.setNegativeButton(R.string.Close, null)
		.setMessage(R.string.Waiting_connection_).create();
		dialog.setOnDismissListener(d -> close());
		dialog.show();
		start();
	}

	@Override
	public void close() {
		super.close();
		if (client != null) client.close();
	}

	@Override
	protected void dataArrived(byte[] data, int length, InetAddress address, int port) {
		byte[] header = ReceiveTransferer.BROADCAST_HEADER;
		// Only the first announcement counts, and only at exactly header.length + 4 bytes; the 4
		// bytes after the header are the big-endian TCP port.
		if (found || length != header.length + 4 || !Arrays.equals(Arrays.copyOf(data, header.length), header)) return;
		found = true;
		int tcpPort = Utils.byteArrayToInt_BigEndian(data, header.length);
		handler.post(() -> send(address, tcpPort));
	}

	private void send(InetAddress address, int tcpPort) {
		// The dialog may have been dismissed, closing this socket, before this posted call ran.
		if (isClosed()) return;
		dialog.setMessage(address.getHostAddress());
		File file = new File(activity.getCacheDir(), "send.cerrgb");
		activity.exportFile(file);
		byte[] bytes;
		try {
			bytes = Files.readAllBytes(file.toPath());
		} catch (IOException e) {
			fail();
			return;
		}
		progress = new CerProgressDialog(activity, bytes.length);
		progress.setOnDismissListener(d -> close());
		progress.show();
		new Thread(() -> {
			try {
				client = new TCPClient(address, tcpPort);
				client.send(Utils.longToByteArray_LowEndian(bytes.length), 0, 8);
				for (int off = 0; off < bytes.length; off += CHUNK) {
					// sent is the end offset of this chunk and is reported as progress; 10000
					// bytes go out as 4096, 4096 and 1808, reporting 4096, 8192 and 10000.
					int sent = Math.min(bytes.length, off + CHUNK);
					client.send(bytes, off, sent - off);
					handler.post(() -> progress.setProgress(sent));
				}
				handler.post(progress::done);
			} catch (IOException e) {
				// A failure caused by the dialogs closing the transfer shows no toast.
				if (!isClosed()) fail();
			} finally {
				close();
			}
		}).start();
	}

	private void fail() {
		handler.post(() -> Toast.makeText(activity, R.string.Connection_failed, Toast.LENGTH_SHORT).show());
	}
}
