package se.zalrodex.legacy.geps.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.legacy.memory.sql.projects;

/**
 * Gespage database (PostgreSQL). One connection for each part of the database
 * (local, external parameters, users, accounting), opened and closed by name of
 * the caller. No method throws: a failure is logged.
 */
public class PgSQL {

    private final OpEnvironment env = new OpEnvironment(false);
    private final Log log = new Log(getClass().getName());
    private final String sDbLocation = env.getJvmArgument("se.zalrodex.gespage.location", "127.0.0.1") + ":"
            + env.getJvmArgument("se.zalrodex.gespage.db_port", "5432") + "/"
            + env.getJvmArgument("se.zalrodex.gespage.db_name", "gespage");
    private Connection conLocal;
    private Connection conExternal;
    private Connection conUsers;
    private Connection conAccounting;
    private Statement stLocal;
    private Statement stUsers;
    private ResultSet rs_local;
    private ResultSet rs_users;

    /**
     * Opens the local connection.
     *
     * @param iRetries further attempts after a failed one.
     * @param iWait ms between attempts.
     * @param from name of the caller, for the log.
     */
    public void getStart_Local(int iRetries, int iWait, String from) {
        conLocal = doConnect(conLocal, iRetries, iWait, from);
    }

    public void getStart_External(int iRetries, int iWait, String from) {
        conExternal = doConnect(conExternal, iRetries, iWait, from);
    }

    public void getStart_User(int iRetries, int iWait, String from) {
        conUsers = doConnect(conUsers, iRetries, iWait, from);
    }

    public void getStart_Accounting(int iRetries, int iWait, String from) {
        conAccounting = doConnect(conAccounting, iRetries, iWait, from);
    }

    public void setStopUsers(String from) {
        doClose(conUsers);
        conUsers = null;
    }

    public void setStopAccounting(String from) {
        doClose(conAccounting);
        conAccounting = null;
    }

    /**
     * Closes all connections.
     */
    public void close_db(String from) {
        doClose(conLocal);
        doClose(conExternal);
        setStopUsers(from);
        setStopAccounting(from);
        conLocal = null;
        conExternal = null;
    }

    public String getGespageDbLocation() {
        return sDbLocation;
    }

    /**
     * Runs a query on the local connection, its rows in getRs_local().
     *
     * @return false when it fails.
     */
    public boolean Run_Local_SQL(String sql) {
        try {
            doClose(stLocal);
            stLocal = conLocal.createStatement();
            rs_local = stLocal.executeQuery(sql);
            return true;
        } catch (Exception ex) {
            log.setLogData("SQL failed: " + sql, ex);
            return false;
        }
    }

    /**
     * Runs a query on the users connection, its rows in getRs_users().
     *
     * @return false when it fails.
     */
    public boolean Run_Users_SQL(String sql) {
        try {
            doClose(stUsers);
            stUsers = conUsers.createStatement();
            rs_users = stUsers.executeQuery(sql);
            return true;
        } catch (Exception ex) {
            log.setLogData("SQL failed: " + sql, ex);
            return false;
        }
    }

    /**
     * Runs a statement on the local connection; a query's rows go to getRs_local().
     *
     * @param params values of the statement's ? marks, or null.
     * @param iTimeout seconds the statement may run, -1 for no limit.
     * @return false when it fails.
     */
    public boolean runPreparedSQL(String sql, Object[] params, int iTimeout) {
        try {
            PreparedStatement ps = conLocal.prepareStatement(sql);
            for (int i = 0; params != null && i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (iTimeout > 0) {
                ps.setQueryTimeout(iTimeout);
            }
            if (ps.execute()) {
                doClose(stLocal);
                stLocal = ps;
                rs_local = ps.getResultSet();
            } else {
                ps.close();
            }
            return true;
        } catch (Exception ex) {
            log.setLogData("SQL failed: " + sql, ex);
            return false;
        }
    }

    public ResultSet getRs_local() {
        return rs_local;
    }

    public ResultSet getRs_users() {
        return rs_users;
    }

    /**
     * @return the value of a Gespage parameter, or sDefault.
     */
    public String Get_Gespage_Par(String sName, String sDefault) {
        return getPar(conLocal, "parameters", sName, sDefault);
    }

    /**
     * @return the value of an external parameter, or sDefault.
     */
    public String Get_GespageExternal_Par(String sName, String sDefault) {
        getStart_External(0, 0, "Get_GespageExternal_Par");
        return getPar(conExternal, "external_parameters", sName, sDefault);
    }

    /**
     * @return the oid of the terminal's newest transaction, "" when it has none.
     */
    public String getOIDFromCocadTransaction(String sTerminalOID) {
        try (PreparedStatement ps = conLocal.prepareStatement("SELECT oid FROM transactions WHERE dev_oid = ? ORDER BY oid DESC LIMIT 1")) {
            ps.setLong(1, Long.parseLong(sTerminalOID));
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : "";
        } catch (Exception ex) {
            log.setLogData("Can't read the COCAD transaction of terminal " + sTerminalOID, ex);
            return "";
        }
    }

    /**
     * @param iLimit most billing codes to read, 0 for all.
     * @return the billing codes, null when they can't be read.
     */
    public List<projects> getProjects(int iLimit) {
        try (Statement st = conLocal.createStatement()) {
            ResultSet rs = st.executeQuery("SELECT oid, billing_id FROM billing_codes ORDER BY billing_id" + (iLimit > 0 ? " LIMIT " + iLimit : ""));
            List<projects> prj = new ArrayList<>();
            while (rs.next()) {
                prj.add(new projects(rs.getString("oid"), rs.getString("billing_id")));
            }
            return prj;
        } catch (Exception ex) {
            log.setLogData("Can't read billing codes", ex);
            return null;
        }
    }

    /**
     * Writes one accounting row (price in currency).
     */
    public void LogToAccounting(float pagesBW, float pagesColor, float price, boolean duplex, String docType, String format,
            String comments, String user, String department, String project, String printer, String documentName) {
        getStart_Accounting(0, 0, "LogToAccounting");
        try (PreparedStatement ps = conAccounting.prepareStatement("INSERT INTO accounting (pages_bw, pages_color, price, duplex, doc_type, format, "
                + "comments, user_id, department, project, printer, document_name) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
            Object[] values = {pagesBW, pagesColor, price, duplex, docType, format, comments, user, department, project, printer, documentName};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (Exception ex) {
            log.setLogData("Can't write accounting for " + user + ": " + comments, ex);
        }
    }

    private String getPar(Connection con, String sTable, String sName, String sDefault) {
        try (PreparedStatement ps = con.prepareStatement("SELECT par_value FROM " + sTable + " WHERE par_name = ?")) {
            ps.setString(1, sName);
            ResultSet rs = ps.executeQuery();
            if (rs.next() && rs.getString(1) != null) {
                return rs.getString(1);
            }
        } catch (Exception ex) {
            log.setLogData("Can't read parameter " + sName, ex);
        }
        return sDefault;
    }

    private Connection doConnect(Connection con, int iRetries, int iWait, String from) {
        try {
            if (con != null && !con.isClosed()) {
                return con;
            }
        } catch (SQLException ex) {
            // Reconnect below.
        }
        for (int i = 0; i <= iRetries; i++) {
            try {
                return DriverManager.getConnection("jdbc:postgresql://" + sDbLocation,
                        env.getJvmArgument("se.zalrodex.gespage.db_user", "gespage"),
                        env.getJvmArgument("se.zalrodex.gespage.db_password", "gespage"));
            } catch (SQLException ex) {
                log.setLogStandardErrorData("Can't connect to Gespage DB " + sDbLocation + " (" + from + "): " + ex.getMessage());
            }
            try {
                Thread.sleep(iWait);
            } catch (InterruptedException ex) {
                break;
            }
        }
        return null;
    }

    private void doClose(AutoCloseable con) {
        try {
            if (con != null) {
                con.close();
            }
        } catch (Exception ex) {
            // Already closed.
        }
    }
}
