package com.apps.filemanager.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.apps.filemanager.network.NetworkConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectionsServiceTest {

    static final String STARTED = "com.apps.filemanager.action.FTPSERVER_STARTED";
    static final String STOPPED = "com.apps.filemanager.action.FTPSERVER_STOPPED";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<ServiceController<ConnectionsService>> services = new ArrayList<>();

    static Intent startIntent(String path, String username, String password, boolean isAnonymousLogin) {
        var connection = new NetworkConnection();
        connection.path = path;
        connection.username = username;
        connection.password = password;
        connection.isAnonymousLogin = isAnonymousLogin;
        return new Intent(ConnectionsService.ACTION_START).putExtra("connection", connection);
    }

    /** Delivers the request as Android does and waits until the service's handler has run it. */
    static void request(ConnectionsService service, Intent intent) {
        service.onStartCommand(intent, 0, 1);
        shadowOf(service.handler.getLooper()).idle();
    }

    static int port(ConnectionsService service) {
        return service.ftpServer.getListener("default").getPort();
    }

    private ConnectionsService create() {
        var controller = Robolectric.buildService(ConnectionsService.class).create();
        services.add(controller);
        return controller.get();
    }

    private ConnectionsService start(String username, boolean isAnonymousLogin) {
        var service = create();
        request(service, startIntent(folder.getRoot().getPath(), username, "secret", isAnonymousLogin));
        return service;
    }

    private List<Intent> broadcasts(ConnectionsService service, String action) {
        return shadowOf(service.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
    }

    private static String read(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @After
    public void stopServices() {
        for (var controller : services) {
            request(controller.get(), new Intent(ConnectionsService.ACTION_STOP));
            controller.destroy();
        }
    }

    @Test
    public void startServesTheFolderToTheAccount() throws Exception {
        Files.writeString(folder.newFile("a.txt").toPath(), "alpha");
        folder.newFile("b.txt");
        var service = start("user", false);
        var url = "ftp://user:secret@127.0.0.1:" + port(service) + "/";

        assertTrue(read(url).contains("b.txt"));
        assertEquals("alpha", read(url + "a.txt"));
        var upload = new URL(url + "up.txt").openConnection();
        upload.setDoOutput(true);
        try (var out = upload.getOutputStream()) {
            out.write("uploaded".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals("uploaded", Files.readString(folder.getRoot().toPath().resolve("up.txt")));
        var started = broadcasts(service, STARTED);
        assertEquals(1, started.size());
        assertEquals(Uri.fromFile(folder.getRoot()), started.get(0).getParcelableExtra("root", Uri.class));
    }

    @Test
    public void secondStartRequestIsIgnoredWhileServing() {
        var service = start("user", false);
        var server = service.ftpServer;
        var port = port(service);

        request(service, startIntent(folder.getRoot().getPath(), "user", "secret", false));

        assertSame(server, service.ftpServer);
        assertEquals(port, port(service));
        assertEquals(1, broadcasts(service, STARTED).size());
    }

    @Test
    public void secondServiceGetsTheNextFreePort() {
        var first = port(start("user", false));
        var second = port(start("user", false));

        assertTrue(first >= 2211);
        assertTrue(second > first);
    }

    @Test
    public void anonymousLoginOnlyWhereEnabled() throws Exception {
        Files.writeString(folder.newFile("a.txt").toPath(), "alpha");
        var open = start("anonymous", true);
        var closed = start("anonymous", false);

        assertEquals("alpha", read("ftp://anonymous:guest@127.0.0.1:" + port(open) + "/a.txt"));
        assertThrows(IOException.class, () -> read("ftp://anonymous:guest@127.0.0.1:" + port(closed) + "/a.txt"));
    }

    @Test
    public void stopClosesThePortAndStopsTheService() {
        var service = start("user", false);
        var port = port(service);

        request(service, new Intent(ConnectionsService.ACTION_STOP));

        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        assertNull(service.ftpServer);
        assertTrue(shadowOf(service).isStoppedBySelf());
        var stopped = broadcasts(service, STOPPED);
        assertEquals(1, stopped.size());
        assertEquals(Uri.fromFile(folder.getRoot()), stopped.get(0).getParcelableExtra("root", Uri.class));
    }

    @Test
    public void stopWithoutServerStillStopsAndBroadcasts() {
        var service = create();

        request(service, new Intent(ConnectionsService.ACTION_STOP));

        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(1, broadcasts(service, STOPPED).size());
    }
}
