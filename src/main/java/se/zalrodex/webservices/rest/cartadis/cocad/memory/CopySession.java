package se.zalrodex.webservices.rest.cartadis.cocad.memory;

import se.zalrodex.memory.eterminal.TerminalPriceList;

/**
 * COCAD answer to a copy session start or open: the session, its user and the
 * terminal's price list.
 */
public class CopySession extends RetCode {

    private String session;
    private Auth auth;
    private TerminalPriceList pList;

    public String getSession() {
        return session;
    }

    public Auth getAuth() {
        return auth;
    }

    public TerminalPriceList getpList() {
        return pList;
    }
}
