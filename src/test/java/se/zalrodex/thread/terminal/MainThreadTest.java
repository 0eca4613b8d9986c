/*
 * Runs the daemon end to end on the live Gespage database. startMonitoring seeds terminals, users,
 * billing codes, old transactions and logins, starts the MFP agents and the CocadServer, then
 * starts one MainThread. Every test shares that daemon and works on its own terminal. Each only
 * polls the database with waitFor, or the thread list with waitForEnd, until the daemon's effect
 * shows.
 */
package se.zalrodex.thread.terminal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import se.zalrodex.stub.CocadServer;
import se.zalrodex.stub.MfpAgent;
import se.zalrodex.terminal.lib.server.eTerminalSharedMem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static se.zalrodex.thread.terminal.GespageDb.get;
import static se.zalrodex.thread.terminal.GespageDb.run;
import static se.zalrodex.thread.terminal.GespageDb.waitFor;

/**
 * Terminal sessions end to end: MainThread started behind the license, with the
 * COCAD and MFP stand-ins. Terminal N (user N) has its MFP at 127.0.0.1N; the MFPs
 * of terminals 3 and 4 don't answer, the one of terminal 11 counts no copies yet.
 */
class MainThreadTest {

    /**
     * Terminal 1's counters file, the only one setCounters rewrites; the other terminals' counts
     * stay as first written.
     */
    private static Path counters;
    private static String sRestarted;
    private static String sFinished;
    private static String sTooOld;
    private static String sLoginBadDevice;
    private static long lStart;

    @BeforeAll
    static void startMonitoring() throws Exception {
        // Emptying the tables lets the accounting sums and dev_oid checks see only this run;
        // deleting before inserting keeps the parameter to one row.
        run("TRUNCATE transactions, geps_tmp_tran, doc_devices, cartadis_devices, users, billing_codes, accounting",
                "DELETE FROM external_parameters WHERE par_name = 'skip_eterminal_ping'",
                "INSERT INTO external_parameters VALUES ('skip_eterminal_ping', 'no')",
                "INSERT INTO billing_codes (billing_id) VALUES ('P1'), ('P2')");
        for (int i : new int[]{1, 2, 3, 4, 5, 11}) {
            run("INSERT INTO cartadis_devices (oid, dev, java_applet, manage_print) VALUES (" + i + ", 'ET" + i + "', 'xerox', " + (i == 1) + ")",
                    "INSERT INTO doc_devices (cartadis_oid, doc_dev_ip, doc_dev_id) VALUES (" + i + ", '127.0.0.1" + i + "', 'MFP" + i + "')",
                    "INSERT INTO users (oid, user_id, credit, create_billing) VALUES (" + i + ", 'user" + i + "', 10, " + (i == 5 ? 0 : -1) + ")");
        }
        // Terminals 3 and 4 get no agent here; the others each get their own counters file, so
        // changing terminal 1's leaves the rest alone.
        for (int i : new int[]{1, 2, 5, 11}) {
            Path file = Files.createTempFile("mfp" + i, ".properties");
            String sCounters = Files.readString(Paths.get("stubs/mfp-counters.properties"));
            // Terminal 11's copy has 11.20.1 at 0 instead of 1000, the zero copy counter that
            // zeroCopyCounterIsAcceptedByDefault relies on.
            Files.writeString(file, i == 11 ? sCounters.replace("11.20.1=1000", "11.20.1=0") : sCounters);
            MfpAgent.start("127.0.0.1" + i, file.toString());
            counters = i == 1 ? file : counters;
        }
        CocadServer.main(new String[]{"stubs/cocad-prices.json"});
        // Before the start: an interrupted ('15') and a finished transaction, one open 25 hours ago.
        sRestarted = get("INSERT INTO transactions (dev_oid, user_oid, transac_status, copy, printed) VALUES (2, 2, '15', 1000, 2000) RETURNING oid");
        sFinished = get("INSERT INTO transactions (dev_oid, user_oid, transac_status) VALUES (6, 1, '20') RETURNING oid");
        sTooOld = get("INSERT INTO transactions (dev_oid, user_oid, transac_status, start_date, copy, printed) "
                + "VALUES (3, 3, '10', now() - interval '25 hours', 1000, 2000) RETURNING oid");
        // Logins, as the Gespage server records them.
        // Terminals 1 and 11 in the same poll: each is monitored apart.
        run("INSERT INTO geps_tmp_tran (dev_oid, user_oid) VALUES (1, 1), (11, 11), (5, 5)");
        // Its oid is kept because the bad-counters accounting comment is expected to start with
        // it.
        sLoginBadDevice = get("INSERT INTO geps_tmp_tran (dev_oid, user_oid) VALUES (4, 4) RETURNING oid");
        eTerminalSharedMem mem = new eTerminalSharedMem();
        mem.setbDebug(true);
        lStart = System.currentTimeMillis();
        new MainThread(mem).start();
    }

    @Test
    void loginIsBilledAndLogoutEndsTheCopySession() throws Exception {
        String sOid = waitFor("SELECT oid FROM transactions WHERE dev_oid = 1 AND transac_status = '15' AND copy = 1000 AND printed = 2000", 30);
        // Let the start counters be read, then make 3 black-and-white A4 copies.
        Thread.sleep(3000);
        // Each pair raises a value by 3: 11.20.1 from 1000 to 1003 and 11.20.3 from 700 to 703.
        setCounters("11.20.1=1000", "11.20.1=1003", "11.20.3=700", "11.20.3=703");
        // Credit starts at 10, so 9.70 means the three pages cost 0.30 in all, 0.10 each.
        waitFor("SELECT credit FROM users WHERE oid = 1 AND credit = 9.70", 60);
        assertEquals("3 0 0.3", get("SELECT sum(pages_bw) || ' ' || sum(pages_color) || ' ' || sum(price) FROM accounting WHERE user_id = 'user1'"));
        // 2 black-and-white A3 prints.
        setCounters("1.20.1=2000", "1.20.1=2002", "1.20.44=0", "1.20.44=2");
        // 9.70 minus 9.30 is 0.40, so each of the 2 A3 prints cost 0.20.
        waitFor("SELECT credit FROM users WHERE oid = 1 AND credit = 9.30", 60);
        // The pages went in a new copy session: log out of it.
        String sLast = waitFor("SELECT oid FROM transactions WHERE dev_oid = 1 AND transac_status = '15' AND oid > " + sOid, 10);
        run("UPDATE transactions SET transac_status = '20' WHERE oid = " + sLast);
        // Terminal 1's thread must end, and neither an open row nor the logged-out one may remain.
        waitForEnd(1);
        assertNull(get("SELECT oid FROM transactions WHERE dev_oid = 1 AND (transac_status IN ('10', '15') OR oid = " + sLast + ")"));
    }

    @Test
    void startResetsInterruptedTransactionsAndRemovesFinishedOnes() throws Exception {
        // A higher oid means a fresh transaction replaced the interrupted one; device 6 of the
        // finished one has no cartadis_devices row.
        waitFor("SELECT oid FROM transactions WHERE dev_oid = 2 AND transac_status = '15' AND oid > " + sRestarted, 30);
        assertNull(get("SELECT oid FROM transactions WHERE oid IN (" + sRestarted + ", " + sFinished + ")"));
    }

    @Test
    void transactionsThatCantBeTrustedAreClosedAsBad() throws Exception {
        // Restarted but 25 hours old: closed, not monitored.
        waitFor("SELECT oid FROM accounting WHERE printer = 'MFP3' AND comments LIKE 'BAD COUNTERS FOR: %'", 30);
        waitForEnd(3);
        assertNull(get("SELECT oid FROM transactions WHERE dev_oid = 3 AND (transac_status IN ('10', '15') OR oid = " + sTooOld + ")"));
        // A login on a device that does not answer.
        waitFor("SELECT oid FROM accounting WHERE comments LIKE 'BAD COUNTERS FOR: " + sLoginBadDevice + ":%'", 30);
        waitForEnd(4);
        assertNull(get("SELECT oid FROM transactions WHERE dev_oid = 4 AND transac_status IN ('10', '15')"));
    }

    @Test
    void billingCodeChangeReopensTheCopySession() throws Exception {
        String sOid = waitFor("SELECT oid FROM transactions WHERE dev_oid = 5 AND transac_status = '15' AND copy = 1000", 30);
        // Giving the monitored transaction billing code P1 must make the daemon open a new session
        // row under P1 and mark the old one 20.
        run("UPDATE transactions SET billing_oid = (SELECT oid FROM billing_codes WHERE billing_id = 'P1') WHERE oid = " + sOid);
        waitFor("SELECT t.oid FROM transactions t JOIN billing_codes b ON b.oid = t.billing_oid WHERE t.dev_oid = 5 "
                + "AND t.transac_status = '15' AND b.billing_id = 'P1' AND t.oid > " + sOid, 60);
        assertEquals("20", get("SELECT transac_status FROM transactions WHERE oid = " + sOid));
    }

    @Test
    void zeroCopyCounterIsAcceptedByDefault() throws Exception {
        // The device is tested 15 times, 5 s apart, then monitored.
        Thread.sleep(Math.max(0, lStart + 100000 - System.currentTimeMillis()));
        assertEquals("15", get("SELECT transac_status FROM transactions WHERE dev_oid = 11"));
    }

    /**
     * Raises the counters of terminal 1's MFP: each old value to the new one after it.
     */
    private static void setCounters(String... values) throws Exception {
        String sCounters = Files.readString(counters);
        for (int i = 0; i < values.length; i += 2) {
            sCounters = sCounters.replace(values[i], values[i + 1]);
        }
        Path file = Files.createTempFile("mfp1", ".properties");
        Files.writeString(file, sCounters);
        // Writing a temporary file in the same default folder and moving it atomically means the
        // agent reads either the old counters or all the new ones, never half.
        Files.move(file, counters, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Waits until no thread monitors the terminal.
     */
    private static void waitForEnd(int iTerminal) throws Exception {
        for (int i = 0; i < 60 && isMonitored(iTerminal); i++) {
            Thread.sleep(500);
        }
        assertFalse(isMonitored(iTerminal), "Terminal " + iTerminal + " is still monitored");
    }

    private static boolean isMonitored(int iTerminal) {
        // The dash after the number keeps terminal 1 from matching terminal 11's threads: "11-
        // SUB..." does not start with "1- SUB".
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().startsWith(iTerminal + "- SUB Monitor Thread -"));
    }
}
