/*
 * An Axis handler that gathers text logged while a request is served, per thread, and returns it
 * to the caller in a response header. On the request pass, invoke stores the trimmed
 * X-Tide-Anno-Ctl header as a per-thread level, clears the per-thread buffer and records a start
 * time. The static log and logln methods then append to that buffer on the same thread. On the
 * response pass, invoke escapes the buffer and adds it as X-Tide-Anno-Data. init sets a global
 * mode from a properties file: 0 sends nothing, 1 always sends, and 2 sends unless the request's
 * level is "0".
 */
package jalbevo.toolkit.axis;

import java.io.InputStream;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.transport.http.HTTPConstants;

public class MrLogHandler extends BasicHandler {

    /**
     * Per-thread text buffer; log and logln must run on the request's thread after the
     * request-side invoke has set it to an empty string.
     */
    static ThreadLocal mystore = new ThreadLocal();
    static ThreadLocal timestore = new ThreadLocal();
    static ThreadLocal logLevel = new ThreadLocal();

    /**
     * 0 means off, 1 means on, and 2 lets each request's header decide.
     */
    int GlobalLogLevel = 1;

    public MrLogHandler() {
    }

    public void init() {
        try {
            //Check the properties file
            // The properties file is looked up next to this class. If it is absent, the level
            // stays at 1.
            InputStream is = getClass().getResourceAsStream("MrOptions.properties");
            if (is != null) {
                Properties p = new Properties();
                try {
                    p.load(is);
                } finally {
                    is.close();
                }

                //Check the MrLog property
                String prop = p.getProperty("MrLog", "on");
                // Any value other than on, off or controlled leaves the level at 1.
                if (prop.equalsIgnoreCase("on")) {
                    GlobalLogLevel = 1;
                }
                if (prop.equalsIgnoreCase("off")) {
                    GlobalLogLevel = 0;
                }
                if (prop.equalsIgnoreCase("controlled")) {
                    GlobalLogLevel = 2;
                }
            }
        } catch (Exception e) {
            GlobalLogLevel = 1; //If it's not there just default
        }

    }

    public void invoke(MessageContext msgContext) throws AxisFault {
        //Case: post-process
        if (msgContext.getPastPivot()) {
            if (GlobalLogLevel == 0) {
                return;
            }
            if (GlobalLogLevel == 2) {
                //Check the logLevel.get()
                String mylevel = (String) logLevel.get();
                // A request without the control header was stored as "0", so in controlled mode
                // only requests that send another value get the data.
                if (mylevel.equals("0")) {
                    return;
                }
            }
            HttpServletResponse hsr = (HttpServletResponse) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETRESPONSE);
            String myoutput = (String) mystore.get();

            //Escape \n, \r & space to %xx equivalent
            myoutput = replaceAll(myoutput, '\n', "%0a"); //Escape characters
            myoutput = replaceAll(myoutput, '\r', "%0d");
            myoutput = replaceAll(myoutput, ' ', "%20");
            // Escaping keeps the whole buffer on one header line; for example "a b\n" becomes
            // "a%20b%0a".
            hsr.addHeader("X-Tide-Anno-Data", myoutput);
        } else {
            //Case: pre-process
            //Get HTTP headers
            HttpServletRequest hsr = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
            String s = hsr.getHeader("X-Tide-Anno-Ctl");

            //Set my logging level
            if (s == null) {
                logLevel.set("0");
            }
            else {
                // Trimming makes a header of " 0 " count as "0".
                logLevel.set(s.trim());
            }
            //Set my storage
            mystore.set("");
            long t1 = System.currentTimeMillis();
            timestore.set("bdes=" + t1);
        }
    }
    public static void log(String st) {
        mystore.set((String) mystore.get() + st);
    }
    public static void logln(String s) {
        mystore.set((String) mystore.get() + s + "\n");
    }
    public static void ades() {
    }
    public static void bser() {
    }
    /**
     * Copies s, writing w in place of each l; for "x y" with ' ' and "%20", i is 1, so "x" and
     * "%20" are added, j becomes 2, and the tail "y" gives "x%20y".
     */
    private static String replaceAll(String s, char l, String w) {
        int i = 0, j = 0;
        StringBuffer newBuffer = new StringBuffer();
        while ((i = s.indexOf(l, j)) != -1) {
            String st = s.substring(j, i);
            newBuffer.append(st);
            newBuffer.append(w);
            j = i + 1;
        }
        String finals = s.substring(j);
        newBuffer.append(finals);
        return newBuffer.toString();
    }
}
