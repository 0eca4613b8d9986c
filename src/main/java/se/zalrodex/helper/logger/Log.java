package se.zalrodex.helper.logger;

import se.zalrodex.helper.Tools;

/**
 * Logger: each line with its time, level and name on standard output. Debug
 * lines are written only while logging to console is on.
 */
public class Log {

    private final String sName;
    private boolean bDebug = false;
    private final Tools tool = new Tools();

    public Log(String sName) {
        this.sName = sName;
    }

    /**
     * @param bDebug true writes the debug lines too.
     */
    public void setLogToConcole(boolean bDebug) {
        this.bDebug = bDebug;
    }

    public void setLogStandardData(String sData) {
        write("INFO", sData);
    }

    public void setLogStandardErrorData(String sData) {
        write("ERROR", sData);
    }

    public void setLogDebugData(String sData) {
        if (bDebug) {
            write("DEBUG", sData);
        }
    }

    /**
     * Logs an error with its exception and stack trace.
     */
    public void setLogData(String sData, Exception ex) {
        synchronized (System.out) {
            write("ERROR", sData + " " + ex);
            ex.printStackTrace(System.out);
        }
    }

    private void write(String sLevel, String sData) {
        System.out.println(tool.getTime(true) + " " + sLevel + " " + sName + ": " + sData);
    }
}
