package se.zalrodex.thread.terminal;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The tests' access to the Gespage database, at the daemon's default settings.
 */
final class GespageDb {

    static String get(String sql) throws SQLException {
        // This opens a new connection for each statement, with the daemon's default host, database
        // and login.
        try (Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/gespage", "gespage", "gespage");
                Statement st = con.createStatement()) {
            // It returns only the first column of the first row. Statements without a result set,
            // and empty results, give null.
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                return rs.next() ? rs.getString(1) : null;
            }
            return null;
        }
    }

    /**
     * The statements run in order, each on its own connection, so each is committed by itself. The
     * first failure stops the rest.
     */
    static void run(String... sqls) throws SQLException {
        for (String sql : sqls) {
            get(sql);
        }
    }

    /**
     * @return the first value of the query once it has one, polled for up to iSeconds.
     */
    static String waitFor(String sql, int iSeconds) throws Exception {
        // This polls iSeconds × 2 times, 500 ms apart; for example, 30 gives 60 polls, at least 30
        // s.
        for (int i = 0; i < iSeconds * 2; i++) {
            String sValue = get(sql);
            if (sValue != null) {
                return sValue;
            }
            Thread.sleep(500);
        }
        // fail throws, so this return is only there for the method's type.
        return fail("Nothing after " + iSeconds + " s: " + sql);
    }
}
