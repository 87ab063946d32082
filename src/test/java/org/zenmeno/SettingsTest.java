/*
 * Checks that Settings reads saved preferences from the launcher.properties file under user.home,
 * bounds the memory value and reads the close-on-play flag, and that it derives the platform and
 * its display texts from os.name and os.arch. Each test points user.home at a new temporary
 * directory, so no real preferences are read or overwritten. Every Settings is built after the
 * file or the properties are set, because the tests expect it to read them when it is constructed.
 */
package org.zenmeno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenmeno.download.os.OperatingSystem;

class SettingsTest {

    @TempDir
    Path home;

    @BeforeEach
    void useHome() {
        // Has to run before any Settings is constructed.
        System.setProperty("user.home", home.toString());
    }

    private Settings startWithSaved(String closeOnPlay, String memory) throws Exception {
        // Written where Settings is expected to look for it; a new Settings is returned so it
        // reads this file.
        Path file = Files.createDirectories(home.resolve(".Elidinis-launcher")).resolve("launcher.properties");
        Files.writeString(file, "closeLauncherOnPlay=" + closeOnPlay + "\nmaxMemoryMb=" + memory + "\n");
        return new Settings();
    }

    @Test
    void savedMemoryOutsideTheRangeOrNotANumberTakesTheFallback() throws Exception {
        // 256 comes back as 512 and 16384 as 8192, so out-of-range values go to the nearer bound;
        // "lots" cannot be parsed and gives 2048.
        assertEquals(512, startWithSaved("true", "256").getMaxMemoryMb());
        assertEquals(8192, startWithSaved("true", "16384").getMaxMemoryMb());
        assertEquals(2048, startWithSaved("true", "lots").getMaxMemoryMb());
        // Only "true" counts as true; "yes" reads as false.
        assertFalse(startWithSaved("yes", "1024").isCloseLauncherOnPlay());

        Settings settings = new Settings();
        settings.savePreferences(true, 100000);
        // Saving 100000 and reading it back gives 8192, so the bound also holds for values written
        // through savePreferences.
        assertEquals(8192, new Settings().getMaxMemoryMb());
    }

    @Test
    void platformComesFromOsNameAndArch() {
        // The real values are kept and restored in finally, so later tests in the same JVM see the
        // host platform.
        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        try {
            assertPlatform("Linux", "amd64", OperatingSystem.LINUX, "Linux\n64-bit", "64-bit launcher process");
            assertPlatform("Mac OS X", "aarch64", OperatingSystem.MAC_ARM64, "Mac OS X\nARM64", "ARM64 launcher process");
            assertPlatform("Mac OS X", "x86_64", OperatingSystem.MAC_X64, "Mac OS X\n64-bit", "64-bit launcher process");
            assertPlatform("Windows 10", "amd64", OperatingSystem.WINDOWS_X64, "Windows 10\n64-bit Windows", "64-bit launcher process");
            // An OS without a runtime maps to ANY, and i386 is shown as 32-bit.
            assertPlatform("FreeBSD", "i386", OperatingSystem.ANY, "FreeBSD\n32-bit", "32-bit launcher process");
        } finally {
            System.setProperty("os.name", osName);
            System.setProperty("os.arch", osArch);
        }
    }

    private void assertPlatform(String osName, String osArch, OperatingSystem expected, String platformText, String javaText) {
        System.setProperty("os.name", osName);
        System.setProperty("os.arch", osArch);
        Settings settings = new Settings();
        assertEquals(expected, settings.getOperatingSystem(), osName);
        assertEquals(platformText, settings.getPlatformDisplayText());
        // The Java text is the bitness of the launcher process plus a fixed line for the bundled
        // runtime.
        assertEquals(javaText + "\nGame uses bundled Java 11", settings.getLauncherJavaDisplayText());
    }

}
