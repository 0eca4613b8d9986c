/*
 * Runs StartMainThread twice against parameters written to the external_parameters table and
 * checks the banner it prints to System.out. The first run uses debug on, a real temp folder and
 * broadcast on; the second uses debug off, an empty folder and broadcast off. Each run must log a
 * refused licence and leave no extra "Main eTerminal Thread" alive.
 */
package se.zalrodex.thread.terminal;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static se.zalrodex.thread.terminal.GespageDb.run;

class StartMainThreadTest {

    @Test
    void bannerShowsDatabaseSettingsAndRefusedLicenseStartsNoMonitoring() throws Exception {
        String sFolder = Files.createTempDirectory("eterminal").toString();
        String sLog = start("yes", sFolder, "yes");
        assertTrue(sLog.contains("### ERROR MAIL: errors@gespage.test\n"), sLog);
        assertTrue(sLog.contains("### eTerminal TEMP FOLDER: " + sFolder + "\n"), sLog);
        assertTrue(sLog.contains("### Broadcats iPDM: true\n"), sLog);
        assertTrue(sLog.contains("### Broadcats port: 4545\n"), sLog);
        assertTrue(sLog.contains("### DEBUG APP: true\n"), sLog);
        assertTrue(sLog.contains("### Accept BAD certificate: false\n"), sLog);
        assertTrue(sLog.contains("license REFUSED"), sLog);

        // An empty temp folder is expected to print the JVM's java.io.tmpdir. With multicast "no"
        // the port prints 0, even though the port row still holds 4545.
        sLog = start("no", "", "no");
        assertTrue(sLog.contains("### eTerminal TEMP FOLDER: " + System.getProperty("java.io.tmpdir") + "\n"), sLog);
        assertTrue(sLog.contains("### Broadcats port: 0\n"), sLog);
        assertTrue(sLog.contains("### DEBUG APP: false\n"), sLog);
    }

    /**
     * Runs the start with these parameters in the database.
     *
     * @return what it logged.
     */
    private String start(String sDebug, String sTempFolder, String sMulticast) throws Exception {
        // The delete runs first so each of the five parameters has exactly one row for this run
        // and none is left over from the previous call.
        run("DELETE FROM external_parameters WHERE par_name IN ('Debug_App', 'Mail_TempFolder', 'System_ReportErrorMail', "
                + "'eterminal_multicast', 'eterminal_multicast_port')",
                "INSERT INTO external_parameters VALUES ('Debug_App', '" + sDebug + "'), ('Mail_TempFolder', '" + sTempFolder + "'), "
                + "('System_ReportErrorMail', 'errors@gespage.test'), ('eterminal_multicast', '" + sMulticast + "'), "
                + "('eterminal_multicast_port', '4545')");
        // Counted before the start so that the check at the end compares against threads already
        // running, not against zero.
        long lMonitors = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Main eTerminal Thread")).count();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // Autoflush makes each println reach the buffer before it is read after join.
        System.setOut(new PrintStream(out, true));
        try {
            StartMainThread start = new StartMainThread();
            start.start();
            start.join();
        } finally {
            // Restored in finally so a failing start does not leave later tests writing into this
            // buffer.
            System.setOut(console);
        }
        // An unchanged count shows the refused licence started no lasting monitoring thread.
        assertEquals(lMonitors, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("Main eTerminal Thread")).count());
        return out.toString();
    }
}
