package de.syrorel.rfid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/**
 * The stand-in reader of stubs/RfidReader.java, started as its own process on a free port.
 */
public class StandInReader implements AutoCloseable {

    public final int port;
    private final Process process;
    private final PrintStream detections;

    public StandInReader() throws IOException {
        port = freePort();
        // Runs the stub as a single-file source program on the test's own JVM. The basedir system
        // property must be set, or Path.of gets null and throws.
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of(System.getProperty("basedir"), "stubs", "RfidReader.java").toString(), String.valueOf(port))
                .redirectErrorStream(true).start();
        // The stub prints "listening" only after it has bound its port, so connections succeed
        // once the constructor returns. The line is null when the process ends first. With stderr
        // merged, a startup exception's text ends up in the IOException message.
        String firstLine = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (firstLine == null || !firstLine.contains("listening")) {
            process.destroy();
            throw new IOException("stand-in reader did not start: " + firstLine);
        }
        detections = new PrintStream(process.getOutputStream(), true);
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** waits up to 10 seconds for what the stand-in and the program do in their own threads */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 100 tries of 100 ms make the 10 seconds. It returns quietly if the condition never
        // holds, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
    }

    /** types a transponder number into the stand-in, as a user does */
    public void detect(String transponder) {
        detections.println(transponder);
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waiting for the process to end frees its port before the next test.
        process.waitFor();
    }
}
