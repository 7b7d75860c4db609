/*
 * Static logging helpers that tag each message with the calling class's simple name, method and
 * line; d discards its message, while e and i pass to android.util.Log.
 */
package com.cyvevio.util;

import android.util.Log;

import java.util.regex.Pattern;

public class L {

    public static void d(String msg) {
    }

    public static void e(String msg) {
        Log.e(getTag(), msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(getTag(), msg, t);
    }

    public static void i(String msg, Throwable t) {
        Log.i(getTag(), msg, t);
    }

    private static String getTag() {
        // The fixed index depends on call depth, so getTag must be called directly from e or i or
        // the tag names the wrong frame.
        StackTraceElement trace = Thread.currentThread().getStackTrace()[4];
        String cla=trace.getClassName();
        Pattern pattern = Pattern.compile("[\\.]+");
        String [] splitedStr = pattern.split(cla);
        String simpleClass = splitedStr[splitedStr.length-1];

        String mthd=trace.getMethodName();
        int line=trace.getLineNumber();
        String tag = simpleClass+"#"+mthd+":"+line;
        return tag;
    }
}
