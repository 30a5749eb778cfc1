package com.apps.filemanager.service;

import static com.apps.filemanager.service.ConnectionsServiceTest.port;
import static com.apps.filemanager.service.ConnectionsServiceTest.request;
import static com.apps.filemanager.service.ConnectionsServiceTest.startIntent;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's part, for a run by hand (surefire's default patterns skip it): delivers the start
 * intent built from -Dfolder, -Duser, -Dpassword and -Danonymous, serves for -Dseconds, then
 * delivers the stop intent.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpServerStart {

    @Test
    public void serve() throws InterruptedException {
        var service = Robolectric.buildService(ConnectionsService.class).create().get();
        request(service, startIntent(System.getProperty("folder"), System.getProperty("user"),
                System.getProperty("password"), Boolean.getBoolean("anonymous")));
        System.out.println("FTP server on port " + port(service));
        Thread.sleep(1000L * Integer.getInteger("seconds", 60));
        request(service, new Intent(ConnectionsService.ACTION_STOP));
        System.out.println("FTP server stopped");
    }
}
