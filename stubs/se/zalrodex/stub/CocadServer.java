/*
 * STAND-IN for the Gespage server's COCAD copy-session service, which is not part
 * of these sources: JSON over HTTP on the Gespage server's location and COCAD port,
 * on the Gespage database, with only what ProcessAndLog calls. A session is a
 * transactions row: its oid is the session id.
 */
package se.zalrodex.stub;

import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.legacy.geps.sql.PgSQL;

/**
 * COCAD stand-in: java se.zalrodex.stub.CocadServer PRICE_FILE
 */
public class CocadServer {

    private final PgSQL SQL = new PgSQL();
    private final Log log = new Log(getClass().getName());
    private final JsonObject prices;
    // Session oid -> {terminal oid, user oid}, ended sessions too.
    private final Map<String, long[]> sessions = new HashMap<>();
    private final Set<String> ended = new HashSet<>();

    public static void main(String[] args) throws IOException {
        OpEnvironment env = new OpEnvironment(false);
        CocadServer cocad = new CocadServer(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(env.getJvmArgument("se.zalrodex.gespage.location", "127.0.0.1"),
                Integer.parseInt(env.getJvmArgument("se.zalrodex.gespage.cocad_port", "7180"))), 0);
        server.createContext("/cocad/", exchange -> {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            byte[] answer = cocad.doAction(exchange.getRequestURI().getPath().substring("/cocad/".length()), request).toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        cocad.log.setLogStandardData("COCAD stand-in on " + server.getAddress() + ", prices from " + args[0]);
    }

    private CocadServer(String sPriceFile) throws IOException {
        try (FileReader reader = new FileReader(sPriceFile)) {
            prices = JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private synchronized JsonObject doAction(String sAction, JsonObject request) {
        try {
            SQL.getStart_Local(0, 0, "cocad-" + sAction);
            String sSession = getText(request, sAction.equals("update") ? "oid" : "session");
            if (sAction.equals("start")) {
                ResultSet rs = query("SELECT c.oid AS dev_oid, u.oid AS user_oid, u.user_id, u.credit, (SELECT project FROM accounting a "
                        + "WHERE a.user_id = u.user_id ORDER BY a.oid DESC LIMIT 1) AS acc_last FROM cartadis_devices c, users u "
                        + "WHERE c.dev = ? AND u.user_id = ?", getText(request, "terminal"), getText(request, "user"));
                if (!rs.next()) {
                    return getRetCode(404);
                }
                JsonObject user = new JsonObject();
                user.addProperty("user_id", rs.getString("user_id"));
                user.addProperty("user_credit", rs.getFloat("credit"));
                user.addProperty("acc_last", rs.getString("acc_last"));
                JsonObject auth = new JsonObject();
                auth.add("au", user);
                JsonObject answer = doOpen(rs.getLong("dev_oid"), rs.getLong("user_oid"), getText(request, "project"));
                answer.add("auth", auth);
                answer.add("pList", prices);
                return answer;
            } else if (!sessions.containsKey(sSession)) {
                return getRetCode(404);
            } else if (sAction.equals("open")) {
                return doOpen(sessions.get(sSession)[0], sessions.get(sSession)[1], getText(request, "project"));
            } else if (ended.contains(sSession)) {
                return getRetCode(410);
            } else if (sAction.equals("end") || sAction.equals("update")) {
                doBill(sSession, request);
                if (sAction.equals("end")) {
                    ended.add(sSession);
                    query("UPDATE transactions SET transac_status = '20' WHERE oid = ?", Long.parseLong(sSession));
                }
                return getRetCode(200);
            }
            return getRetCode(400);
        } catch (SQLException ex) {
            log.setLogData("[COCAD] " + sAction + " failed", ex);
            return getRetCode(500);
        }
    }

    /**
     * Opens a session: a new transactions row '10' of that terminal and user.
     */
    private JsonObject doOpen(long lDevOid, long lUserOid, String sProject) throws SQLException {
        ResultSet rs = query("INSERT INTO transactions (dev_oid, user_oid, transac_status, start_date, billing_oid) VALUES (?, ?, '10', now(), "
                + "(SELECT oid FROM billing_codes WHERE billing_id = ?)) RETURNING oid", lDevOid, lUserOid, sProject);
        rs.next();
        sessions.put(rs.getString("oid"), new long[]{lDevOid, lUserOid});
        JsonObject answer = getRetCode(200);
        answer.addProperty("session", rs.getString("oid"));
        log.setLogStandardData("[COCAD] session " + rs.getString("oid") + " open for terminal " + lDevOid + ", user " + lUserOid);
        return answer;
    }

    /**
     * Debits the cost (hundredths) from the user's credit and writes the counted
     * pages as accounting rows.
     */
    private void doBill(String sSession, JsonObject request) throws SQLException {
        long[] session = sessions.get(sSession);
        String sProject = getText(request, "project");
        query("UPDATE users SET credit = credit - ? WHERE oid = ?", request.get("cost").getAsInt() / 100.0, session[1]);
        ResultSet rs = query("SELECT u.user_id, d.department_id, (SELECT doc_dev_id FROM doc_devices WHERE cartadis_oid = ? LIMIT 1) AS printer "
                + "FROM users u LEFT JOIN departments d ON d.oid = u.department_oid WHERE u.oid = ?", session[0], session[1]);
        rs.next();
        for (JsonElement element : request.getAsJsonArray("counters")) {
            JsonObject counter = element.getAsJsonObject();
            long lPages = counter.get("ctr").getAsLong();
            String sFormat = getText(counter, "format");
            boolean bColour = getText(counter, "ink").equals("colour");
            String sInk = bColour ? "Color" : "BW";
            String sPrice = sFormat.equals("SCAN") ? "scan" + sInk + "Price" : sFormat.equals("FAX") ? "fax" + sInk + "Price" : "copy" + sInk + "Price" + sFormat;
            if (lPages > 0) {
                SQL.LogToAccounting(bColour ? 0 : lPages, bColour ? lPages : 0, lPages * prices.get(sPrice).getAsInt() / 100f,
                        counter.get("duplex").getAsBoolean(), sFormat.equals("SCAN") ? "S" : sFormat.equals("FAX") ? "F" : "C", sFormat,
                        "COCAD session " + sSession, rs.getString("user_id"), rs.getString("department_id"), sProject, rs.getString("printer"), "");
            }
        }
        log.setLogStandardData("[COCAD] session " + sSession + " billed " + request.get("cost").getAsInt() + " to user " + rs.getString("user_id"));
    }

    private ResultSet query(String sql, Object... params) throws SQLException {
        if (!SQL.runPreparedSQL(sql, params, -1)) {
            throw new SQLException("Gespage DB: " + sql);
        }
        return SQL.getRs_local();
    }

    private JsonObject getRetCode(int iRetCode) {
        JsonObject answer = new JsonObject();
        answer.addProperty("ret_code", iRetCode);
        return answer;
    }

    private String getText(JsonObject json, String sName) {
        JsonElement value = json.get(sName);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
