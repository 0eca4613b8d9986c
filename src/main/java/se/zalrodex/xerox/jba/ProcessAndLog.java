package se.zalrodex.xerox.jba;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import se.zalrodex.helper.OpEnvironment;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.eterminal.TerminalPriceList;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.Auth;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.CopySession;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.Counter;
import se.zalrodex.webservices.rest.cartadis.cocad.memory.RetCode;

/**
 * COCAD client: the copy sessions of the Gespage server, JSON over HTTP at
 * http://location:port/cocad/(start|open|end|update).
 */
public class ProcessAndLog {

    private final Gson gson = new Gson();
    /**
     * Connecting may take up to 10 s. A whole request may take up to 30 s, set on each request in
     * doPost.
     */
    private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(Duration.ofSeconds(10)).build();
    private final String sPort = new OpEnvironment(false).getJvmArgument("se.zalrodex.gespage.cocad_port", "7180");
    private final Log log = new Log(getClass().getName());
    private String sLocation;
    /**
     * This is null until a start succeeds. Open and end send it as it stands.
     */
    private String sSession;
    private Auth auth;
    private TerminalPriceList pList;

    /**
     * @param sLocation the Gespage server, null until startCopySession gives it.
     */
    public ProcessAndLog(String sLocation, boolean debug) {
        this.sLocation = sLocation;
        log.setLogToConcole(debug);
    }

    /**
     * Starts a copy session for the user at the terminal.
     *
     * @return true when COCAD opened it; getAuth() and getpList() then hold its user and prices.
     */
    public boolean startCopySession(String sLocation, String sTerminalDevID, String sUserName, String sTerminalType, String sProject, String OID) {
        // The location is set before the call, so later calls go to this server even when the
        // start fails.
        this.sLocation = sLocation;
        JsonObject json = new JsonObject();
        json.addProperty("terminal", sTerminalDevID);
        json.addProperty("user", sUserName);
        json.addProperty("type", sTerminalType);
        json.addProperty("project", sProject);
        json.addProperty("oid", OID);
        CopySession session = doPost("start", json, CopySession.class);
        // On failure, the session, user and prices keep their earlier values, which are null on a
        // first call.
        if (session.getRet_code() == 200) {
            sSession = session.getSession();
            auth = session.getAuth();
            pList = session.getpList();
        }
        return session.getRet_code() == 200;
    }

    /**
     * Opens a new copy session for the terminal and user of the current one.
     */
    public CopySession openCopySession(String sProject, String OID) {
        JsonObject json = new JsonObject();
        json.addProperty("session", sSession);
        json.addProperty("project", sProject);
        json.addProperty("oid", OID);
        CopySession session = doPost("open", json, CopySession.class);
        if (session.getRet_code() == 200) {
            // The new session replaces the current one, so a later end closes this one, not the
            // earlier one.
            sSession = session.getSession();
        }
        return session;
    }

    /**
     * Reports the counted pages and their cost (in hundredths) and ends the copy session.
     */
    public RetCode doEndCocadTransaction(List<Counter> counters, int iCost, String sProject) {
        JsonObject json = getCounters(counters, iCost, sProject);
        json.addProperty("session", sSession);
        return doPost("end", json, RetCode.class);
    }

    /**
     * Reports the counted pages and their cost to the copy session of OID, without ending it.
     */
    public RetCode doUpdateCocadTransaction(List<Counter> counters, int iCost, String sProject, String OID) {
        JsonObject json = getCounters(counters, iCost, sProject);
        json.addProperty("oid", OID);
        return doPost("update", json, RetCode.class);
    }

    public Auth getAuth() {
        return auth;
    }

    public TerminalPriceList getpList() {
        return pList;
    }

    private JsonObject getCounters(List<Counter> counters, int iCost, String sProject) {
        JsonObject json = new JsonObject();
        json.add("counters", gson.toJsonTree(counters));
        json.addProperty("cost", iCost);
        json.addProperty("project", sProject);
        return json;
    }

    /**
     * This never throws and never returns null. A failed call, or an answer with a blank body,
     * yields the object parsed from "{}". A body sent with an error status is parsed as usual.
     */
    private <T extends RetCode> T doPost(String sAction, JsonObject json, Class<T> type) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + sLocation + ":" + sPort + "/cocad/" + sAction))
                    .timeout(Duration.ofSeconds(30)).header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(gson.toJson(json))).build();
            String sAnswer = client.send(request, HttpResponse.BodyHandlers.ofString()).body();
            log.setLogDebugData("[COCAD] " + sAction + " " + json + " -> " + sAnswer);
            // Gson gives null for an empty body; "{}" gives an object with the type's default
            // values instead.
            return gson.fromJson(sAnswer.isBlank() ? "{}" : sAnswer, type);
        } catch (Exception ex) {
            log.setLogData("[COCAD] " + sAction + " failed", ex);
            return gson.fromJson("{}", type);
        }
    }
}
