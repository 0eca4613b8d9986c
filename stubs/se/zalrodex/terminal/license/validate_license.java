/*
 * STAND-IN for the product's eTerminal licence validation, which is not part of
 * these sources. It always refuses: no setting, key or date makes it pass.
 */
package se.zalrodex.terminal.license;

import se.zalrodex.helper.logger.Log;
import se.zalrodex.legacy.geps.sql.PgSQL;

/**
 * eTerminal licence validation (stand-in: always refuses).
 */
public class validate_license {

    private final Log log = new Log(getClass().getName());

    public validate_license(boolean debug) {
        log.setLogToConcole(debug);
    }

    /**
     * @return false: this stand-in has no licence to validate.
     */
    public boolean isInstalledTerminalOK(PgSQL SQL) {
        log.setLogStandardErrorData("### eTerminal license REFUSED: the license validation is not part of this build ###");
        return false;
    }
}
