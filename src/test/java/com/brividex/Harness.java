package com.brividex;

import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileSystemView;

// Drives the real program in this JVM (one per test class): starts app.main with its own home folder,
// finds its windows, option panes and file choosers, and clicks as a user would.
final class Harness {

    // starts the program with a home folder of its own; props go into its props.properties first
    static app start(String... props) throws Exception {
        File home = Files.createTempDirectory("tapo").toFile();
        // Each start gets a fresh home folder, so settings stored by another test class do not
        // carry over.
        System.setProperty("user.home", new File(home, "home").getPath());
        if (props.length > 0) {
            File appDir = new File(FileSystemView.getFileSystemView().getDefaultDirectory() + "\\Velmar TAPO Data\\App");
            appDir.mkdirs();
            // Written before launch so the program reads these properties at start.
            Files.write(new File(appDir, "props.properties").toPath(), Arrays.asList(props));
        }
        return launch();
    }

    // starts the program in the home folder already set (a second start reads what the first one stored)
    static app launch() throws Exception {
        app.main(new String[0]);
        app mainApp = UartConnection.getInstance(null).mainApp;
        waitFor("main window", () -> mainApp.frame.isShowing(), 10000);
        return mainApp;
    }

    // runs on the Swing thread and waits, failing when that thread stays blocked (by a modal dialog)
    static void edt(Runnable r) throws Exception {
        edt(() -> {
            r.run();
            return null;
        });
    }

    static <T> T edt(Callable<T> c) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // invokeLater with a latch instead of invokeAndWait, so a Swing thread held by a modal
        // dialog fails the test after 30 s rather than hanging it.
        SwingUtilities.invokeLater(() -> {
            try {
                result.set(c.call());
            } catch (Exception e) {
                error.set(e);
            }
            done.countDown();
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            fail("the Swing thread is blocked");
        }
        if (error.get() != null) {
            // Exceptions thrown on the Swing thread, assertion errors excepted, are rethrown here
            // so they fail the calling test.
            throw error.get();
        }
        return result.get();
    }

    // a click that may open a modal dialog, so it is not waited for
    static void click(AbstractButton button) {
        // Returns at once; going through edt() would wait on a modal dialog and fail after 30 s.
        SwingUtilities.invokeLater(button::doClick);
    }

    static void waitFor(String what, BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // The condition runs on the Swing thread so it reads component state there; each poll
            // can itself fail if that thread is blocked.
            if (edt(() -> condition.getAsBoolean())) {
                return;
            }
            // Checked after the first poll, so even a zero wait tests the condition once.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    // an item of a menu, by its text (null when there is none)
    static JMenuItem item(JMenu menu, String text) throws Exception {
        return edt(() -> {
            for (int i = 0; i < menu.getItemCount(); i++) {
                // getItem gives null for separators and other non-item entries, so those are
                // skipped.
                if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text)) {
                    return menu.getItem(i);
                }
            }
            return null;
        });
    }

    // an item of a menu of the main window's menu bar, both by their texts
    static JMenuItem menuItem(app mainApp, String menuText, String itemText) throws Exception {
        return item(edt(() -> find(mainApp.frame.getContentPane(), JMenu.class, m -> m.getText().equals(menuText))), itemText);
    }

    /**
     * Depth first in component order, returning the first match or null; call it on the Swing
     * thread.
     */
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> match) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && match.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // the first showing window holding a component of that type which matches
    static <T extends Component> T showing(String what, Class<T> type, Predicate<T> match, long millis) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        waitFor(what, () -> {
            for (Window w : Window.getWindows()) {
                // Only dialogs are searched, so components of the main frame never match here.
                if (w.isShowing() && w instanceof JDialog) {
                    T t = find(w, type, match);
                    if (t != null) {
                        found.set(t);
                        return true;
                    }
                }
            }
            return false;
        }, millis);
        return found.get();
    }

    static JOptionPane optionPane(String text) throws Exception {
        return showing("message containing \"" + text + "\"", JOptionPane.class,
                p -> String.valueOf(p.getMessage()).contains(text), 20000);
    }

    // answers an option pane as its button would: the pane's dialog closes
    static void answer(JOptionPane pane, Object value) throws Exception {
        // Setting the value is what JOptionPane's own buttons do; pass an option constant or a
        // button text as the pane expects.
        edt(() -> pane.setValue(value));
    }

    // Device > Save into name (the program adds .tds), then the settings it wrote
    static Properties saveSettings(app mainApp, File name) throws Exception {
        click(menuItem(mainApp, "Device", "Save"));
        chooseFile(name);
        File saved = new File(name.getPath() + ".tds");
        waitFor("saved file", () -> saved.length() > 0, 5000);
        Properties props = new Properties();
        try (FileReader reader = new FileReader(saved)) {
            props.load(reader);
        }
        return props;
    }

    static void chooseFile(File file) throws Exception {
        JFileChooser chooser = showing("file chooser", JFileChooser.class, c -> true, 10000);
        edt(() -> {
            // Selecting then approving acts as a typed name plus OK; the chooser's dialog closes.
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
    }
}
