/*
 * Reads an MFP's identity strings and page counters over SNMP v2c, one GET request per value,
 * through one Snmp session that all instances share. The constructor picks the counter OID table
 * by type and builds the UDP target. isPrinterOK probes the device and caches the answer for
 * isPrinterOnLine. Each counter getter goes through getCounter, which follows the function
 * switches set by the setters and records a failed read in a flag that isBadCountValue reports
 * until the next counter read.
 */
package se.zalrodex.helper.eterminal.drivers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

import se.zalrodex.helper.logger.Log;

/**
 * Reads the counters of an MFP over SNMP v2c. The type names the counter driver
 * ("xerox"); type "fake" only tests whether the device answers.
 */
public class MainDriver {

    /**
     * This is MIB-II sysName, which isPrinterOK also uses as its liveness probe; the two OIDs
     * below are hrDeviceDescr and prtGeneralSerialNumber for device index 1.
     */
    private static final String SYS_NAME = "1.3.6.1.2.1.1.5.0";
    private static final String HR_DEVICE_DESCR = "1.3.6.1.2.1.25.3.2.1.3.1";
    private static final String PRT_GENERAL_SERIAL_NUMBER = "1.3.6.1.2.1.43.5.1.1.17.1";
    // Xerox xcmHrDevDetailEntry, value column.
    private static final String XCM = "1.3.6.1.4.1.253.8.53.13.2.1.6.";
    /**
     * Counter OIDs of the Xerox driver. Published: PrintTotal, PrintColor,
     * PrintBW, CopyColor, CopyBW. No published OID is known for the others: they
     * are chosen beside them (index 1 total, 33/34 colour/black, 43/44 A3 or
     * 25/3 and 26/4 for copy; group 11 copy, 10 scan, 9 fax).
     */
    private static final Map<String, String> XEROX = Map.ofEntries(
            Map.entry("PrintTotal", XCM + "1.20.1"),
            Map.entry("PrintColor", XCM + "1.20.33"),
            Map.entry("PrintBW", XCM + "1.20.34"),
            Map.entry("PrintColorA3", XCM + "1.20.43"),
            Map.entry("PrintBWA3", XCM + "1.20.44"),
            Map.entry("CopyTotal", XCM + "11.20.1"),
            Map.entry("CopyColor", XCM + "11.20.25"),
            Map.entry("CopyBW", XCM + "11.20.3"),
            Map.entry("CopyColorA3", XCM + "11.20.26"),
            Map.entry("CopyBWA3", XCM + "11.20.4"),
            Map.entry("ScanTotal", XCM + "10.20.1"),
            Map.entry("ScanColor", XCM + "10.20.33"),
            Map.entry("ScanBW", XCM + "10.20.34"),
            Map.entry("FaxTotal", XCM + "9.20.1"),
            Map.entry("FaxColor", XCM + "9.20.33"),
            Map.entry("FaxBW", XCM + "9.20.34"));
    /**
     * getSnmp creates this lazily, and every driver instance and thread then uses it.
     */
    private static Snmp snmp;
    private final Log log = new Log(getClass().getName());
    private final String sDriverName;
    private final Map<String, String> counters;
    private final String sIP;
    private final CommunityTarget<UdpAddress> target;
    /**
     * Used as the prefix of every log line; setOID can replace it after construction.
     */
    private String OID;
    /**
     * Reset at the start of each counter read, so it describes only the most recent counter getter
     * call.
     */
    private boolean bBadCountValue = false;
    /**
     * Stays false until isPrinterOK runs, and no other method refreshes it.
     */
    private boolean bPrinterOnLine = false;
    /**
     * The function switches are all on by default, and getCounter returns 0 without a request when
     * the matching switch is off.
     */
    private boolean bCopy = true;
    private boolean bCopyA3 = true;
    private boolean bFax = true;
    private boolean bScan = true;
    private boolean bPrint = true;
    private boolean bPrintA3 = true;

    /**
     * @param sCommunity SNMP community, "" for "public".
     * @param sPort SNMP port, "" for 161.
     */
    public MainDriver(String sType, String sIP, boolean debug, String OID, String sCommunity, String sPort,
            String sUserName, String sPrinterName, String sPrinterDescription) {
        // This is set first so that the debug line at the end of the constructor is written when
        // debug is on.
        log.setLogToConcole(debug);
        this.sDriverName = sType;
        this.sIP = sIP;
        this.OID = OID;
        // The match ignores case, so "Xerox" also selects the table. Any other type gets an empty
        // map, and every active counter read then fails and sets bBadCountValue.
        this.counters = sType.equalsIgnoreCase("xerox") ? XEROX : Map.of();
        target = new CommunityTarget<>(new UdpAddress(sIP + "/" + (sPort.isEmpty() ? "161" : sPort)),
                new OctetString(sCommunity.isEmpty() ? "public" : sCommunity));
        target.setVersion(SnmpConstants.version2c);
        // 1500 ms per try with one retry means a device that doesn't answer costs about 3 s per
        // value before getValue returns null.
        target.setTimeout(1500);
        target.setRetries(1);
        // Type "fake" is exempt from this error, in line with its probe-only use.
        if (counters.isEmpty() && !sType.equals("fake")) {
            log.setLogStandardErrorData(OID + " No counter driver for type: " + sType);
        }
        log.setLogDebugData(OID + " Driver " + sType + " for " + sPrinterName + " (" + sPrinterDescription + ") at " + sIP + ", user " + sUserName);
    }

    /**
     * Tests whether the device answers, see isPrinterOnLine().
     *
     * @param bLogStatus log the answer.
     * @param bSkipPing skip the ping before the SNMP request.
     */
    public boolean isPrinterOK(boolean bLogStatus, boolean bSkipPing) {
        // Without bSkipPing, the ping (up to 2 s) runs first, and a failed ping skips the SNMP
        // request. The device counts as online only when sysName gets a non-null answer.
        bPrinterOnLine = (bSkipPing || isReachable()) && getValue(SYS_NAME) != null;
        if (bLogStatus) {
            log.setLogStandardData(OID + " Device " + sIP + " on line: " + bPrinterOnLine);
        }
        return bPrinterOnLine;
    }

    public boolean isPrinterOnLine() {
        return bPrinterOnLine;
    }

    /**
     * @return true when the last counter read failed.
     */
    public boolean isBadCountValue() {
        return bBadCountValue;
    }

    public String getPrinterName() {
        return getText(SYS_NAME);
    }

    public String getPrinterModel() {
        return getText(HR_DEVICE_DESCR);
    }

    public String getPrinterSerialNumber() {
        return getText(PRT_GENERAL_SERIAL_NUMBER);
    }

    public String getDriverName() {
        return sDriverName;
    }

    /**
     * The totals pass true, so no setter switches them off and they are always queried.
     */
    public float getPrintTotal() {
        return getCounter("PrintTotal", true);
    }

    public float getScanTotal() {
        return getCounter("ScanTotal", true);
    }

    public float getFaxTotal() {
        return getCounter("FaxTotal", true);
    }

    public float getCopyTotal() {
        return getCounter("CopyTotal", true);
    }

    public float getCopyColor() {
        // setCopy switches this counter and getCopyBW; the A3 copy counters follow setCopyA3
        // instead.
        return getCounter("CopyColor", bCopy);
    }

    public float getCopyBW() {
        return getCounter("CopyBW", bCopy);
    }

    public float getCopyColorA3() {
        return getCounter("CopyColorA3", bCopyA3);
    }

    public float getCopyBWA3() {
        return getCounter("CopyBWA3", bCopyA3);
    }

    public float getScanColor() {
        return getCounter("ScanColor", bScan);
    }

    public float getScanBW() {
        return getCounter("ScanBW", bScan);
    }

    public float getFaxColor() {
        return getCounter("FaxColor", bFax);
    }

    public float getFaxBW() {
        return getCounter("FaxBW", bFax);
    }

    public float getPrintColor() {
        return getCounter("PrintColor", bPrint);
    }

    public float getPrintBW() {
        return getCounter("PrintBW", bPrint);
    }

    public float getPrintColorA3() {
        return getCounter("PrintColorA3", bPrintA3);
    }

    public float getPrintBWA3() {
        return getCounter("PrintBWA3", bPrintA3);
    }

    /**
     * The colour, black and A3 counters of a function set inactive read 0.
     */
    public void setCopy(boolean bCopy) {
        this.bCopy = bCopy;
    }

    public void setCopyA3(boolean bCopyA3) {
        this.bCopyA3 = bCopyA3;
    }

    public void setFax(boolean bFax) {
        this.bFax = bFax;
    }

    public void setScan(boolean bScan) {
        this.bScan = bScan;
    }

    public void setPrint(boolean bPrint) {
        this.bPrint = bPrint;
    }

    public void setPrintA3(boolean bPrintA3) {
        this.bPrintA3 = bPrintA3;
    }

    public void setOID(String OID) {
        this.OID = OID;
    }

    private float getCounter(String sCounter, boolean bActive) {
        // This is cleared before the inactive check, so reading a switched-off counter also clears
        // an earlier failure.
        bBadCountValue = false;
        if (!bActive) {
            return 0;
        }
        // A key missing from the map, as with any non-Xerox type, skips the network and is treated
        // like a failed read.
        String sValue = counters.containsKey(sCounter) ? getValue(counters.get(sCounter)) : null;
        // Only plain digit strings are accepted: "12345" gives 12345.0, while a negative, empty or
        // text answer is logged and flagged.
        if (sValue != null && sValue.matches("\\d+")) {
            return Float.parseFloat(sValue);
        }
        log.setLogStandardErrorData(OID + " Can't read counter " + sCounter + " on " + sIP + ": " + sValue);
        bBadCountValue = true;
        return 0;
    }

    private String getText(String sOid) {
        String sValue = getValue(sOid);
        // The identity getters give "" instead of null when the device doesn't answer.
        return sValue == null ? "" : sValue;
    }

    private String getValue(String sOid) {
        try {
            PDU pdu = new PDU();
            pdu.setType(PDU.GET);
            pdu.add(new VariableBinding(new OID(sOid)));
            // The send is synchronous, and getResponse is null when every try times out.
            PDU response = getSnmp().send(pdu, target).getResponse();
            if (response != null && response.getErrorStatus() == PDU.noError) {
                Variable value = response.get(0).getVariable();
                // v2c exception values such as noSuchObject or noSuchInstance mean the device has
                // no value at that OID, so they map to null just like a timeout.
                return value.isException() ? null : value.toString();
            }
        } catch (IOException ex) {
            log.setLogData(OID + " SNMP request to " + sIP + " failed", ex);
        }
        return null;
    }

    private boolean isReachable() {
        try {
            // An unknown host throws UnknownHostException, which is an IOException, and so reads
            // as unreachable. The probe may use ICMP or the TCP echo port, depending on
            // privileges.
            return InetAddress.getByName(sIP).isReachable(2000);
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Synchronized on the class so that concurrent drivers create only one session; listen()
     * starts the transport so that responses can be received.
     */
    private static synchronized Snmp getSnmp() throws IOException {
        if (snmp == null) {
            snmp = new Snmp(new DefaultUdpTransportMapping());
            snmp.listen();
        }
        return snmp;
    }
}
