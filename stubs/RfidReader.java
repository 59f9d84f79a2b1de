/*
 * Stand-in for the RFID timing reader, a device that is not part of this project. It speaks the reader
 * protocol that ConnectionService uses, so that the program can be tried and tested without the device:
 * it greets each client with "Connected", "t HH:mm:ss dd-MM-yyyy" sets its clock, "R" starts and "S" stops
 * sending detections. Its clock starts at 1980-01-01 00:00:00.0, as a reader whose time was never set.
 *
 * Each transponder number typed on its standard input, one a line, is a detection, stamped with the clock
 * and sent as "<record number>,<transponder>,<seconds since 1980>,<tenths>,0" (the last field is not read
 * by the program); a detection made while not reading is sent after the next "R".
 *
 * Start: java stubs/RfidReader.java [port]   (default: reader.port of ./config.properties)
 */

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RfidReader {

    private static final DateTimeFormatter SYNC_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss dd-MM-yyyy");
    private static final LocalDateTime START_OF_1980 = LocalDateTime.of(1980, 1, 1, 0, 0);

    private static LocalDateTime clockSetTo = START_OF_1980;
    private static long clockSetAt = System.nanoTime();
    private static int recordNumber;
    private static final List<String> queuedDetections = new ArrayList<>();
    private static PrintStream readingClient; // the client while it reads, else null

    public static void main(String[] args) throws IOException {
        int port;
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else {
            Properties config = new Properties();
            try (Reader reader = new FileReader("config.properties")) {
                config.load(reader);
            }
            port = Integer.parseInt(config.getProperty("reader.port"));
        }

        Thread detections = new Thread(RfidReader::readDetections);
        detections.setDaemon(true);
        detections.start();

        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("RFID reader stand-in listening on port " + port + "; type a transponder number for each detection");
            while (true) {
                try (Socket socket = server.accept()) {
                    serve(socket);
                } catch (IOException e) {
                    // the client is gone; wait for the next one
                }
                synchronized (RfidReader.class) {
                    readingClient = null;
                }
            }
        }
    }

    private static void serve(Socket socket) throws IOException {
        PrintStream out = new PrintStream(socket.getOutputStream(), true);
        Reader in = new InputStreamReader(socket.getInputStream());
        out.println("Connected");

        int c;
        while ((c = in.read()) != -1) {
            synchronized (RfidReader.class) {
                if (c == 'R') {
                    readingClient = out;
                    queuedDetections.forEach(out::println);
                    queuedDetections.clear();
                } else if (c == 'S') {
                    readingClient = null;
                    out.println("Stopped");
                } else if (c == 't') {
                    char[] time = new char[20]; // " HH:mm:ss dd-MM-yyyy"
                    for (int n = 0; n < time.length; ) {
                        int read = in.read(time, n, time.length - n);
                        if (read == -1) {
                            return;
                        }
                        n += read;
                    }
                    clockSetTo = LocalDateTime.parse(new String(time).trim(), SYNC_FORMATTER);
                    clockSetAt = System.nanoTime();
                    out.println("Time set");
                }
            }
        }
    }

    private static void readDetections() {
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        try {
            String transponder;
            while ((transponder = stdin.readLine()) != null) {
                if (transponder.isBlank()) {
                    continue;
                }
                synchronized (RfidReader.class) {
                    Duration sinceStartOf1980 = Duration.between(START_OF_1980, clockSetTo.plusNanos(System.nanoTime() - clockSetAt));
                    String line = ++recordNumber + "," + transponder.trim() + "," + sinceStartOf1980.getSeconds() + ","
                            + sinceStartOf1980.getNano() / 100_000_000 + ",0";
                    if (readingClient != null) {
                        readingClient.println(line);
                    } else {
                        queuedDetections.add(line);
                    }
                }
            }
        } catch (IOException e) {
            // standard input is closed: no more detections
        }
    }
}
