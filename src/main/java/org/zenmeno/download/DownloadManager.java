package org.zenmeno.download;

import com.google.inject.Inject;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.zenmeno.Settings;
import org.zenmeno.download.os.OperatingSystem;
import org.zenmeno.frame.Frame;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the game client and the platform's Java runtime in the game directory current with the
 * copies under Settings.UPDATES_URL.
 */
public class DownloadManager {

    private static final Logger logger = LoggerFactory.getLogger(DownloadManager.class);

    @Inject
    private Frame frame;

    @Inject
    private Settings settings;

    /**
     * Returns at once; the check runs on its own thread, since the update button calls this on the
     * event thread. onReady runs only when every file is current.
     */
    public void init(Runnable onReady) {
        new Thread(() -> update(onReady), "launcher-updates").start();
    }

    public void enablePlayButton(ActionListener onClick) {
        SwingUtilities.invokeLater(() -> frame.enablePlayButton(onClick));
    }

    /**
     * Synchronized so a second check waits for the first instead of writing the same files.
     */
    private synchronized void update(Runnable onReady) {
        frame.setTask("Checking for updates...");
        try {
            File gameDir = new File(settings.getGameDirectory());
            gameDir.mkdirs();
            download(Settings.JAR_NAME, new File(gameDir, Settings.JAR_NAME));
            // ANY has no runtime; Launch reports the unsupported platform when PLAY is clicked.
            if (settings.getOperatingSystem() != OperatingSystem.ANY) {
                String runtimeZip = settings.getOperatingSystem().name().toLowerCase(Locale.ENGLISH) + ".zip";
                File zip = new File(gameDir, runtimeZip);
                if (download(runtimeZip, zip)) {
                    unzip(zip, gameDir);
                }
            }
        } catch (IOException e) {
            logger.error("Could not update the game files", e);
            frame.showBlocked("Could not update the game files", e.getMessage(), true);
            return;
        }
        frame.showProgressBar(false);
        onReady.run();
    }

    /**
     * Asks for the file only if the server's copy is newer than the local one. The body goes to a
     * part file first, so a broken transfer never leaves a file that looks current.
     *
     * @return true when a new copy was written, false when the local one is current
     */
    private boolean download(String name, File target) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Settings.UPDATES_URL + name).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        connection.setRequestProperty("User-Agent", "Elidinis-Launcher/" + Settings.LAUNCHER_VERSION);
        if (target.exists()) {
            connection.setIfModifiedSince(target.lastModified());
        }
        try {
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                logger.info("{} is up to date", name);
                return false;
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("The update server answered " + code + " for " + name + ".");
            }

            frame.setTask("Downloading " + name + "...");
            long length = connection.getContentLengthLong();
            File part = new File(target.getPath() + ".part");
            try (InputStream input = connection.getInputStream();
                 OutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[16384];
                long done = 0;
                int shown = -1;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                    done += read;
                    int percent = length > 0 ? (int) (done * 100 / length) : 0;
                    if (percent != shown) {
                        shown = percent;
                        frame.updateProgressBar(percent);
                    }
                }
            }
            Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (connection.getLastModified() > 0) {
                target.setLastModified(connection.getLastModified());
            }
            logger.info("Downloaded {}", name);
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A zip that cannot be read is deleted, so the next check downloads it again.
     */
    private void unzip(File zip, File directory) throws IOException {
        try (ZipFile archive = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(archive.entries())) {
                File file = new File(directory, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (InputStream input = archive.getInputStream(entry)) {
                    Files.copy(input, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        } catch (IOException e) {
            zip.delete();
            throw new IOException("Could not unpack " + zip.getName() + ": " + e.getMessage(), e);
        }
    }

}
