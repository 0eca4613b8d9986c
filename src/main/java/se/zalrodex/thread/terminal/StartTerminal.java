package se.zalrodex.thread.terminal;

/**
 * Starts the GEPS eTerminal Deamon.
 */
public class StartTerminal {

    public static void main(String[] args) {
        new StartMainThread().start();
    }
}
