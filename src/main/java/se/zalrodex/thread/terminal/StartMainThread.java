/*
 * Reads the eTerminal settings from the database, fills the shared memory object with them, logs a
 * startup banner and, if the installed license validates, starts the monitoring MainThread with
 * that same shared object. The steps run in a fixed order: the debug flag is loaded first, because
 * the license validator and the logger are set up from it. All remaining settings are stored
 * before MainThread is created, because its constructor reads the debug flag from the shared
 * object. If a PlatformException escapes the settings block, the process exits with status 1.
 */
package se.zalrodex.thread.terminal;

import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.Language;
import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.error.PlatformException;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.legacy.geps.sql.PgSQL;
import se.zalrodex.memory.staticvalue.other.GEPSValues;
import se.zalrodex.operatingsystem.standard.Platform;
import se.zalrodex.terminal.lib.server.eTerminalSharedMem;
import se.zalrodex.terminal.license.validate_license;

/**
 * Start main Thread Process.
 */
class StartMainThread extends Thread {

    /**
     * Both the local and the external connection are opened at the start of run, and one close_db
     * call with the same label is made after startup.
     */
    private final PgSQL SQL = new PgSQL();
    private final Tools tool = new Tools();
    private final OpEnvironment env = new OpEnvironment(true);
    private final String AppName = "GEPS eTerminal Deamon";
    /**
     * Holds every setting read in run and is the only object handed on to MainThread, so its
     * values must be set before that thread is created.
     */
    private final eTerminalSharedMem mem = new eTerminalSharedMem();
    // Check files.
    private final FilesHelper file = new FilesHelper();
    // Get Platform
    private final Platform plat = new Platform();
    // eTerminal license
    private validate_license vlic;
    // Initiate Logger.
    private final Log log = new Log(getClass().getName());

    /**
     * Creates the start thread.
     */
    public StartMainThread() {
        super("eTerminal Main Start Thread");
    }

    /**
     * Main start Process.
     */
    @Override
    public void run() {
        // These are used only for the startup banner; port stays "0" unless multicast is enabled.
        boolean multicast = false;
        String port = "0";
        boolean BadeTerminalLic;
        String temp_folder;

        // Open connection to DB
        this.SQL.getStart_Local(0, 0, "start_terminal-Run");
        this.SQL.getStart_External(0, 0, "start_terminal-Run");

        Language user_lang = new Language();

        // Load debug.
        if (!SQL.Get_GespageExternal_Par("Debug_App", "no").toLowerCase().equals("no")) {
            // Any value other than "no", ignoring case, turns debug on: "NO" leaves it off, while
            // "yes" or "1" turns it on.
            this.mem.setbDebug(true);
        }

        // Getting eTerminal license
        this.vlic = new validate_license(this.mem.isbDebug());

        // Set up logger.
        log.setLogToConcole(this.mem.isbDebug());

        try {
            // Get installation paths
            temp_folder = this.file.testPath(this.SQL.Get_GespageExternal_Par("Mail_TempFolder", this.plat.getPlatform().getTemp_Directory()));
            // If the folder is not ok, we set the temp folder. (We should use the
            // Mail temp folder, if not we set back to default).
            if (temp_folder == null || temp_folder.trim().isEmpty()) {
                // Used when testPath gives null or a blank string for the configured mail temp
                // folder, so the platform default is tested instead.
                temp_folder = this.file.testPath(this.plat.getPlatform().getTemp_Directory());
            }
            this.mem.setsTempFolder(temp_folder);

            // Falls back to "en" when no eterminal_language parameter is found, and the language
            // block below uses that same value.
            this.mem.setDefaultLanguage(this.SQL.Get_Gespage_Par("eterminal_language", "en"));
            // Running language block.
            user_lang.setLanguage(this.mem.getDefaultLanguage());
            this.mem.set$Message_eTerminal_Xerox_Logout(user_lang.Return_Lang("$Message_eTerminal_Xerox_Logout"));
            this.mem.set$Message_eTerminal_Xerox_LogoutOther(user_lang.Return_Lang("$Message_eTerminal_Xerox_LogoutOther"));
            this.mem.set$Message_eTerminal_BadCredit_A(user_lang.Return_Lang("$Message_eTerminal_BadCredit_A"));
            this.mem.set$Message_eTerminal_BadCredit_B(user_lang.Return_Lang("$Message_eTerminal_BadCredit_B"));
            this.mem.set$Message_LogedOut(user_lang.Return_Lang("$Message_LogedOut"));

            // The flag is inverted: use_jba "true" in any case gives false, and any other value,
            // such as "no", gives true.
            this.mem.setUseOldAccounting(!this.SQL.Get_Gespage_Par("use_jba", "true").equalsIgnoreCase("true"));

            // If broadcast is activated, read the broadcast port
            if (SQL.Get_GespageExternal_Par("eterminal_multicast", "no").matches("yes")) {
                // matches("yes") needs the whole string to be exactly "yes", so "Yes" or " yes"
                // leaves multicast off.
                multicast = true;
                port = SQL.Get_GespageExternal_Par("eterminal_multicast_port", "0");
            }

            // Fin error mail, if we have one.
            if (!SQL.Get_GespageExternal_Par("System_ReportErrorMail", "").isEmpty()) {
                // The parameter is read twice, once for the empty test and once to store it; when
                // it is empty, mem keeps whatever value it already had.
                this.mem.setsDeviceErrorMail(SQL.Get_GespageExternal_Par("System_ReportErrorMail", ""));
            }

            // Fin status mail, if we have one.
            if (!SQL.Get_GespageExternal_Par("System_eTerminalStatusMail", "").isEmpty()) {
                this.mem.setSeTerminalErrorMail(SQL.Get_GespageExternal_Par("System_eTerminalStatusMail", ""));
            }

            // Login by self sign.
            this.mem.setSelfTimeOut(SQL.Get_Gespage_Par("eterminal_selfsign_timeout", "60"));

            // If we accept bad cert name.
            if (SQL.Get_Gespage_Par("AcceptBadCert", "false").matches("true")) {
                // The match is exact and case sensitive, unlike the use_jba check above.
                this.mem.setAcceptBadCertName(true);
            }

            // LOG init.
            user_lang = null;
            log.setLogStandardData("### Intit GEPS eTerminal Deamon ###");
            log.setLogStandardData("### Version: 5.0.1 (Finale (build 1701101424) ) ###");
            log.setLogStandardData("### Build Date: " + GEPSValues.GEPS_BUILD);
            log.setLogStandardData("### Driver version: 8.4.1.20211209");
            log.setLogStandardData("### EIP Driver version: drv-3.0.3.1410301258");
            log.setLogStandardData("### CURRENT DATE: " + this.tool.getTime(false));
            log.setLogStandardData("### ERROR MAIL: " + this.mem.getsDeviceErrorMail());
            log.setLogStandardData("### eTerminal STATUS MAIL: " + this.mem.getSeTerminalErrorMail());
            log.setLogStandardData("### eTerminal TEMP FOLDER: " + this.mem.getsTempFolder());
            // The samba printer flag is not set in this method, so the banner shows whatever mem
            // already holds.
            log.setLogStandardData("### Setup samba printers: " + this.mem.isCreateSMBPrinter());
            log.setLogStandardData("### Accept BAD certificate: " + this.mem.isAcceptBadCertName());
            log.setLogStandardData("### Broadcats iPDM: " + multicast);
            log.setLogStandardData("### Broadcats port: " + port);
            log.setLogStandardData("### USE OLD ACCOUNTING FOR XEROX: " + this.mem.isUseOldAccounting());
            log.setLogStandardData("### DEBUG APP: " + this.mem.isbDebug());

            BadeTerminalLic = false;
            // Testing licenses and set.
            if (this.vlic.isInstalledTerminalOK(SQL)) {
                BadeTerminalLic = false;
                // Startking treads.
                log.setLogStandardData("## STARTING thread terminal --->");
                // start returns at once, so this thread goes on to log memory figures and close
                // its connection while monitoring runs in the new thread. When the license check
                // fails, no monitoring thread is started.
                new MainThread(this.mem).start();
            }

            log.setLogStandardData("## USED memory on startup: " + this.env.getHeapSize());
            // The heap readings before and after this call show how much of the startup allocation
            // could be freed.
            System.gc();
            log.setLogStandardData("## USED memory after startup clean: " + this.env.getHeapSize());
            log.setLogStandardData("## Max memory to use: " + this.env.getHeapMaxSize());
            log.setLogStandardData("## Free memory: " + this.env.getHeapFreeSize());

            // This closes the connection used to read the configuration, while MainThread opens
            // its own PgSQL connection.
            this.SQL.close_db("start_terminal-Run");
            log.setLogStandardData("####################################\n");

            if (BadeTerminalLic) {
                log.setLogStandardData("##### Error, BAD eTerminal and OP license and Cloud printing, service must die");
                System.exit(1);
            }
        } catch (PlatformException ex) {
            log.setLogStandardData("Platform not supported: " + ex);
            log.setLogStandardData("STOP SERVICE");
            // Exit status 1 stops the whole JVM.
            System.exit(1);
        }
    }
}
