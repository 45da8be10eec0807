package jalbevo.toolkit.axis;

/**
 * Example service: logs through MrLogHandler while it runs, so the handler has text to send.
 */
public class Echo {

    public String echo(String s) {
        // logln ends its line, so the header text gets a newline before "done".
        MrLogHandler.logln("echo called with " + s);
        MrLogHandler.log("done");
        return s;
    }
}
