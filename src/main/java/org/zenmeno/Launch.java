/*
 * Starts the launcher: main builds a Guice injector from Binder and asks it for a Launch, whose
 * Frame, DownloadManager and Settings fields are filled by injection before start runs. start
 * shows the frame, makes sure the game directory exists, wires the update-check button, and then
 * runs an initial DownloadManager.init whose callback enables the play button. The play handler
 * picks a bundled runtime path for the detected OperatingSystem and calls Settings.launchGame. Any
 * IOException is reduced to its innermost cause and turned into a user-facing message.
 */
package org.zenmeno;

import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.zenmeno.download.DownloadManager;
import org.zenmeno.frame.Frame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Launch {

    /**
     * Set only in main and exposed through getInjector, so it is null until main has run.
     */
    private static Injector injector;

    private static final Logger logger = LoggerFactory.getLogger(Launch.class);

    @Inject
    private Frame frame;

    @Inject
    private DownloadManager downloadManager;

    @Inject
    private Settings settings;

    public static void main(String[] args) {
        injector = Guice.createInjector(new Binder());
        injector.getInstance(Launch.class).start();
    }

    public static Injector getInjector() {
        return injector;
    }

    public void start() {
        frame.setVisible(true);
        File gameDir = new File(settings.getGameDirectory());
        if (!gameDir.exists()) {
            gameDir.mkdirs();
        }
        // The manual check reuses init with its own callback, which also calls finishUpdateCheck;
        // the startup callback below does not.
        frame.setCheckForUpdatesAction(() -> downloadManager.init(() -> {
            frame.setTask("Ready to launch!");
            configurePlayButton();
            frame.finishUpdateCheck();
        }));
        try {
            // Pauses 250 ms after showing the frame; if interrupted, the flag is restored and
            // startup continues without the rest of the pause.
            Thread.sleep(250);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        downloadManager.init(() -> {
            frame.setTask("Ready to launch!");
            configurePlayButton();
        });
    }

    private void configurePlayButton() {
        downloadManager.enablePlayButton(e -> {
            // Both Mac values share one runtime path, and ANY (or any other value) reaches
            // default, which blocks the launch instead of guessing a path.
            switch (settings.getOperatingSystem()) {
                case WINDOWS_X64:
                    launchWithFeedback("jdk-11.0.31/bin", "javaw.exe");
                    break;
                case WINDOWS_X86:
                    launchWithFeedback("zulu11.90.19-ca-jdk11.0.32-win_i686/bin", "javaw.exe");
                    break;
                case MAC_ARM64:
                case MAC_X64:
                    launchWithFeedback("jdk-11.0.31.jdk/Contents/Home/bin", "java");
                    break;
                case LINUX:
                    launchWithFeedback("jdk-11.0.25/bin", "java");
                    break;
                default:
                    frame.showBlocked("Unsupported platform", "This operating system is not supported by the launcher yet.");
                    logger.error("Unsupported operating system: {}", settings.getOperatingSystem());
                    break;
            }
        });
    }

    private void launchWithFeedback(String runtimeDir, String executable) {
        try {
            settings.launchGame(runtimeDir, executable);
        } catch (IOException ex) {
            logger.error("Could not launch game", ex);
            frame.showBlocked("Could not start game", launchBlockerMessage(ex));
        }
    }

    /**
     * Tests run in order and the first hit wins: a FileNotFoundException from launchGame matches
     * the first branch, and a wrapped process error whose cause says "CreateProcess error=193"
     * matches the second. A root with a null or blank message falls through to the final generic
     * text.
     */
    private String launchBlockerMessage(IOException ex) {
        Throwable root = rootCause(ex);
        String rootMessage = root.getMessage() == null ? "" : root.getMessage();

        if (root instanceof FileNotFoundException
                || rootMessage.toLowerCase().contains("missing")) {
            return "Bundled Java or the game client is missing. Click Check for updates, or use Clear Data to force a fresh download.";
        }
        if (rootMessage.contains("CreateProcess error=193")) {
            return "Windows rejected the bundled Java executable. The wrong architecture may be installed; use Clear Data and download again.";
        }
        if (rootMessage.contains("Access is denied")) {
            return "Windows blocked the game from starting. Check antivirus quarantine, Controlled Folder Access, and folder permissions.";
        }
        if (!rootMessage.trim().isEmpty()) {
            return rootMessage;
        }
        return "Windows blocked the game from starting. Check antivirus, permissions, and the downloaded game files.";
    }

    /**
     * Follows getCause links to the innermost throwable; an exception with no cause is returned as
     * is.
     */
    private Throwable rootCause(Throwable throwable) {
        Throwable current = throwable;
        while (current.getCause() != null) {
            current = current.getCause();
        }
        return current;
    }

}
