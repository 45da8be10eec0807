/*
 * Checks how the MrLog mode decides whether the Echo service's log text comes back in the
 * X-Tide-Anno-Data response header. Each test writes an MrOptions.properties file with one mode,
 * starts Jetty with the web app from src/main/webapp, and posts SOAP requests to the Echo service.
 * The stop method runs after each test to shut the server and delete the file, so the next test
 * starts from its own mode.
 */
package jalbevo.toolkit.axis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.Test;

/**
 * Runs the example service in Jetty with MrLogHandler in its flows, started anew for each MrLog mode.
 */
public class MrLogHandlerTest {

    /**
     * Both lines Echo logs for input "hi", percent-encoded, with the newline from logln as %0a.
     */
    static final String SENT = "echo%20called%20with%20hi%0adone";
    static final File OPTIONS = new File("target/test-classes/jalbevo/toolkit/axis/MrOptions.properties");

    Server server;

    void start(String mode) throws Exception {
        FileWriter w = new FileWriter(OPTIONS);
        w.write("MrLog=" + mode + "\n");
        w.close();
        // Port 0 lets Jetty pick a free port, which call reads back from the first connector.
        server = new Server(0);
        server.setHandler(new WebAppContext("src/main/webapp", "/"));
        server.start();
    }

    @After
    public void stop() throws Exception {
        server.stop();
        OPTIONS.delete();
    }

    /** Calls the example service and gives back its X-Tide-Anno-Data header, or null. */
    String call(String ctl) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/services/Echo").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml");
        c.setRequestProperty("SOAPAction", "\"\"");
        if (ctl != null) {
            c.setRequestProperty("X-Tide-Anno-Ctl", ctl);
        }
        OutputStream os = c.getOutputStream();
        os.write("<Envelope xmlns=\"http://schemas.xmlsoap.org/soap/envelope/\"><Body><s xmlns=\"http://axis.toolkit.jalbevo\">hi</s></Body></Envelope>".getBytes("UTF-8"));
        os.close();
        // A non-200 response fails the test here, before any header is read.
        assertEquals(200, c.getResponseCode());
        return c.getHeaderField("X-Tide-Anno-Data");
    }

    @Test
    public void onSends() throws Exception {
        start("on");
        assertEquals(SENT, call(null));
        // Requests running at the same time each get their own text.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        List<Future<String>> headers = new ArrayList<Future<String>>();
        // 48 requests on 8 threads make requests overlap, so text leaking from one request into
        // another would change the expected header.
        for (int i = 0; i < 48; i++) {
            headers.add(pool.submit(new Callable<String>() {
                public String call() throws Exception {
                    return MrLogHandlerTest.this.call(null);
                }
            }));
        }
        pool.shutdown();
        for (Future<String> h : headers) {
            assertEquals(SENT, h.get());
        }
    }

    @Test
    public void controlledSendsOnlyWhenAsked() throws Exception {
        start("controlled");
        // In controlled mode, both a missing control header and "0" leave the data header out.
        assertNull(call(null));
        assertNull(call("0"));
        assertEquals(SENT, call("1"));
    }

    @Test
    public void offSendsNothingEvenWhenAsked() throws Exception {
        start("off");
        assertNull(call("1"));
    }
}
