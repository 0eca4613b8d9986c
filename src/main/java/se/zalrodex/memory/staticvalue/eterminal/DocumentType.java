package se.zalrodex.memory.staticvalue.eterminal;

/**
 * Inks and formats of counted pages.
 */
public enum DocumentType {
    colour, bw, SCAN, A4, A3, FAX
}
