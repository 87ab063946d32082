/*
 * Runs the launcher end to end through Launch.main, with user.home moved to a temporary directory
 * and a local site process serving stubs/site. Each test waits until PLAY is enabled, then changes
 * the game directory or the platform and checks what a click on PLAY or on the update check leads
 * to. All Swing reads and clicks go through the event thread, and results written by the runtime
 * are polled because the launch happens after the click has returned. Preferences are saved before
 * main runs so the launcher starts with them.
 */
package org.zenmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenmeno.LauncherTestSupport.button;
import static org.zenmeno.LauncherTestSupport.labels;
import static org.zenmeno.LauncherTestSupport.onEdt;
import static org.zenmeno.LauncherTestSupport.startSite;
import static org.zenmeno.LauncherTestSupport.stopSite;
import static org.zenmeno.LauncherTestSupport.waitFor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenmeno.frame.Frame;

/**
 * The launcher as main starts it, against the sample stand-in site in stubs/site.
 */
class LaunchTest {

    /**
     * JUnit makes a new directory for each test; it becomes user.home, so preferences and the game
     * directory land there.
     */
    @TempDir
    Path home;

    private Process site;
    private Frame frame;
    private Path gameDir;

    @BeforeEach
    void startSiteInNewHome() throws Exception {
        // Has to come before any Settings is built, including the one that saves preferences on
        // the next line.
        System.setProperty("user.home", home.toString());
        // Closing on play would end the test JVM.
        new Settings().savePreferences(false, 3072);
        // The tests read downloaded files and what the runtime wrote from this directory.
        gameDir = home.resolve("Elidinis bundle");
        // Returns only once the site's port accepts connections, so the launcher's first update
        // check can reach it.
        site = startSite(Path.of("stubs", "site"));
    }

    @AfterEach
    void stop() throws Exception {
        stopSite(site);
        // frame stays null when startLauncher failed before looking it up.
        if (frame != null) {
            SwingUtilities.invokeAndWait(frame::dispose);
        }
    }

    private AbstractButton startLauncher() throws Exception {
        Launch.main(new String[0]);
        // The window is read from the injector main built, so it is the one main showed.
        frame = Launch.getInjector().getInstance(Frame.class);
        AbstractButton play = onEdt(() -> button(frame.getContentPane(), "PLAY"));
        // The tests below treat an enabled PLAY as the end of the first update pass: right after
        // this, they expect the client jar and the runtime in gameDir.
        waitFor("PLAY to be enabled", play::isEnabled);
        return play;
    }

    @Test
    void playStartsTheDownloadedRuntimeWithTheSavedMemory() throws Exception {
        AbstractButton play = startLauncher();
        Settings settings = Launch.getInjector().getInstance(Settings.class);
        // The platform text is split on newlines because each line is expected as a label of its
        // own, for example "Linux" and "64-bit".
        assertTrue(onEdt(() -> labels(frame.getContentPane()))
                .containsAll(Arrays.asList(settings.getPlatformDisplayText().split("\n"))));

        SwingUtilities.invokeAndWait(play::doClick);

        Path started = gameDir.resolve("game-started.txt");
        // Size as well as existence, because a shell redirect creates the file before it writes
        // the arguments into it.
        waitFor("the runtime to start", () -> Files.exists(started) && Files.size(started) > 0);
        // 3072 comes from the preferences saved in setup and turns into -Xmx3072m, followed by the
        // client jar in gameDir.
        assertEquals("-Xmx3072m -jar " + gameDir.resolve("Elidinis.jar"), Files.readString(started).trim());
    }

    @Test
    void playDoesNotStallAGameThatWritesMoreThanAPipeHolds() throws Exception {
        AbstractButton play = startLauncher();
        // The runtime becomes a script that writes 200000 bytes to stdout and 200000 to stderr
        // before it records its arguments; if nobody reads the child's output, the script blocks
        // on a full pipe and game-started.txt never appears.
        Files.writeString(gameDir.resolve("jdk-11.0.25/bin/java"), "#!/bin/sh\n"
                + "head -c 200000 /dev/zero | tr '\\0' ' '\n"
                + "head -c 200000 /dev/zero | tr '\\0' ' ' >&2\n"
                + "echo \"$@\" > game-started.txt\n");

        SwingUtilities.invokeAndWait(play::doClick);

        Path started = gameDir.resolve("game-started.txt");
        waitFor("the runtime to get past its output", () -> Files.exists(started) && Files.size(started) > 0);
    }

    @Test
    void playWithoutTheRuntimeShowsTheMissingFilesText() throws Exception {
        AbstractButton play = startLauncher();
        // Deleted after the update pass, so PLAY is already enabled but finds no runtime.
        Files.delete(gameDir.resolve("jdk-11.0.25/bin/java"));

        SwingUtilities.invokeAndWait(play::doClick);

        waitFor("the missing-files text", () -> labels(frame.getContentPane()).stream()
                .anyMatch(text -> text.startsWith("Bundled Java or the game client is missing.")));
        assertFalse(Files.exists(gameDir.resolve("game-started.txt")));
    }

    @Test
    void playOnAnUnsupportedPlatformSaysSo() throws Exception {
        String osName = System.getProperty("os.name");
        // Settings reads os.name when it is built, so the change only needs to last through
        // startup; finally puts it back even if startup fails.
        System.setProperty("os.name", "FreeBSD");
        AbstractButton play;
        try {
            play = startLauncher();
        } finally {
            System.setProperty("os.name", osName);
        }
        // ANY has no runtime zip, so the client jar is the only entry in the game directory.
        assertEquals(Arrays.asList("Elidinis.jar"), Arrays.asList(new File(gameDir.toString()).list()));

        SwingUtilities.invokeAndWait(play::doClick);

        waitFor("the unsupported platform", () -> labels(frame.getContentPane()).contains("Unsupported platform"));
    }

    @Test
    void checkForUpdatesEndsReadyAndKeepsPlayWhenTheSiteIsGone() throws Exception {
        AbstractButton play = startLauncher();
        AbstractButton check = onEdt(() -> button(frame.getContentPane(), "Check for updates"));

        // The first check runs while the site is up and must end with both buttons enabled and the
        // ready text.
        SwingUtilities.invokeAndWait(check::doClick);
        waitFor("the check to end ready", () -> check.isEnabled() && play.isEnabled()
                && labels(frame.getContentPane()).contains("Everything is ready!"));

        // With the site stopped, the second check fails to connect and ends on the blocked card,
        // yet PLAY must stay enabled.
        stopSite(site);
        SwingUtilities.invokeAndWait(check::doClick);
        waitFor("the blocked card", () -> check.isEnabled()
                && labels(frame.getContentPane()).contains("Could not update the game files"));
        assertTrue(onEdt(play::isEnabled));
    }

}
