package se.zalrodex.webservices.rest.cartadis.cocad.memory;

/**
 * Pages counted for one ink and format, reported to COCAD.
 */
public class Counter {

    private boolean duplex;
    private String format;
    private String ink;
    private long ctr;

    public void setDuplex(boolean duplex) {
        this.duplex = duplex;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public void setInk(String ink) {
        this.ink = ink;
    }

    public void setCtr(long ctr) {
        this.ctr = ctr;
    }
}
