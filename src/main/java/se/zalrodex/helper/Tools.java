package se.zalrodex.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Common helpers for values, dates and prices.
 */
public class Tools {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * @param bMillis true adds the milliseconds.
     * @return the current time as text.
     */
    public String getTime(boolean bMillis) {
        return doFormatDate(new Timestamp(System.currentTimeMillis()), bMillis);
    }

    /**
     * @return sDefault when sValue is null, else sValue (trimmed if bTrim).
     */
    public String checkDataForNull(String sValue, String sDefault, boolean bTrim) {
        if (sValue == null) {
            return sDefault;
        }
        return bTrim ? sValue.trim() : sValue;
    }

    /**
     * @param bMillis true adds the milliseconds.
     * @return the date as text, in the format doCompareCurentTimeWith reads.
     */
    public String doFormatDate(Timestamp tDate, boolean bMillis) {
        return new SimpleDateFormat(bMillis ? DATE_FORMAT + ".SSS" : DATE_FORMAT).format(tDate);
    }

    /**
     * @return now minus the given time (as doFormatDate writes it) in ms, 0 when
     * the time can't be read.
     */
    public long doCompareCurentTimeWith(String sDate) {
        try {
            return System.currentTimeMillis() - new SimpleDateFormat(DATE_FORMAT).parse(sDate).getTime();
        } catch (ParseException ex) {
            return 0;
        }
    }

    /**
     * @return dOther minus dMine in ms: below 0 when the other time is the earlier.
     */
    public long doCompareTime(Date dMine, Date dOther) {
        return dOther.getTime() - dMine.getTime();
    }

    /**
     * @param iHundredths a price in hundredths.
     * @param sDecimals number of decimals to show.
     * @return the price as text, e.g. (250, "2") gives "2.50".
     */
    public String formatPrice(int iHundredths, String sDecimals) {
        return BigDecimal.valueOf(iHundredths, 2).setScale(Integer.parseInt(sDecimals), RoundingMode.HALF_UP).toPlainString();
    }
}
