package se.zalrodex.helper;

/**
 * The running JVM: its memory and its -D arguments.
 */
public class OpEnvironment {

    private final boolean bMegaBytes;

    /**
     * @param bMegaBytes true gives the memory sizes in MB, else in bytes.
     */
    public OpEnvironment(boolean bMegaBytes) {
        this.bMegaBytes = bMegaBytes;
    }

    /**
     * @return the heap in use.
     */
    public long getHeapSize() {
        return toUnit(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
    }

    public long getHeapMaxSize() {
        return toUnit(Runtime.getRuntime().maxMemory());
    }

    public long getHeapFreeSize() {
        return toUnit(Runtime.getRuntime().freeMemory());
    }

    /**
     * @return the value of the -D argument sName, or sDefault when it is not set.
     */
    public String getJvmArgument(String sName, String sDefault) {
        return System.getProperty(sName, sDefault);
    }

    private long toUnit(long lBytes) {
        return bMegaBytes ? lBytes / (1024 * 1024) : lBytes;
    }
}
