/*
 * Checks against a live Gespage database at the default -D settings that PgSQL answers false or
 * the given default instead of throwing, whether before connecting, on bad SQL or after close_db.
 */
package se.zalrodex.legacy.geps.sql;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PgSQLTest {

    /**
     * MainThread reconnects when a query answers false; parameters fall back to their default.
     */
    @Test
    void failuresAnswerFalseOrTheDefaultAndNeverThrow() {
        PgSQL SQL = new PgSQL();
        // conLocal is still null, so createStatement throws inside the try and the failure is only
        // logged.
        assertFalse(SQL.Run_Local_SQL("SELECT 1"));
        SQL.getStart_Local(0, 0, "test");
        assertTrue(SQL.Run_Local_SQL("SELECT 1"));
        assertFalse(SQL.Run_Local_SQL("SELECT * FROM no_such_table"));
        assertFalse(SQL.runPreparedSQL("DELETE FROM no_such_table", null, -1));
        SQL.runPreparedSQL("DELETE FROM parameters WHERE par_name = ?", new Object[]{"decimals"}, -1);
        assertEquals("2", SQL.Get_Gespage_Par("decimals", "2"));
        SQL.runPreparedSQL("INSERT INTO parameters VALUES (?, ?)", new Object[]{"decimals", "3"}, -1);
        assertEquals("3", SQL.Get_Gespage_Par("decimals", "2"));
        // Removing the row again lets the next run start from the default.
        SQL.runPreparedSQL("DELETE FROM parameters WHERE par_name = ?", new Object[]{"decimals"}, -1);
        SQL.close_db("test");
        assertFalse(SQL.Run_Local_SQL("SELECT 1"));
        // With conLocal null again, getPar fails on prepareStatement and falls back to "2".
        assertEquals("2", SQL.Get_Gespage_Par("decimals", "2"));
    }
}
