/*
 * Gives the SQL code its key column names through one shared instance, SQLDRIVER. Each getter
 * returns a fixed "oid", except the transaction device column.
 */
package se.zalrodex.driver.sql;

/**
 * Key column names of the Gespage database.
 */
public class DB {

    public static final DB SQLDRIVER = new DB();

    public String getOID_Transactions() {
        return "oid";
    }

    /**
     * @return the device column of transactions.
     */
    public String getSelectOID_Transaction_DocDev() {
        // This is the only column name here that is not "oid".
        return "dev_oid";
    }

    public String getOID_DocDevices() {
        return "oid";
    }

    public String getOID_CartadisDevices() {
        return "oid";
    }

    public String getOID_Users() {
        return "oid";
    }

    public String getOID_Departments() {
        return "oid";
    }

    public String getOID_BillingCodes() {
        return "oid";
    }
}
