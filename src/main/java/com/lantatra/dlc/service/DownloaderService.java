/*
 * Downloads DLC content in the background from entries listed in the start intent, handing each
 * one to a single DLCElementsHandler. Progress and errors go out as broadcasts whose action is the
 * event name and whose extras carry filenames, error text, code and id. A wifi receiver forwards
 * connection changes to the handler, and bound clients send file priority maps through a
 * Messenger. When the handler reports all DLCs complete, the service broadcasts a stop event,
 * unregisters the receiver and stops itself.
 */
package com.lantatra.dlc.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.jesusla.ane.Extension;
import com.lantatra.dlc.DLCData;
import com.lantatra.dlc.DLCElementsHandler;
import com.lantatra.dlc.FileDownloadPriority;
import com.lantatra.dlc.FilesPriorityContainerParcelable;
import com.lantatra.dlc.FilesPriorityParcelable;
import com.lantatra.dlc.connection.ConnectionStatus;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Background service that downloads the DLCs
 * 
 */

public class DownloaderService extends Service {


    /**
     * onBind hands out this Messenger's binder; its Handler uses the looper of the thread that
     * constructs the service.
     */
    final Messenger messenger = new Messenger(new DownloaderHandler());

    /**
     * Created once and reused across start commands, so DLCs from later intents join the same
     * handler.
     */
    private DLCElementsHandler dlcsElementsHandler;

    private BroadcastReceiver wifiStatusReceiver;


    public void dispatchEvent(String eventName, String errorMessage, int errorCode) {
        dispatchEvent(eventName, errorMessage, errorCode, /* relativeFilename */ null, /* absoluteFilename */ null, /*dlcId */ null);
    }

    public void dispatchEvent(String eventName, String errorMessage, int errorCode, String id) {
        dispatchEvent(eventName, errorMessage, errorCode, /* relativeFilename */ null, /* absoluteFilename */ null, id);
    }

    /**
     * Success path, which sends no error message and error code 0.
     */
    public void dispatchEvent(String eventName, String relativeFilename, String absoluteFilename, String id) {
        dispatchEvent(eventName, /* errorMessage */ null, /* errorCode */ 0, relativeFilename, absoluteFilename, id);
    }

    /**
     * Every key is put even when its value is null, so receivers read null or 0 for the fields a
     * given overload leaves unset.
     */
    private void dispatchEvent(String eventName, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String id) {
		Intent intent = new Intent(eventName);

        intent.putExtra("relative_filename", relativeFilename);
        intent.putExtra("absolute_filename", absoluteFilename);
		intent.putExtra("error_message", errorMessage);
        intent.putExtra("error_code", errorCode);
        intent.putExtra("dlc_id", id);

		sendBroadcast(intent);
	}
	
	public void fatalError(String eventName, String errorMessage, int errorCode, String id) {
		fatalError(eventName, errorMessage, errorCode, /* relativeFilename */ null, /* absoluteFilename */ null, id, /* stopService */ false);
	}

    public void fatalError(String eventName, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String id) {
        fatalError(eventName, errorMessage, errorCode, relativeFilename, absoluteFilename, id, /* stopService */ false);
    }
	
	/**
	 * Logs, broadcasts, and stops the service only when stopService is true; both shorter
	 * overloads pass false, so the service keeps running after their errors.
	 */
	public void fatalError(String eventName, String errorMessage, int errorCode, String relativeFilename, String absoluteFilename, String id, boolean stopService) {
        Extension.warn(errorMessage);

		dispatchEvent(eventName, errorMessage, errorCode, relativeFilename, absoluteFilename, id);

		if (stopService)
			stopService(/* dispatchStopEvent */ false);
	}

	@Override
	public void onCreate() {
        Extension.debug("DownloaderService has started");

		// Registered once per service instance and unregistered in stopService or onDestroy.
		createWifiStatusReceiver();
		// Created here so that wifi changes and messages before a start reach it.
		createDLCSElementHandler();
	}

	private void init(Intent intent) {
		Extension.debug("init downloader service");
        addDLCs(intent);
    }

	private void createWifiStatusReceiver() {
        // BroadcastReceiver for wifi connection changes.
        this.wifiStatusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both registered actions reach this receiver, so each broadcast of either one
                // calls handleConnectionStatus.
                Extension.debug("wifi has changed, status: %b", ConnectionStatus.isWifiEnabled(DownloaderService.this));
                DownloaderService.this.dlcsElementsHandler.handleConnectionStatus();
            }
        };

        // Register for supplicant connection and network state broadcasts.
        registerReceiver(this.wifiStatusReceiver, new IntentFilter(WifiManager.SUPPLICANT_CONNECTION_CHANGE_ACTION));
        // One receiver registered under two filters, so a single unregisterReceiver call removes
        // both registrations.
        registerReceiver(this.wifiStatusReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

    public void stopService(boolean dispatchStopEvent) {
        Extension.debug("stopping downloader service");

        // Nulling the field after unregistering lets a repeated stop, and the later onDestroy,
        // skip a second unregister, which would throw IllegalArgumentException.
        if(wifiStatusReceiver != null) {
            unregisterReceiver(this.wifiStatusReceiver);
            this.wifiStatusReceiver = null;
        }

        if(dispatchStopEvent) {
            dispatchEvent("com.lantatra.dlc.DLC_STOP", /* errorMessage */ null, /* errorCode */ 0);
        }

        // stopSelf without a start id stops the service even if newer start requests have arrived;
        // onDestroy follows.
        stopSelf();
    }
	
	private void createDLCSElementHandler() {
		// After onCreate has built the handler, the call from onStartCommand does nothing here.
		if (dlcsElementsHandler == null) {
			dlcsElementsHandler = new DLCElementsHandler(this, 
					new DLCElementsHandler.DownloadFileHandler() {

				@Override
				public void onDLCsCompleted() {
					Extension.debug("all dlcs downloaded");
                    // Passing true makes stopService broadcast DLC_STOP before stopping.
                    DownloaderService.this.stopService(true);
				}
			});
		}
	}
	
	private void addDLCs(Intent intent) {
		String dlcsData = intent.getStringExtra("dlcsData");
		
		try {
			// Expects a JSON array whose elements are serialized DLC strings; for example, a
			// two-element array adds two DLCs.
			JSONArray dlcsJSONArray = new JSONArray(dlcsData);
			
			int dlcsDataArraySize = dlcsJSONArray.length();
			
			for (int i = 0; i < dlcsDataArraySize; i++) {
				String serializedDLC = dlcsJSONArray.getString(i);
				DLCData dlc = DLCData.deserialize(serializedDLC);
				
				dlcsElementsHandler.addDLC(dlc);
				
			}
			
		} catch (JSONException e) {
            Extension.warn(e.getMessage());
			e.printStackTrace();
		}
		
		// Runs after every start command, even when no DLC was added.
		dlcsElementsHandler.init();			
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Extension.debug("onStartCommand");
		
		createDLCSElementHandler();
		init(intent);
		
		// If the system kills the service, it restarts it with the same intent, so that intent's
		// DLCs are parsed and added again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		Extension.debug("DownloaderService has been destroyed");
		// Skipped when stopService has already unregistered the receiver and cleared the field.
		if (wifiStatusReceiver != null)
			unregisterReceiver(wifiStatusReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Extension.debug("onBind");
        return messenger.getBinder();
	}

    @SuppressLint("HandlerLeak")
    class DownloaderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Only message code 1 is handled; any other code is ignored.
            switch(msg.what) {
                // priority file message
                case 1:
                    Extension.debug("Received priority file message");
                    Bundle data = msg.getData();
                    // Each call replaces the loader set before it, and the Bundle unparcels with
                    // the loader set last.
                    data.setClassLoader(FilesPriorityContainerParcelable.class.getClassLoader());
                    data.setClassLoader(FilesPriorityParcelable.class.getClassLoader());
                    data.setClassLoader(FileDownloadPriority.class.getClassLoader());

                    // A message without this key gives null, and getMap then throws
                    // NullPointerException on the handler's thread.
                    FilesPriorityContainerParcelable container = data.getParcelable("filesPriorityMap");
                    DownloaderService.this.dlcsElementsHandler.setFilesPriority(container.getMap());

                    break;
            }

        }
    }
}
