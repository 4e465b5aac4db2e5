/*
 * Receives a settings file over Wi-Fi. While open, it broadcasts a fixed header plus the TCP
 * server port once a second on its UDP port, and the server accepts one client at a time. A client
 * first sends 8 bytes of length, then the file body. The body is written to received.cerrgb while
 * a CerProgressDialog tracks the byte count, and at the end the user is asked to import or rename.
 * Dialog work from the callbacks is posted to the handler made in the constructor. Dismissing the
 * waiting dialog closes the server, the broadcast and the client.
 */
package com.rennerex.cerrgb.transfer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;

import com.rennerex.cerrgb.MainActivity;
import com.rennerex.cerrgb.R;
import com.rennerex.cerrgb.RenameDialog;
import com.rennerex.cerrgb.myApplication;
import com.wyvern.android.driver.udp.AndroidUDPDriver;
import com.wyvern.driver.tcp.TCPClient;
import com.wyvern.driver.tcp.TCPServer;
import com.wyvern.general.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ReceiveTransferer extends AndroidUDPDriver implements TCPServer.ServerCallback, TCPClient.ClientCallback {

    static final byte[] BROADCAST_HEADER = "CerRGBTransfer".getBytes();
    
    private TCPClient client;

	private TCPServer server;
    private File file=new File(myApplication.CERRGB_DIRECTORY,"received.cerrgb");
    private long filelength=0;
    private long received=0;
    private FileOutputStream out;
    private AlertDialog dialog;
	private static final String DEFAULT_RECEIVED_NAME = "received";
	
	private Handler handler;
	private MainActivity activity;
	private CerProgressDialog progress;
    
	public ReceiveTransferer(MainActivity mainActivity,int port) throws IOException {
		super(mainActivity, port);
		activity=mainActivity;
		handler=new Handler();
        initBroadcast();
        // Created before start, which starts it and launches the broadcast thread that reads its
        // port.
        server = new TCPServer();
        server.setCallback(this);
        showDialog(mainActivity);
        start();
	}
	
	@Override
	public void start() {
		super.start();
		server.start();
		new Thread(broadcastRunnable).start();
	}
	
	@Override
	public void close() {
		super.close();
		server.close();
		if (client!=null){
			client.close();
			client=null;
		}
	}
	
	@Override
	public boolean accept(TCPClient client) {
		boolean accepted=false;
		// Only one client is served at a time; a second one gets false. filelength is reset so the
		// new stream begins with its length header.
		if (this.client==null){
			accepted=true;
			filelength=0;
			this.client=client;
			client.setCallback(this);
			client.start();
		}
		return accepted;
	}

	private void showDialog(Context context){
		dialog=new AlertDialog.Builder(context)
		.setTitle(R.string.Receive_settings_via_wi_fi)
		.setNegativeButton(R.string.Close, null)
		.setMessage(R.string.Waiting_connection_).create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog) {
				close();
			}
		});
		dialog.show();
	}
	
	@Override
	public void dataArrived(TCPClient client) {
		// A filelength of 0 means the header has not been read yet; above 0, incoming bytes are
		// file body.
		if (filelength>0){ 
			if (client.getFifoBufferSize()>0){
				try {
					out.write(client.getFiFoBuffer(), 0, client.getFifoBufferSize());
					received+=client.getFifoBufferSize();
					client.clearFifoBuffer();
					if (progress!=null) progress.setProgress((int)received);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The transfer ends only when the byte count matches exactly. For example, a 1000-byte
			// header followed by chunks of 600 and 400 finishes on the second call.
			if (filelength==received) try {
				out.close();
				out=null;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (progress!=null&&progress.isShowing()) progress.wantImportRename(
								new View.OnClickListener(){
									@Override
									public void onClick(View v) {
										activity.importFile(file);
										activity.refreshUI();
										progress.dismiss();
									}
								},new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										new RenameDialog(getContext(), DEFAULT_RECEIVED_NAME)
											.setRenameListener(new RenameDialog.RenameListener() {															
												@Override
												public void renamed(RenameDialog d, String s) {
													File n = new File(file.getParentFile(), s + myApplication.CERRGB_EXTENSION);
													file.renameTo(n);
													// file now points at the new name, so a later Yes
													// imports the renamed file.
													file = n;
												}
										}).show();														
									}
								});
					}
				});
				filelength=0;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Placed in finally so the client is dropped even if closing the stream fails,
				// leaving room for the next accept.
				this.client.close();
				this.client=null;
			}
		} else {
			// the first 8 bytes carry the file length
			if (client.getFifoBufferSize()>=8){
				filelength=Utils.byteArrayToLong_LowEndian(client.getFiFoBuffer(), 0);
				client.popFifoBuffer(8);
				// Captured as a final int for the posted runnable, where it becomes the dialog's
				// max.
				final int length=(int)filelength;
				received=0;
				handler.post(new Runnable() {
					@Override
					public void run() {
						progress= new CerProgressDialog(getContext(),length);
						progress.setProgress((int)received);
						progress.show();
					}
				});
				try {
					out=new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					filelength=0;
					e.printStackTrace();
				}
				// Bytes that came in the same read as the header are handled at once through the
				// body branch, instead of waiting for more data.
				if (filelength>0&&client.getFifoBufferSize()>0) dataArrived(client);
			}
		}
	}

	@Override
	public void error(TCPClient client, int code) {
		// Clearing client lets accept take the next connection, and accept resets filelength.
		this.client=null;
		// a file still open was cut off: close it and drop its progress
		final boolean cut=out!=null;
		if (cut) try {
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		out=null;
		handler.post(new Runnable(){
			@Override
			public void run() {
				if (cut&&progress!=null) progress.dismiss();
				dialog.setMessage(getContext().getString(R.string.Waiting_connection_));
			}
		});
	}
	
    private final Runnable broadcastRunnable = new Runnable() {
		@Override
		public void run() {
			// The 4 extra bytes hold the TCP port as a big-endian int after the 14-byte header,
			// giving 18 bytes in all.
			byte[] message=new byte[BROADCAST_HEADER.length+4];
			int index=0;
			System.arraycopy(BROADCAST_HEADER, 0, message, index, BROADCAST_HEADER.length);
			index+=BROADCAST_HEADER.length;
			Utils.intToByteArray_BigEndian(server.getPort(), message, index);
			index+=4;
			// Loops on its own thread until close, sending to this driver's own local port number.
			while (!isClosed())
			{
				sendBroadcast(message,getLocalPort());
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Dialogs and strings use the activity as their context.
	 */
	public Context getContext(){
		return activity;
	}
}
