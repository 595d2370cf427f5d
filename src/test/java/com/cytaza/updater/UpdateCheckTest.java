/*
 * Tests UpdateCheck against a Jetty server that serves src/main/webapp and is started once for the
 * whole class. The checks cover reading the version, closing version.xml, downloading the
 * installer, and failing on an error response. startServer creates the shared server, port and
 * updateCheck before any test runs, and stopServer shuts the server down after all tests finish.
 */
package com.cytaza.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdateCheckTest {
    private static Server server;
    private static UpdateCheck updateCheck;
    private static int port;

    @Rule
    public TemporaryFolder downloadDir = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the OS pick a free port, and the actual port is read back from the
        // connector after start.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
        port = ((ServerConnector)server.getConnectors()[0]).getLocalPort();
        updateCheck = new UpdateCheck("http://localhost:" + port + "/update");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void latestVersionIsTheOneInVersionXml() throws Exception {
        assertEquals("1.0", updateCheck.getLatestVersionInfo().getNumber());
    }

    @Test
    public void latestVersionClosesVersionXml() throws Exception {
        updateCheck.getLatestVersionInfo();
        // Walks this process's open file descriptors under Linux /proc and fails if any still
        // resolves to version.xml, which shows the stream was closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().endsWith("version.xml"));
        }
    }

    @Test
    public void downloadSavesTheInstaller() throws Exception {
        File file = updateCheck.download(downloadDir.getRoot(), "communicator.exe");
        byte[] installer = Files.readAllBytes(new File("src/main/webapp/communicator.exe").toPath());
        assertArrayEquals(installer, Files.readAllBytes(file.toPath()));
    }

    @Test(expected = IOException.class)
    public void downloadFailsOnAnErrorPage() throws Exception {
        // The base URL has no update files behind it, so download must throw on the server's error
        // response instead of saving the error page.
        new UpdateCheck("http://localhost:" + port + "/missing").download(downloadDir.getRoot(), "communicator.exe");
    }
}
