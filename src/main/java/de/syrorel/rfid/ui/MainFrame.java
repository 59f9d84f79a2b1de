/*
 * Swing window that connects to an RFID reader at the host and port in config.properties, starts
 * and stops reading, sets the reader clock, and chooses which sinks (raw log, error log, database)
 * are attached to the connection. The constructor builds the widgets and then applies stored
 * options. Connect runs in a SwingWorker whose done step attaches the open loggers to the new
 * ConnectionService; Start reading may build a DatabaseWriter and attach it; Stop and Disconnect
 * undo these steps in reverse. The fields cs, connectWorker and disconnectWorker are shared guards
 * that stop overlapping runs, and each checkbox change is written back to the config file.
 */
package de.syrorel.rfid.ui;

import de.syrorel.rfid.logger.FileLogger;
import de.syrorel.rfid.service.ConnectionService;
import de.syrorel.rfid.service.DatabaseWriter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.SocketException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class MainFrame extends JFrame {

    /**
     * Relative path, so FileReader and FileWriter resolve it against the process working
     * directory.
     */
    private static final String CONFIG_FILE = "config.properties";
    /**
     * The enabled keys hold booleans that the checkbox toggles rewrite; the location keys hold log
     * file paths and are only read.
     */
    private static final String CONFIG_KEY_LOG_ERRORS_ENABLED = "log.errors.enabled";
    private static final String CONFIG_KEY_LOG_ERRORS_LOCATION = "log.errors.location";
    private static final String CONFIG_KEY_LOG_RAW_ENABLED = "log.raw.enabled";
    private static final String CONFIG_KEY_LOG_RAW_LOCATION = "log.raw.location";
    private static final String CONFIG_KEY_WRITE_DB_ENABLED = "db.enabled";
    private static final String CONFIG_KEY_LOG_DB_ENABLED = "log.db.enabled";

    /**
     * Non-null exactly while connected: set in ConnectWorker.done, cleared in
     * DisconnectWorker.doInBackground; most methods test it as the connected flag.
     */
    private ConnectionService cs;
    /**
     * Non-null only while a connect attempt runs; ConnectAction checks it so a second click cannot
     * start a parallel attempt.
     */
    private ConnectWorker connectWorker;
    /**
     * Non-null only while a disconnect runs; disconnectReader checks it so the broken-connection
     * handler and the button cannot both start one.
     */
    private DisconnectWorker disconnectWorker;

    /**
     * Null when error logging is off or its file could not be opened, so every use is guarded by a
     * null check.
     */
    private FileLogger errorLog;
    private FileLogger rawLog;
    /**
     * Only set between a Start reading with the database box ticked and the next stop or
     * disconnect.
     */
    private DatabaseWriter databaseWriter;

    private JButton btnConnect;
    private JLabel lblConnection;
    private JButton btnStartStop;
    private JCheckBox chkRawLog;
    private JCheckBox chkDatabase;
    private JCheckBox chkErrorLog;
    private JCheckBox chkDatabaseLog;
    private JButton btnSyncTime;
    /**
     * Kept as fields because btnConnect and btnStartStop swap between these shared instances and
     * freshly created Disconnect and StopReading actions.
     */
    private ConnectAction connectAction;
    private SyncTimeAction syncTimeAction;
    private StartReadingAction startReadingAction;

    public MainFrame() {
        // Must run first: initConfigOptions ticks checkboxes that this creates.
        initComponents();
        initConfigOptions();
    }

    public static void main(String[] args) {
        // Builds and shows the frame on the event dispatch thread.
        SwingUtilities.invokeLater(() -> new MainFrame().setVisible(true));
    }

    /**
     * With no config file every lookup falls back: error and raw logging default to on, but
     * enableLog finds no location, unticks the box and returns null; database writing defaults to
     * off.
     */
    private void initConfigOptions() {
        Properties config = loadConfig();
        if (Boolean.parseBoolean(config.getProperty(CONFIG_KEY_LOG_ERRORS_ENABLED, "true"))) {
            this.errorLog = enableLog(chkErrorLog, CONFIG_KEY_LOG_ERRORS_LOCATION);
        }
        if (Boolean.parseBoolean(config.getProperty(CONFIG_KEY_LOG_RAW_ENABLED, "true"))) {
            this.rawLog = enableLog(chkRawLog, CONFIG_KEY_LOG_RAW_LOCATION);
        }
        if (Boolean.parseBoolean(config.getProperty(CONFIG_KEY_WRITE_DB_ENABLED, "false"))) {
            chkDatabase.setSelected(true);
        }

        // Database errors are routed into the error log, so this box is only ticked when that log
        // actually opened.
        if (Boolean.parseBoolean(config.getProperty(CONFIG_KEY_LOG_DB_ENABLED, "true")) && errorLog != null) {
            chkDatabaseLog.setSelected(true);
        }
        updateDatabaseLogCheckbox();
    }

    /**
     * The database-log option is usable only when both the error log and database writing are
     * ticked.
     */
    private void updateDatabaseLogCheckbox() {
        chkDatabaseLog.setEnabled(chkErrorLog.isSelected() && chkDatabase.isSelected());
    }

    /**
     * A missing or unreadable file yields empty Properties, so callers get their defaults instead
     * of an error.
     */
    private static Properties loadConfig() {
        Properties p = new Properties();
        try {
            FileReader reader = new FileReader(CONFIG_FILE);
            p.load(reader);
        } catch (IOException e) {
            //ignore
        }
        return p;
    }

    /**
     * Failures are ignored; a null comment omits the comment header, though store still writes its
     * date line.
     */
    private static void saveConfig(Properties p) {
        try {
            FileWriter writer = new FileWriter(CONFIG_FILE);
            p.store(writer, null);
        } catch (IOException e) {
            //ignore
        }
    }

    /**
     * Read, change one key, write back, so all other keys in the file survive each update.
     */
    private static void updateConfig(String key, String value) {
        Properties p = loadConfig();
        p.setProperty(key, value);
        saveConfig(p);
    }

    /**
     * Returns an opened logger or null, and leaves the checkbox matching that outcome. Example:
     * key missing in the file gives an unticked box and null.
     */
    private FileLogger enableLog(JCheckBox checkBox, String key) {
        Properties p = loadConfig();
        String location = p.getProperty(key);
        if (location == null || !isLogFileWritable(location)) {
            checkBox.setSelected(false);
            return null;
        }
        FileLogger log = null;
        // Ticked optimistically, then unticked again if the FileLogger constructor throws
        // FileNotFoundException.
        checkBox.setSelected(true);

        try {
            log = new FileLogger(location);
        } catch (FileNotFoundException e) {
            checkBox.setSelected(false);
        }
        return log;
    }

    /**
     * An existing file must be writable; otherwise the parent folder must exist and be writable,
     * or be created. Since && binds tighter than ||, mkdirs is only tried when the folder is
     * missing or read-only. Example: logs/err.log with no logs folder makes mkdirs create it and
     * return true.
     */
    private static boolean isLogFileWritable(String location) {
        try {
            // Canonical resolution can throw IOException, which counts as not writable.
            File f = new File(location).getAbsoluteFile().getCanonicalFile();

            if (f.exists()) {
                return f.canWrite();
            } else {
                File containingFolder = f.getParentFile();

                return containingFolder.exists() && containingFolder.canWrite() || containingFolder.mkdirs();
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Confirmation is asked only when connected; answering No keeps the window open.
     */
    private void windowClosing() {
        boolean close = true;
        if (cs != null) {
            int result = JOptionPane.showConfirmDialog(this, "Really close program?\n\nThe connection will be aborted!", "Abort Connection?", JOptionPane.YES_NO_OPTION);
            if (result != JOptionPane.YES_OPTION) {
                close = false;
            }
        }

        if (close) {
            if (cs != null) {
                // The disconnect runs in a background worker; the window is disposed right after
                // starting it, without waiting.
                disconnectReader("Not connected");
            }
            setVisible(false);
            dispose();
        }
    }

    private void disconnectReader(String labelText) {
        // The disconnectWorker guard makes repeated calls during a running disconnect no-ops.
        if (cs != null && disconnectWorker == null) {
            disconnectWorker = new DisconnectWorker(labelText);
            // Controls stay disabled until DisconnectWorker.done installs connectAction and
            // re-enables the checkboxes.
            btnConnect.getAction().setEnabled(false);
            lblConnection.setText("Disconnecting...");
            // Resets a Stop button back to Start, disabled until the next connection enables it.
            btnStartStop.setAction(startReadingAction);
            startReadingAction.setEnabled(false);
            syncTimeAction.setEnabled(false);
            disconnectWorker.execute();
        }
    }

    /**
     * Requires cs and databaseWriter to be non-null. The reader is stopped and the writer's
     * processor detached from the service before the writer is closed and cleared.
     */
    private void disconnectDatabase() {
        cs.stopReading();
        cs.removeLineProcessor(databaseWriter.getProcessor());
        databaseWriter.disconnect();
        databaseWriter = null;
    }

    /**
     * Ticking opens a new logger; on success it replaces errorLog and its handler joins a live
     * connection. Unticking, or a failed open, removes the old handler and clears errorLog.
     */
    private void toggleErrorLog() {
        FileLogger newErrorLog = null;
        if (chkErrorLog.isSelected()) {
            newErrorLog = enableLog(chkErrorLog, CONFIG_KEY_LOG_ERRORS_LOCATION);
        }

        if (newErrorLog != null) {
            errorLog = newErrorLog;
            if (cs != null) {
                cs.addExceptionHandler(newErrorLog.getExceptionHandler());
            }
        } else {
            if (cs != null && errorLog != null) {
                cs.removeExceptionHandler(errorLog.getExceptionHandler());
            }
            errorLog = null;

            //if error log is disabled, there is noplace to write to, so disable log database errors checkbox
            chkDatabaseLog.setSelected(false);
        }

        // Uses the box state after enableLog, so a log file that failed to open is stored as
        // disabled.
        updateConfig(CONFIG_KEY_LOG_ERRORS_ENABLED, Boolean.toString(chkErrorLog.isSelected()));
        updateDatabaseLogCheckbox();
    }

    /**
     * Same pattern as toggleErrorLog, but the raw log is attached as a line processor rather than
     * an exception handler.
     */
    private void toggleRawLog() {
        FileLogger newRawLog = null;
        if (chkRawLog.isSelected()) {
            newRawLog = enableLog(chkRawLog, CONFIG_KEY_LOG_RAW_LOCATION);
        }

        if (newRawLog != null) {
            rawLog = newRawLog;
            if (cs != null) {
                cs.addLineProcessor(newRawLog.getProcessor());
            }
        } else {
            if (cs != null && rawLog != null) {
                cs.removeLineProcessor(rawLog.getProcessor());
            }
            rawLog = null;
        }
        updateConfig(CONFIG_KEY_LOG_RAW_ENABLED, Boolean.toString(chkRawLog.isSelected()));
    }

    /**
     * Only the flag and the dependent checkbox change here; the DatabaseWriter itself is built on
     * Start reading.
     */
    private void toggleDatabaseWrite() {
        updateDatabaseLogCheckbox();
        updateConfig(CONFIG_KEY_WRITE_DB_ENABLED, Boolean.toString(chkDatabase.isSelected()));
    }

    /**
     * Only persisted; the choice is applied at the next Start reading.
     */
    private void toggleDatabaseLog() {
        updateConfig(CONFIG_KEY_LOG_DB_ENABLED, Boolean.toString(chkDatabaseLog.isSelected()));
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
        btnConnect = new JButton();
        lblConnection = new JLabel();
        btnStartStop = new JButton();
        chkRawLog = new JCheckBox();
        chkDatabase = new JCheckBox();
        chkErrorLog = new JCheckBox();
        chkDatabaseLog = new JCheckBox();
        btnSyncTime = new JButton();
        connectAction = new ConnectAction();
        syncTimeAction = new SyncTimeAction();
        startReadingAction = new StartReadingAction();

        //======== this ========
        setTitle("RFID-DbConnector 1.1");
        // Closing is left to the WindowAdapter below, so windowClosing can ask for confirmation or
        // cancel.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setResizable(false);
        setAlwaysOnTop(true);
        // The icon is loaded from the classpath root.
        setIconImage(new ImageIcon(getClass().getResource("/logo.png")).getImage());
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                MainFrame.this.windowClosing();
            }
        });
        Container contentPane = getContentPane();

        //---- btnConnect ----
        btnConnect.setAction(connectAction);

        //---- lblConnection ----
        lblConnection.setText("Not connected");

        //---- btnStartStop ----
        btnStartStop.setAction(startReadingAction);

        //---- chkRawLog ----
        chkRawLog.setText("log measurements in raw log file");
        // Action listeners fire after Swing has flipped the selection, so the toggle methods read
        // the new state.
        chkRawLog.addActionListener(e -> toggleRawLog());

        //---- chkDatabase ----
        chkDatabase.setText("write measurements to database");
        chkDatabase.addActionListener(e -> toggleDatabaseWrite());

        //---- chkErrorLog ----
        chkErrorLog.setText("log communication errors to error log");
        chkErrorLog.addActionListener(e -> toggleErrorLog());

        //---- chkDatabaseLog ----
        chkDatabaseLog.setText("log database errors to error log");
        chkDatabaseLog.addActionListener(e -> toggleDatabaseLog());

        //---- btnSyncTime ----
        btnSyncTime.setMnemonic('T');
        btnSyncTime.setAction(syncTimeAction);

        // Horizontally, the connect button and status label share a row above a column of
        // checkboxes and the start/sync button pair; vertically, these rows stack with 18 pixel
        // gaps.
        GroupLayout contentPaneLayout = new GroupLayout(contentPane);
        contentPane.setLayout(contentPaneLayout);
        contentPaneLayout.setHorizontalGroup(
                contentPaneLayout.createParallelGroup()
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(contentPaneLayout.createParallelGroup()
                                        .addGroup(contentPaneLayout.createSequentialGroup()
                                                .addComponent(btnConnect)
                                                .addGap(18, 18, 18)
                                                .addComponent(lblConnection, GroupLayout.DEFAULT_SIZE, 195, Short.MAX_VALUE))
                                        .addGroup(contentPaneLayout.createSequentialGroup()
                                                .addGroup(contentPaneLayout.createParallelGroup()
                                                        .addComponent(chkErrorLog)
                                                        .addComponent(chkRawLog)
                                                        .addComponent(chkDatabase)
                                                        .addComponent(chkDatabaseLog)
                                                        .addGroup(contentPaneLayout.createSequentialGroup()
                                                                .addComponent(btnStartStop)
                                                                .addGap(18, 18, 18)
                                                                .addComponent(btnSyncTime)))
                                                .addGap(0, 56, Short.MAX_VALUE)))
                                .addContainerGap())
        );
        contentPaneLayout.setVerticalGroup(
                contentPaneLayout.createParallelGroup()
                        .addGroup(contentPaneLayout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnConnect)
                                        .addComponent(lblConnection))
                                .addGap(18, 18, 18)
                                .addComponent(chkErrorLog)
                                .addGap(18, 18, 18)
                                .addComponent(chkRawLog)
                                .addGap(18, 18, 18)
                                .addComponent(chkDatabase)
                                .addGap(18, 18, 18)
                                .addComponent(chkDatabaseLog)
                                .addGap(18, 18, 18)
                                .addGroup(contentPaneLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(btnStartStop)
                                        .addComponent(btnSyncTime))
                                .addContainerGap(8, Short.MAX_VALUE))
        );
        // pack sizes the frame to its preferred layout; a frame has no owner here, so it is
        // centred on screen.
        pack();
        setLocationRelativeTo(getOwner());
    }

    /**
     * A new instance is put on btnConnect after each successful connect, replacing connectAction.
     */
    private class DisconnectAction extends AbstractAction {
        private DisconnectAction() {
            putValue(NAME, "Disconnect");
            putValue(MNEMONIC_KEY, KeyEvent.VK_D);
            putValue(SHORT_DESCRIPTION, "Disconnects from the RFID-Reader");
            putValue(LONG_DESCRIPTION, "Disconnects from the RFID-Reader");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                    KeyEvent.VK_D, Event.ALT_MASK));
            putValue(ACTION_COMMAND_KEY, "disconnect");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            disconnectReader("Not connected");
        }
    }

    /**
     * The shared instance shown on btnConnect whenever the reader is not connected.
     */
    private class ConnectAction extends AbstractAction {
        private ConnectAction() {
            putValue(NAME, "Connect");
            putValue(SHORT_DESCRIPTION, "Connects to the RFID Reader");
            putValue(LONG_DESCRIPTION, "Connects to the RFID Reader");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_C, Event.ALT_MASK));
            putValue(ACTION_COMMAND_KEY, "connect");
            putValue(MNEMONIC_KEY, KeyEvent.VK_C);
        }

        public void actionPerformed(ActionEvent e) {
            // Both guards must be clear, so clicks while connected or while a connect runs do
            // nothing.
            if (cs == null && connectWorker == null) {
                // Disabled until ConnectWorker.done re-enables it; the colour reset undoes the red
                // set after a broken connection.
                connectAction.setEnabled(false);
                lblConnection.setForeground(Color.BLACK);
                lblConnection.setText("Connecting...");
                connectWorker = new ConnectWorker();
                connectWorker.execute();
            }
        }
    }

    /**
     * The background step reads reader.ip and reader.port; a missing port makes parseInt throw
     * NumberFormatException, which get rethrows in done as ExecutionException and is shown as a
     * connection failure.
     */
    private class ConnectWorker extends SwingWorker<ConnectionService, Void> {

        /**
         * Written on the worker thread and read in done for the status and error texts.
         */
        private String ip;

        @Override
        protected ConnectionService doInBackground() throws Exception {
            Properties p = loadConfig();
            ip = p.getProperty("reader.ip");
            return ConnectionService.connect(ip, Integer.parseInt(p.getProperty("reader.port")));
        }

        @Override
        protected void done() {
            try {
                // get rethrows any failure from doInBackground as ExecutionException.
                cs = get();
                if (errorLog != null) {
                    cs.addExceptionHandler(errorLog.getExceptionHandler());
                }
                if (rawLog != null) {
                    cs.addLineProcessor(rawLog.getProcessor());
                }

                btnConnect.setAction(new DisconnectAction());
                lblConnection.setText("Connected with " + ip);
                startReadingAction.setEnabled(true);
                syncTimeAction.setEnabled(true);
                // A SocketException means the link dropped: the user is told, a disconnect is
                // started and the label turns red; other exception types are ignored here.
                cs.addExceptionHandler(t -> {
                    if (t instanceof SocketException) {
                        JOptionPane.showMessageDialog(MainFrame.this, "The connection is broken!", "Connection Failure", JOptionPane.ERROR_MESSAGE);
                        disconnectReader("Connection aborted");
                        lblConnection.setForeground(Color.RED);
                    }
                });
            } catch (ExecutionException | InterruptedException e) {
                JOptionPane.showMessageDialog(MainFrame.this, "Failed to connect to reader with ip " + ip, "Connection Error", JOptionPane.ERROR_MESSAGE);
                lblConnection.setText("Not connected");
                if (errorLog != null) {
                    errorLog.getExceptionHandler().accept(e);
                }
            }
            // Runs on both paths; after success the button shows DisconnectAction, so
            // connectAction is ready when the disconnect reinstalls it.
            connectAction.setEnabled(true);
            connectWorker = null;
        }
    }

    /**
     * The background step closes a live database writer and then the connection; done restores the
     * disconnected UI with the given status text.
     */
    private class DisconnectWorker extends SwingWorker<Void, Void> {

        private final String labelText;

        private DisconnectWorker(String labelText) {
            this.labelText = labelText;
        }

        @Override
        protected Void doInBackground() {
            if (databaseWriter != null) {
                disconnectDatabase();
            }
            cs.disconnect();
            // Cleared here, so later checks of cs see the reader as disconnected.
            cs = null;
            return null;
        }

        @Override
        protected void done() {
            // Re-enables the configuration checkboxes that Start reading may have disabled.
            btnConnect.setAction(connectAction);
            chkDatabase.setEnabled(true);
            chkRawLog.setEnabled(true);
            chkErrorLog.setEnabled(true);
            lblConnection.setText(labelText);
            updateDatabaseLogCheckbox();
            disconnectWorker = null;
        }
    }

    /**
     * Starts disabled; a connect enables it and Start reading disables it again.
     */
    private class SyncTimeAction extends AbstractAction {
        private SyncTimeAction() {
            putValue(NAME, "Sync time");
            putValue(SHORT_DESCRIPTION, "Sets the time of the reader to the local system time");
            putValue(LONG_DESCRIPTION, "Sets the time of the reader to the local system time");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_T, Event.ALT_MASK));
            putValue(ACTION_COMMAND_KEY, "syncTime");
            putValue(MNEMONIC_KEY, KeyEvent.VK_T);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (cs != null) {
                try {
                    // Runs on the event thread; an IOException is shown to the user and passed to
                    // the error log if one is open.
                    cs.syncTime();
                    JOptionPane.showMessageDialog(MainFrame.this, "Time synchronized successfully!", "Time sync success", JOptionPane.INFORMATION_MESSAGE);
                } catch (IOException ex) {
                    JOptionPane.showMessageDialog(MainFrame.this, "Failed to synchronize time!", "Time sync failed", JOptionPane.ERROR_MESSAGE);
                    if (errorLog != null) {
                        errorLog.getExceptionHandler().accept(ex);
                    }
                }
            }
        }
    }

    /**
     * Optionally builds a DatabaseWriter from the db.* keys, attaches it, starts reading, then
     * locks the configuration until reading stops.
     */
    private class StartReadingAction extends AbstractAction {
        private StartReadingAction() {
            putValue(NAME, "Start reading");
            putValue(SHORT_DESCRIPTION, "Starts reading measurements");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, Event.ALT_MASK));
            putValue(ACTION_COMMAND_KEY, "startReading");
            setEnabled(false);
            putValue(LONG_DESCRIPTION, "Starts reading measurements");
            putValue(MNEMONIC_KEY, KeyEvent.VK_R);
            // Index 6 of "Start reading" is the r of "reading"; without it the first r, at index
            // 3, would be underlined.
            putValue(DISPLAYED_MNEMONIC_INDEX_KEY, 6);
        }

        public void actionPerformed(ActionEvent e) {
            try {
                if (chkDatabase.isSelected()) {
                    // Shows a dialog only for IllegalStateException; any other throwable passed
                    // here is ignored.
                    Consumer<Throwable> reconnectErrorHandler = t -> {
                        if (t instanceof IllegalStateException) {
                            JOptionPane.showConfirmDialog(MainFrame.this, "Database connection could not be reestablished!");
                        }
                    };
                    Properties p = loadConfig();
                    String dbUrl = p.getProperty("db.url");
                    String dbUser = p.getProperty("db.user");
                    String dbPassword = p.getProperty("db.password");
                    String dbTable = p.getProperty("db.table");

                    try {
                        // Database errors go to the error log only when it is open and its
                        // checkbox is ticked; otherwise the constructor without that handler is
                        // used.
                        if (errorLog != null && chkDatabaseLog.isSelected()) {
                            databaseWriter = new DatabaseWriter(dbUrl, dbUser, dbPassword, dbTable, reconnectErrorHandler, errorLog.getExceptionHandler());
                        } else {
                            databaseWriter = new DatabaseWriter(dbUrl, dbUser, dbPassword, dbTable, reconnectErrorHandler);
                        }
                    } catch (SQLException e1) {
                        JOptionPane.showMessageDialog(MainFrame.this, "Database connection could not established!", "Database Error", JOptionPane.ERROR_MESSAGE);
                        // Rethrown so the outer catch logs it and reading is not started.
                        throw e1;
                    }
                    cs.addLineProcessor(databaseWriter.getProcessor());
                }
                // The button swap and locking below happen only after startReading succeeds, so a
                // failure leaves the start state in place.
                cs.startReading();
                btnStartStop.setAction(new StopReadingAction());
                syncTimeAction.setEnabled(false);

                //disable configuration
                chkErrorLog.setEnabled(false);
                chkRawLog.setEnabled(false);
                chkDatabase.setEnabled(false);
                chkDatabaseLog.setEnabled(false);
            } catch (Exception ex) {
                if (errorLog != null) {
                    errorLog.getExceptionHandler().accept(ex);
                }
            }
        }
    }

    /**
     * A new instance is put on btnStartStop each time reading starts.
     */
    private class StopReadingAction extends AbstractAction {
        private StopReadingAction() {
            putValue(NAME, "Stop Reading");
            putValue(MNEMONIC_KEY, KeyEvent.VK_S);
            putValue(SHORT_DESCRIPTION, "Stop reading measurements");
            putValue(LONG_DESCRIPTION, "Stop reading measurements");
            putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(
                    KeyEvent.VK_S, Event.ALT_MASK));
            putValue(ACTION_COMMAND_KEY, "stop");
        }

        public void actionPerformed(ActionEvent e) {
            try {
                cs.stopReading();
                // Only present when reading began with database writing ticked.
                if (databaseWriter != null) {
                    disconnectDatabase();
                }

                btnStartStop.setAction(startReadingAction);
                syncTimeAction.setEnabled(true);

                //enable configuration
                chkErrorLog.setEnabled(true);
                chkRawLog.setEnabled(true);
                chkDatabase.setEnabled(true);
                // Same rule as updateDatabaseLogCheckbox: usable only when both error logging and
                // database writing are ticked.
                chkDatabaseLog.setEnabled(chkDatabase.isSelected() && chkErrorLog.isSelected());
            } catch (Exception ex) {
                if (errorLog != null) {
                    errorLog.getExceptionHandler().accept(ex);
                }
            }
        }
    }
}
