package de.syrorel.rfid.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static de.syrorel.rfid.StandInReader.waitFor;

import de.syrorel.rfid.StandInReader;
import de.syrorel.rfid.logger.FileLogger;

import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConnectionServiceTest {

    @Test
    void readsDetectionsIntoRawLogStampedWithSyncedTime() throws Exception {
        Path rawLogFile = Files.createTempFile("raw", ".log");
        LocalDateTime synced = LocalDateTime.now();
        try (StandInReader reader = new StandInReader()) {
            ConnectionService cs = ConnectionService.connect("localhost", reader.port);
            cs.addLineProcessor(new FileLogger(rawLogFile.toString()).getProcessor());
            cs.syncTime();
            cs.startReading();
            reader.detect("1234");
            reader.detect("5678");
            // waitFor gives up after about 10 seconds without failing, so a missing line shows up
            // in the size assertion below, with the lines as its message.
            waitFor(() -> lines(rawLogFile).size() >= 2);
            cs.stopReading();
            cs.disconnect();
        }

        List<String> lines = lines(rawLogFile);
        assertEquals(2, lines.size(), lines.toString());
        for (int i = 0; i < 2; i++) {
            String[] fields = lines.get(i).split(",");
            assertEquals(i == 0 ? "1234" : "5678", fields[1]);
            LocalDateTime stamp = LocalDateTime.of(1980, 1, 1, 0, 0).plusSeconds(Long.parseLong(fields[2]));
            // The 5-second margin covers the time between syncTime and the detections and the
            // dropped tenths.
            assertTrue(Math.abs(Duration.between(synced, stamp).getSeconds()) < 5, lines.get(i));
        }
    }

    @Test
    void refusesServerThatDoesNotGreetAsReader() throws Exception {
        // A peer whose greeting is not "Connected" must be refused during connect itself.
        assertThrows(IOException.class, () -> ConnectionService.connect("localhost", server("Hello")));
    }

    @Test
    void syncTimeFailsWhenReaderDoesNotAnswer() throws Exception {
        // Connect succeeds on the right greeting, but the server never answers the sync command,
        // so syncTime must end in an IOException rather than wait forever.
        ConnectionService cs = ConnectionService.connect("localhost", server("Connected"));
        assertThrows(IOException.class, cs::syncTime);
        cs.disconnect();
    }

    @Test
    void readerClosingConnectionReachesExceptionHandlersOnce() throws Exception {
        Path errorLogFile = Files.createTempFile("error", ".log");
        List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());
        List<String> lines = Collections.synchronizedList(new ArrayList<>());
        ConnectionService cs;
        try (StandInReader reader = new StandInReader()) {
            cs = ConnectionService.connect("localhost", reader.port);
            cs.addLineProcessor(lines::add);
            cs.addExceptionHandler(errors::add);
            cs.addExceptionHandler(new FileLogger(errorLogFile.toString()).getExceptionHandler());
            cs.startReading();
        }
        waitFor(() -> !errors.isEmpty());
        // The extra half second gives a second report of the same failure time to arrive before
        // the count is checked.
        Thread.sleep(500);
        cs.disconnect();

        // Two handlers are registered, yet the list handler must have seen the failure exactly
        // once.
        assertEquals(1, errors.size(), errors.toString());
        assertInstanceOf(SocketException.class, errors.get(0));
        // No detections were typed, so nothing may reach the line processor.
        assertEquals(List.of(), lines);
        String errorLog = Files.readString(errorLogFile);
        // The error log entry must begin with a bracketed "yyyy-MM-dd HH:mm:ss" stamp and then the
        // exception class; (?s) lets .* run across the stack trace lines.
        assertTrue(errorLog.matches("(?s)\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d] java\\.net\\.SocketException.*"), errorLog);
    }

    /** a server that greets its one client with the given line and then stays silent */
    private static int server(String greeting) throws IOException {
        // Port 0 lets the system pick a free port, which is returned to the test.
        ServerSocket server = new ServerSocket(0);
        Thread thread = new Thread(() -> {
            // Closing the listening socket together with the client means only one client is ever
            // served.
            try (server; Socket client = server.accept()) {
                new PrintStream(client.getOutputStream(), true).println(greeting);
                // Reads and discards whatever the client sends until it closes, keeping the
                // connection open but silent.
                client.getInputStream().transferTo(PrintStream.nullOutputStream());
            } catch (IOException ignore) {}
        });
        // Daemon, so a thread still blocked in accept or read does not keep the JVM alive after
        // the tests.
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static List<String> lines(Path file) {
        try {
            return Files.readAllLines(file);
        } catch (IOException e) {
            // Wrapped in an unchecked exception so that lines can be called inside a
            // BooleanSupplier lambda, which may not throw IOException.
            throw new IllegalStateException(e);
        }
    }
}
