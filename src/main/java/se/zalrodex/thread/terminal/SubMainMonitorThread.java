/*
 * Runs one background thread per terminal transaction that reads a device's page counters, prices
 * the pages added since the last reading and reports them through ProcessAndLog, while keeping a
 * row in the transactions table in step. run drives the whole life: getInitValue loads the device,
 * user and settings and decides which monitor of the terminal survives, setStartCounters and
 * getStartCounters fix the baselines, the main loop calls getTotalCounters, Calculate_Counters and
 * Logg_Activity every 20 passes, and closeTransaction or closeBadTransaction finish. The Start_*
 * and DB* fields are the baselines each round is measured against and are moved forward after
 * every logged round, while the TotalCounted* fields add up what was reported. OID is not fixed:
 * each new copy session switches it to the transaction row that session created.
 */
package se.zalrodex.thread.terminal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import se.zalrodex.driver.sql.DB;
import se.zalrodex.helper.Language;
import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.eterminal.drivers.MainDriver;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.legacy.geps.sql.PgSQL;
import se.zalrodex.legacy.memory.sql.projects;
import se.zalrodex.memory.eterminal.TerminalPriceList;
import se.zalrodex.memory.staticvalue.eterminal.DocumentType;
import se.zalrodex.terminal.lib.server.eTerminalSharedMem;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.CopySession;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.Counter;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.RetCode;
import se.zalrodex.xerox.jba.ProcessAndLog;

/**
 * Monitors the device counters of one terminal transaction and reports the
 * counted pages to the COCAD copy session.
 */
class SubMainMonitorThread extends Thread {

    //private variabels
    private boolean bNewThread = true;
    /**
     * Id of the monitored transaction row; openCopySession and restartCocadCopyTransaction replace
     * it with the row a new session created, so all later SQL statements, driver calls and log
     * lines use the new id.
     */
    private String OID = "";
    /**
     * Device id read from the device table in getInitValue and passed to startCopySession when a
     * copy session is (re)started.
     */
    private String terminalDevID = "";
    private String sPrinterIP = "";
    /**
     * Driver type read in getInitValue; it selects the MainDriver that reads counters once the
     * init checks have passed.
     */
    private String sTerminalType = "";
    private String sTerminalOID = "";
    private String sUserOID = "";
    private String sDepOID = "";
    private String sUserName = "";
    private String sFullName = "";
    private String StartDateTime = "";
    private String sDepartment = "";
    private String sPrinterName = "";
    private String sPrinterDescription = "";
    private String sDepartmentName = "";
    /**
     * Set in getInitValue when the user's create_billing value is 0 or more; enables the standard
     * project and the per-round billing code lookup in getProjectName.
     */
    private boolean bProjectHandling = false;
    private boolean bUseProject = false;
    private String sProjectName = "";
    /**
     * Project name of the previous round; Logg_Activity compares it with sProjectName to decide
     * whether the copy session must be reopened.
     */
    private String lastUsedProjectName = "";
    private PgSQL SQL;
    /**
     * Counter driver; run first builds a placeholder of type "fake" for the init checks and
     * replaces it with the configured driver afterwards.
     */
    private MainDriver terminal_status;
    private boolean bTerminalActive = true;
    /**
     * Number of device reads in a row that found no activity or an offline printer; at 15 the main
     * loop checks the printer and may close.
     */
    private int iInactiveCount = 0;
    /**
     * Passes of the main loop since the last device read; the device is read when it reaches 20,
     * the transaction row on every pass.
     */
    private int iLogCount = 0;
    /**
     * Times the printer was still offline when iInactiveCount reached 15; at 8 the next such check
     * closes the transaction anyway.
     */
    private int iInactiveErrorCount = 0;
    //Counters from the device
    private float DBScan = 0;
    private float DBCopy = 0;
    private float DBFax = 0;
    private float DBPrint = 0;
    /**
     * Per-colour readings of the current round; setCountersToZero puts them back to 0 after each
     * logged round.
     */
    private float ScanColor = 0;
    private float CopyColor = 0;
    private float CopyColorA3 = 0;
    private float PrintColor = 0;
    private float PrintColorA3 = 0;
    private float FaxColor = 0;
    private float ScanBW = 0;
    private float CopyBW = 0;
    private float CopyBWA3 = 0;
    private float PrintBW = 0;
    private float PrintBWA3 = 0;
    private float FaxBW = 0;
    /**
     * Prices per page, taken from ProcessAndLog by setPriceList after the copy session has been
     * started; every price in Logg_Activity comes from here.
     */
    private TerminalPriceList pList;
    /**
     * Total counters read in the current round by getTotalCounters; 0 after setCountersToZero, so
     * a failed read leaves them below the DB* values and no activity is seen.
     */
    private float ScanTotal = 0;
    private float CopyTotal = 0;
    private float PrintTotal = 0;
    private float FaxTotal = 0;
    /**
     * Functions to log in this round, decided by Calculate_Counters and cleared by
     * setCountersToZero.
     */
    private boolean bActiveScan = false;
    private boolean bActiveFax = false;
    private boolean bActiveCopy = false;
    private boolean bActivePrint = false;
    /**
     * Cost of the current round, summed per function in Logg_Activity and rounded to a whole
     * number before it is reported.
     */
    private float Total_Cost = 0;
    /**
     * Per-colour baselines; each round bills the reading minus the baseline and then moves the
     * baseline up to the reading, so no page is billed twice.
     */
    private float Start_ScanColor = 0;
    private float Start_ScanBW = 0;
    private float Start_FaxColor = 0;
    private float Start_FaxBW = 0;
    private float Start_CopyColor = 0;
    private float Start_CopyBW = 0;
    private float Start_CopyColorA3 = 0;
    private float Start_CopyBWA3 = 0;
    private float Start_PrintColor = 0;
    private float Start_PrintBW = 0;
    private float Start_PrintColorA3 = 0;
    private float Start_PrintBWA3 = 0;
    /**
     * Enabled functions from the device configuration; counters of a function that is not enabled
     * are never read and its baselines stay 0.
     */
    private boolean activate_copy = false;
    private boolean activate_scan = false;
    private boolean activate_fax = false;
    private boolean activate_print = false;
    private boolean activate_level = false;
    private OpEnvironment env = new OpEnvironment(false);
    private Tools tool = new Tools();
    private Language user_lang = new Language();
    private boolean bDebug = false;
    private boolean failToConnectToPrinter = false;
    private int countfaildConnect = 0;
    /**
     * A value of "25" makes the main loop end on the first pass that reaches the status check,
     * independent of the row's own status.
     */
    private String trnFailSafeStatus = "";
    private String PartOfTransaction = "";
    private eTerminalSharedMem mem;
    /**
     * Counter entries of the next report; rebuilt from empty before each report.
     */
    private List<Counter> cntStatusList = new ArrayList<>();
    /**
     * Created at the start of run; holds the copy session, the user data and the price list used
     * by the rest of the class.
     */
    private ProcessAndLog p = null;
    /**
     * Pages reported over the whole life of the thread; setDeleteTransaction sends them in one
     * final report. Print pages are added to the copy totals in Logg_Activity.
     */
    private float TotalCountedScanColor = 0;
    private float TotalCountedCopyColor = 0;
    private float TotalCountedCopyColorA3 = 0;
    private float TotalCountedPrintColor = 0;
    private float TotalCountedPrintColorA3 = 0;
    private float TotalCountedFaxColor = 0;
    private float TotalCountedScanBW = 0;
    private float TotalCountedCopyBW = 0;
    private float TotalCountedCopyBWA3 = 0;
    private float TotalCountedPrintBW = 0;
    private float TotalCountedPrintBWA3 = 0;
    private float TotalCountedFaxBW = 0;
    /**
     * Set from the accept_zero_counter parameter; when true, start counters that stay zero end the
     * transaction instead of being accepted.
     */
    private boolean stopOnZeroCounter = false;
    private final Log log = new Log(this.getClass().getName());
    /**
     * Number of decimals from the decimals parameter, used only when formatting costs for the log.
     */
    private String CURRENCY_DECIMAL = "2";
    /**
     * Part of every monitor's thread name; listThreads finds other monitors of the same terminal
     * by the prefix sTerminalOID + THREAD_NAME.
     */
    private static final String THREAD_NAME = "- SUB Monitor Thread -";
    /**
     * Set by listThreads; ends the waiting loop in getThreads once no competing monitor is left or
     * this one has been chosen to stop.
     */
    private boolean myOnlyThread = false;
    /**
     * Written by other monitors through setThreadStatus from their listThreads; getInitValue, run
     * and the main loop read it to decide whether to stop.
     */
    private int threadStatus = ThreadStatus.STATUS_WAITING; //0 = init, 1= get counters, -1 = end, 2 = closing transaction
    /**
     * Creation time of this monitor; other monitors compare it with their own to decide which one
     * is stopped.
     */
    private Date startTime = new Date();
    /**
     * Test mode: when true Calculate_Counters always marks copy as active and Logg_Activity
     * overwrites the copy totals with fixed values.
     */
    private boolean fakeCounterTest = false;
    /**
     * Replaced by the skip_eterminal_ping parameter in getInitValue; when true run skips the ping
     * test at start, and the value is also passed to isPrinterOK in the main loop.
     */
    private boolean skipInitPingTest = true;

    /**
     * Names the thread sTerminalOID + THREAD_NAME + OID so listThreads can find it. A start_value
     * of -1 marks a new transaction; any other value clears bNewThread, so getInitValue reloads
     * the saved totals and start date and setStartCounters does not read the device. No database
     * or device work happens here; it all starts in run.
     */
    public SubMainMonitorThread(String OID, float start_value, boolean debug, String trnFailSafeStatus, String sTerminalOID, String sUserOID, eTerminalSharedMem mem) {
        super(sTerminalOID + THREAD_NAME + OID);
        this.OID = OID;
        if (start_value != -1) {
            bNewThread = false;
        }
        bDebug = debug;
        this.sTerminalOID = sTerminalOID;
        this.sUserOID = sUserOID;
        this.trnFailSafeStatus = tool.checkDataForNull(trnFailSafeStatus, "", true);
        this.mem = mem;
    }

    /**
     * Ends in closeBadTransaction when getInitValue or the first checks fail, otherwise in
     * closeTransaction once the monitoring part is over, and closes the SQL handles last in both
     * cases.
     */
    @Override
    public void run() {
        log.setLogToConcole(bDebug);
        p = new ProcessAndLog(null, bDebug);
        boolean initCheckOK = true;
        // Starts the local and user SQL handles queried by the helper methods; the user one is
        // stopped before the main loop and close_db ends them at the end of run.
        SQL = new PgSQL();
        SQL.getStart_Local(0, 0, "thread_terminal-Run");
        SQL.getStart_User(0, 0, "thread_terminal-Run");
        log.setLogDebugData(OID + " DEBUGING THREAD " + OID);
        if (bNewThread) {
            log.setLogDebugData(OID + " NEW TRANSACTION");
        } else {
            log.setLogDebugData(OID + " OLD TRANSACTION RESTARTED");
        }

        // getInitValue must come first: it fills sPrinterIP, sTerminalType, the user name and the
        // enable flags that the driver and the checks below use.
        if (getInitValue() == true) {
            try {
                // The placeholder driver of type "fake" keeps terminal_status non-null for the
                // ping test and for restartCocadCopyTransaction, which calls setOID on it; the
                // real driver built below receives the OID current at that time.
                terminal_status = new MainDriver("fake", sPrinterIP, bDebug, OID, "", "", sUserName, sPrinterName, sPrinterDescription);
                // Only restarted transactions can be too old; setDeleteTransaction then ends the
                // copy session with the totals counted so far, which are still zero here.
                if (isTransactionToOld(StartDateTime) == true) {
                    bTerminalActive = false;
                    setDeleteTransaction();
                    log.setLogStandardErrorData(OID + " ### Transaction was to old to restart ###");
                    initCheckOK = false;
                } else if (skipInitPingTest == false && terminal_status.isPrinterOK(true, false) == false) {
                    initCheckOK = false;            //cancel transaction if devic is no longer at this ip
                    bTerminalActive = false;
                    log.setLogStandardErrorData(OID + " ### Transaction ping answer on device " + sPrinterIP + " is not possible, Close transaction ###");
                } else if (skipInitPingTest) {
                    log.setLogStandardErrorData(OID + " ### SKIP TEST WITH PING ON DEVICE " + sPrinterIP + " ###");
                    // restartCocadCopyTransaction deletes the current row, starts a new copy
                    // session and switches OID; it returns false after five failed attempts, which
                    // ends in closeBadTransaction.
                    initCheckOK = restartCocadCopyTransaction(false);
                } else {
                    log.setLogStandardErrorData(OID + " ### TEST WITH PING ON DEVICE " + sPrinterIP + " ###");
                    initCheckOK = restartCocadCopyTransaction(false);
                }
            } catch (Exception e) {
                // Any exception from the driver or the checks counts as a failed start.
                initCheckOK = false;
                bTerminalActive = false;
                log.setLogStandardErrorData(OID + " ### Transaction cant start internal exeption ###");
            }
            if (initCheckOK == true) {

                log.setLogDebugData(OID + " ### SNMP Monitor Driver to load:" + sTerminalType);
                log.setLogDebugData(OID + " ### ACCEPT ZERO COUNTER: " + !stopOnZeroCounter);
                // Configured driver replaces the placeholder; it is built only after the copy
                // session exists, so it gets the switched OID.
                terminal_status = new MainDriver(sTerminalType, sPrinterIP, bDebug, OID, "", "", sUserName, sPrinterName, sPrinterDescription);
                log.setLogDebugData(OID + " ### Printer Name" + terminal_status.getPrinterName());
                log.setLogDebugData(OID + " ### Printer Model" + terminal_status.getPrinterModel());
                log.setLogDebugData(OID + " ### Printer Serial Number" + terminal_status.getPrinterSerialNumber());
                log.setLogDebugData(OID + " ### DRIVER " + terminal_status.getDriverName());
                //Set initial counter
                log.setLogDebugData(OID + " ### Memory in use: " + env.getHeapSize());

                //Try running setStartCounters() and test for new counters
                int iCountTry = 0;
                // setStartCounters reads the device only for new transactions and returns true at
                // once for restarted ones. Each failure waits 5 s; with the first call and ten
                // retries that is eleven reads and about 55 s before closeBadTransaction is
                // called, which clears bTerminalActive and reports the totals.
                while (setStartCounters() != true) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException ex) {
                    }
                    if (iCountTry >= 10) {
                        log.setLogStandardErrorData(OID + " CLOSE DOUBTFUL TRANSACTION after 10 tries to avoid bad accounting");
                        //Will "close" and log the current transaction to not trust any numbers
                        closeBadTransaction();
                        initCheckOK = false;
                        break;
                    }
                    iCountTry++;
                }
                // A zero copy or print start total can be a bad reading, for example right after
                // the device started, so the totals are read again every 5 s.
                if (DBCopy == 0 || DBPrint == 0) {
                    iCountTry = 0;
                    while (true) { //while loops until we have started the device or no values can be found
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ex) {
                        }
                        // A restarted transaction with zero totals is turned into a new one so
                        // that setStartCounters reads fresh totals from the device instead of
                        // keeping the saved ones.
                        if (bNewThread == true) {
                            log.setLogStandardErrorData(OID + " START COUNTERS IS ZERO, THIS CAN BE BAD READING WE TEST AGAIN " + iCountTry);
                        } else {
                            log.setLogStandardErrorData(OID + " OLD TRANSACTIONS COUNTERS ARE ZERO, THIS CAN BE WRONG, WE SET TRANSACTIONS AS NEW " + iCountTry);
                            this.bNewThread = true; //if this happens we can have a non reset thread we run as NEW
                        }
                        boolean counterok = setStartCounters();
                        // Only the copy total is checked here, so a non-zero copy total ends the
                        // loop even when the print total is still 0.
                        if (counterok == true && DBCopy > 0) {
                            //might be an old thread and we set it as old just after reboot so we need to test if there are now copy counters
                            log.setLogStandardErrorData(OID + " START COUNTERS WAS NOT ZERO" + iCountTry);
                            break;
                        } else if (counterok == false) {
                            // A bad reading from the driver ends the transaction at once, without
                            // further retries.
                            log.setLogStandardErrorData(OID + " CLOSE DOUBTFUL TRANSACTION to avoid bad accounting " + iCountTry);
                            //Will "close" and log the current transaction to not trust any numbers
                            closeBadTransaction();
                            initCheckOK = false;
                            bTerminalActive = false;
                            break;
                        } else if ((iCountTry >= 15 && stopOnZeroCounter == false)) {
                            log.setLogStandardErrorData(OID + " WE HAVE ZERO COUNTER AFTER 10 TESTS, WE ACCEPT AND START LOGGING" + iCountTry);
                            bTerminalActive = true;
                            break;
                        } else if (iCountTry >= 15 && stopOnZeroCounter == true) {
                            log.setLogStandardErrorData(OID + " WE HAVE ZERO COUNTER AFTER 15 TESTS, WE CLOSE BAD TRANSACTION" + iCountTry);
                            bTerminalActive = false;
                            break;
                        }
                        iCountTry++;
                    }
                }
                //if everything OK, start to log activity
                if (bTerminalActive) {
                    // The driver gets the enable flags; the A3 flags follow the A4 flags of copy
                    // and print.
                    terminal_status.setCopy(activate_copy); //show if copy is active right now
                    terminal_status.setCopyA3(activate_copy); //show if copy is active right now
                    terminal_status.setFax(activate_fax); //show if fax is active right now
                    terminal_status.setScan(activate_scan); //show if scan is active right now
                    terminal_status.setPrint(activate_print); //show if print is active right now
                    terminal_status.setPrintA3(activate_print); //show if print is active right now

                    // Per-colour baselines are read after the totals, so both describe the device
                    // at the same point before any page of this transaction is billed.
                    getStartCounters();

                    // A newer monitor for the same terminal may have set FORCE_STOP through
                    // setThreadStatus during the waits above; this monitor then stops without
                    // monitoring.
                    if (threadStatus == ThreadStatus.STATUS_RUNNING) {
                        String sData_User = OID + " Username: " + p.getAuth().getAu().getUser_id() + "\n";
                        sData_User = sData_User + OID + " Balance: " + p.getAuth().getAu().getUser_credit() + "\n";
                        sData_User = sData_User + OID + " Last project: " + p.getAuth().getAu().getAcc_last() + "\n";
                        sData_User = sData_User + OID + " Project handling: " + bProjectHandling + "\n";

                        log.setLogDebugData(sData_User);
                        // The price list must be loaded before the first Logg_Activity, which
                        // reads every price from pList.
                        setPriceList();
                    } else {
                        log.setLogStandardErrorData(OID + ": We are set to be closed by a newer thread, do not start monitoring");
                        bTerminalActive = false;
                    }
                    SQL.setStopUsers("thread_terminal-Run");
                    // Each pass waits 1.5 s, so a device read every 20 passes comes roughly every
                    // 30 s plus query time.
                    while (bTerminalActive) { // Main loop
                        try {
                            if (iLogCount >= 20) { //read the device counters every 20th round, the DB is checked every round
                                // isPrinterOK refreshes the online state that isPrinterOnLine
                                // returns.
                                terminal_status.isPrinterOK(false, skipInitPingTest);
                                if (terminal_status.isPrinterOnLine() == true) {
                                    // When the totals cannot be read the round is skipped without
                                    // counting it as inactive.
                                    if (getTotalCounters()) {
                                        Calculate_Counters();
                                        Logg_Activity();
                                    } else {
                                        log.setLogStandardErrorData(OID + " ## CANT READ COUNTERS SKIP ACTIVETY LOGGING");
                                    }
                                } else { //Printre is not responding
                                    // An offline printer counts toward the same inactivity limit
                                    // as a round without new pages.
                                    iInactiveCount++;
                                    log.setLogStandardErrorData(OID + " ## PRINTER IS OFFLINE");
                                }
                                iLogCount = 0;
                            }
                            //Get status on transactions
                            SQL.Run_Local_SQL("SELECT * FROM transactions where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID);
                            try {
                                SQL.getRs_local().next();
                                // Trace for a printer that stays offline: each time iInactiveCount
                                // reaches 15 the counter is reset and iInactiveErrorCount rises,
                                // from 0 up to 8; the ninth time the limit is reached the loop
                                // ends even though the printer is offline. If it is online the
                                // loop ends at once.
                                if (iInactiveCount >= 15) {
                                    //After 15 inactive checks we stop if the printer is online
                                    log.setLogDebugData(OID + " INACTIVETY! PRINTER IS ONLINE: " + terminal_status.isPrinterOnLine());
                                    terminal_status.isPrinterOK(false, skipInitPingTest);
                                    if (terminal_status.isPrinterOnLine() == true || iInactiveErrorCount >= 8) {
                                        //printer is back or has had errors too many times, time to close
                                        log.setLogDebugData(OID + " INACTIVETY! PRINTER Start close transaction");
                                        break;
                                    } else {
                                        //printer still has error if we still have error on printer, reset counter and do not do anything
                                        iInactiveCount = 0;
                                        iInactiveErrorCount++;
                                        log.setLogStandardErrorData(OID + " ## MFP STILL HAS ERROR; DONT CLOSE TRANSACTION, COUNT: " + iInactiveErrorCount);
                                    }
                                } else {
                                    // A row status of "20" (checkDataForNull is given "20" as
                                    // default) or a fail-safe status of "25" ends the loop and
                                    // leads to closeTransaction.
                                    if (tool.checkDataForNull(SQL.getRs_local().getString("transac_status"), "20", true).equals("20")
                                            || trnFailSafeStatus.equals("25")) {//Norml case is 20
                                        if (trnFailSafeStatus.equals("25")) {
                                            log.setLogDebugData(OID + " ## CLOSING UNCLOSED SESSION");
                                        }
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                // When the row cannot be read and a newer monitor has asked this
                                // one to stop, monitoring ends.
                                if (threadStatus == ThreadStatus.STATUS_FORCE_STOP) {
                                    log.setLogStandardErrorData(OID + " ## CANT READ DB TRANSACTION, WE ARE SET TO BE CLOSED.");
                                    bTerminalActive = false;
                                    break;
                                } else {
                                    // Otherwise a new copy session and row are created and OID
                                    // switches to them, so the next pass reads that row.
                                    log.setLogData(OID + " ## CANT READ DB TRANSACTION, RESTART COCAD AUTH.", e);
                                    restartCocadCopyTransaction(false);
                                }
                            }
                            iLogCount++;
                        } catch (Exception ex) {
                            log.setLogData(OID + " ERROR see stacTrac CLOSE TRANSACTION THREAD: ", ex);
                            bTerminalActive = false;
                            break;
                        }
                        // The accounting and user SQL handles are released on every pass.
                        SQL.setStopAccounting("thread_terminal-Run");
                        SQL.setStopUsers("thread_terminal-Run");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) {
                            log.setLogData(OID + " ERROR see stacTrac: ", ex);
                        }
                    }
                    log.setLogDebugData(OID + " Thread loop has now ended");
                }
                // Runs whenever the first checks passed, whether the loop ended normally, by
                // exception, or monitoring never started; it logs a last round and deletes the
                // row.
                closeTransaction();
            } else { //close transaction if it fails by initFailed
                closeBadTransaction();
            }
        } else { //close transaction if it fails by initFailed
            closeBadTransaction();
        }
        // Closes the SQL handles and drops the driver on every path out of run.
        SQL.close_db("thread_terminal-Run");
        terminal_status = null;
        log.setLogDebugData(OID + " THREAD END: " + OID);
        log.setLogDebugData("###########################################");
    }

    /**
     * Zeroes the counters in the row and writes an accounting entry with no pages, whose comment
     * becomes "BAD COUNTERS FOR: " followed by OID, ":" and OID again, since LogToAccounting
     * appends ":" + OID. setDeleteTransaction then reports the totals counted so far and ends the
     * copy session. An exception skips all remaining steps without any log.
     */
    private void closeBadTransaction() {
        try {
            SQL.runPreparedSQL("update transactions set copy = 0,  fax=0,  scan=0,  printed= 0  where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
            PartOfTransaction = "BAD COUNTERS FOR: ";
            LogToAccounting(0, 0, 0, false, "C", "A4", PartOfTransaction + OID);
            setDeleteTransaction();
            bTerminalActive = false;
        } catch (Exception e) {
        }
    }

    /**
     * Reports the TotalCounted* totals as eight entries, colour then black and white for scan, A4,
     * A3 and fax, with a cost of 0 and ends the copy session. Print pages appear under A4 and A3
     * because Logg_Activity adds them to the copy totals.
     */
    private void setDeleteTransaction() {
        log.setLogStandardData(OID + " [COCAD] START CLOSING, STORE DATA TO GESPAGE");
        cntStatusList = new ArrayList<>();
        addUserTransaction(DocumentType.colour.toString(), DocumentType.SCAN.toString(), TotalCountedScanColor);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.SCAN.toString(), TotalCountedScanBW);
        addUserTransaction(DocumentType.colour.toString(), DocumentType.A4.toString(), TotalCountedCopyColor);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.A4.toString(), TotalCountedCopyBW);
        addUserTransaction(DocumentType.colour.toString(), DocumentType.A3.toString(), TotalCountedCopyColorA3);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.A3.toString(), TotalCountedCopyBWA3);
        addUserTransaction(DocumentType.colour.toString(), DocumentType.FAX.toString(), TotalCountedFaxColor);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.FAX.toString(), TotalCountedFaxBW);
        RetCode status = p.doEndCocadTransaction(cntStatusList, 0, sProjectName);
        // Any code other than 200 restarts the copy session, which switches OID, and sends the
        // same entries once more to the new session.
        if (status.getRet_code() != 200) {
            log.setLogStandardErrorData(OID + " [COCAD] CLOSING TRANSACTION RETURN BAD STATUS  : " + status.getRet_code());
            restartCocadCopyTransaction(false);
            status = p.doEndCocadTransaction(cntStatusList, 0, sProjectName);
        }
        log.setLogStandardData(OID + " [COCAD] TRANSACTION ENDED STATUS CODE: " + status.getRet_code());
        bTerminalActive = false;
    }

    /**
     * For a new transaction reads the print, scan, copy and, if enabled, fax totals and stores
     * them in the row as baselines; returns false when the driver reports a bad value. A restarted
     * transaction keeps the totals loaded by getInitValue and returns true.
     */
    private boolean setStartCounters() {
        boolean StartCountersOK = true;
        if (bNewThread == true) {
            log.setLogDebugData(OID + " Get start counters with driver: " + terminal_status.getDriverName());
            //Get new start counter
            DBPrint = terminal_status.getPrintTotal();
            DBScan = terminal_status.getScanTotal();
            // The driver's bad-value flag is checked after the scan read and again after the copy
            // read; print is read before scan and has no check of its own.
            if (terminal_status.isBadCountValue()) {
                log.setLogStandardErrorData(OID + " Start Scan counters is BAD: " + DBScan);
                StartCountersOK = false;
            }
            // With fax disabled DBFax keeps the value it already has, 0 for a new transaction.
            if (activate_fax) {
                DBFax = terminal_status.getFaxTotal();
            }
            DBCopy = terminal_status.getCopyTotal();
            if (terminal_status.isBadCountValue()) {
                log.setLogStandardErrorData(OID + " Start Copy counters is BAD: " + DBCopy);
                StartCountersOK = false;
            }

            if (StartCountersOK == true) {
                log.setLogStandardData(OID + " Start Copy counters: " + DBCopy);
                log.setLogStandardData(OID + " Start Scan counters: " + DBScan);
                log.setLogStandardData(OID + " Start Fax counters: " + DBFax);
                log.setLogStandardData(OID + " Start Print counters: " + DBPrint);
                // Storing the baselines in the row lets a restarted monitor resume from them
                // through getInitValue.
                SQL.runPreparedSQL("update transactions set copy =  '" + DBCopy + "',  fax='" + DBFax + "',  scan='" + DBScan + "',  printed='" + DBPrint + "' where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
            } else {
                log.setLogStandardErrorData("BAD START COUNTERS!!!");
            }
        } else {
            log.setLogStandardData(OID + " WE ARE LOADING OLD TRANSACTION");
        }
        return StartCountersOK;
    }

    /**
     * Reads per-colour baselines only for enabled functions; others stay 0, and Calculate_Counters
     * only reads them when their total has grown past the DB* value.
     */
    private void getStartCounters() {
        if (activate_copy) {
            Start_CopyColor = terminal_status.getCopyColor();
            Start_CopyBW = terminal_status.getCopyBW();
            Start_CopyColorA3 = terminal_status.getCopyColorA3();
            Start_CopyBWA3 = terminal_status.getCopyBWA3();
        }
        if (activate_scan) {
            Start_ScanColor = terminal_status.getScanColor();
            Start_ScanBW = terminal_status.getScanBW();
        }
        if (activate_fax) {
            Start_FaxColor = terminal_status.getFaxColor();
            Start_FaxBW = terminal_status.getFaxBW();
        }
        if (activate_print) {
            Start_PrintColor = terminal_status.getPrintColor();
            Start_PrintBW = terminal_status.getPrintBW();
            Start_PrintColorA3 = terminal_status.getPrintColorA3();
            Start_PrintBWA3 = terminal_status.getPrintBWA3();
        }
        log.setLogDebugData(OID + " START Machine Counter COPY-COLOR=" + Start_CopyColor);
        log.setLogDebugData(OID + " START Machine Counter COPY-BW=" + Start_CopyBW);
        log.setLogDebugData(OID + " START Machine Counter COPY-COLORA3=" + Start_CopyColorA3);
        log.setLogDebugData(OID + " START Machine Counter COPY-BWA3=" + Start_CopyBWA3);
        log.setLogDebugData(OID + " START Machine Counter PRINT-COLOR=" + Start_PrintColor);
        log.setLogDebugData(OID + " START Machine Counter PRINT-BW=" + Start_PrintBW);
        log.setLogDebugData(OID + " START Machine Counter PRINT-COLORA3=" + Start_PrintColorA3);
        log.setLogDebugData(OID + " START Machine Counter PRINT-BWA3=" + Start_PrintBWA3);
        log.setLogDebugData(OID + " START Machine Counter SCAN-COLOR=" + Start_ScanColor);
        log.setLogDebugData(OID + " START Machine Counter SCAN-BW=" + Start_ScanBW);
        log.setLogDebugData(OID + " START Machine Counter FAX-COLOR=" + Start_FaxColor);
        log.setLogDebugData(OID + " START Machine Counter FAX-BW=" + Start_FaxBW);
    }

    /**
     * Adds one non-duplex counter entry to cntStatusList; pages are rounded with Math.round, so
     * 2.5 gives 3 and 2.4 gives 2.
     */
    private void addUserTransaction(String ink, String format, double pages) {
        Counter cntStatus = new Counter();
        cntStatus.setDuplex(false);
        cntStatus.setFormat(format);
        cntStatus.setInk(ink);
        cntStatus.setCtr(Math.round(pages));
        cntStatusList.add(cntStatus);
    }

    /**
     * Bills one round: for each active function the pages are the current readings minus the
     * Start_* baselines, priced from pList, added as counter entries and to the TotalCounted*
     * totals, then the row's total is updated and the baselines moved up. The entries are reported
     * with the rounded cost and all readings are reset for the next round.
     */
    private void Logg_Activity() {
        // The billing code is read first; when it differs from last round's, the copy session is
        // closed with zero counts and a new one is opened before this round is reported.
        getProjectName();
        cntStatusList = new ArrayList<>();
        //Billing code has changed, we create a new copy session
        if(!lastUsedProjectName.equals(sProjectName)){
            log.setLogDebugData(OID+ " Project/Billing code has changed, re-init copy session");
            reInitCopySession();
        }
        
        try {
            Total_Cost = 0;
            log.setLogDebugData(OID + " LOG SCAN:" + bActiveScan);
            log.setLogDebugData(OID + " LOG COPY:" + bActiveCopy);
            log.setLogDebugData(OID + " LOG FAX:" + bActiveFax);
            log.setLogDebugData(OID + " LOG PRINT:" + bActivePrint);
            // The accounting handle is started only for an active round but stopped at the end of
            // every round.
            if (bActiveScan | bActiveCopy | bActivePrint | bActiveFax) {
                SQL.getStart_Accounting(0, 0, "thread_terminal-Logg_Activity");
            }
            if (bActiveScan) {
                //Scan
                double sumPagesColor = ScanColor - Start_ScanColor;
                double sumPagesBW = ScanBW - Start_ScanBW;
                log.setLogDebugData(OID + " SCAN SUM COLOR PAGES: " + sumPagesColor);
                log.setLogDebugData(OID + " SCAN SUM BW PAGES: " + sumPagesBW);
                double sumPrice = ((sumPagesColor * pList.getScanColorPrice()) + (pList.getScanBWPrice() * sumPagesBW));
                Total_Cost = (float) (Total_Cost + sumPrice);
                if (sumPagesBW + sumPagesColor > 0) {
                    //scanned with users authentication
                    addUserTransaction(DocumentType.bw.toString(), DocumentType.SCAN.toString(), sumPagesBW);
                    addUserTransaction(DocumentType.colour.toString(), DocumentType.SCAN.toString(), sumPagesColor);
                    TotalCountedScanColor = (float) (TotalCountedScanColor + sumPagesColor);
                    TotalCountedScanBW = (float) (TotalCountedScanBW + sumPagesBW);
                }
                // Stores the new total and moves the baselines up, so the next round counts only
                // pages scanned after this reading.
                SQL.runPreparedSQL("update transactions set scan =  " + ScanTotal + " where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
                DBScan = ScanTotal;
                Start_ScanColor = ScanColor;
                Start_ScanBW = ScanBW;

                log.setLogDebugData(OID + " Logging Scan Color: " + sumPagesColor);
                log.setLogDebugData(OID + " Logging Scan BW: " + sumPagesBW);

                log.setLogDebugData(OID + " TOT Cost So Far: " + tool.formatPrice(Math.round(Total_Cost), CURRENCY_DECIMAL));
            }

            if (bActiveCopy) {
                //copy A4
                double sumPagesColor = CopyColor - Start_CopyColor;
                double sumPagesBW = CopyBW - Start_CopyBW;
                //copy A3
                double sumPagesColorA3 = CopyColorA3 - Start_CopyColorA3;
                double sumPagesBWA3 = CopyBWA3 - Start_CopyBWA3;

                //Temp Variabels
                double tempA4 = sumPagesColor + sumPagesBW;
                double tempA3 = sumPagesColorA3 + sumPagesBWA3;
                /*
                 In the logic below only the larger of A4 and A3 is kept, the other one is set to 0
                 */
                log.setLogDebugData(OID + " TEMP A4:" + tempA4);
                log.setLogDebugData(OID + " TEMP A3:" + tempA3);

                // Only the larger of A4 and A3 is billed. Example: A4 5 pages, A3 2 pages gives 5
                // A4 pages. With a tie of 3 and 3 the A3 pages are kept, because tempA4 > tempA3
                // fails and tempA3 is not 0; with both 0 nothing is cleared.
                if (tempA4 > tempA3) {
                    sumPagesColorA3 = 0;
                    sumPagesBWA3 = 0;

                } else if (tempA3 != 0) {
                    sumPagesColor = 0;
                    sumPagesBW = 0;
                }
                double sumTemp = 0;
                double sumPrice = ((sumPagesColor * pList.getCopyColorPriceA4()) + (pList.getCopyBWPriceA4() * sumPagesBW));
                // A zero A4 price, also reached when no A4 page is billed, sets sumTemp to -1 so
                // the fallback below can bill from the total copy counter.
                if (sumPrice == 0) {
                    log.setLogStandardErrorData(OID + " PRICE IS 0 SET TO -1");
                    sumTemp = -1;
                }
                Total_Cost = (float) (Total_Cost + sumPrice);
                // Only pages with a price above 0 become entries; pages at a zero price are not
                // reported here.
                if (sumPrice > 0) {
                    //If price is greater than 0 then ...
                    addUserTransaction(DocumentType.bw.toString(), DocumentType.A4.toString(), sumPagesBW);
                    addUserTransaction(DocumentType.colour.toString(), DocumentType.A4.toString(), sumPagesColor);
                    TotalCountedCopyColor = (float) (TotalCountedCopyColor + sumPagesColor);
                    TotalCountedCopyBW = (float) (TotalCountedCopyBW + sumPagesBW);
                }
                // In test mode fixed values replace the copy totals; the entries already added
                // keep the real numbers.
                if (fakeCounterTest) {
                    TotalCountedCopyColor = 2;
                    TotalCountedCopyBW = 2;
                    sumPagesColor = 1;
                    sumPagesBW = 1;
                }
                sumPrice = ((sumPagesColorA3 * pList.getCopyColorPriceA3()) + (pList.getCopyBWPriceA3() * sumPagesBWA3));
                Total_Cost = (float) (Total_Cost + sumPrice);
                if (sumPrice > 0) {
                    //If price is greater than 0 then ...
                    addUserTransaction(DocumentType.bw.toString(), DocumentType.A3.toString(), sumPagesBWA3);
                    addUserTransaction(DocumentType.colour.toString(), DocumentType.A3.toString(), sumPagesColorA3);
                    TotalCountedCopyColorA3 = (float) (TotalCountedCopyColorA3 + sumPagesColorA3);
                    TotalCountedCopyBWA3 = (float) (TotalCountedCopyBWA3 + sumPagesBWA3);
                } else {
                    // Fallback when neither A4 nor A3 has a price above 0. Example: CopyTotal 1050
                    // and DBCopy 1040 give 10 black and white A4 pages at the A4 black and white
                    // price; with equal totals the entry has 0 pages.
                    if (sumTemp == -1) {
                        log.setLogStandardErrorData(OID + " CAN'T CALCULATE COPY, USING TOTAL COPY COUNTER AND BW A4 PRICE (CopyTotal=" + CopyTotal + " | DBCopy=" + DBCopy + ")");
                        if (CopyTotal > 0 && !(CopyTotal < DBCopy)) {
                            sumPagesBW = CopyTotal - DBCopy;
                            sumPrice = pList.getCopyBWPriceA4() * sumPagesBW;
                            Total_Cost = (float) (Total_Cost + sumPrice);
                            addUserTransaction(DocumentType.bw.toString(), DocumentType.A4.toString(), sumPagesBW);
                            TotalCountedCopyBW = (float) (TotalCountedCopyBW + sumPagesBW);
                        } else {
                            log.setLogStandardErrorData(OID + " IMPOSSIBLE TO CALCULATE PRICE FOR COPY (CopyTotal=" + CopyTotal + " | DBCopy=" + DBCopy + ")");
                            // A total of 0 or one below the stored value is replaced by the stored
                            // value, so the update below does not lower the row's copy total.
                            if (DBCopy >= CopyTotal) {
                                //If the number of copy pages is 0 (or the counter is corrupt, i.e. total counter is smaller than copy counter since last login)
                                //set the counter to fix it
                                CopyTotal = DBCopy;
                            }
                        }
                    }
                    sumTemp = 0;
                }

                // Stores the copy total and moves all four copy baselines up to this round's
                // readings.
                SQL.runPreparedSQL("update transactions set copy =  " + CopyTotal + " where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
                DBCopy = CopyTotal;
                Start_CopyColor = CopyColor;
                Start_CopyBW = CopyBW;
                Start_CopyColorA3 = CopyColorA3;
                Start_CopyBWA3 = CopyBWA3;

                log.setLogDebugData(OID + " Logging Copy Color: " + sumPagesColor);
                log.setLogDebugData(OID + " Logging Copy BW: " + sumPagesBW);
                log.setLogDebugData(OID + " Logging Copy Color A3: " + sumPagesColorA3);
                log.setLogDebugData(OID + " Logging Copy BW A3: " + sumPagesBWA3);

                log.setLogDebugData(OID + " TOT Cost So Far: " + tool.formatPrice(Math.round(Total_Cost), CURRENCY_DECIMAL));
                // The scan baselines are raised to the scan readings of this round, so scan pages
                // counted during a copy round are not billed as scans later; they are only raised,
                // never lowered.
                if (ScanTotal > DBScan) {
                    DBScan = ScanTotal;
                    if (ScanColor > Start_ScanColor) {
                        Start_ScanColor = ScanColor;
                    }
                    if (ScanBW > Start_ScanBW) {
                        Start_ScanBW = ScanBW;
                    }
                }
            }

            // Fax pages are computed the same way as scan pages, from the fax baselines.
            if (bActiveFax) {
                //fax
                double sumPagesColor = FaxColor - Start_FaxColor;
                double sumPagesBW = FaxBW - Start_FaxBW;
                double sumPrice = ((sumPagesColor * pList.getFaxColorPrice()) + (pList.getFaxBWPrice() * sumPagesBW));
                Total_Cost = (float) (Total_Cost + sumPrice);
                // Fax entries are added even when no pages were counted, so a fax round can report
                // zero pages.
                addUserTransaction(DocumentType.bw.toString(), DocumentType.FAX.toString(), sumPagesBW);
                addUserTransaction(DocumentType.colour.toString(), DocumentType.FAX.toString(), sumPagesColor);
                TotalCountedFaxColor = (float) (TotalCountedFaxColor + sumPagesColor);
                TotalCountedFaxBW = (float) (TotalCountedFaxBW + sumPagesBW);
                SQL.runPreparedSQL("update transactions set fax =  " + FaxTotal + " where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
                DBFax = FaxTotal;
                Start_FaxColor = FaxColor;
                Start_FaxBW = FaxBW;

                log.setLogDebugData(OID + " Logging Fax Color: " + sumPagesColor);
                log.setLogDebugData(OID + " Logging Fax BW: " + sumPagesBW);

                log.setLogDebugData(OID + " TOT Cost So Far: " + tool.formatPrice(Math.round(Total_Cost), CURRENCY_DECIMAL));
            }
            // Print pages use A4 and A3 prices in one sum; A3 is not compared with A4 as for copy.
            if (bActivePrint) {
                //print
                double sumPagesColor = PrintColor - Start_PrintColor;
                double sumPagesBW = PrintBW - Start_PrintBW;
                double sumPagesColorA3 = PrintColorA3 - Start_PrintColorA3;
                double sumPagesBWA3 = PrintBWA3 - Start_PrintBWA3;
                log.setLogDebugData(OID + " Print SUM COLOR PAGES: " + sumPagesColor);
                log.setLogDebugData(OID + " Print SUM BW PAGES: " + sumPagesBW);
                double sumPrice = ((sumPagesColor * pList.getPrintColorPriceA4()) + (pList.getPrintBWPriceA4() * sumPagesBW))
                        + ((sumPagesColorA3 * pList.getPrintColorPriceA3()) + (pList.getPrintBWPriceA3() * sumPagesBWA3));
                Total_Cost = (float) (Total_Cost + sumPrice);
                // Print pages are added to the copy totals, so the final report from
                // setDeleteTransaction lists them under A4 and A3.
                if (sumPagesBW + sumPagesColor > 0) {
                    //If pages is grater than 0 then ...
                    if (activate_print) {
                        addUserTransaction(DocumentType.bw.toString(), DocumentType.A4.toString(), sumPagesBW);
                        addUserTransaction(DocumentType.colour.toString(), DocumentType.A4.toString(), sumPagesColor);
                    }
                    TotalCountedCopyColor = (float) (TotalCountedCopyColor + sumPagesColor);
                    TotalCountedCopyBW = (float) (TotalCountedCopyBW + sumPagesBW);
                }
                if (sumPagesBWA3 + sumPagesColorA3 > 0) {
                    addUserTransaction(DocumentType.bw.toString(), DocumentType.A3.toString(), sumPagesBWA3);
                    addUserTransaction(DocumentType.colour.toString(), DocumentType.A3.toString(), sumPagesColorA3);
                    TotalCountedCopyColorA3 = (float) (TotalCountedCopyColorA3 + sumPagesColorA3);
                    TotalCountedCopyBWA3 = (float) (TotalCountedCopyBWA3 + sumPagesBWA3);
                }
                SQL.runPreparedSQL("update transactions set printed =  " + PrintTotal + " where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
                DBPrint = PrintTotal;
                Start_PrintColor = PrintColor;
                Start_PrintBW = PrintBW;
                Start_PrintColorA3 = PrintColorA3;
                Start_PrintBWA3 = PrintBWA3;

                log.setLogDebugData(OID + " Logging Print Color: " + sumPagesColor);
                log.setLogDebugData(OID + " Logging Print BW: " + sumPagesBW);

                log.setLogDebugData(OID + " TOT Cost So Far: " + tool.formatPrice(Math.round(Total_Cost), CURRENCY_DECIMAL));
            }
            SQL.setStopAccounting("thread_terminal-Logg_Activity");
            log.setLogDebugData(OID + " Total Cost: " + tool.formatPrice(Math.round(Total_Cost), CURRENCY_DECIMAL) + " for user " + sUserName);
            // Reports only when there are entries and a function was active. On 200 a new copy
            // session is opened for the next round, which switches OID; otherwise the session is
            // restarted and the same entries are sent with doUpdateCocadTransaction. The readings
            // are reset afterwards in both cases.
            if (!cntStatusList.isEmpty() && (bActiveScan | bActiveCopy | bActivePrint | bActiveFax)) {
                int retCode = p.doEndCocadTransaction(cntStatusList, Math.round(Total_Cost), sProjectName).getRet_code();
                if (retCode != 200) {
                    log.setLogStandardErrorData(OID + ": Unable to update transaction counters, we re-init: " + retCode);
                    restartCocadCopyTransaction(false);
                    retCode = p.doUpdateCocadTransaction(cntStatusList, Math.round(Total_Cost), sProjectName, OID).getRet_code();
                    log.setLogStandardErrorData(OID + ": Status after re-init: "+retCode);
                    
                }else{
                    //init new copy session
                    openCopySession();
                }
            }
            //reset counters
            setCountersToZero();
        } catch (Exception e) {
            // An exception logs the error and skips the rest of the round, including the reset of
            // the readings.
            log.setLogData(OID + " Logg_Activity(): ", e);
        }

    }

    /**
     * Narrows the values to float and appends ":" + OID to the comment before writing the
     * accounting entry.
     */
    private void LogToAccounting(double pagesBW, double PagesColor, double price, boolean duplex, String docType, String format, String comments) {
        SQL.LogToAccounting((float) pagesBW, (float) PagesColor, (float) price, duplex, docType, format, comments + ":" + OID, sUserName, sDepartment, sProjectName, sPrinterName, "");
    }

    /**
     * Decides the functions of this round: each total above its stored value is read in detail and
     * marks its function active. Later functions win: fax and copy clear scan, and print clears
     * scan and copy, so a round with both copy and print logs only print. A round with nothing
     * active increases iInactiveCount, any activity resets it.
     */
    private void Calculate_Counters() {
        //Scan
        if (ScanTotal > DBScan) {
            //Calculate for Scan
            if (getScanCounters()) {
                bActiveScan = true;
            }
        }
        //FAX
        if (FaxTotal > DBFax) {
            if (getFaxCounters()) {
                bActiveFax = true;
                bActiveScan = false;
            }
        }
        //COPY
        if (CopyTotal > DBCopy) {
            if (getCopyCounters()) {
                bActiveCopy = true;
                bActiveScan = false;
            }
        }
        //PRINTER
        if (PrintTotal > DBPrint) {
            //Calculate for Print
            if (getPrintCounters()) {
                bActivePrint = true;
                bActiveScan = false;
                bActiveCopy = false;
            }
        }
        //Test mode with fake counters always logs copy
        if (fakeCounterTest) {
            bActiveCopy = true;
        }
        // Any active function resets the inactivity counter; a round without activity adds one
        // toward the limit of 15 used by the main loop.
        if (bActiveScan | bActiveFax | bActiveCopy | bActivePrint) {
            iInactiveCount = 0;
        } else {
            iInactiveCount++;
        }

    }
    
    /**
     * Starts a new copy session for the current project; on 200 the terminal's transaction row of
     * that session is looked up and OID and the driver switch to it, and the row gets status "15".
     * Any other code falls back to restartCocadCopyTransaction.
     */
    private void openCopySession(){
        log.setLogStandardData(OID+ " Open new copy session");
        CopySession cp = p.openCopySession(sProjectName, OID);
        if(cp.getRet_code() == 200) {
            String tmpOID = SQL.getOIDFromCocadTransaction(sTerminalOID);
            log.setLogStandardData(OID + " SWITCH TRANSACTION TO: " + tmpOID);
            OID = tmpOID;
            terminal_status.setOID(OID);
            SQL.runPreparedSQL("update transactions set transac_status = '15' where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
        }else{
            restartCocadCopyTransaction(false);
        }
        
    }
    
    /**
     * Ends the current copy session with zero counts and opens a new one; when ending fails the
     * session is restarted instead.
     */
    private void reInitCopySession(){
        log.setLogStandardData(OID+" RE-init copy session");
        int retCode  = closeCopySession();
        if(retCode==200){
            openCopySession();
        }else{
            restartCocadCopyTransaction(false);
        }
    }
    
    /**
     * Ends the copy session with eight entries of zero pages, a cost of 0 and an empty project,
     * and returns the code of that call.
     */
    private int closeCopySession(){
        cntStatusList = new ArrayList<>();
        addUserTransaction(DocumentType.colour.toString(), DocumentType.SCAN.toString(), 0);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.SCAN.toString(), 0);
        addUserTransaction(DocumentType.colour.toString(), DocumentType.A4.toString(), 0);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.A4.toString(), 0);
        addUserTransaction(DocumentType.colour.toString(), DocumentType.A3.toString(), 0);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.A3.toString(), 0);
        addUserTransaction(DocumentType.colour.toString(), DocumentType.FAX.toString(), 0);
        addUserTransaction(DocumentType.bw.toString(), DocumentType.FAX.toString(), 0);
        return p.doEndCocadTransaction(cntStatusList, 0, "").getRet_code();
    }

    /**
     * Readings must go back to 0 after each round: totals at 0 stay below the DB* values when a
     * later read fails, so no activity is seen, and the scan and fax colour checks compare the new
     * reading with these fields.
     */
    private void setCountersToZero() {
        cntStatusList = new ArrayList<>();
        bActiveScan = false;
        bActiveFax = false;
        bActiveCopy = false;
        bActivePrint = false;
        ScanTotal = 0;
        CopyTotal = 0;
        PrintTotal = 0;
        FaxTotal = 0;

        ScanColor = 0;
        ScanBW = 0;
        CopyColor = 0;
        CopyBW = 0;
        CopyColorA3 = 0;
        CopyBWA3 = 0;
        PrintColor = 0;
        PrintBW = 0;
        PrintColorA3 = 0;
        PrintBWA3 = 0;
        FaxBW = 0;
        FaxColor = 0;
        log.setLogDebugData(OID + " Counters cleaned");
    }

    /**
     * Reads the total of each enabled function up to three times and keeps the first reading that
     * is not below its stored value; a rejected total stays at 0. Each group writes countersok, so
     * the result is that of the last enabled group read, copy if enabled, and true when none is
     * enabled.
     */
    private boolean getTotalCounters() {
        boolean countersok = true;
        try {
            if (activate_print || activate_copy) {
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter PRINT TOTAL
                    float tmpPrintTotal = terminal_status.getPrintTotal();
                    // Example: DBPrint 1200 and three readings of 1195 leave PrintTotal at 0 and
                    // countersok false.
                    if (tmpPrintTotal >= DBPrint) {
                        PrintTotal = tmpPrintTotal;
                        countersok = true;
                        log.setLogDebugData(OID + " GET Tot PRINT Counter: " + PrintTotal);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD Print Total Counter, Old counter " + DBPrint + " New counter: " + tmpPrintTotal);
                        countersok = false;
                    }
                }
            }
            if (activate_fax) {
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter FAX TOTAL
                    float tmpFaxTotal = terminal_status.getFaxTotal();
                    if (tmpFaxTotal >= DBFax) {
                        FaxTotal = tmpFaxTotal;
                        countersok = true;
                        log.setLogDebugData(OID + " GET Tot FAX Counter: " + FaxTotal);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD Fax Total Counter, Old counter " + DBFax + " New counter: " + tmpFaxTotal);
                        countersok = false;
                    }
                }
            }
            if (activate_scan) {
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter SCAN TOTAL
                    float tmpScanTotal = terminal_status.getScanTotal();
                    // Scan and copy totals are also rejected when the driver flags the reading as
                    // bad.
                    if (tmpScanTotal >= DBScan && !terminal_status.isBadCountValue()) {
                        ScanTotal = tmpScanTotal;
                        countersok = true;
                        log.setLogDebugData(OID + " GET Tot SCAN Counter: " + ScanTotal);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD SCAN Total Counter, Old counter " + DBScan + " New counter: " + tmpScanTotal);
                        countersok = false;
                    }
                }
            }
            if (activate_copy) {
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter COPY TOTAL
                    float tmpCopyTotal = terminal_status.getCopyTotal();
                    if ((tmpCopyTotal >= DBCopy) && !terminal_status.isBadCountValue()) {
                        CopyTotal = tmpCopyTotal;
                        countersok = true;
                        log.setLogDebugData(OID + " GET Tot COPY Counter: " + CopyTotal);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD COPY Total Counter, Old counter " + DBCopy + " New counter: " + tmpCopyTotal);
                        countersok = false;

                    }
                }
            }
        } catch (Exception e) {
            log.setLogData(OID + " getTotalCounters(): ", e);
            countersok = false;
        }

        return countersok;
    }

    /**
     * Reads colour then black and white scan counters, up to three tries each; black and white is
     * read only after colour succeeded. Both are compared with the current fields, which are 0
     * after a reset, not with the Start_* baselines.
     */
    private boolean getScanCounters() {
        boolean countersok = false;
        try {
            for (int i = 0; i <= 2; i++) {//try three times to get a valid counter SCAN Color
                float tmpScanColor = terminal_status.getScanColor();
                if (tmpScanColor >= ScanColor) {
                    ScanColor = tmpScanColor;
                    countersok = true;
                    log.setLogDebugData(OID + " Color SCAN Counter: " + ScanColor);
                    break;
                } else {
                    log.setLogStandardErrorData(OID + " BAD Color SCAN Counter Old counter: " + ScanColor + " New counter: " + tmpScanColor);
                    countersok = false;
                }
            }
            if (countersok) {
                countersok = false;
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter SCAN BW
                    float tmpScanBW = terminal_status.getScanBW();
                    if (tmpScanBW >= ScanBW) {
                        ScanBW = tmpScanBW;
                        countersok = true;
                        log.setLogDebugData(OID + " BW SCAN Counter: " + ScanBW);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD BW SCAN Counter Old counter: " + ScanBW + " New counter: " + tmpScanBW);
                        countersok = false;
                    }
                }
            }
        } catch (Exception e) {
            countersok = false;
            log.setLogData(OID + " getScanCounters(): ", e);
        }
        return countersok;
    }

    /**
     * Reads the four copy counters in turn, up to three tries each, and requires each to be at
     * least its Start_* baseline; a failure stops the chain and returns false, so copy is not
     * logged this round.
     */
    private boolean getCopyCounters() {
        boolean countersok = false;
        try {
            for (int i = 0; i <= 2; i++) {//try three times to get a valid counter COPY Color
                float tmpCopyColor = terminal_status.getCopyColor();
                if (tmpCopyColor >= Start_CopyColor) {
                    CopyColor = tmpCopyColor;
                    countersok = true;
                    log.setLogDebugData(OID + " Color COPY Counter: " + CopyColor);
                    break;
                } else {
                    log.setLogStandardErrorData(OID + " BAD Color COPY Counter Old counter: " + Start_CopyColor + " New counter: " + tmpCopyColor);
                    countersok = false;
                }
            }
            if (countersok) {
                countersok = false;
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter COPY BW
                    float tmpCopyBW = terminal_status.getCopyBW();
                    if (tmpCopyBW >= Start_CopyBW) {
                        CopyBW = tmpCopyBW;
                        countersok = true;
                        log.setLogDebugData(OID + " BW COPY Counter: " + CopyBW);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD BW COPY Counter Old counter: " + Start_CopyBW + " New counter: " + tmpCopyBW);
                        countersok = false;
                    }
                }
            }
            if (countersok) {
                countersok = false;
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter COPY Color A3
                    float tmpCopyColorA3 = terminal_status.getCopyColorA3();
                    if (tmpCopyColorA3 >= Start_CopyColorA3) {
                        CopyColorA3 = tmpCopyColorA3;
                        countersok = true;
                        log.setLogDebugData(OID + " Color COPY A3 Counter: " + CopyColorA3);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD Color COPY A3 Counter Old counter: " + Start_CopyColorA3 + " New counter: " + tmpCopyColorA3);
                        countersok = false;
                    }
                }
            }
            if (countersok) {
                countersok = false;
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter COPY BW A3
                    float tmpCopyBWA3 = terminal_status.getCopyBWA3();
                    if (tmpCopyBWA3 >= Start_CopyBWA3) {
                        CopyBWA3 = tmpCopyBWA3;
                        countersok = true;
                        log.setLogDebugData(OID + " BW COPY A3 Counter: " + CopyBWA3);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD BW COPY A3 Counter Old counter: " + Start_CopyBWA3 + " New counter: " + tmpCopyBWA3);
                        countersok = false;
                    }
                }
            }
        } catch (Exception e) {
            countersok = false;
            log.setLogData(OID + " getCopyCounters(): ", e);
        }
        return countersok;
    }

    /**
     * Returns false at once when print is disabled, so bActivePrint stays false; otherwise reads
     * the four print counters like getCopyCounters, each against its Start_* baseline.
     */
    private boolean getPrintCounters() {
        boolean countersok = false;
        if (activate_print) {
            try {
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter PRINT Color
                    float tmpPrintColor = terminal_status.getPrintColor();
                    if (tmpPrintColor >= Start_PrintColor) {
                        PrintColor = tmpPrintColor;
                        countersok = true;
                        log.setLogDebugData(OID + " Color PRINT Counter: " + PrintColor);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD Color PRINT Counter Old counter: " + Start_PrintColor + " New counter: " + tmpPrintColor);
                        countersok = false;
                    }
                }
                if (countersok) {
                    countersok = false;
                    for (int i = 0; i <= 2; i++) {//try three times to get a valid counter PRINT BW
                        float tmpPrintBW = terminal_status.getPrintBW();
                        if (tmpPrintBW >= Start_PrintBW) {
                            PrintBW = tmpPrintBW;
                            countersok = true;
                            log.setLogDebugData(OID + " BW PRINT Counter: " + PrintBW);
                            break;
                        } else {
                            log.setLogStandardErrorData(OID + " BAD BW PRINT Counter Old counter: " + Start_PrintBW + " New counter: " + tmpPrintBW);
                            countersok = false;
                        }
                    }
                }
                if (countersok) {
                    countersok = false;
                    for (int i = 0; i <= 2; i++) {//try three times to get a valid counter PRINT Color A3
                        float tmpPrintColorA3 = terminal_status.getPrintColorA3();
                        if (tmpPrintColorA3 >= Start_PrintColorA3) {
                            PrintColorA3 = tmpPrintColorA3;
                            countersok = true;
                            log.setLogDebugData(OID + " Color PRINT A3 Counter: " + PrintColorA3);
                            break;
                        } else {
                            log.setLogStandardErrorData(OID + " BAD Color PRINT A3 Counter Old counter: " + Start_PrintColorA3 + " New counter: " + tmpPrintColorA3);
                            countersok = false;
                        }
                    }
                }
                if (countersok) {
                    countersok = false;
                    for (int i = 0; i <= 2; i++) {//try three times to get a valid counter PRINT BW A3
                        float tmpPrintBWA3 = terminal_status.getPrintBWA3();
                        if (tmpPrintBWA3 >= Start_PrintBWA3) {
                            PrintBWA3 = tmpPrintBWA3;
                            countersok = true;
                            log.setLogDebugData(OID + " BW PRINT A3 Counter: " + PrintBWA3);
                            break;
                        } else {
                            log.setLogStandardErrorData(OID + " BAD BW PRINT A3 Counter Old counter: " + Start_PrintBWA3 + " New counter: " + tmpPrintBWA3);
                            countersok = false;
                        }
                    }
                }
            } catch (Exception e) {
                countersok = false;
                log.setLogData(OID + " getPrintCounters(): ", e);
            }
        }
        return countersok;
    }

    /**
     * Reads black and white fax first against its baseline, then colour against the current
     * FaxColor field, which is 0 after a reset; up to three tries each.
     */
    private boolean getFaxCounters() {
        boolean countersok = false;
        try {
            for (int i = 0; i <= 2; i++) {//try three times to get a valid counter FAX BW
                float tmpFaxBW = terminal_status.getFaxBW();
                if (tmpFaxBW >= Start_FaxBW) {
                    FaxBW = tmpFaxBW;
                    countersok = true;
                    log.setLogDebugData(OID + " BW FAX Counter: " + FaxBW);
                    break;
                } else {
                    log.setLogStandardErrorData(OID + " BAD BW FAX Counter Counter Old counter: " + Start_FaxBW + " New counter: " + tmpFaxBW);
                    countersok = false;
                }
            }
            if (countersok) {
                countersok = false;
                for (int i = 0; i <= 2; i++) {//try three times to get a valid counter FAX Color
                    float tmpFaxColor = terminal_status.getFaxColor();
                    if (tmpFaxColor >= FaxColor) {
                        FaxColor = tmpFaxColor;
                        countersok = true;
                        log.setLogDebugData(OID + " Color FAX Counter: " + FaxColor);
                        break;
                    } else {
                        log.setLogStandardErrorData(OID + " BAD Color FAX Counter Old counter: " + FaxColor + " New counter: " + tmpFaxColor);
                        countersok = false;
                    }
                }
            }
        } catch (Exception e) {
            countersok = false;
            log.setLogData(OID + " getFaxCounters(): ", e);
        }
        return countersok;
    }

    /**
     * Logs a last round from fresh counters, ends the copy session with zero counts and deletes
     * the row; when the counters cannot be read the last round is not billed but the session still
     * ends.
     */
    private void closeTransaction() {
        threadStatus = ThreadStatus.STATUS_CLOSING;
        //Get last done counter
        if (getTotalCounters()) {
            Calculate_Counters();
            Logg_Activity();
        } else {
            log.setLogStandardErrorData(OID + " ## CANT READ COUNTERS FOR RESET TRANSACTION SKIP LOGGING/DEBIT");
        }
        closeCopySession();
        SQL.runPreparedSQL("Delete from transactions where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
    }

    /**
     * Prepares the thread: reloads the saved totals for a restarted transaction, clears other rows
     * of the terminal, loads device, user, department and parameters, sets the standard project
     * and settles competition with other monitors. Returns false on any exception or when another
     * monitor has set this one to FORCE_STOP.
     */
    private boolean getInitValue() {
        boolean ret = true;
        try {
            if (bNewThread == false) {//we are dealing with a old transaction read what have been counted so far
                // Restarted transaction: the totals already stored become DB* baselines and
                // start_date feeds isTransactionToOld.
                SQL.runPreparedSQL("SELECT * FROM transactions where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
                SQL.getRs_local().next();
                DBScan = SQL.getRs_local().getFloat("scan");
                DBFax = SQL.getRs_local().getFloat("fax");
                DBCopy = SQL.getRs_local().getFloat("copy");
                DBPrint = SQL.getRs_local().getFloat("printed");
                StartDateTime = tool.doFormatDate(SQL.getRs_local().getTimestamp("start_date"), false);
            }
            // Other rows of this terminal are marked "20", the status the main loop treats as the
            // signal to close; rows with status "50" or "51" are deleted.
            SQL.runPreparedSQL("DELETE FROM geps_tmp_tran WHERE dev_oid = " + sTerminalOID, null, -1);
            SQL.runPreparedSQL("update transactions set transac_status = '20' where " + DB.SQLDRIVER.getSelectOID_Transaction_DocDev() + " = " + sTerminalOID + " AND NOT " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
            SQL.runPreparedSQL("DELETE FROM transactions where " + DB.SQLDRIVER.getSelectOID_Transaction_DocDev() + " = " + sTerminalOID + " AND transac_status = '50'", null, -1);
            SQL.runPreparedSQL("DELETE FROM transactions where " + DB.SQLDRIVER.getSelectOID_Transaction_DocDev() + " = " + sTerminalOID + " AND transac_status = '51'", null, -1);
            log.setLogDebugData(OID + " DB START Counter SCAN:" + DBScan);
            log.setLogDebugData(OID + " DB START Counter FAX:" + DBFax);
            log.setLogDebugData(OID + " DB START Counter COPY:" + DBCopy);
            log.setLogDebugData(OID + " DB START Counter PRINT:" + DBPrint);

            // The device row is found by the terminal id; next() is not checked, so a missing row
            // fails on the read and makes this method return false.
            SQL.Run_Local_SQL("SELECT " + DB.SQLDRIVER.getOID_DocDevices() + ",* FROM doc_devices WHERE cartadis_oid = " + sTerminalOID);
            SQL.getRs_local().next();
            sPrinterIP = SQL.getRs_local().getString("doc_dev_ip").trim();
            sPrinterName = SQL.getRs_local().getString("doc_dev_id").trim();
            sPrinterDescription = tool.checkDataForNull(SQL.getRs_local().getString("comments"), "", true);
            SQL.Run_Local_SQL("SELECT * FROM cartadis_devices WHERE " + DB.SQLDRIVER.getOID_CartadisDevices() + " = " + sTerminalOID);
            SQL.getRs_local().next();
            terminalDevID = tool.checkDataForNull(SQL.getRs_local().getString("dev"), "", true);
            sTerminalType = tool.checkDataForNull(SQL.getRs_local().getString("java_applet"), "", true);
            activate_copy = SQL.getRs_local().getBoolean("copy");
            activate_scan = SQL.getRs_local().getBoolean("scan");
            activate_fax = SQL.getRs_local().getBoolean("fax");
            activate_print = SQL.getRs_local().getBoolean("manage_print");

            SQL.Run_Users_SQL("SELECT user_id, credit, department_oid, fullusername, limited, create_billing FROM users WHERE " + DB.SQLDRIVER.getOID_Users() + "= " + sUserOID);
            SQL.getRs_users().next();
            sUserName = SQL.getRs_users().getString("user_id").trim();
            sFullName = tool.checkDataForNull(SQL.getRs_users().getString("fullusername"), "", true);
            // A create_billing of 0 or more turns on project handling.
            float ProjectHad = SQL.getRs_users().getFloat("create_billing");
            if (ProjectHad >= 0) {
                bProjectHandling = true;
            }
            // Both parameters default to "yes": zero start counters are accepted and the ping test
            // is skipped unless configured otherwise.
            stopOnZeroCounter = !SQL.Get_GespageExternal_Par("accept_zero_counter", "yes").equals("yes");
            skipInitPingTest = SQL.Get_GespageExternal_Par("skip_eterminal_ping", "yes").equals("yes");
            CURRENCY_DECIMAL = SQL.Get_Gespage_Par("decimals", "2");
            sDepOID = tool.checkDataForNull(SQL.getRs_users().getString("department_oid"), "", true);
            // A department id of "0" or empty means no department; sDepOID is normalised to "0".
            if (sDepOID.equals("0") || sDepOID.isEmpty()) {
                sDepartment = "";
                sDepOID = "0";
            } else {
                SQL.Run_Users_SQL("SELECT department_id FROM departments WHERE " + DB.SQLDRIVER.getOID_Departments() + " = " + sDepOID);
                SQL.getRs_users().next();
                sDepartment = SQL.getRs_users().getString("department_id").trim();
            }

            setStandardProject();

            // Waits here until no other monitor of this terminal competes; a newer monitor may
            // stop this one by setting FORCE_STOP.
            if (getThreads()) {
                log.setLogDebugData(OID + ": New Thread is running alone");
            } else {
                log.setLogDebugData(OID + ": Unable to stop old thread");
            }

            // Only a monitor still WAITING may start; any other status, FORCE_STOP from a newer
            // monitor, makes init fail.
            if (threadStatus == ThreadStatus.STATUS_WAITING) {
                threadStatus = ThreadStatus.STATUS_RUNNING;
                log.setLogDebugData(OID + ": We are switching run level on thread from waiting to running");
            } else {
                log.setLogStandardErrorData(OID + ": INIT HAS NO GOD THREAD STATUS: " + threadStatus + ", CLOSE THREAD");
                ret = false;
            }

            // Removes every row of the terminal with status "20", which includes those marked at
            // the start of this method.
            SQL.runPreparedSQL("DELETE FROM transactions where " + DB.SQLDRIVER.getSelectOID_Transaction_DocDev() + " = " + sTerminalOID + " AND transac_status = '20'", null, -1);

        } catch (Exception e) {
            log.setLogData(OID + " getInitValue(): ", e);
            ret = false;
        }
        return ret;
    }

    /**
     * Repeats listThreads every 500 ms until it reports this as the only monitor or a decision was
     * taken, at most ten passes before giving up. The counter grows after each pass, so the result
     * is true whenever the loop ran, which it does on the first call.
     */
    private boolean getThreads() {
        int counter = 0;
        while (!myOnlyThread) {
            if (counter >= 10) {
                log.setLogStandardErrorData(OID + ": There is another thread running, but it's not responding we Stop waiting");
                myOnlyThread = true;
                break;
            }
            // Climbs to the root thread group so listThreads sees the threads of every group.
            ThreadGroup rootGroup = Thread.currentThread().getThreadGroup();
            ThreadGroup parent;
            while ((parent = rootGroup.getParent()) != null) {
                rootGroup = parent;
            }
            listThreads(rootGroup, "");
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            counter++;
        }
        return counter > 0;
    }

    /**
     * Looks through one thread group and its subgroups for another monitor of the same terminal.
     * If found, the start times decide: a negative comparison while this one is not closing sets
     * the other to FORCE_STOP, a positive one sets this one to FORCE_STOP; a tie leaves
     * myOnlyThread false, so getThreads tries again.
     */
    private void listThreads(ThreadGroup group, String indent) {
        int nt = group.activeCount();
        // activeCount is only an estimate and enumerate drops threads that do not fit, so the
        // array gets room for twice as many plus ten.
        Thread[] threads = new Thread[nt * 2 + 10];
        nt = group.enumerate(threads, false);
        log.setLogStandardData("START listThreads number to process: " + nt);
        myOnlyThread = true;
        for (int i = 0; i < nt; i++) {
            Thread t = threads[i];
            // The name prefix matches monitors of this terminal whatever their OID; the cast
            // relies on only this class using THREAD_NAME.
            if (t.getName().startsWith(sTerminalOID + SubMainMonitorThread.THREAD_NAME) && t != this) {
                SubMainMonitorThread tmpThread = (SubMainMonitorThread) t;
                log.setLogDebugData(OID + " Other threads in the loop " + t.getName());
                myOnlyThread = false;
                long time = tool.doCompareTime(startTime, tmpThread.getStartTime());
                if (time < 0 && threadStatus != ThreadStatus.STATUS_CLOSING) {
                    log.setLogStandardErrorData(OID + ": I'm the youngest thread stop other");
                    tmpThread.setThreadStatus(ThreadStatus.STATUS_FORCE_STOP);
                } else if (threadStatus == ThreadStatus.STATUS_CLOSING) {
                    log.setLogStandardErrorData(OID + ": Other thread " + tmpThread.getName() + " is in closing mode");
                } else if (time > 0) {
                    log.setLogStandardErrorData(OID + ": I'm the oldes thread stop me");
                    threadStatus = ThreadStatus.STATUS_FORCE_STOP;
                    myOnlyThread = true;
                }
                // Only the first other monitor found in a group is handled on each pass.
                break;
            }
        }
        log.setLogStandardData("STOP listThreads number to process: " + nt);
        int ng = group.activeGroupCount();
        ThreadGroup[] groups = new ThreadGroup[ng * 2 + 10];
        ng = group.enumerate(groups, false);
        log.setLogStandardData("START groupThreads number to process: " + ng);
        for (int i = 0; i < ng; i++) {

            listThreads(groups[i], indent + "  ");
        }
        log.setLogStandardData("STOP groupThreads number to process: " + ng);
    }

    /**
     * Deletes the current row and tries up to five times, 500 ms apart, to start a new copy
     * session. On success OID and the driver switch to the terminal's new row, which gets status
     * "20" when close is true and "15" otherwise. A failed try deletes every row of the terminal
     * before waiting.
     */
    private boolean restartCocadCopyTransaction(boolean close) {
        boolean restartOK = false;
        log.setLogStandardData(OID + " Restart cocad");
        SQL.runPreparedSQL("delete from transactions where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
        int i = 0;
        while (i <= 4) {
            if (p.startCopySession(env.getJvmArgument("se.zalrodex.gespage.location", "127.0.0.1"), terminalDevID,
                    sUserName, sTerminalType, sProjectName, OID)) {
                String tmpOID = SQL.getOIDFromCocadTransaction(sTerminalOID);
                log.setLogStandardData(OID + " SWITCH TRANSACTION TO: " + tmpOID);
                OID = tmpOID;
                terminal_status.setOID(OID);
                if (close) {
                    SQL.runPreparedSQL("update transactions set transac_status = '20' where "+DB.SQLDRIVER.getOID_Transactions()+" = " + OID, null, -1);
                } else {
                    SQL.runPreparedSQL("update transactions set transac_status = '15' where "+DB.SQLDRIVER.getOID_Transactions()+" = " + OID, null, -1);
                }
                restartOK = true;
                break;
            } else {
                log.setLogStandardData(OID + "Cant open new copy transaction, delete all entries in transaction log");
                SQL.runPreparedSQL("DELETE FROM transactions where " + DB.SQLDRIVER.getSelectOID_Transaction_DocDev() + " = " + sTerminalOID, null, -1);
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
            }
            i++;
        }
        return restartOK;
    }

    /**
     * Takes the price list from ProcessAndLog and logs every price; must run before Logg_Activity
     * uses pList.
     */
    private void setPriceList() {
        pList = p.getpList();
        log.setLogDebugData(OID + " SCAN color price:" + pList.getScanColorPrice());
        log.setLogDebugData(OID + " FAX color price:" + pList.getFaxColorPrice());
        log.setLogDebugData(OID + " COPY color price A4:" + pList.getCopyColorPriceA4());
        log.setLogDebugData(OID + " COPY color price A3:" + pList.getCopyColorPriceA3());
        log.setLogDebugData(OID + " PRINT color price A4:" + pList.getPrintColorPriceA4());
        log.setLogDebugData(OID + " PRINT color price A3:" + pList.getPrintColorPriceA3());
        log.setLogDebugData(OID + " SCAN BW price:" + pList.getScanBWPrice());
        log.setLogDebugData(OID + " FAX bw price:" + pList.getFaxBWPrice());
        log.setLogDebugData(OID + " COPY bw price A4:" + pList.getCopyBWPriceA4());
        log.setLogDebugData(OID + " COPY BW price A3:" + pList.getCopyBWPriceA3());
        log.setLogDebugData(OID + " PRINT BW price A4:" + pList.getPrintBWPriceA4());
        log.setLogDebugData(OID + " Print BW price A3:" + pList.getPrintBWPriceA3());
    }

    /**
     * Saves the previous project and reads the billing code of the row's billing_oid; without
     * project handling, without a billing_oid, or on an error the project is empty.
     */
    private void getProjectName() {
        lastUsedProjectName = sProjectName;
        sProjectName = "";
        if (bProjectHandling) {
            try {
                SQL.Run_Local_SQL("SELECT billing_oid FROM transactions where " + DB.SQLDRIVER.getOID_Transactions() + " = " + OID);
                SQL.getRs_local().next();
                String PrOID = tool.checkDataForNull(SQL.getRs_local().getString("billing_oid"), "", true);
                if (!PrOID.isEmpty()) {
                    SQL.getStart_User(0, 0, "thread_terminal-getProjectName");
                    SQL.Run_Users_SQL("SELECT billing_id FROM billing_codes where " + DB.SQLDRIVER.getOID_BillingCodes() + "= " + PrOID);
                    SQL.getRs_users().next();
                    sProjectName = tool.checkDataForNull(SQL.getRs_users().getString("billing_id"), "", true);
                    SQL.setStopUsers("thread_terminal-getProjectName");
                }
            } catch (Exception ex) {
                log.setLogStandardErrorData(OID + " USER IS SET TO HANDLE PROJECT/BILLING CODES BUT NO BILLING CODE IS SET");
                SQL.setStopUsers("thread_terminal-getProjectName");
            }
            log.setLogDebugData(OID + " Logging to project: " + sProjectName);
            log.setLogDebugData(OID+" previous project: "+lastUsedProjectName);
        }

    }

    /**
     * When project handling is on and exactly one project is returned, it is written to the row as
     * its billing code; with none or several nothing is set.
     */
    private void setStandardProject() {
        if (bProjectHandling) {
            List<projects> prj = SQL.getProjects(0);
            if (prj != null && !prj.isEmpty() && prj.size() == 1) {
                projects p = prj.get(0);
                try {
                    SQL.runPreparedSQL("update transactions set billing_oid = " + p.getOid() + " where "+ DB.SQLDRIVER.getOID_Transactions() + " = " + OID, null, -1);
                    log.setLogDebugData(OID + " STANDARD PROJECT IS SET: " + p.getProjectName() + "(" + p.getOid() + ")");
                } catch (Exception ex) {
                    log.setLogStandardErrorData(OID + " FAIL TO SET STANDARD PROJECT: " + ex);
                }
            }
        }
    }

    /**
     * Only restarted transactions are checked. Example: a start 25 hours ago gives 90,000,000 ms,
     * which is at least 86,400,000, so the transaction is too old.
     */
    private boolean isTransactionToOld(String sDateFromDB) {
        boolean bTooOld = false;
        if (!bNewThread) {
            long TimeBetweenInLon = tool.doCompareCurentTimeWith(sDateFromDB);
            if (TimeBetweenInLon >= 86400000) { //If created 24 hours ago or more
                bTooOld = true;
            }

        }
        return bTooOld;
    }

    /**
     * @return the sTerminalOID
     */
    public String getsTerminalOID() {
        return sTerminalOID;
    }

    /**
     * Read by other monitors while they compete for the same terminal.
     */
    public int getThreadStatus() {
        return threadStatus;
    }

    /**
     * Called by another monitor's listThreads with FORCE_STOP.
     */
    public void setThreadStatus(int threadStatus) {
        this.threadStatus = threadStatus;
    }

    /**
     * Compared by other monitors' listThreads with their own start time to decide which monitor
     * stops.
     */
    public Date getStartTime() {
        return startTime;
    }
}
