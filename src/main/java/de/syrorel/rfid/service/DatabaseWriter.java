/*
 * Turns data lines into rows in a configurable SQL table, one row per matching line holding a
 * random UUID, the chip number and a UTC time. The consumer from getProcessor first retries
 * earlier failed lines, then handles the new line and queues it again if parsing or writing fails.
 * Lines that do not match the pattern count as done and are dropped. The connection is opened in
 * the constructor and reopened when it is found invalid, and every error goes to the handlers
 * given at construction.
 */
package de.syrorel.rfid.service;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DatabaseWriter {

    private static final Pattern DATA_LINE_PATTERN = Pattern.compile("^\\d+,(\\d+),(\\d+),(\\d+),.*"); // group 1 = chip, group 2 = seconds since 1980, group 3 = tenths of a sec

    private final String url;
    private final String user;
    private final String password;
    private final String table;
    private final Set<Consumer<Throwable>> exceptionHandlers = new HashSet<>();

    /**
     * Holds lines whose write failed so they can be retried; it is swapped or appended to only
     * under the object's lock.
     */
    private List<String> queuedLines = new LinkedList<>();

    private Connection connection;
    private Consumer<String> processor;

    public DatabaseWriter(String url, String user, String password, String table, Consumer<Throwable>... exceptionHandlers) throws SQLException {
        this.url = url;
        this.user = user;
        this.password = password;
        this.table = table;
        this.exceptionHandlers.addAll(Arrays.asList(exceptionHandlers));
        // A failure to connect here propagates as SQLException, so no writer is created.
        connect();
    }

    public void disconnect() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                handleException(e);
            }
            // The field is cleared even if close failed, so the next write opens a new connection.
            connection = null;
        }
    }

    public Consumer<String> getProcessor() {
        if (processor == null) {
            processor = (s) -> {
                processQueuedLines();
                if (!processLine(s)) {
                    queueLine(s);
                }
            };
        }
        return processor;
    }

    private void connect() throws SQLException {
        // isValid waits up to five seconds for the check before the connection counts as dead.
        if (connection == null || !connection.isValid(5)) {
            connection = DriverManager.getConnection(url, user, password);
        }
    }

    private void processQueuedLines() {
        List<String> lines;
        synchronized (this) {
            // Swapping in a fresh list under the lock lets lines that fail again be re-queued into
            // the new list while the old one is iterated outside the lock.
            lines = queuedLines;
            queuedLines = new LinkedList<>();
        }
        for (String line : lines) {
            if (!processLine(line)) {
                queueLine(line);
            }
        }
    }

    private synchronized void queueLine(String line) {
        queuedLines.add(line);
    }

    private boolean processLine(String line) {
        try {
            Matcher matcher = DATA_LINE_PATTERN.matcher(line);
            if (!matcher.matches()) {
                // Returning true marks a non-matching line as handled, so it is never queued.
                return true;
            }

            String chipId = matcher.group(1);
            // For example, a device value of 100 seconds becomes epoch second 315532900.
            long seconds = Long.parseLong(matcher.group(2)) + 315532800; // + timestamp of 1980
            // Tenths are scaled to nanoseconds, so a value of 3 becomes 300000000.
            long nanos = Integer.parseInt(matcher.group(3)) * 100000000;
            // Converting at UTC makes the stored LocalDateTime a UTC wall-clock time.
            LocalDateTime dateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(seconds,  nanos), ZoneId.of("UTC"));
            return writeMeasure(chipId, dateTime);
        } catch (Exception e) {
            handleException(e);
            return false;
        }
    }

    private boolean writeMeasure(String chipId, LocalDateTime dateTime) {
        if (!isConnectionAlive()) {
            // processLine catches this exception, reports it and returns false, so the line is
            // queued.
            throw new IllegalStateException("db connection is not alive");
        }
        // The table name is concatenated rather than bound, because placeholders can only stand
        // for values.
        try (PreparedStatement ps = connection.prepareStatement("INSERT INTO " + table + " (`timeMeasureId`, `transponderNumber`, `timestamp`) VALUES (?, ?, ?)")) {
            // Each write gets a fresh random UUID, so a line that is written twice becomes two
            // rows.
            ps.setString(1, UUID.randomUUID().toString());
            ps.setString(2, chipId);
            ps.setTimestamp(3, Timestamp.valueOf(dateTime));
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            handleException(e);
            return false;
        }
    }

    private boolean isConnectionAlive() {
        try {
            if (connection == null || !connection.isValid(5)) {
                // If reconnecting fails, the error is reported and false is returned instead of
                // throwing.
                connect();
            }
            return true;
        } catch (SQLException e) {
            handleException(e);
            return false;
        }
    }

    private void handleException(Throwable throwable) {
        // Each handler's exception is dropped, so a failing handler neither stops the others nor
        // breaks processing.
        for (Consumer<Throwable> exceptionHandler : exceptionHandlers) {
            try {
                exceptionHandler.accept(throwable);
            } catch (Exception ignore) {}
        }
    }
}
