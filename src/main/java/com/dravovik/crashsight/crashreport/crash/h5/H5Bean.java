/*
 * Holds the fields of a JavaScript error reported from a web page and turns a subset of them into
 * an ordered map of labelled extra-info entries, keyed by the KEY_ constants with JS_INFO_PREFIX
 * prepended.
 */
package com.dravovik.crashsight.crashreport.crash.h5;

import java.util.LinkedHashMap;
import java.util.Map;

public class H5Bean {
    public static final String KEY_PROJECTROOT = "projectRoot";
    public static final String KEY_CONTEXT = "context";
    public static final String KEY_URL = "url";
    public static final String KEY_USERAGENT = "userAgent";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_NAME = "name";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_STACKTRACE = "stacktrace";
    public static final String KEY_FILE = "file";
    public static final String KEY_LINENUMBER = "lineNumber";
    public static final String KEY_COLUMNNUMBER = "columnNumber";

    /**
     * Prepended to every key getH5ExtraInfos writes, so "url" becomes "[JS] url".
     */
    public static final String JS_INFO_PREFIX = "[JS] ";

    public String projectRoot = null;
    public String          context     = null;
    public String          url         = null;
    public String          userAgent   = null;
    public String          language    = null;
    public String          name        = null;
    public String          message     = null;
    public String          stacktrace = null;
    public String          file = null;
    public long            lineNumber = 0L;
    public long            columnNumber = 0L;

    /**
     * Adds projectRoot, context, url, userAgent, file and lineNumber in that order, and the
     * LinkedHashMap keeps that order; language, name, message, stacktrace and columnNumber are
     * never added, and an empty map comes back when all included fields are unset.
     */
    public Map<String, String> getH5ExtraInfos() {
        Map<String, String> extraInfo = new LinkedHashMap<String, String>();

        if (projectRoot != null) {
            extraInfo.put(JS_INFO_PREFIX + KEY_PROJECTROOT, projectRoot);
        }
        if (context != null) {
            extraInfo.put(JS_INFO_PREFIX + KEY_CONTEXT, context);
        }

        if (url != null) {
            extraInfo.put(JS_INFO_PREFIX + KEY_URL, url);
        }
        if (userAgent != null) {
            extraInfo.put(JS_INFO_PREFIX + KEY_USERAGENT, userAgent);
        }

        if (file != null) {
            extraInfo.put(JS_INFO_PREFIX + KEY_FILE, file);
        }
        // Zero counts as unset, so a line number of 0 is omitted, while a value such as 42 is
        // stored as "42".
        if (lineNumber != 0) {
            extraInfo.put(JS_INFO_PREFIX + KEY_LINENUMBER, Long.toString(lineNumber));
        }

        return extraInfo;
    }

}
