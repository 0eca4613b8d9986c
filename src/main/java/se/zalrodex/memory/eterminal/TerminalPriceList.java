/*
 * Holds a terminal's per-page prices as COCAD sends them in a copy-session answer. Nothing here
 * sets the fields, so Gson fills them by field name when ProcessAndLog reads a CopySession. A
 * price missing from the JSON stays 0.
 */
package se.zalrodex.memory.eterminal;

/**
 * A terminal's prices per page, in hundredths.
 */
public class TerminalPriceList {

    /**
     * Values are whole hundredths: a price of 10 is 0.10 of the currency, and
     * Tools.formatPrice(10, "2") shows it as "0.10".
     */
    private int scanColorPrice;
    private int scanBWPrice;
    private int faxColorPrice;
    private int faxBWPrice;
    private int copyColorPriceA4;
    private int copyBWPriceA4;
    private int copyColorPriceA3;
    private int copyBWPriceA3;
    private int printColorPriceA4;
    private int printBWPriceA4;
    private int printColorPriceA3;
    private int printBWPriceA3;

    public int getScanColorPrice() {
        return scanColorPrice;
    }

    public int getScanBWPrice() {
        return scanBWPrice;
    }

    public int getFaxColorPrice() {
        return faxColorPrice;
    }

    public int getFaxBWPrice() {
        return faxBWPrice;
    }

    public int getCopyColorPriceA4() {
        return copyColorPriceA4;
    }

    public int getCopyBWPriceA4() {
        return copyBWPriceA4;
    }

    public int getCopyColorPriceA3() {
        return copyColorPriceA3;
    }

    public int getCopyBWPriceA3() {
        return copyBWPriceA3;
    }

    public int getPrintColorPriceA4() {
        return printColorPriceA4;
    }

    public int getPrintBWPriceA4() {
        return printBWPriceA4;
    }

    public int getPrintColorPriceA3() {
        return printColorPriceA3;
    }

    public int getPrintBWPriceA3() {
        return printBWPriceA3;
    }
}
