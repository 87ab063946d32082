/*
 * Helpers for the tests: the local site runs as a separate Java process on the port taken from
 * Settings.WEBSITE_URL, reads run on the Swing event thread, and conditions are polled there until
 * a deadline. Component lookups walk a container depth first and match labels and buttons by exact
 * text. The click and dialog helpers post their work with invokeLater, so the test thread keeps
 * running while a modal dialog is open.
 */
package org.zenmeno;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Shared by the tests: the stand-in site (stubs/GameSite.java) on the port that the build points
 * Settings.WEBSITE_URL at, and lookups in the launcher's windows.
 */
public final class LauncherTestSupport {

    /**
     * URI.getPort gives -1 when the URL names no port, so WEBSITE_URL has to carry one.
     */
    private static final int SITE_PORT = URI.create(Settings.WEBSITE_URL).getPort();

    private LauncherTestSupport() {
    }

    public static Process startSite(Path site) throws Exception {
        // Uses the JDK that runs the tests and runs stubs/GameSite.java as a single-file source
        // program with the directory to serve and the port; the path is relative, so the working
        // directory must be the project root.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java, "stubs/GameSite.java", site.toString(), Integer.toString(SITE_PORT))
                .inheritIO()
                .start();
        // Polls every 100 ms for up to 60 seconds; the first connect that works shows the server
        // is listening, and try-with-resources closes that socket at once.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("localhost", SITE_PORT)) {
                return process;
            } catch (IOException notYet) {
                // A dead process fails at once instead of waiting out the full minute.
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    fail("The stand-in site did not start");
                }
                Thread.sleep(100);
            }
        }
    }

    public static void stopSite(Process site) throws InterruptedException {
        if (site != null) {
            // waitFor makes sure the process has ended before the next test starts its own site on
            // the same port.
            site.destroy();
            site.waitFor();
        }
    }

    public static <T> T onEdt(Callable<T> read) throws Exception {
        // invokeAndWait cannot be called from the event thread, so the callable runs directly
        // there.
        if (SwingUtilities.isEventDispatchThread()) {
            return read.call();
        }
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // A Runnable cannot throw checked exceptions, so a failure is stored and rethrown here
        // without a wrapper.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(read.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /**
     * Polls the condition on the event thread, so every update posted before it has been applied.
     */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 30 seconds; fail throws, which ends the loop.
        long deadline = System.currentTimeMillis() + 30000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Depth first, each parent before its children and in getComponents order, without root
     * itself; callers that take get(0) rely on this order.
     */
    public static <T extends Component> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(all((Container) child, type));
            }
        }
        return found;
    }

    public static List<String> labels(Container root) {
        List<String> texts = new ArrayList<>();
        for (JLabel label : all(root, JLabel.class)) {
            // Null texts are dropped, so callers can use contains and startsWith on every entry.
            if (label.getText() != null) {
                texts.add(label.getText());
            }
        }
        return texts;
    }

    public static JLabel label(Container root, String text) {
        // The first exact match in depth-first order, or null when none matches.
        return all(root, JLabel.class).stream().filter(l -> text.equals(l.getText())).findFirst().orElse(null);
    }

    public static AbstractButton button(Container root, String text) {
        return all(root, AbstractButton.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElse(null);
    }

    /**
     * A left click as the mouse gives it, posted so that a modal dialog it opens does not block
     * the test.
     */
    public static void click(Component target) {
        // One click with button 1 at (1, 1) and no modifiers, built and dispatched on the event
        // thread.
        SwingUtilities.invokeLater(() -> target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_CLICKED,
                System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1)));
    }

    /**
     * Waits for a dialog showing the given button, presses it and returns the dialog's texts.
     */
    public static List<String> answerDialog(String buttonText) throws Exception {
        AtomicReference<AbstractButton> answer = new AtomicReference<>();
        AtomicReference<List<String>> texts = new AtomicReference<>();
        // Every poll scans all windows, and the last showing JDialog sets both the button and the
        // texts; a dialog without the button leaves answer null, so polling goes on.
        waitFor("a dialog with " + buttonText, () -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    answer.set(button((JDialog) window, buttonText));
                    texts.set(labels((JDialog) window));
                }
            }
            return answer.get() != null;
        });
        // Posted rather than waited for, so a click that opens another modal dialog cannot hold
        // the test; the texts were read before the click.
        SwingUtilities.invokeLater(answer.get()::doClick);
        return texts.get();
    }

}
