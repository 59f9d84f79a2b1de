/*
 * Tests DatabaseWriter against a live MariaDB database. Each test starts with the table dropped
 * and creates it from schema.sql only when it wants writes to succeed. Lines go in through the
 * writer's processor Consumer, and failures go to the handlers passed to the constructor: a list
 * here, sometimes with a FileLogger error log. rows() reads the stored transponder numbers and
 * timestamps back in timestamp order for comparison.
 */
package de.syrorel.rfid.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syrorel.rfid.logger.FileLogger;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Against the MariaDB server on localhost:3306, database test, with the table of schema.sql.
 */
class DatabaseWriterTest {

    private static final String URL = "jdbc:mariadb://localhost:3306/test";
    private static final String TABLE = "timeMeasure";

    private Connection db;
    private final List<Throwable> errors = new ArrayList<>();

    @BeforeEach
    void dropTable() throws SQLException {
        // A fresh connection for each test, closed again in close().
        db = DriverManager.getConnection(URL, "root", "");
        // Dropping the table removes rows left by earlier tests, and it makes writes fail until
        // createTable runs.
        db.createStatement().execute("DROP TABLE IF EXISTS " + TABLE);
    }

    @AfterEach
    void close() throws SQLException {
        db.close();
    }

    @Test
    void writesDataLinesAsRowsAndSkipsOtherLines() throws Exception {
        createTable();
        DatabaseWriter writer = new DatabaseWriter(URL, "root", "", TABLE, errors::add);
        Consumer<String> processor = writer.getProcessor();
        // The fields are record number, transponder, seconds since 1980 and tenths; the test
        // expects 1470000000 seconds and 7 tenths to be stored as 2026-07-31 21:20:00.7.
        processor.accept("1,1234,1470000000,7,0");
        // "Stopped" is not a detection line, so it must be skipped without a row or an error.
        processor.accept("Stopped");
        writer.disconnect();

        assertEquals(List.of(), errors);
        assertEquals(List.of("1234 2026-07-31 21:20:00.7"), rows());
    }

    @Test
    void keepsLineThatCannotBeWrittenAndWritesItBeforeTheNext() throws Exception {
        Path errorLogFile = Files.createTempFile("error", ".log");
        DatabaseWriter writer = new DatabaseWriter(URL, "root", "", TABLE, errors::add, new FileLogger(errorLogFile.toString()).getExceptionHandler());
        Consumer<String> processor = writer.getProcessor();
        // The table does not exist yet, so this write fails; the failure must reach both handlers,
        // and the error log must mention SQL.
        processor.accept("1,1234,1470000000,7,0");
        assertFalse(errors.isEmpty());
        assertTrue(Files.readString(errorLogFile).contains("SQL"));

        createTable();
        // Once the table exists, this line's write must also store the line that failed earlier,
        // and the two rows come out in timestamp order.
        processor.accept("2,5678,1470000001,0,0");
        writer.disconnect();
        assertEquals(List.of("1234 2026-07-31 21:20:00.7", "5678 2026-07-31 21:20:01.0"), rows());
    }

    @Test
    void unreachableDatabaseMakesConstructorThrow() {
        // Nothing listens on port 1, so the constructor, which connects right away, must throw
        // SQLException.
        assertThrows(SQLException.class, () -> new DatabaseWriter("jdbc:mariadb://localhost:1/test", "root", "", TABLE));
    }

    private void createTable() throws Exception {
        db.createStatement().execute(Files.readString(Path.of(System.getProperty("basedir"), "schema.sql")));
    }

    private List<String> rows() throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Statement statement = db.createStatement();
             ResultSet rs = statement.executeQuery("SELECT transponderNumber, DATE_FORMAT(`timestamp`, '%Y-%m-%d %H:%i:%s.%f') FROM " + TABLE + " ORDER BY `timestamp`")) {
            while (rs.next()) {
                // %f prints six fractional digits; keeping 21 characters ("yyyy-mm-dd hh:mm:ss.f")
                // leaves only the tenths the reader sends.
                rows.add(rs.getString(1) + " " + rs.getString(2).substring(0, 21));
            }
        }
        return rows;
    }
}
