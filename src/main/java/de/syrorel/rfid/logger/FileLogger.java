/*
 * Appends log output to a file through two lazily created, cached consumers that share one
 * append-mode stream: one prints each value it receives on its own line, the other prints a
 * bracketed timestamp followed by a stack trace.
 */
package de.syrorel.rfid.logger;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

public class FileLogger {

    private final PrintStream printStream;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss] ");
    private Consumer<?> processor;
    private Consumer<Throwable> exceptionHandler;

    public FileLogger(String filename) throws FileNotFoundException {
        printStream = new PrintStream(new FileOutputStream(filename, true));
    }

    @SuppressWarnings("unchecked")
    public <T> Consumer<T> getProcessor() {
        if (processor == null) {
            processor = printStream::println;
        }
        // The unchecked cast holds because the cached println(Object) reference accepts any T, so
        // one consumer serves every caller.
        return (Consumer<T>) processor;
    }

    public Consumer<Throwable> getExceptionHandler() {
        if (exceptionHandler == null) {
            exceptionHandler = throwable -> {
                // The timestamp prefix has no line break, so the first line of the trace follows
                // it on the same line.
                printStream.print(dateFormat.format(new Date()));
                throwable.printStackTrace(printStream);
            };
        }
        return exceptionHandler;
    }
}
