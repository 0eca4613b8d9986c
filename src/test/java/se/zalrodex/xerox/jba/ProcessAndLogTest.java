package se.zalrodex.xerox.jba;

import java.net.InetSocketAddress;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ProcessAndLogTest {

    /**
     * A COCAD answer without a body, as on an error status, is a failure.
     */
    @Test
    void emptyAnswerIsAFailure() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 7180), 0);
        server.createContext("/cocad/", exchange -> {
            // A length of -1 tells HttpServer to send no response body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            ProcessAndLog p = new ProcessAndLog(null, false);
            assertFalse(p.startCopySession("127.0.0.2", "ET1", "user1", "xerox", "", "1"));
            assertEquals(-1, p.openCopySession("", "1").getRet_code());
            assertEquals(-1, p.doEndCocadTransaction(List.of(), 0, "").getRet_code());
        } finally {
            // Stopping in finally frees port 7180 even when an assertion fails.
            server.stop(0);
        }
    }
}
