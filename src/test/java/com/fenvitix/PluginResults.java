package com.fenvitix;

import static org.junit.Assert.assertFalse;

import com.fenvitix.foundation.INTLLog;

import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/** The plug-in results handed to the core, as IT.onPluginRetCallback logs them. */
public final class PluginResults {
    private static final Pattern RESULT = Pattern.compile(
            "\\[ (.*?) \\] onPluginRetCallback observerId=(-?\\d+), result=\\w+\\{method_id_=(-?\\d+), ret_code_=(-?\\d+)");

    /** "observer/method/ret" of each result, in order. */
    public static List<String> all() {
        return results(false);
    }

    public static String last() {
        return last(all());
    }

    /** "seq observer/method/ret" of the last result: with the request id that it answers. */
    public static String lastWithSeq() {
        return last(results(true));
    }

    private static List<String> results(boolean withSeq) {
        return ShadowLog.getLogsForTag(INTLLog.TAG).stream()
                .map(item -> RESULT.matcher(item.msg))
                .filter(Matcher::find)
                .map(m -> (withSeq ? m.group(1) + " " : "") + m.group(2) + "/" + m.group(3) + "/" + m.group(4))
                .collect(Collectors.toList());
    }

    private static String last(List<String> all) {
        assertFalse("no plugin result", all.isEmpty());
        return all.get(all.size() - 1);
    }

    /** Whether a log line of the SDK contains the text. */
    public static boolean logged(String text) {
        return ShadowLog.getLogsForTag(INTLLog.TAG).stream().anyMatch(item -> item.msg.contains(text));
    }

    private PluginResults() {
    }
}
