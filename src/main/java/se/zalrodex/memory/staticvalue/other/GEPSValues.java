package se.zalrodex.memory.staticvalue.other;

/**
 * Values of this GEPS build.
 */
public class GEPSValues {

    public static final String GEPS_BUILD = "2017-01-10 14:24";
}
