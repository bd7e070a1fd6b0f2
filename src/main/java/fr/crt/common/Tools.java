package fr.crt.common;

import java.io.PrintWriter;
import java.io.StringWriter;

public class Tools {

    /**
     * The exception's stack trace, as printStackTrace would print it.
     */
    public static String exceptionToString(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
