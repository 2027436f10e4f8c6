/*
 * Lazily created, process-wide pool of JDBC connections whose URL, user and password come from
 * balance.properties on the classpath. Callers take a connection with getConnection and hand it
 * back with freeConnection. A returned connection is reused if it still answers; otherwise it is
 * closed and a fresh one is opened.
 */
package databasemanager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Small pool of JDBC connections to the MariaDB named in balance.properties. Freed connections are
 * handed out again.
 */
public class DatabaseManager {
    private static final String SETTINGS_FILE = "balance.properties";
    private static DatabaseManager instance;

    private final Properties settings = new Properties();
    private final ConcurrentLinkedQueue<Connection> freeConnections = new ConcurrentLinkedQueue<>();

    /**
     * Reads the settings once; a missing file fails construction with IOException, and instance
     * stays null, so getInstance tries again on its next call.
     */
    private DatabaseManager() throws IOException {
        try (InputStream in = DatabaseManager.class.getClassLoader().getResourceAsStream(SETTINGS_FILE)) {
            if (in == null) {
                throw new IOException(SETTINGS_FILE + " is not on the classpath");
            }
            settings.load(in);
        }
    }

    public static synchronized DatabaseManager getInstance() throws IOException {
        if (instance == null) {
            instance = new DatabaseManager();
        }
        return instance;
    }

    public Connection getConnection() throws SQLException {
        Connection connection;
        // Each queued connection is checked with a one-second timeout and closed if dead, until a
        // live one turns up or the queue is empty.
        while ((connection = freeConnections.poll()) != null) {
            if (connection.isValid(1)) {
                return connection;
            }
            connection.close();
        }
        // The pool has no upper bound: when nothing live is free, a new connection is opened.
        return DriverManager.getConnection(settings.getProperty("db.url"),
                settings.getProperty("db.user"), settings.getProperty("db.password"));
    }

    public void freeConnection(Connection connection) {
        freeConnections.offer(connection);
    }
}
