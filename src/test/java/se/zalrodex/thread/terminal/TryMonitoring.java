package se.zalrodex.thread.terminal;

import se.zalrodex.terminal.lib.server.eTerminalSharedMem;

/**
 * Starts MainThread behind the license, as the tests do, to try terminal sessions
 * by hand (README).
 */
public class TryMonitoring {

    public static void main(String[] args) {
        eTerminalSharedMem mem = new eTerminalSharedMem();
        mem.setbDebug(true);
        // This starts the thread as MainThreadTest does, with debug on.
        new MainThread(mem).start();
    }
}
