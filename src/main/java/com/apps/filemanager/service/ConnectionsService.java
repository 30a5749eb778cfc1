package com.apps.filemanager.service;

import android.content.Intent;
import android.net.Uri;
import android.os.HandlerThread;
import android.os.IBinder;

import com.apps.filemanager.network.NetworkConnection;
import com.apps.filemanager.network.NetworkServiceHandler;

import java.io.File;

import org.apache.ftpserver.impl.DefaultFtpServer;

/**
 * Starts and stops the FTP server on its own thread; the start intent carries the account under
 * "connection".
 */
public class ConnectionsService extends NetworkServerService {

    public static final String ACTION_START = "com.apps.filemanager.action.FTPSERVER_START";
    public static final String ACTION_STOP = "com.apps.filemanager.action.FTPSERVER_STOP";

    public DefaultFtpServer ftpServer;
    public NetworkConnection networkConnection;

    private HandlerThread handlerThread;
    NetworkServiceHandler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        handlerThread = new HandlerThread("ConnectionsService");
        handlerThread.start();
        handler = new NetworkServiceHandler(handlerThread.getLooper(), this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        var action = intent.getAction();
        if (ACTION_START.equals(action)) {
            networkConnection = (NetworkConnection) intent.getSerializableExtra("connection");
            root = Uri.fromFile(new File(networkConnection.path));
            handler.obtainMessage(0, 1, 0).sendToTarget();
        } else if (ACTION_STOP.equals(action)) {
            handler.obtainMessage(0, 2, 0).sendToTarget();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
