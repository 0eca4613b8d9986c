package se.zalrodex.thread.terminal;

import se.zalrodex.driver.sql.DB;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.legacy.geps.sql.PgSQL;
import se.zalrodex.terminal.lib.server.eTerminalSharedMem;

/**
 * eTerminal Main Thread
 */
class MainThread extends Thread {

    /**
     * Counts consecutive failed polls of geps_tmp_tran. A successful poll resets it to 0, and
     * after 20 earlier failures the monitoring loop stops.
     */
    private int iCount_Faild = 0;
    private boolean bRun_Thread = true;
    private boolean bDebug = false;
    private eTerminalSharedMem mem;
    // Initiate Logger.
    private final Log log = new Log(getClass().getName());
    /**
     * Constructor
     *
     * @param mem
     */
    public MainThread(eTerminalSharedMem mem) {
        super("Main eTerminal Thread");
        // Read from mem before it is stored, and handed unchanged to every SubMainMonitorThread
        // this thread starts.
        bDebug = mem.isbDebug();
        this.mem = mem;
        log.setLogToConcole(bDebug);
    }

    /**
     * Monitors eTerminal transactions and starts a thread for each one.
     */
    @Override
    public void run() {

        PgSQL SQL = new PgSQL();

        // A separate connection is used for the status cleanup and closed again before the
        // reconnect loop opens its own.
        SQL.getStart_Local(0, 0, "start_db_thread-Run");
        // Reset interrupted transactions and remove finished ones before monitoring starts.
        SQL.runPreparedSQL("update transactions set transac_status = '10' where transac_status= '15'", null, -1);
        SQL.runPreparedSQL("delete from transactions where transac_status= '20'", null, -1);
        SQL.close_db("start_db_thread-Run");

        // Clean memory, to have a clean restart.
        System.gc();

        // Up to 11 connection rounds (iTest 0..10). A successful poll sets iTest back to 0, so
        // only rounds without a good poll use up attempts.
        for (int iTest = 0; iTest <= 10; iTest++) {
            try {
                log.setLogStandardData("TEST TO CONNECT TO DB: " + iTest + " (" + SQL.getGespageDbLocation() + ")");
                // testing con
                SQL.getStart_Local(0, 0, "start_db_thread-Run");

                // Startking old treads
                SQL.Run_Local_SQL("SELECT " + DB.SQLDRIVER.getOID_Transactions() + ", dev_oid, user_oid, printed, transac_status, start_date FROM transactions where transac_status = '10' order by start_date DESC");
                // Transactions still at status '10' are resumed newest first, each with the
                // printed value and status stored in its row.
                while (SQL.getRs_local().next()) {
                    // Start process threads..
                    log.setLogStandardData("Starting old thread: " + SQL.getRs_local().getString(DB.SQLDRIVER.getOID_Transactions()));
                    new SubMainMonitorThread(SQL.getRs_local().getString(DB.SQLDRIVER.getOID_Transactions()), SQL.getRs_local().getFloat("printed"), bDebug, SQL.getRs_local().getString("transac_status"), SQL.getRs_local().getString("dev_oid"), SQL.getRs_local().getString("user_oid"), mem).start();
                    // Short pause so thread starts are spread out rather than all at once.
                    Thread.sleep(10);
                }

                // Start monitoring eTerminal jobs
                while (bRun_Thread) {
                    try {
                        // Getting new print jobs.
                        if (SQL.Run_Local_SQL("SELECT oid, dev_oid, user_oid FROM geps_tmp_tran")) {
                            while (SQL.getRs_local().next()) {
                                // We should read the TMP table for Print processes.
                                // If a print process is found, we make sure to start
                                // a new thread and pass the process id.
                                // Start process threads..
                                log.setLogStandardData("Starting new thread at: " + SQL.getRs_local().getString("dev_oid") + " with process id " + SQL.getRs_local().getString("oid"));
                                // New jobs start with printed -1.0f and status "10". The
                                // geps_tmp_tran oid is passed as the process id.
                                new SubMainMonitorThread(SQL.getRs_local().getString("oid"), -1.0f, bDebug, "10", SQL.getRs_local().getString("dev_oid"), SQL.getRs_local().getString("user_oid"), mem).start();
                                Thread.sleep(10);
                            }
                            // Reset fail valuse
                            iCount_Faild = 0;
                            // Gives the outer loop a full new set of reconnect rounds after any
                            // good poll.
                            iTest = 0;
                        } else {
                            // If failed twenty times in a row like this, we should stop.
                            if (iCount_Faild >= 20) {
                                // The check runs before the increment, so the 21st failure in a
                                // row sets this. bRun_Thread is never set back to true, so
                                // monitoring does not run again in later rounds.
                                bRun_Thread = false;
                            }
                            // Reopens the local connection before the next poll.
                            SQL.close_db("start_db_thread-Run_faild_" + iCount_Faild);
                            SQL.getStart_Local(0, 0, "start_db_thread-Run_faild_restart_" + iCount_Faild);
                            log.setLogStandardData("##### Faild to connect to Gespage DB, Attemt: " + iCount_Faild);
                            iCount_Faild++;
                        }
                    } catch (Exception ex) {
                        // Exceptions here are only logged. They do not count toward iCount_Faild,
                        // and polling continues.
                        log.setLogData("Error in eTerminal transaction monitoring", ex);
                    }
                    // Poll interval of 3 seconds, applied after both success and failure.
                    Thread.sleep(3000);
                }
                // Restart eTerminal DB Tread            
                Thread.sleep(10000);
            } catch (InterruptedException ex) {
                // Interrupted; fall through to the connection restart.
            } catch (Exception ex) {
                log.setLogData("Error in monitoring", ex);
            }

            log.setLogStandardData("##### Error, Restart DB Connection");
            // Closed at the end of every round; the next round opens it again.
            SQL.close_db("start_db_thread-Run");
        }
        // Reached only after all outer rounds are used up.
        log.setLogStandardData("##### Error, service must die");
        // All reconnect attempts used up, stop the process.
        System.exit(1);
    }
}
