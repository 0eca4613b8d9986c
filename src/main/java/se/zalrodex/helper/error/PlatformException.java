package se.zalrodex.helper.error;

/**
 * Thrown on an operating system that is not supported.
 */
public class PlatformException extends Exception {

    public PlatformException(String sMessage) {
        super(sMessage);
    }
}
