package se.zalrodex.helper;

import java.io.File;

/**
 * File and folder checks.
 */
public class FilesHelper {

    /**
     * @return sPath when it is a writable folder (made when missing), else null.
     */
    public String testPath(String sPath) {
        File fPath = new File(sPath);
        if (!sPath.trim().isEmpty() && (fPath.isDirectory() || fPath.mkdirs()) && fPath.canWrite()) {
            return sPath;
        }
        return null;
    }
}
