/*
 * Keeps app-wide settings and runs a DMX output loop for the units in MainActivity.units.
 * initConnection loads the output library. startConnection starts it and posts dmxWriteTask, which
 * every 40 ms builds a 512-byte frame with getBuffer and sends it. destroyConnection cancels the
 * task, saves the library state and closes it. blackOut and masterPercent are read on every frame.
 * Methods that use lib without a null check need initConnection to have run first.
 */
package com.rennerex.cerrgb;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.rennerex.library.DezethLibrary;
import com.rennerex.library.InterfaceConfig;
import com.wyvern.connection.ConnectionCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

public class myApplication extends Application {

	public static final String CERRGB_EXTENSION = ".cerrgb";
	public static final String CERRGB_DIRECTORY=Environment.getExternalStorageDirectory()+"/CerRGB";
	public static final int CHANNEL_COUNT=512;
	public static final int ACCESS_FULL=1;
	public static final int ACCESS_LIMITED=2;
    
	private static final String DEZETH_LIB_FILENAME = "dezeth_lib_save";
	public static boolean frozen=false;
	
	private static int MESSAGE_FREQ = 40; 
	private final Handler dmxHandler = new Handler();
	
	private DezethLibrary lib;
	
	public static final int REMEMBER_DONT = 0;
	public static final int REMEMBER_USB = 1;
	public static final int REMEMBER_UDP = 2;
	
	public boolean blackOut=false;
	public float masterPercent=1;
	
	public static final DecimalFormat mFormat = new DecimalFormat("0.##");
	
	/**
	 * Lowercases with a fixed locale so the match ignores case, e.g. "Show.CERRGB" passes.
	 */
	public static boolean checkExtension(File f) {
		return f.getName().toLowerCase(Locale.ENGLISH).endsWith(CERRGB_EXTENSION);		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// mkdir creates only the last directory level, and its result is ignored, so an existing
		// folder is fine.
		new File(myApplication.CERRGB_DIRECTORY).mkdir();
	}
	
	/**
	 * Each channel lands at its unit's base address plus its index, so every such sum must stay
	 * within 0..511. A mastered channel is scaled first: value 200 with masterPercent 0.5 gives
	 * 100. The byte cast keeps the low 8 bits, so 200 is stored as unsigned 200. With blackOut on
	 * or no units, the frame stays all zeros.
	 */
	public byte[] getBuffer(){
		byte[] stuff=new byte[512];
		
		if (MainActivity.units!=null&&!blackOut){
			for (cUnit u:MainActivity.units)
				for (int b=0;b<u.getChannelCount();b++){
					cChannel c=u.getChannel(b);
					if (c!=null)
					stuff[u.getBaseAddress()+b]=(byte)(c.value*((c.mastered)?masterPercent:1));
				}
		}
		return stuff;
	}
	
	public static boolean running=false;
	private final Runnable dmxWriteTask = new Runnable() {
		public void run() {
			byte[] data=getBuffer();
			lib.sendDMX(data);
			// Reposting itself from inside run keeps the loop going until destroyConnection
			// removes it; each delay counts from the end of the previous send.
			dmxHandler.postAtTime(this, MESSAGE_FREQ + SystemClock.uptimeMillis());
		}		
	};
	
	public void initConnection(){
		lib = DezethLibrary.load(getApplicationContext(), 15, DEZETH_LIB_FILENAME, InterfaceConfig.CERRGB);
	}
	public void startConnection(){
        lib.start();
        dmxHandler.postAtTime(dmxWriteTask, MESSAGE_FREQ + SystemClock.uptimeMillis());
	}
	public boolean isUsbConnected(){
		return (lib!=null&&lib.isUsbConnected());
	}
	public boolean isUdpConnected(){
		return (lib!=null&&lib.isUdpConnected());
	}
	public boolean isAccessoryConnected() {
		return (lib != null && lib.isAccessoryConnected());		
	}
	public boolean isCdcConnected() {
		return (lib != null && lib.isCdcConnected());		
	}
	public void destroyConnection(){
		dmxHandler.removeCallbacks(dmxWriteTask);
		lib.save(DEZETH_LIB_FILENAME);
		lib.close();
		lib=null;
	}
	public void showUdpDialog(Context dialogContext) {
		lib.showDialog(dialogContext);
	}

	public void setUdpCallback(ConnectionCallback callback) {
		lib.setCallback(callback);
	}
	
	public void onNewIntent(Intent intent) {
		Log.d("MainActivity.onNewIntent()","newintent "+intent);
		lib.onNewIntent(intent);
	}
}
