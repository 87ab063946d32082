/*
 * Tests the update pass against a local site that serves a temporary directory: files go into the
 * game directory only when missing or newer, and each failure ends on the blocked card without the
 * callback. An injector built from Binder supplies DownloadManager and Frame, which share a single
 * Frame because Binder binds it as a singleton. init returns at once and runs on its own thread,
 * so tests wait either on a latch counted down by the callback or on the blocked card's labels.
 */
package org.zenmeno.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenmeno.LauncherTestSupport.button;
import static org.zenmeno.LauncherTestSupport.labels;
import static org.zenmeno.LauncherTestSupport.onEdt;
import static org.zenmeno.LauncherTestSupport.startSite;
import static org.zenmeno.LauncherTestSupport.stopSite;
import static org.zenmeno.LauncherTestSupport.waitFor;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenmeno.Binder;
import org.zenmeno.frame.Frame;

class DownloadManagerTest {

    @TempDir
    Path home;

    @TempDir
    Path site;

    private Process server;
    private Frame frame;
    private DownloadManager downloadManager;
    private Path gameDir;

    @BeforeEach
    void setUp() throws Exception {
        System.setProperty("user.home", home.toString());
        Files.createDirectories(site.resolve("posts"));
        // The runtime tree sits under updates/linux, and the first test expects linux.zip to
        // unpack into jdk-11.0.25/bin/java, so these tests assume a host whose platform maps to
        // LINUX.
        Files.createDirectories(site.resolve("updates/linux/jdk-11.0.25/bin"));
        Files.writeString(site.resolve("updates/linux/jdk-11.0.25/bin/java"), "runtime");
        // Binder makes Frame a singleton, so the frame read here is the one DownloadManager writes
        // its task, progress and blocked card to.
        Injector injector = Guice.createInjector(new Binder());
        frame = injector.getInstance(Frame.class);
        downloadManager = injector.getInstance(DownloadManager.class);
        // The game directory the tests expect Settings to give for this home.
        gameDir = home.resolve("Elidinis bundle");
    }

    @AfterEach
    void tearDown() throws Exception {
        stopSite(server);
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private void initAndWaitForCallback() throws InterruptedException {
        CountDownLatch ready = new CountDownLatch(1);
        // The latch opens only when onReady runs; await returns false after 30 seconds, which
        // fails the assertion.
        downloadManager.init(ready::countDown);
        assertTrue(ready.await(30, TimeUnit.SECONDS), "the callback did not run");
    }

    @Test
    void onlyMissingOrNewerFilesAreDownloaded() throws Exception {
        Path client = gameDir.resolve("Elidinis.jar");
        Files.writeString(site.resolve("updates/Elidinis.jar"), "client 1");
        server = startSite(site);

        initAndWaitForCallback();
        assertEquals("client 1", Files.readString(client));
        assertEquals("runtime", Files.readString(gameDir.resolve("jdk-11.0.25/bin/java")));
        assertTrue(Files.exists(gameDir.resolve("linux.zip")));

        // The content changes but the modification time is put back to the one the download set,
        // so If-Modified-Since matches the server's copy, the server answers 304, and "kept" shows
        // nothing was fetched.
        long downloaded = client.toFile().lastModified();
        Files.writeString(client, "kept");
        client.toFile().setLastModified(downloaded);
        initAndWaitForCallback();
        assertEquals("kept", Files.readString(client));

        Files.writeString(site.resolve("updates/Elidinis.jar"), "client 2");
        // The server's copy is now 60 seconds newer, more than the one-second precision of HTTP
        // dates, so the server answers 200 and the client is replaced.
        site.resolve("updates/Elidinis.jar").toFile().setLastModified(downloaded + 60000);
        initAndWaitForCallback();
        assertEquals("client 2", Files.readString(client));
    }

    @Test
    void failuresBlockWithoutTheCallback() throws Exception {
        AtomicInteger callbacks = new AtomicInteger();

        downloadManager.init(callbacks::incrementAndGet);
        // Nothing listens yet, so the connection attempt fails and its message is shown as the
        // detail.
        waitForBlock("Connection refused");

        server = startSite(site);
        downloadManager.init(callbacks::incrementAndGet);
        // The site runs but has no client jar, so download throws with the 404 code in its
        // message.
        waitForBlock("The update server answered 404 for Elidinis.jar.");

        Files.writeString(site.resolve("updates/Elidinis.jar"), "client");
        Files.writeString(site.resolve("updates/linux.zip"), "not a zip");
        downloadManager.init(callbacks::incrementAndGet);
        // The file cannot be opened as a zip, so unzip deletes it and adds "Could not unpack
        // linux.zip: " before the zip library's message.
        waitForBlock("Could not unpack linux.zip: zip END header not found");
        assertFalse(Files.exists(gameDir.resolve("linux.zip")), "a broken zip must be fetched again");

        // Each failure returns from update before onReady, so the callback never ran and PLAY was
        // never enabled.
        assertEquals(0, callbacks.get());
        assertFalse(onEdt(() -> button(frame.getContentPane(), "PLAY").isEnabled()));
    }

    private void waitForBlock(String detail) throws Exception {
        // The headline and the exception message each show as a label of their own on the blocked
        // card.
        waitFor("the blocked card with " + detail, () -> labels(frame.getContentPane()).contains(detail)
                && labels(frame.getContentPane()).contains("Could not update the game files"));
    }

}
