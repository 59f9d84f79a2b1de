/*
 * Tests the main window end to end. Each test writes config.properties, calls MainFrame.main and
 * picks the shown MainFrame from Frame.getFrames. Widgets are found by their text through a
 * recursive component search and clicked on the Swing event thread; results of work done on other
 * threads are polled with waitFor. Message dialogs are found among the showing JDialog windows and
 * answered by setting their JOptionPane value. Tests that need a reader start the StandInReader
 * process, and all frames are disposed after each test.
 */
package de.syrorel.rfid.ui;

import static de.syrorel.rfid.StandInReader.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syrorel.rfid.StandInReader;
import de.syrorel.rfid.service.ConnectionService;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The window as a user meets it, started by the program's main in the tests' own working folder (target/test-work),
 * whose config.properties each test writes.
 */
class MainFrameTest {

    /**
     * Relative to the working folder; tests also write this same path into the config as
     * log.errors.location.
     */
    private static final String ERROR_LOG = "logs/error.log";

    private MainFrame frame;

    @AfterEach
    void closeWindow() throws Exception {
        // Disposing every frame, including those from earlier tests, keeps only the next test's
        // window showing; start picks frames by isShowing.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Frame.getFrames()).forEach(Window::dispose));
    }

    @Test
    void startSetsBoxesFromConfig() throws Exception {
        // Raw logging is enabled but given no location, and the test expects its box to stay
        // unchecked.
        start("log.errors.enabled=true", "log.errors.location=" + ERROR_LOG, "log.raw.enabled=true",
                "db.enabled=true", "log.db.enabled=true");

        assertEquals("RFID-DbConnector 1.1", frame.getTitle());
        assertNotNull(frame.getIconImage());
        assertTrue(button("log communication errors to error log").isSelected());
        assertFalse(button("log measurements in raw log file").isSelected(), "raw log has no location");
        assertTrue(button("write measurements to database").isSelected());
        assertTrue(button("log database errors to error log").isSelected());
        // Enabled only because the database box is checked.
        assertTrue(button("log database errors to error log").isEnabled());
    }

    @Test
    void clickOnBoxIsSavedToConfig() throws Exception {
        start("log.errors.enabled=true", "log.errors.location=" + ERROR_LOG, "db.enabled=true", "log.db.enabled=true");

        // Each click must write the config file at once, since it is re-read from disk after every
        // click.
        click("log database errors to error log");
        assertEquals("false", config().getProperty("log.db.enabled"));
        click("write measurements to database");
        assertEquals("false", config().getProperty("db.enabled"));
        // Unchecking the database box disables its error log box, and turning communication error
        // logging back on must not enable it again.
        assertFalse(button("log database errors to error log").isEnabled());
        click("log communication errors to error log");
        assertEquals("false", config().getProperty("log.errors.enabled"));
        click("log communication errors to error log");
        assertEquals("true", config().getProperty("log.errors.enabled"));
        assertFalse(button("log database errors to error log").isEnabled());
    }

    @Test
    void connectLocksBoxesWhileReadingAndDisconnects() throws Exception {
        try (StandInReader reader = new StandInReader()) {
            // Raw logging gets a location here, so its box starts checked and can be locked while
            // reading.
            start("reader.ip=localhost", "reader.port=" + reader.port, "log.raw.enabled=true", "log.raw.location=logs/raw.log");
            connect();
            assertTrue(button("Sync time").isEnabled());

            click("Start reading");
            assertFalse(button("log measurements in raw log file").isEnabled());
            click("Disconnect");
            // Disconnect completes asynchronously, so the status label is polled before it is
            // checked.
            waitFor(() -> label().getText().equals("Not connected"));
            assertEquals("Not connected", label().getText());
            assertFalse(button("Start reading").isEnabled());
            assertTrue(button("log measurements in raw log file").isEnabled());
        }
    }

    @Test
    void unreachableReaderGivesErrorAndErrorLogEntry() throws Exception {
        // freePort closes its socket before returning, so nothing listens on the port and the
        // connect attempt fails.
        start("reader.ip=localhost", "reader.port=" + StandInReader.freePort(), "log.errors.enabled=true", "log.errors.location=" + ERROR_LOG);
        // Files.size throws if the file is absent, so the error log must already exist once the
        // window is up; its size is the baseline for the new entry.
        long errorLogSize = Files.size(Path.of(ERROR_LOG));

        click("Connect");
        assertEquals("Failed to connect to reader with ip localhost", answerDialog(JOptionPane.OK_OPTION));
        // The entry may be written after the dialog appears, so the log is polled until it grows.
        waitFor(() -> Path.of(ERROR_LOG).toFile().length() > errorLogSize);
        assertEquals("Not connected", label().getText());
        assertTrue(Files.size(Path.of(ERROR_LOG)) > errorLogSize);
    }

    @Test
    void closingWindowWhileConnectedAsksAndDisconnects() throws Exception {
        try (StandInReader reader = new StandInReader()) {
            start("reader.ip=localhost", "reader.port=" + reader.port);
            connect();

            // invokeLater rather than invokeAndWait: the closing handler shows a modal question,
            // and the test thread must stay free to answer it.
            SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
            assertTrue(answerDialog(JOptionPane.YES_OPTION).startsWith("Really close program?"));
            // Answering Yes disconnects and disposes the frame, after which it is no longer
            // displayable.
            waitFor(() -> !frame.isDisplayable());
            assertFalse(frame.isDisplayable());

            // the stand-in serves one client at a time: it greets a new one once the program has disconnected
            ConnectionService.connect("localhost", reader.port).disconnect();
        }
    }

    private void start(String... config) throws Exception {
        try (Writer writer = new FileWriter("config.properties")) {
            // One property per line; this replaces whatever config the previous test left.
            writer.write(String.join("\n", config));
        }
        // The window may appear after main returns, so it is polled for.
        MainFrame.main(new String[0]);
        Predicate<Frame> shown = f -> f instanceof MainFrame && f.isShowing();
        waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(shown));
        // orElseThrow fails the test if no MainFrame came up within the waiting time.
        frame = (MainFrame) Arrays.stream(Frame.getFrames()).filter(shown).findFirst().orElseThrow();
    }

    private void connect() throws Exception {
        click("Connect");
        // The label changes from another thread once the connection is made, so the test waits for
        // its prefix and then checks the full text.
        waitFor(() -> label().getText().startsWith("Connected"));
        assertEquals("Connected with localhost", label().getText());
        assertTrue(button("Start reading").isEnabled());
    }

    private static Properties config() throws IOException {
        Properties config = new Properties();
        try (Reader reader = new FileReader("config.properties")) {
            config.load(reader);
        }
        return config;
    }

    private void click(String text) throws Exception {
        // invokeAndWait returns after the click's listeners have run on the event thread, so
        // config writes and enabled states can be checked straight after.
        SwingUtilities.invokeAndWait(() -> button(text).doClick());
    }

    private AbstractButton button(String text) {
        // Returns null when no button has that exact text, so a changed label text shows up as a
        // NullPointerException in the test.
        return find(frame, AbstractButton.class, b -> text.equals(b.getText()));
    }

    private JLabel label() {
        // Takes the first JLabel in search order to be the status label.
        return find(frame, JLabel.class, l -> true);
    }

    /** answers the message dialog that the window shows and returns its message */
    private static String answerDialog(int answer) throws Exception {
        // The lambda cannot assign a local variable, so the found pane is passed out through an
        // AtomicReference.
        AtomicReference<JOptionPane> pane = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    pane.set(find((Container) window, JOptionPane.class, p -> true));
                }
            }
            return pane.get() != null;
        });
        // Setting the value closes a JOptionPane dialog and becomes its answer; this is done on
        // the event thread.
        SwingUtilities.invokeLater(() -> pane.get().setValue(answer));
        // The message does not change when the dialog is answered, so it can still be read here
        // after scheduling the answer.
        return pane.get().getMessage().toString();
    }

    /**
     * Depth-first search over the children, returning the first match or null; the container
     * passed in is not tested itself.
     */
    private static <T> T find(Container container, Class<T> type, Predicate<T> matches) {
        for (Component component : container.getComponents()) {
            if (type.isInstance(component) && matches.test(type.cast(component))) {
                return type.cast(component);
            }
            if (component instanceof Container) {
                T found = find((Container) component, type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
