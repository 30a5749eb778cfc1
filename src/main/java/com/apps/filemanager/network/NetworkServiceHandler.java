/*
 * Runs an embedded Apache FtpServer for a network service on the handler's Looper thread, driven
 * by Message.arg1: 1 builds and starts the server, 2 tears it down, and other values do nothing.
 * The service is held weakly, so messages that arrive after it is gone are dropped. Starting picks
 * a port free for both TCP and UDP, registers one user from the service's networkConnection
 * settings, keeps the server in the service's ftpServer field and broadcasts the outcome. Stopping
 * clears that field, stops the service and broadcasts.
 */
package com.apps.filemanager.network;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.apps.filemanager.service.ConnectionsService;
import com.apps.filemanager.service.NetworkServerService;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.DefaultFtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class NetworkServiceHandler extends Handler {

    /**
     * The weak reference lets the service be collected while messages are still queued;
     * handleMessage checks it before doing anything.
     */
    public final WeakReference<NetworkServerService> serviceRef;

    public NetworkServiceHandler(Looper looper, NetworkServerService service) {
        super(looper);
        serviceRef = new WeakReference<>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        NetworkServerService service = serviceRef.get();
        if (service == null) return;

        // A start message only acts while ftpServer is null, so a repeated start leaves a running
        // server alone.
        if (msg.arg1 == 1) {
            // The cast requires the service to be a ConnectionsService; any other
            // NetworkServerService throws ClassCastException here.
            var ftpService = (ConnectionsService) service;
            if (ftpService.ftpServer == null) {
                var listenerFactory = new ListenerFactory();

                // Find the first port that is free for both TCP and UDP
                var port = 2211;
                // Each candidate port is bound for TCP and UDP and released at once. If 2211 is
                // taken, the IOException leaves success false and 2212 is tried next. The port is
                // free only at probe time and can be taken before the listener binds.
                for (; port < 65000; port++) {
                    ServerSocket s2 = null;
                    DatagramSocket s1 = null;
                    var success = false;
                    try {
                        s2 = new ServerSocket(port);
                        s2.setReuseAddress(true);
                        s1 = new DatagramSocket(port);
                        s1.setReuseAddress(true);
                        success = true;
                    } catch (IOException ignored) {
                    } finally {
                        if (s1 != null)
                            s1.close();
                        if (s2 != null) {
                            try {
                                s2.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    if (success) break;
                }
                // No free port found in the range
                if (port >= 65000) port = 0;

                // Port 0 is set when no port from 2211 to 64999 passed the probe.
                listenerFactory.setPort(port);
                var serverFactory = new DefaultFtpServerContext();
                var listener = listenerFactory.createListener();
                serverFactory.addListener("default", listener);
                // Anonymous login follows the connection settings.
                serverFactory.setConnectionConfig(new DefaultConnectionConfig(
                        ftpService.networkConnection.isAnonymousLogin,
                        2000, 10, 10, 5, 0));

                var user = new BaseUser();
                user.setName(ftpService.networkConnection.username);
                user.setPassword(ftpService.networkConnection.password);
                user.setHomeDirectory(ftpService.networkConnection.path);
                ArrayList<Authority> authorities = new ArrayList<>();
                authorities.add(new WritePermission());
                authorities.add(new TransferRatePermission(0, 0));
                authorities.add(new ConcurrentLoginPermission(10, 10));
                // TransferRatePermission(0, 0) sets no upload or download rate limit.
                // ConcurrentLoginPermission(10, 10) allows 10 logins in total and 10 per IP
                // address.
                user.setAuthorities(Collections.unmodifiableList(authorities));
                try {
                    // A failed save is ignored, so the server can still start without this user.
                    serverFactory.getUserManager().save(user);
                } catch (FtpException ignored) {
                }

                // On a start failure, ftpServer is reset to null and the failure action is
                // broadcast without the package restriction or root extra that sendBroadcast adds.
                // The service then stops itself.
                boolean isStarted = true;
                try {
                    ftpService.ftpServer = new DefaultFtpServer(serverFactory);
                    ftpService.ftpServer.start();
                } catch (Exception e) {
                    ftpService.ftpServer = null;
                    ftpService.sendBroadcast(new Intent("com.apps.filemanager.action.FTPSERVER_FAILEDTOSTART"));
                    isStarted = false;
                }
                if (isStarted && ftpService.ftpServer != null) {
                    sendBroadcast(service, "com.apps.filemanager.action.FTPSERVER_STARTED");
                } else {
                    service.stopSelf();
                }
            }
        } else if (msg.arg1 == 2) {
            // A stop message tears down only a server that exists. The service still stops and
            // broadcasts when there is none.
            var server = ((ConnectionsService) service).ftpServer;
            if (server != null) {
                var context = server.getServerContext();
                if (context != null) {
                    // Listeners stop first, so no new connections arrive while ftplets and the
                    // thread pool are shut down.
                    for (var listener : context.getListeners().values()) {
                        listener.stop();
                    }
                    context.getFtpletContainer().destroy();
                    if (server.getServerContext() != null) {
                        context.getListeners().clear();
                        var container = context.getFtpletContainer();
                        Map<String, Ftplet> ftplets;
                        // The ftplet map is read under the container's lock and cleared after the
                        // lock is released.
                        synchronized (container) {
                            ftplets = container.getFtplets();
                        }
                        ftplets.clear();
                        if (context.getThreadPoolExecutor() != null) {
                            org.slf4j.LoggerFactory.getLogger(DefaultFtpServerContext.class).debug("Shutting down the thread pool executor");
                            context.getThreadPoolExecutor().shutdown();
                            try {
                                // Waits up to 5 seconds for pool threads to finish. An interrupt
                                // is swallowed and teardown continues.
                                context.getThreadPoolExecutor().awaitTermination(5000, TimeUnit.MILLISECONDS);
                            } catch (InterruptedException ignored) {
                            }
                        }
                        server.stop();
                    }
                }
                ((ConnectionsService) service).ftpServer = null;
            }
            service.stopSelf();
            sendBroadcast(service, "com.apps.filemanager.action.FTPSERVER_STOPPED");
        }
    }

    /**
     * Limits delivery to the app's own package and attaches the service's root as the "root"
     * parcelable extra.
     */
    public final void sendBroadcast(NetworkServerService service, String action) {
        var intent = new Intent(action);
        var bundle = new Bundle();
        bundle.putParcelable("root", service.root);
        intent.setPackage("com.apps.filemanager");
        intent.putExtras(bundle);
        service.sendBroadcast(intent);
    }

}
