/*
 * Talks to a remote device over a TCP socket: the constructor connects and checks a greeting, and
 * then callers may sync the clock, register line processors and exception handlers, and start
 * reading. Sending R starts a daemon thread that reads text lines and hands each one to the
 * registered line processors; stopping interrupts and joins that thread, then sends S. The socket
 * is shared by the caller and the read thread, so time sync and adding or removing consumers throw
 * while the thread is alive.
 */
package de.syrorel.rfid.service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.CharBuffer;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

public class ConnectionService {

    private static final DateTimeFormatter SYNC_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss dd-MM-yyyy");

    private final Socket socket;
    private final Set<Consumer<String>> lineProcessors = new HashSet<>();
    private final Set<Consumer<Throwable>> exceptionHandlers = new HashSet<>();

    private Thread thread;

    private ConnectionService(String ip, int port) throws IOException {
        socket = new Socket(ip, port);
        // A one-second read timeout stops reads from blocking forever; the read thread relies on
        // it to wake up regularly and check its interrupt flag.
        socket.setSoTimeout(1000);

        CharBuffer charBuffer = CharBuffer.allocate(1024);
        // A single read may return only part of the greeting, and whatever arrives first must
        // start with "connected", ignoring case.
        new InputStreamReader(socket.getInputStream()).read(charBuffer);
        // flip() switches the buffer from writing to reading, so toString yields only the
        // characters received.
        if (!charBuffer.flip().toString().toLowerCase().startsWith("connected")) {
            socket.close();
            throw new IOException("Connection initialisation failed, received " + charBuffer.toString());
        }
    }

    public static ConnectionService connect(String ip, int port) throws IOException {
        return new ConnectionService(ip, port);
    }

    public void disconnect() {
        try {
            // Passing true keeps errors from stopping out of the handlers, and the socket is
            // closed either way because stopReadingInternal catches its own exceptions.
            stopReadingInternal(true);
            socket.close();
        } catch (IOException e) {
            publish(e, exceptionHandlers);
        }
    }

    public void syncTime() throws IOException {
        assertReadingStopped();

        String time = LocalDateTime.now().format(SYNC_FORMATTER);

        // The command is "t " followed by the local time in the form HH:mm:ss dd-MM-yyyy, with no
        // line terminator.
        new PrintStream(socket.getOutputStream()).print("t " + time);

        // The reply is read and discarded; if the device sends nothing within a second, this
        // throws SocketTimeoutException to the caller.
        new InputStreamReader(socket.getInputStream()).read(CharBuffer.allocate(1024));
    }

    public void addLineProcessor(Consumer<String> processor) {
        assertReadingStopped();
        lineProcessors.add(processor);
    }

    public void removeLineProcessor(Consumer<String> processor) {
        assertReadingStopped();
        lineProcessors.remove(processor);
    }

    public void clearLineProcessors() {
        lineProcessors.clear();
    }

    public void addExceptionHandler(Consumer<Throwable> handler) {
        assertReadingStopped();
        exceptionHandlers.add(handler);
    }

    public void removeExceptionHandler(Consumer<Throwable> handler) {
        assertReadingStopped();
        exceptionHandlers.remove(handler);
    }

    public void clearExceptionHandlers() {
        exceptionHandlers.clear();
    }

    public void startReading() {
        assertReadingStopped();

        try {
            // If the output stream cannot be obtained, the handlers are told and no read thread is
            // started.
            new PrintStream(socket.getOutputStream()).print("R");
        } catch (IOException e) {
            publish(e, exceptionHandlers);
            return;
        }

        initReadThread();
    }

    public void stopReading() {
        stopReadingInternal(false);
    }

    private void stopReadingInternal(boolean ignoreErrors) {
        if (thread != null) {
            // Interrupting only sets the flag; the thread sees it once its current read returns or
            // times out, so join waits for up to about a second.
            thread.interrupt();
            try {
                thread.join();
            } catch (InterruptedException e) {
                if (!ignoreErrors) {
                    publish(e, exceptionHandlers);
                }
            }
            thread = null;
        }

        try {
            // S is sent even when no thread was running, and the reply is read into a throwaway
            // buffer so it is consumed before any later read.
            new PrintStream(socket.getOutputStream()).print("S");
            this.socket.getInputStream().read(new byte[1024]);
        } catch (IOException e) {
            if (!ignoreErrors) {
                publish(e, exceptionHandlers);
            }
        }
    }

    private void assertReadingStopped() {
        // A thread that has already ended on its own, for example after an I/O error, counts as
        // stopped even though the field is still set.
        if (thread != null && thread.isAlive()) {
            throw new IllegalStateException("read thread is running");
        }
    }

    private void initReadThread() {
        thread = new Thread(() -> {
            try {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // The interrupt flag is checked between reads, and timeouts just loop again, so
                // stopping is noticed at least about once a second.
                while (!thread.isInterrupted()) {
                    String line;
                    try {
                        line = reader.readLine();
                    } catch (SocketTimeoutException e) {
                        continue;
                    }
                    // readLine returns null at the end of the stream; turning that into an
                    // exception lets the handlers hear about the closed connection.
                    if (line == null) {
                        throw new SocketException("Connection closed by the reader");
                    }
                    publish(line, lineProcessors);
                }
            } catch (IOException e) {
                // An error after interruption is expected while stopping, so it is not reported.
                if (!thread.isInterrupted()) {
                    publish(e, exceptionHandlers);
                }
            }
        });
        // As a daemon, a reader that is still running does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Each consumer's exception is caught and dropped, so the rest still receive the element; the
     * order follows HashSet iteration, which is unspecified.
     */
    private static <T> void publish(T element, Set<Consumer<T>> consumers) {
        for (Consumer<T> consumer : consumers) {
            try {
                consumer.accept(element);
            } catch (Exception ignore) {}
        }
    }
}
