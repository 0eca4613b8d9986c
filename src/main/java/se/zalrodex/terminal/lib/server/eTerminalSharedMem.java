/*
 * Keeps the start-up settings as plain fields with defaults, each replaced through its setter. The
 * settings cover the debug flag, temp folder, default language, user message texts, accounting
 * mode, error mail addresses, a timeout, and certificate and printer flags. The shared object
 * itself holds no logic, so its values are only as current as the last setter call made by the
 * loading code.
 */
package se.zalrodex.terminal.lib.server;

/**
 * Settings shared by all eTerminal threads, loaded at start.
 */
public class eTerminalSharedMem {

    /**
     * Stays false until setbDebug is called, so debug output is off by default.
     */
    private boolean bDebug = false;
    private String sTempFolder = "";
    /**
     * The default "en" matches the en.properties file that Language falls back to, so the default
     * and the fallback language agree.
     */
    private String DefaultLanguage = "en";
    /**
     * Each message text starts empty and keeps that value until its setter supplies a loaded text.
     */
    private String $Message_eTerminal_Xerox_Logout = "";
    private String $Message_eTerminal_Xerox_LogoutOther = "";
    private String $Message_eTerminal_BadCredit_A = "";
    private String $Message_eTerminal_BadCredit_B = "";
    private String $Message_LogedOut = "";
    /**
     * Starts as false, so the old accounting is off until setUseOldAccounting switches it on.
     */
    private boolean UseOldAccounting = false;
    /**
     * An empty string here means no address has been set.
     */
    private String sDeviceErrorMail = "";
    private String SeTerminalErrorMail = "";
    /**
     * The timeout is kept as the text "60" and is not parsed here, so whoever reads it must
     * convert it to a number.
     */
    private String SelfTimeOut = "60";
    /**
     * Starts as false and stays that way until setAcceptBadCertName is called.
     */
    private boolean AcceptBadCertName = false;
    /**
     * Starts as false, and the only member shown that reads it is its getter.
     */
    private boolean CreateSMBPrinter = false;

    public boolean isbDebug() {
        return bDebug;
    }

    public void setbDebug(boolean bDebug) {
        this.bDebug = bDebug;
    }

    public String getsTempFolder() {
        return sTempFolder;
    }

    public void setsTempFolder(String sTempFolder) {
        this.sTempFolder = sTempFolder;
    }

    public String getDefaultLanguage() {
        return DefaultLanguage;
    }

    public void setDefaultLanguage(String DefaultLanguage) {
        this.DefaultLanguage = DefaultLanguage;
    }

    public void set$Message_eTerminal_Xerox_Logout(String $Message_eTerminal_Xerox_Logout) {
        this.$Message_eTerminal_Xerox_Logout = $Message_eTerminal_Xerox_Logout;
    }

    public void set$Message_eTerminal_Xerox_LogoutOther(String $Message_eTerminal_Xerox_LogoutOther) {
        this.$Message_eTerminal_Xerox_LogoutOther = $Message_eTerminal_Xerox_LogoutOther;
    }

    public void set$Message_eTerminal_BadCredit_A(String $Message_eTerminal_BadCredit_A) {
        this.$Message_eTerminal_BadCredit_A = $Message_eTerminal_BadCredit_A;
    }

    public void set$Message_eTerminal_BadCredit_B(String $Message_eTerminal_BadCredit_B) {
        this.$Message_eTerminal_BadCredit_B = $Message_eTerminal_BadCredit_B;
    }

    public void set$Message_LogedOut(String $Message_LogedOut) {
        this.$Message_LogedOut = $Message_LogedOut;
    }

    public boolean isUseOldAccounting() {
        return UseOldAccounting;
    }

    public void setUseOldAccounting(boolean UseOldAccounting) {
        this.UseOldAccounting = UseOldAccounting;
    }

    public String getsDeviceErrorMail() {
        return sDeviceErrorMail;
    }

    public void setsDeviceErrorMail(String sDeviceErrorMail) {
        this.sDeviceErrorMail = sDeviceErrorMail;
    }

    public String getSeTerminalErrorMail() {
        return SeTerminalErrorMail;
    }

    public void setSeTerminalErrorMail(String SeTerminalErrorMail) {
        this.SeTerminalErrorMail = SeTerminalErrorMail;
    }

    public void setSelfTimeOut(String SelfTimeOut) {
        this.SelfTimeOut = SelfTimeOut;
    }

    public boolean isAcceptBadCertName() {
        return AcceptBadCertName;
    }

    public void setAcceptBadCertName(boolean AcceptBadCertName) {
        this.AcceptBadCertName = AcceptBadCertName;
    }

    public boolean isCreateSMBPrinter() {
        return CreateSMBPrinter;
    }
}
