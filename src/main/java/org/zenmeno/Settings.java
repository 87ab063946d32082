/*
 * Holds the launcher's constants, detects the platform, stores two user preferences and starts the
 * game. The constructor loads launcher.properties from a hidden folder in the user's home, then
 * sets operatingSystem from the os.name and os.arch properties and, on Windows, from environment
 * variables. Memory is clamped to 512–8192 MB both when loaded and when saved. launchGame finds
 * the bundled Java executable under the game directory, falling back to a depth-limited search for
 * a matching file in a bin folder. It then checks for the client jar, starts a child process with
 * -Xmx and -jar, and can exit the launcher afterwards.
 */
package org.zenmeno;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

import org.zenmeno.download.os.OperatingSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Settings {

    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    public static final boolean PVP_MODE = false;
    public static final String SERVER_NAME = "Elidinis";
    public static final String JAR_NAME = "Elidinis.jar";
    public static final String LAUNCHER_VERSION = "1.0.0";
    /**
     * Can be overridden with the system property; the three derived URLs below are built once when
     * the class loads, so the property must be set before that.
     */
    public static final String WEBSITE_URL = System.getProperty("elidinis.website", "https://game-site.example");
    public static final String NEWS_URL = WEBSITE_URL + "/";
    public static final String NEWS_FEED_URL = WEBSITE_URL + "/feed/";
    public static final String UPDATES_URL = WEBSITE_URL + "/updates/";
    public static final String DISCORD_URL = "https://discord.gg/INVITE_CODE";
    public static final String SUPPORT_EMAIL = "support@game-site.example";

    /**
     * Ends with a slash because launchGame appends runtimeDir directly to this string when
     * building the executable path.
     */
    private final String gameDirectory = System.getProperty("user.home") + "/" + SERVER_NAME + " bundle/";
    private final File launcherSettingsDirectory = new File(System.getProperty("user.home"), ".Elidinis-launcher");
    private final File launcherSettingsFile = new File(launcherSettingsDirectory, "launcher.properties");

    /**
     * These defaults stay in effect when no preferences file exists; the OS default is replaced by
     * setOperatingSystem in the constructor.
     */
    private OperatingSystem operatingSystem = OperatingSystem.WINDOWS_X64;
    private boolean closeLauncherOnPlay = true;
    private int maxMemoryMb = 2048;

    public Settings() {
        loadPreferences();
        this.setOperatingSystem();
    }

    public OperatingSystem getOperatingSystem() {
        return operatingSystem;
    }

    public String getGameDirectory() {
        return gameDirectory;
    }

    public boolean isCloseLauncherOnPlay() {
        return closeLauncherOnPlay;
    }

    public int getMaxMemoryMb() {
        return maxMemoryMb;
    }

    public boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH).contains("win");
    }

    /**
     * Checks run from strongest to weakest evidence. Windows sets PROCESSOR_ARCHITEW6432 for
     * 32-bit processes on 64-bit Windows, so any non-empty value means 64-bit. Otherwise
     * PROCESSOR_ARCHITECTURE such as "AMD64" decides; failing that, a ProgramFiles(x86) variable;
     * and lastly os.arch.
     */
    public boolean isWindows64Bit() {
        if (!isWindows()) {
            return false;
        }

        String architectureW6432 = getenvLower("PROCESSOR_ARCHITEW6432");
        if (!architectureW6432.isEmpty()) {
            return true;
        }

        String processorArchitecture = getenvLower("PROCESSOR_ARCHITECTURE");
        if (is64BitArch(processorArchitecture)) {
            return true;
        }

        String programFilesX86 = System.getenv("ProgramFiles(x86)");
        if (programFilesX86 != null && !programFilesX86.trim().isEmpty()) {
            return true;
        }

        return is64BitArch(System.getProperty("os.arch", ""));
    }

    /**
     * Only exact x86-family names count, so "amd64" or "x86_64" return false.
     */
    public boolean isLauncherRunning32BitJava() {
        String architecture = System.getProperty("os.arch", "").toLowerCase(Locale.ENGLISH);
        return architecture.equals("x86")
                || architecture.equals("i386")
                || architecture.equals("i486")
                || architecture.equals("i586")
                || architecture.equals("i686");
    }

    /**
     * For example, 64-bit Windows with os.arch "x86" gives three lines ending in "32-bit launcher
     * Java", while Linux on "amd64" gives the OS name followed by "64-bit".
     */
    public String getPlatformDisplayText() {
        String osName = System.getProperty("os.name", "Unknown");
        if (isWindows()) {
            String bitness = isWindows64Bit() ? "64-bit Windows" : "32-bit Windows";
            if (isWindows64Bit() && isLauncherRunning32BitJava()) {
                return osName + "\n" + bitness + "\n32-bit launcher Java";
            }
            return osName + "\n" + bitness;
        }
        return osName + "\n" + prettyArch(System.getProperty("os.arch", ""));
    }

    public String getLauncherJavaDisplayText() {
        String architecture = prettyArch(System.getProperty("os.arch", ""));
        if (isWindows64Bit() && isLauncherRunning32BitJava()) {
            return "32-bit launcher process" + "\n" + "64-bit Windows detected";
        }
        return architecture + " launcher process" + "\n" + "Game uses bundled Java 11";
    }

    /**
     * Returns an empty string when there is no mismatch, so callers can test isEmpty to decide
     * whether to show a warning.
     */
    public String getPlatformWarning() {
        if (isWindows64Bit() && isLauncherRunning32BitJava()) {
            return "Windows is 64-bit, but this launcher was opened with 32-bit Java.";
        }
        return "";
    }

    public void setOperatingSystem() {
        final String osName = System.getProperty("os.name", "generic").toLowerCase(Locale.ENGLISH);
        final String osArch = System.getProperty("os.arch", "unknown").toLowerCase(Locale.ENGLISH);

        logger.info("Found OS: {}", osName);
        logger.info("Java architecture: {}", osArch);

        // The Mac test comes first because "darwin" also contains "win" and would otherwise be
        // taken for Windows.
        if (osName.contains("mac") || osName.contains("darwin")) {
            operatingSystem = isArm64(osArch) ? OperatingSystem.MAC_ARM64 : OperatingSystem.MAC_X64;
        } else if (osName.contains("win")) {
            operatingSystem = isWindows64Bit() ? OperatingSystem.WINDOWS_X64 : OperatingSystem.WINDOWS_X86;
        } else if (osName.contains("nux") || osName.contains("linux")) {
            operatingSystem = OperatingSystem.LINUX;
        } else {
            // Names matching none of the tests become ANY, which Launch treats as unsupported.
            operatingSystem = OperatingSystem.ANY;
        }

        logger.info("Selected launcher platform: {}", operatingSystem);
    }

    private boolean isArm64(String architecture) {
        return architecture.contains("aarch64") || architecture.contains("arm64");
    }

    /**
     * The "64" substring alone already matches every other listed value, so "x86_64" gives true
     * and "x86" gives false.
     */
    private boolean is64BitArch(String architecture) {
        String value = architecture == null ? "" : architecture.toLowerCase(Locale.ENGLISH);
        return value.contains("64")
                || value.contains("amd64")
                || value.contains("ia64")
                || value.contains("aarch64")
                || value.contains("arm64");
    }

    /**
     * ARM is tested first because "aarch64" would also pass is64BitArch: "aarch64" gives "ARM64",
     * "amd64" gives "64-bit", "" gives "Unknown architecture" and "x86" gives "32-bit".
     */
    private String prettyArch(String architecture) {
        String value = architecture == null ? "" : architecture.toLowerCase(Locale.ENGLISH);
        if (isArm64(value)) {
            return "ARM64";
        }
        if (is64BitArch(value)) {
            return "64-bit";
        }
        if (value.isEmpty()) {
            return "Unknown architecture";
        }
        return "32-bit";
    }

    /**
     * Unset variables come back as "", so callers can test isEmpty without a null check.
     */
    private String getenvLower(String key) {
        String value = System.getenv(key);
        return value == null ? "" : value.trim().toLowerCase(Locale.ENGLISH);
    }

    /**
     * The fields are updated before the directory check, so the new values apply in memory even
     * when writing the file fails; a request for 100 MB is stored as 512.
     */
    public synchronized void savePreferences(boolean closeOnPlay, int memoryMb) {
        closeLauncherOnPlay = closeOnPlay;
        maxMemoryMb = normalizeMemory(memoryMb);

        if (!launcherSettingsDirectory.exists() && !launcherSettingsDirectory.mkdirs()) {
            logger.warn("Could not create launcher settings directory: {}", launcherSettingsDirectory);
            return;
        }

        Properties properties = new Properties();
        properties.setProperty("closeLauncherOnPlay", Boolean.toString(closeLauncherOnPlay));
        properties.setProperty("maxMemoryMb", Integer.toString(maxMemoryMb));

        try (OutputStream output = new FileOutputStream(launcherSettingsFile)) {
            properties.store(output, "Elidinis launcher settings");
        } catch (IOException e) {
            logger.error("Could not save launcher settings", e);
        }
    }

    /**
     * A missing file or key keeps the defaults, and a non-numeric memory value resets to 2048. An
     * I/O failure is only logged, leaving whatever values were read before it.
     */
    private void loadPreferences() {
        if (!launcherSettingsFile.exists()) {
            return;
        }

        Properties properties = new Properties();
        try (InputStream input = new FileInputStream(launcherSettingsFile)) {
            properties.load(input);
            closeLauncherOnPlay = Boolean.parseBoolean(properties.getProperty("closeLauncherOnPlay", "true"));
            try {
                maxMemoryMb = normalizeMemory(Integer.parseInt(properties.getProperty("maxMemoryMb", "2048")));
            } catch (NumberFormatException ignored) {
                maxMemoryMb = 2048;
            }
        } catch (IOException e) {
            logger.warn("Could not load launcher settings", e);
        }
    }

    /**
     * Clamps to 512–8192 MB, so 10000 becomes 8192 and values inside the range are kept.
     */
    private int normalizeMemory(int memoryMb) {
        if (memoryMb < 512) {
            return 512;
        }
        if (memoryMb > 8192) {
            return 8192;
        }
        return memoryMb;
    }

    public void launchGame(String runtimeDir, String executable) throws IOException {
        File runtime = new File(gameDirectory + runtimeDir + "/" + executable);
        if (!runtime.exists()) {
            logger.warn("Expected Java executable not found at {}. Searching runtime folder...", runtime.getAbsolutePath());
            // Fall back to any matching executable inside a "bin" folder of the game directory.
            File discovered = findJavaExecutable(new File(gameDirectory), executable, 7);
            if (discovered != null) {
                runtime = discovered;
                logger.info("Discovered Java executable at {}", runtime.getAbsolutePath());
            }
        }

        // Checked again because the fallback search may have found nothing.
        if (!runtime.exists()) {
            logger.error("Java executable not found: {}", runtime.getAbsolutePath());
            throw new FileNotFoundException("Bundled Java runtime is missing. Run Check for updates or Clear Data.");
        }

        File client = new File(gameDirectory, JAR_NAME);
        if (!client.exists()) {
            logger.error("Game client not found: {}", client.getAbsolutePath());
            throw new FileNotFoundException("Game client is missing. Run Check for updates or Clear Data.");
        }

        // Grants execute and read rights to all users, since ownerOnly is false; the returned
        // success flags are ignored.
        runtime.setExecutable(true, false);
        runtime.setReadable(true, false);

        // With the default memory this gives: the executable path, "-Xmx2048m", "-jar", and the
        // client jar path.
        String[] command = new String[]{
                runtime.getAbsolutePath(),
                "-Xmx" + maxMemoryMb + "m",
                "-jar",
                client.getAbsolutePath()
        };

        // The child process is started but never waited on, so the game keeps running on its own
        // after the launcher exits.
        try {
            // The game shares the launcher's console, so no unread pipe fills up and stalls it.
            new ProcessBuilder(command)
                    .directory(new File(gameDirectory))
                    .inheritIO()
                    .start();

            // The short pause comes before exiting; when closeLauncherOnPlay is false, the method
            // returns and the launcher stays open.
            if (closeLauncherOnPlay) {
                Thread.sleep(150);
                System.exit(0);
            }
        } catch (IOException e) {
            logger.error("Could not launch game", e);
            // The original exception is kept as the cause so Launch.rootCause can reach its
            // message, for example a Windows CreateProcess error.
            throw new IOException("Windows could not start the bundled Java runtime. Antivirus, permissions, or a missing game file may be blocking it.", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and converts the exception into an IOException, so the
            // caller's single catch handles this case too.
            Thread.currentThread().interrupt();
            throw new IOException("Launch was interrupted before the game could start.", e);
        }
    }

    /**
     * Checks every file at one level before descending, and a match needs a case-insensitive name
     * match and a parent folder named bin. From the game directory at depth 7, root/jdk/bin/java
     * is found with depth 5 left at bin. With several matches, the winner depends on listFiles
     * order, which is unspecified.
     */
    private File findJavaExecutable(File root, String executableName, int maxDepth) {
        if (root == null || !root.exists() || maxDepth < 0) {
            return null;
        }

        // listFiles returns null for a non-directory or on an I/O error, which ends this branch.
        File[] children = root.listFiles();
        if (children == null) {
            return null;
        }

        for (File child : children) {
            if (!child.isFile()) {
                continue;
            }
            if (child.getName().equalsIgnoreCase(executableName) && child.getParentFile() != null
                    && "bin".equalsIgnoreCase(child.getParentFile().getName())) {
                return child;
            }
        }

        // At depth 0 only the files at this level are checked; subfolders are not searched.
        if (maxDepth == 0) {
            return null;
        }

        for (File child : children) {
            if (!child.isDirectory()) {
                continue;
            }
            File discovered = findJavaExecutable(child, executableName, maxDepth - 1);
            if (discovered != null) {
                return discovered;
            }
        }

        return null;
    }

}
