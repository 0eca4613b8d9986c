package se.zalrodex.thread.terminal;

/**
 * This class will handle all eterminal thread statuses. these can be used to run
 * and manage different scenarios.
 *
 */
public class ThreadStatus {

    /**
     * Normal statuses run from 0 to 2; force stop is kept apart at -1.
     */
    public static final int STATUS_FORCE_STOP = -1;
    public static final int STATUS_WAITING = 0;
    public static final int STATUS_RUNNING = 1;
    public static final int STATUS_CLOSING = 2;
}
