package se.zalrodex.operatingsystem.standard;

import se.zalrodex.helper.error.PlatformException;

/**
 * The operating system the daemon runs on.
 */
public class Platform {

    /**
     * @return this platform, when its operating system is supported.
     * @throws PlatformException on any other operating system.
     */
    public Platform getPlatform() throws PlatformException {
        String sOs = System.getProperty("os.name");
        if (!sOs.startsWith("Linux") && !sOs.startsWith("Windows") && !sOs.startsWith("Mac")) {
            throw new PlatformException(sOs);
        }
        return this;
    }

    public String getTemp_Directory() {
        return System.getProperty("java.io.tmpdir");
    }
}
