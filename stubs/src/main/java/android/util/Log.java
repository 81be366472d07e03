package android.util;

/**
 * Desktop stand-in for Android's android.util.Log: the library runs in a plain JVM here, so each
 * call writes one line (and any stack trace) to standard error.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return println("D", tag, msg, null);
    }

    public static int i(String tag, String msg) {
        return println("I", tag, msg, null);
    }

    public static int w(String tag, String msg) {
        return println("W", tag, msg, null);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return println("W", tag, msg, tr);
    }

    public static int e(String tag, String msg) {
        return println("E", tag, msg, null);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return println("E", tag, msg, tr);
    }

    public static int wtf(String tag, String msg, Throwable tr) {
        return println("F", tag, msg, tr);
    }

    private static int println(String level, String tag, String msg, Throwable tr) {
        String line = level + "/" + tag + ": " + msg;
        System.err.println(line);
        if (tr != null) {
            tr.printStackTrace();
        }
        return line.length();
    }
}
