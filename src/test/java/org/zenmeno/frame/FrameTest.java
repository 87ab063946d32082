/*
 * Drives the launcher window built by a fresh injector for each test: sidebar navigation, saved
 * preferences, the news list read from the site's posts, the fallback texts when no site answers,
 * and clearing game data behind a Yes/No dialog. The window is shown on the event thread, reads go
 * through onEdt, and a click that opens a modal dialog is posted so answerDialog can find the
 * dialog and press its button. Only the news test starts a site; the others run with none started.
 */
package org.zenmeno.frame;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.zenmeno.LauncherTestSupport.answerDialog;
import static org.zenmeno.LauncherTestSupport.button;
import static org.zenmeno.LauncherTestSupport.click;
import static org.zenmeno.LauncherTestSupport.labels;
import static org.zenmeno.LauncherTestSupport.onEdt;
import static org.zenmeno.LauncherTestSupport.startSite;
import static org.zenmeno.LauncherTestSupport.stopSite;
import static org.zenmeno.LauncherTestSupport.waitFor;

import com.google.inject.Guice;

import java.awt.Color;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zenmeno.Binder;
import org.zenmeno.LauncherTestSupport;
import org.zenmeno.Settings;

class FrameTest {

    /**
     * A new directory for each test, set as user.home before the window reads any preferences.
     */
    @TempDir
    Path home;

    private Process site;
    private Frame frame;

    @BeforeEach
    void useHome() {
        System.setProperty("user.home", home.toString());
    }

    @AfterEach
    void tearDown() throws Exception {
        // stopSite ignores null, since only one test starts a site.
        stopSite(site);
        SwingUtilities.invokeAndWait(frame::dispose);
    }

    private void openWindow() throws Exception {
        // A new injector for each test gives a new Frame singleton built against this test's home.
        frame = Guice.createInjector(new Binder()).getInstance(Frame.class);
        SwingUtilities.invokeAndWait(() -> frame.setVisible(true));
    }

    private JLabel label(String text) throws Exception {
        // The first label with exactly this text, read on the event thread; null when none
        // matches.
        return onEdt(() -> LauncherTestSupport.label(frame.getContentPane(), text));
    }

    @Test
    void sidebarShowsThePageAndMovesTheHighlight() throws Exception {
        openWindow();
        JLabel homeItem = label("HOME");
        JLabel updatesItem = label("UPDATES");
        // HOME is expected to be highlighted at start, so its colour stands for the highlight.
        Color highlighted = onEdt(homeItem::getForeground);

        // The click goes to the label's parent, the component the test expects to react to a click
        // on a sidebar item.
        click(updatesItem.getParent());

        waitFor("the updates page", () -> label("Elidinis Updates").isShowing());
        // The pages swap: the home page's LATEST UPDATES heading is no longer showing.
        assertFalse(onEdt(() -> label("LATEST UPDATES").isShowing()));
        assertEquals(highlighted, onEdt(updatesItem::getForeground));
        assertNotEquals(highlighted, onEdt(homeItem::getForeground));
    }

    @Test
    void saveSettingsKeepsTheChoicesForTheNextStart() throws Exception {
        openWindow();
        SwingUtilities.invokeAndWait(() -> {
            // In depth-first order the first combo box is the memory choice and the first check
            // box is close-on-play; a non-editable JComboBox selects 4096 only if an equal item is
            // in its list.
            LauncherTestSupport.all(frame.getContentPane(), JComboBox.class).get(0).setSelectedItem(4096);
            LauncherTestSupport.all(frame.getContentPane(), JCheckBox.class).get(0).setSelected(false);
        });
        AbstractButton save = onEdt(() -> button(frame.getContentPane(), "SAVE SETTINGS"));

        // invokeLater, because saving opens a modal dialog and invokeAndWait would not return
        // until it closed.
        SwingUtilities.invokeLater(save::doClick);

        assertTrue(answerDialog("OK").contains("Launcher settings saved."));
        // A new Settings reads the file that the save wrote.
        Settings nextStart = new Settings();
        assertEquals(4096, nextStart.getMaxMemoryMb());
        assertFalse(nextStart.isCloseLauncherOnPlay());
    }

    @Test
    void newsFeedIsListedOnHomeAndOnTheUpdatesPage() throws Exception {
        Path site = home.resolve("site");
        Files.createDirectories(site.resolve("posts"));
        // A post's first line is its title and the rest is HTML; the test expects the tags to
        // become single spaces, which gives "Back soon ."; the modification time set next is what
        // its date label should show.
        Path older = Files.writeString(site.resolve("posts/older.html"), "Server maintenance\n<p>Back <b>soon</b>.</p>");
        older.toFile().setLastModified(Instant.parse("2026-12-10T12:00:00Z").toEpochMilli());
        // The body is long enough to be expected cut after "marshes" at a word boundary and ended
        // with "...".
        Files.writeString(site.resolve("posts/newer.html"), "Runtime update\n<p>The runtime update brings faster loading, "
                + "fixed textures, and a new path through the marshes for everyone who plays.</p>");
        this.site = startSite(site);

        openWindow();

        waitFor("the news", () -> labels(frame.getContentPane()).contains("Server maintenance"));
        List<String> texts = onEdt(() -> labels(frame.getContentPane()));
        for (String shown : new String[]{"Server maintenance", "Back soon .", "Dec 10, 2026", "Runtime update",
                "The runtime update brings faster loading, fixed textures, and a new path through the marshes..."}) {
            // Exactly two copies each: one in the list on the home page and one on the updates
            // page.
            assertEquals(2, Collections.frequency(texts, shown), shown);
        }
    }

    @Test
    void withoutTheFeedTheFallbackShows() throws Exception {
        openWindow();

        // No site answers, so the home news and the updates page each show their fallback text.
        waitFor("the fallback", () -> labels(frame.getContentPane()).contains("Latest news is temporarily unavailable."));
        assertTrue(onEdt(() -> labels(frame.getContentPane()))
                .contains("Updates are temporarily unavailable. Please try again later."));
    }

    @Test
    void clearDataDeletesTheGameFoldersOnlyWhenAnsweredYes() throws Exception {
        // Game folders under home that Clear Data is expected to remove.
        Path bundle = Files.createDirectories(home.resolve("Elidinis bundle/jdk-11.0.25/bin"));
        Path logs = Files.createDirectories(home.resolve("Elidinis-Logs"));
        Files.writeString(logs.resolve("client.log"), "log");
        openWindow();
        JLabel clearData = label("CLEAR DATA");

        // The clickable item is expected two levels above the label.
        click(clearData.getParent().getParent());
        // Answering No must leave the folders in place.
        answerDialog("No");
        assertTrue(Files.exists(bundle));

        click(clearData.getParent().getParent());
        answerDialog("Yes");
        // Run from classes rather than a jar, the launcher asks to be reopened instead of restarting.
        waitFor("the data to be cleared", () -> labels(frame.getContentPane()).contains("Data cleared"));
        // After Yes, both the game directory and the logs folder are gone.
        assertFalse(Files.exists(home.resolve("Elidinis bundle")));
        assertFalse(Files.exists(logs));
    }

}
