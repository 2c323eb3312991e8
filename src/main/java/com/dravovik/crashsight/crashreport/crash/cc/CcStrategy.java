/*
 * Holds cloud-controlled settings as a fixed set of static StrategyItem constants, each pairing a
 * wire key with a typed default. onHandleStrategyReceived takes a string map and parses every item
 * in turn: booleans are true only for "1", integers come from Integer.parseInt, arrays are split
 * on ";", and strings are copied as they are. It then saves the raw map as JSON and pushes
 * selected values into other managers. The items are static, so every reader in the process sees
 * the latest parsed values, and they hold their defaults until the first call. A null or empty map
 * resets every item to its default.
 */
package com.dravovik.crashsight.crashreport.crash.cc;

import com.dravovik.crashsight.crashreport.CrashReport;
import com.dravovik.crashsight.crashreport.common.db.DbManager;
import com.dravovik.crashsight.crashreport.common.info.ComInfoManager;
import com.dravovik.crashsight.crashreport.common.info.CrashAttachmentManager;
import com.dravovik.crashsight.crashreport.common.strategy.StrategyManager;
import com.dravovik.crashsight.crashreport.common.utils.AsyncTaskHandler;
import com.dravovik.crashsight.crashreport.common.utils.ELog;
import com.dravovik.crashsight.crashreport.crash.CrashManager;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

public class CcStrategy {

    /**
     * A mutable slot for one setting. The key is looked up in the received map, the default is
     * restored whenever the map is null, empty or lacks the key, and value is replaced on every
     * parse.
     */
    public static class StrategyItem<T> {
        private final T defaultValue;
        private final String key;
        private T value;

        public StrategyItem(String key, T defaultValue) {
            this.key = key;
            this.defaultValue = defaultValue;
            // Starting value equals the default, so getValue returns something meaningful before
            // any strategy has been received.
            this.value = defaultValue;
        }

        public T getDefaultValue() {
            return this.defaultValue;
        }

        public String getKey() {
            return this.key;
        }

        public T getValue() {
            return this.value;
        }

        /**
         * Called only by the parse methods of the outer class. Each call replaces the value as a
         * whole, with no merging with the earlier value.
         */
        public void setValue(T value) {
            this.value = value;
        }
    }

    /**
     * Created eagerly and never replaced. The instance has no fields of its own, since all
     * settings live in the static items.
     */
    private static CcStrategy sInstance = new CcStrategy();

    /**
     * The boolean items below read true only when the map holds exactly "1" for their key. "true",
     * "0" or any other text gives false, and a missing key gives the default shown here.
     */
    public static final StrategyItem<Boolean> IS_CRASHSIGHT_DISABLE = new StrategyItem<>("KEY_CRASHSIGHT_DISABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_UPLOAD_MMAP = new StrategyItem<>("B29", false);
    public static final StrategyItem<Boolean> IS_OPEN_SIGKILL_MONITORING = new StrategyItem<>("AOS_KEY_SIGKILL_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_UNITY_UP_CLOSE_JAVA = new StrategyItem<>("B30", true);
    public static final StrategyItem<Boolean> IS_OPEN_UNITY_UP_JAVA_USE_FILTER = new StrategyItem<>("B31", false);
    public static final StrategyItem<Boolean> IS_OPEN_CATCH_MONO_STACK = new StrategyItem<>("B32", false);
    public static final StrategyItem<Boolean> IS_OPEN_SMALLEST_DUMP = new StrategyItem<>("AOS_KEY_SMALLEST_DUMP_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_ABORT_MSG = new StrategyItem<>("AOS_KEY_ABORT_MSG_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_LR_TRACE = new StrategyItem<>("AOS_KEY_LRTRACE_ENABLE", false);
    public static final StrategyItem<Boolean> IS_OPEN_MODULE_NAME_OMIT = new StrategyItem<>("AOS_KEY_MODULE_NAME_OMIT", false);
    /**
     * Integer items fall back to their default when the key is missing or the text is not a
     * decimal int. For example, "5" gives 5, while "5s" logs an error and keeps 2.
     */
    public static final StrategyItem<Integer> ROUTINE_INTERVAL_IN_SEC = new StrategyItem<>("AOS_KEY_ROUTINE_INTERVAL_IN_SEC", 2);
    public static final StrategyItem<Integer> TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC = new StrategyItem<>("AOS_KEY_TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC", 2);

    public static final StrategyItem<Boolean> IS_OPEN_HANDLE_ANR_SIG_QUIT = new StrategyItem<>("AOS_KEY_HANDLE_ANR_SIG_QUIT_ENABLE", true);
    public static final StrategyItem<Integer> DUMP_MEMORY_INFO_MAX_COUNT = new StrategyItem<>("AOS_KEY_DUMP_MEMORY_INFO_MAX_COUNT", 30);
    public static final StrategyItem<Boolean> IS_OPEN_ANR = new StrategyItem<>("AOS_KEY_ANR_ENABLE", true);
    public static final StrategyItem<Boolean> IS_ANR_DUMP_NATIVE_STACK = new StrategyItem<>("AOS_KEY_ANR_DUMP_NATIVE", false);
    public static final StrategyItem<Boolean> IS_ANR_CHECK_PROCESS_STATE = new StrategyItem<>("AOS_KEY_ANR_CHECK_STATE", true);
    public static final StrategyItem<Integer> ANR_MSG_TIME_THRESHOLD = new StrategyItem<>("AOS_KEY_ANR_CHECK_MSG_TIME", 10);
    public static final StrategyItem<Boolean> IS_OPEN_WATCHDOG = new StrategyItem<>("AOS_KEY_ANR_WATCHDOG_ENABLE", false);
    public static final StrategyItem<Boolean> IS_ENABLE_ASYNC_REPORT_EXCEPTION = new StrategyItem<>("AOS_KEY_ENABLE_ASYNC_REPORT_EXCEPTION", true);
    /**
     * Only parsed and stored here. No method of this class reads its value.
     */
    public static final StrategyItem<Integer> CALLBACK_TYPE = new StrategyItem<>("AOS_KEY_CALLBACK_TYPE", 63);

    public static final StrategyItem<Boolean> IS_GENERATE_CRASH_MINIDUMP = new StrategyItem<>("AOS_KEY_GENERATE_CRASH_MINIDUMP", false);
    public static final StrategyItem<Integer> MAX_MINIDUMP_FILE_SIZE = new StrategyItem<>("AOS_KEY_MAX_MINIDUMP_FILE_SIZE", 3145728);

    // crash上传附件的策略
    public static final StrategyItem<Boolean> IS_ENABLE_CRASH_UPLOAD_ATTACHMENT = new StrategyItem<>("AOS_KEY_ENABLE_CRASH_UPLOAD_ATTACHMENT", true);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM", 1);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_TIMEOUT = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_TIMEOUT", 15000);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE", 0);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_SIZE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_SIZE", 20);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE", 20);
    public static final StrategyItem<Integer> CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE", 1);
    public static final StrategyItem<Boolean> IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE = new StrategyItem<>("AOS_KEY_CRASH_UPLOAD_IS_TRUNCATE_ATTACHMENT", false);
    /**
     * String items with a null default keep null when the key is absent, so their readers must
     * accept null. A key that is present stores its text unchanged.
     */
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID", null);
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION", null);
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID", null);
    public static final StrategyItem<String> SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH", null);
    public static final StrategyItem<Boolean> SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE = new StrategyItem<>("AOS_KEY_SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE", false);

    // 日志统计
    public static final StrategyItem<Boolean> ENABLE_LOG_STATICS = new StrategyItem<>("AOS_KEY_ENABLE_LOG_STATICS", true);
    public static final StrategyItem<Integer> LOG_STATICS_INTERVAL = new StrategyItem<>("AOS_KEY_LOG_STATICS_INTERVAL", 0);

    // 错误上报开关
    public static final StrategyItem<Boolean> USER_ERROR_REPORT_ENABLE = new StrategyItem<>("AOS_KEY_USER_ERROR_REPORT_ENABLE", true);

    // 错误上报合并优化
    public static final StrategyItem<Boolean> IS_MERGE_IMPROVE = new StrategyItem<>("AOS_KEY_MERGE_IMPROVE", true);
    /**
     * Read back in applyCurrentStrategy and handed to AsyncTaskHandler on every call, so this
     * default of 1000 is re-applied after an empty map.
     */
    public static final StrategyItem<Integer> UPLOAD_ERROR_MAX_WAIT_NUM = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_MAX_WAIT_NUM", 1000);
    public static final StrategyItem<Integer> UPLOAD_ERROR_DROP_THRESHOLD = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_DROP_THRESHOLD", 0);
    public static final StrategyItem<Integer> UPLOAD_ERROR_STACK_HASH_MAP_SIZE = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_STACK_HASH_MAP_SIZE", 200);
    /**
     * An array item. A missing key leaves null, while "a;b" becomes ["a", "b"] through
     * String.split.
     */
    public static final StrategyItem<String[]> UPLOAD_ERROR_DISABLE_TYPE = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_DISABLE_TYPE", null);
    public static final StrategyItem<Boolean> UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD", false);
    public static final StrategyItem<Integer> UPLOAD_ERROR_MAP_FLUSH_INTERVAL = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_MAP_FLUSH_INTERVAL", 5);
    public static final StrategyItem<Integer> UPLOAD_ERROR_HASH_FLUSH_TIMES = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_HASH_FLUSH_TIMES", 20);
    public static final StrategyItem<Integer> UPLOAD_ERROR_HASH_FLUSH_INTERVAL = new StrategyItem<>("AOS_KEY_UPLOAD_ERROR_HASH_FLUSH_INTERVAL", 2);

    // 崩溃的内容过滤
    public static final StrategyItem<String> CRASH_FILTER = new StrategyItem<>("AOS_KEY_CRASH_FILTER", null);

    public static final StrategyItem<String> CRASH_REGULAR_FILTER = new StrategyItem<>("AOS_KEY_CRASH_REGULAR_FILTER", null);
    /**
     * The default is -1 rather than 0. Any parsed integer, negative or not, is stored as it is.
     */
    public static final StrategyItem<Integer> CALL_BACK_MAX_TIME = new StrategyItem<>("AOS_KEY_CALLBACK_MAX_TIME", -1);
    public static final StrategyItem<Boolean> DISABLE_LOGCAT = new StrategyItem<>("AOS_KEY_DISABLE_LOGCAT", false);
    /**
     * A true value turns debug mode on in applyCurrentStrategy. A later false does not turn it
     * back off there.
     */
    public static final StrategyItem<Boolean> FORCE_DEBUG = new StrategyItem<>("AOS_KEY_FORCE_DEBUG", false);
    // 错误上报的频率控制
    public static final StrategyItem<Boolean> ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL = new StrategyItem<>("AOS_KEY_ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL", false);
    public static final StrategyItem<Integer> ERROR_UPLOAD_FREQUENCY = new StrategyItem<>("AOS_KEY_ERROR_UPLOAD_FREQUENCY", 10);
    public static final StrategyItem<Integer> MAX_CUSTOM_ERROR_TYPES = new StrategyItem<>("AOS_KEY_MAX_CUSTOM_ERROR_TYPES", 10);

    // 其他
    public static final StrategyItem<Boolean> UPLOAD_FD = new StrategyItem<>("AOS_KEY_UPLOAD_FD", false);
    public static final StrategyItem<Boolean> UPLOAD_STACK_SIZE = new StrategyItem<>("AOS_KEY_UPLOAD_STACK_SIZE", false);
    /**
     * Only values above 0 reach CrashManager. The default 0 leaves MAX_CRASH_LOG_LENGTH as it was.
     */
    public static final StrategyItem<Integer> LOGCAT_BUFFER_SIZE = new StrategyItem<>("AOS_KEY_LOGCAT_BUFFER_SIZE", 0);

    public static final StrategyItem<Boolean> IS_ENABLE_ERROR_UPLOAD_ATTACHMENT = new StrategyItem<>("AOS_KEY_IS_ENABLE_ERROR_UPLOAD_ATTACHMENT", false);
    public static final StrategyItem<Integer> ERROR_UPLOAD_ATTACHMENT_INTERVAL = new StrategyItem<>("AOS_KEY_ERROR_UPLOAD_ATTACHMENT_INTERVAL", 60);
    public static final StrategyItem<Integer> BACKGROUND_ANR_DUMP_TYPE = new StrategyItem<>("AOS_KEY_BACKGROUND_ANR_DUMP_TYPE", 0);
    public static final StrategyItem<Boolean> ENABLE_GWP_ASAN = new StrategyItem<>("AOS_KEY_ENABLE_GWP_ASAN", false);
    public static final StrategyItem<Boolean> ENABLE_MTE = new StrategyItem<>("AOS_KEY_ENABLE_MTE", false);
    public static final StrategyItem<Boolean> ENABLE_JAVA_STACK = new StrategyItem<>("AOS_KEY_ENABLE_JAVA_STACK", true);
    public static final StrategyItem<Boolean> ENABLE_UPLOAD_MEMORY_NEAR_REGISTER = new StrategyItem<>("AOS_KEY_ENABLE_UPLOAD_MEMORY_NEAR_REGISTER", true);

    /**
     * Only 1 and 2 cause a database write in applyCurrentStrategy. The default 0 and any other
     * number write nothing, leaving the stored preference as it was.
     */
    public static final StrategyItem<Integer> USE_TCP = new StrategyItem<>("AOS_KEY_USE_TCP", 0);
    public static final StrategyItem<Boolean> ANR_TRACE_GET_UUID = new StrategyItem<>("AOS_KEY_ANR_TRACE_GET_UUID", true);
    public static final StrategyItem<Integer> FD_MONITOR_INTERVAL = new StrategyItem<>("AOS_KEY_FD_MONITOR_INTERVAL", 0);
    public static final StrategyItem<Integer> FD_MONITOR_LIMIT = new StrategyItem<>("AOS_KEY_FD_MONITOR_LIMIT", 0);
    public static final StrategyItem<Integer> FD_MONITOR_DUMP_TYPE = new StrategyItem<>("AOS_KEY_FD_MONITOR_DUMP_TYPE", -1);
    /**
     * Passed as it is, null included, to ComInfoManager.setBufferedMaps after each parse.
     */
    public static final StrategyItem<String[]> BUFFER_MAPS_SO_NAMES = new StrategyItem<>("AOS_KEY_BUFFER_MAPS_SO_NAMES", null);
    /**
     * Same scheme as USE_TCP, but with the opposite mapping: 1 writes "enable" and 2 writes
     * "disable". 0 writes nothing.
     */
    public static final StrategyItem<Integer> ENABLE_ERROR_UPLOAD_UUID = new StrategyItem<>("AOS_KEY_ENABLE_ERROR_UPLOAD_UUID", 0);
    public static final StrategyItem<Boolean> ENABLE_USERINFO_LITE = new StrategyItem<>("AOS_KEY_ENABLE_USERINFO_LITE", true);

    public static final StrategyItem<Boolean> IS_ENABLE_OOM_UPLOAD_ATTACHMENT = new StrategyItem<>("AOS_KEY_IS_ENABLE_OOM_UPLOAD_ATTACHMENT", false);
    public static final StrategyItem<Boolean> ENABLE_OOM_LOGGER = new StrategyItem<>("AOS_KEY_OOM_LOGGER_ENABLE", false);

    /**
     * Pushes the parsed values into other components. It must run after the parse calls in
     * onHandleStrategyReceived, because it reads only the items' current values and never the map.
     */
    private void applyCurrentStrategy() {
        // Runs unconditionally, so the wait-list limit always matches the latest
        // UPLOAD_ERROR_MAX_WAIT_NUM, default included.
        AsyncTaskHandler.getInstance().setMaxNumInWaitList(UPLOAD_ERROR_MAX_WAIT_NUM.getValue());
        if (FORCE_DEBUG.getValue()) {
            CrashReport.setDebug(true);
            ELog.error("Cloud control opens debug mode!");
        }
        // The value stored under "NOT_USE_TCP_" plus the app id is "enable" for 2 and "disable"
        // for 1. Other values skip both branches, so the stored value stays as it was.
        if (USE_TCP.getValue() == 2) {
            DbManager dbManager = DbManager.getInstance();
            // DbManager may not exist yet. In that case the preference is silently not written and
            // nothing retries it.
            if (dbManager != null) {
                dbManager.savePref(1004, "NOT_USE_TCP_" + ComInfoManager.getInstance().getAppId(), "enable".getBytes(), null, true);
            }
        } else if (USE_TCP.getValue() == 1) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004, "NOT_USE_TCP_" + ComInfoManager.getInstance().getAppId(), "disable".getBytes(), null, true);
            }
        }
        // Uses the same preference module id, 1004, as the TCP flag, but a different key prefix.
        // Here 1 stores "enable" and 2 stores "disable".
        if (ENABLE_ERROR_UPLOAD_UUID.getValue() == 1) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004, "ERROR_STACK_ADD_UUID_" + ComInfoManager.getInstance().getAppId(), "enable".getBytes(), null, true);
            }
        } else if (ENABLE_ERROR_UPLOAD_UUID.getValue() == 2) {
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                dbManager.savePref(1004, "ERROR_STACK_ADD_UUID_" + ComInfoManager.getInstance().getAppId(), "disable".getBytes(), null, true);
            }
        }
        if (LOGCAT_BUFFER_SIZE.getValue() > 0) {
            // Shifting left by 10 multiplies by 1024, so 64 becomes 65536. A value of 2097152 or
            // more overflows int, because 2097152 << 10 wraps to Integer.MIN_VALUE.
            CrashManager.MAX_CRASH_LOG_LENGTH = (LOGCAT_BUFFER_SIZE.getValue() << 10);
        }
        // All four attachment settings are set on every call, so after an empty map the manager
        // gets the defaults true, 20/20, 1 and 0.
        CrashAttachmentManager attachmentManager = CrashAttachmentManager.getInstance();
        attachmentManager.setCloudControl(IS_ENABLE_CRASH_UPLOAD_ATTACHMENT.getValue());
        attachmentManager.setCloudControlZipAttachSize(CRASH_UPLOAD_ATTACHMENT_SIZE.getValue(),
                CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE.getValue());
        attachmentManager.setCloudControlBlockSize(CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE.getValue());
        attachmentManager.setCloudControlNetworkType(CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE.getValue());
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        // Unlike the attachment manager above, ComInfoManager is null-checked. When it is null,
        // the buffered-maps list is simply not set.
        if (comInfoManager != null) {
            comInfoManager.setBufferedMaps(BUFFER_MAPS_SO_NAMES.getValue());
        }
    }

    public static CcStrategy getInstance() {
        return sInstance;
    }

    /**
     * Only "1" counts as true. A key mapped to a null value gives the default, the same as a
     * missing key, because map.get returns null in both cases.
     */
    private void parseBoolean(Map<String, String> map, StrategyItem<Boolean> strategyItem) {
        // Any one of these three conditions resets the item instead of leaving the old value. This
        // is how an empty strategy clears earlier remote values.
        if (map == null || map.size() == 0 || strategyItem.getKey() == null) {
            strategyItem.setValue(strategyItem.getDefaultValue());
            return;
        }
        String str = map.get(strategyItem.getKey());
        strategyItem.setValue(str != null ? str.equals("1") : strategyItem.getDefaultValue().booleanValue());
    }

    /**
     * Returns nothing and never throws on bad text. The result is always written back, so a bad or
     * missing entry replaces any earlier remote value with the default.
     */
    private void parseInt(Map<String, String> map, StrategyItem<Integer> strategyItem) {
        if (map == null || map.size() == 0 || strategyItem.getKey() == null) {
            strategyItem.setValue(strategyItem.getDefaultValue());
            return;
        }
        String str = map.get(strategyItem.getKey());
        // A non-numeric value makes Integer.parseInt throw NumberFormatException. It is caught
        // here and the item falls back to its default, so the remaining items are still parsed.
        int value = strategyItem.getDefaultValue().intValue();
        if (str != null) {
            try {
                value = Integer.parseInt(str);
            } catch (NumberFormatException e) {
                ELog.error("strategy int parse failed:" + strategyItem.getKey());
            }
        }
        strategyItem.setValue(value);
    }

    /**
     * Splits on ";" with the standard String.split, which drops trailing empty pieces. "a;b;"
     * gives ["a", "b"], while "a;;b" keeps an empty middle element.
     */
    private void parseStrArray(Map<String, String> map, StrategyItem<String[]> strategyItem) {
        String[] strings;
        if (map == null || map.size() == 0 || strategyItem.getKey() == null) {
            strings = strategyItem.getDefaultValue();
        } else {
            String str = map.get(strategyItem.getKey());
            if (str != null) {
                strings = str.split(";");
            } else {
                strings = strategyItem.getDefaultValue();
            }
        }
        strategyItem.setValue(strings);
    }

    /**
     * Stores present text without trimming or validation, so an empty value in the map replaces
     * the default.
     */
    private void parseString(Map<String, String> map, StrategyItem<String> strategyItem) {
        String string;
        if (map == null || map.size() == 0 || strategyItem.getKey() == null) {
            string = strategyItem.getDefaultValue();
        } else {
            String str = map.get(strategyItem.getKey());
            string = str == null ? strategyItem.getDefaultValue() : str;
        }
        strategyItem.setValue(string);
    }

    /**
     * Keeps the raw key/value pairs as a JSON string on ComInfoManager and in the database. A null
     * map leaves the previously stored string unchanged, while an empty map stores "{}".
     */
    private void saveCurrentStrategy(Map<String, String> map) {
        // A null map leaves both the in-memory and the stored JSON as they were, even though the
        // parse step has already reset every item to its default.
        if (map == null) {
            return;
        }
        ComInfoManager comInfoManager = ComInfoManager.getInstance();
        // Without ComInfoManager nothing is saved at all, including the database copy, because the
        // database write sits inside this block.
        if (comInfoManager != null) {
            JSONObject jsonObject = new JSONObject();
            // Copies every key in the map, including keys that no StrategyItem reads, so the saved
            // JSON mirrors the received map rather than the parsed items.
            for (String str : map.keySet()) {
                try {
                    // A failure on one key is logged and skipped, so the remaining keys are still
                    // saved.
                    jsonObject.put(str, map.get(str));
                } catch (Throwable e) {
                    ELog.error("strategy json add failed:" + str);
                }
            }
            // Replaces the previous string entirely. Keys absent from this map are not carried
            // over from the last strategy.
            comInfoManager.strategyStr = jsonObject.toString();
            ELog.debug("strategyStr = " + comInfoManager.strategyStr);
            // kept where StrategyManager.loadLocalStrategy reads it at the next start
            DbManager dbManager = DbManager.getInstance();
            if (dbManager != null) {
                // Encoded as UTF-8 explicitly, so the stored bytes do not depend on the platform
                // default charset.
                dbManager.savePref(StrategyManager.MODULE_ID, StrategyManager.KEY_STRATEGY,
                        comInfoManager.strategyStr.getBytes(StandardCharsets.UTF_8), null, true);
            }
        }
    }

    /**
     * Entry point for a received strategy. Each parse call reads one key and overwrites its static
     * item. A key missing from the map resets that item to its default rather than keeping the
     * previous remote value, so each call describes the whole configuration.
     */
    public void onHandleStrategyReceived(Map<String, String> map) {
        // The parse order has no dependencies between items, since each call reads only its own
        // key. A new item has to be added here as well as declared above, or it will always keep
        // its default.
        parseBoolean(map, IS_CRASHSIGHT_DISABLE);
        parseBoolean(map, IS_OPEN_UPLOAD_MMAP);
        parseBoolean(map, IS_OPEN_SIGKILL_MONITORING);
        parseBoolean(map, IS_OPEN_UNITY_UP_CLOSE_JAVA);
        parseBoolean(map, IS_OPEN_UNITY_UP_JAVA_USE_FILTER);
        parseBoolean(map, IS_OPEN_CATCH_MONO_STACK);
        parseBoolean(map, IS_OPEN_SMALLEST_DUMP);
        parseBoolean(map, IS_OPEN_ABORT_MSG);
        parseBoolean(map, IS_OPEN_LR_TRACE);
        parseInt(map, ROUTINE_INTERVAL_IN_SEC);
        parseInt(map, TRIM_MEMORY_LEVEL_INTERVAL_IN_SEC);
        parseInt(map, DUMP_MEMORY_INFO_MAX_COUNT);
        parseBoolean(map, IS_OPEN_MODULE_NAME_OMIT);
        parseBoolean(map, IS_OPEN_ANR);
        parseBoolean(map, IS_OPEN_HANDLE_ANR_SIG_QUIT);
        parseBoolean(map, IS_OPEN_WATCHDOG);
        parseBoolean(map, IS_ANR_CHECK_PROCESS_STATE);
        parseBoolean(map, IS_ANR_DUMP_NATIVE_STACK);
        parseInt(map, ANR_MSG_TIME_THRESHOLD);
        parseBoolean(map, IS_ENABLE_ASYNC_REPORT_EXCEPTION);
        parseInt(map, CALLBACK_TYPE);

        parseBoolean(map, IS_ENABLE_CRASH_UPLOAD_ATTACHMENT);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_RETRY_FILE_NUM);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_TIMEOUT);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_NETWORK_TYPE);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_SIZE);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_ORIGINE_SIZE);
        parseInt(map, CRASH_UPLOAD_ATTACHMENT_BLOCK_SIZE);
        parseBoolean(map, IS_ENABLE_CRASH_UPLOAD_ATTACHMENT_TRUNCATE);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_ID);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_APP_VERSION);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_EXP_UID);
        parseString(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_PATH);
        parseBoolean(map, SINGLE_CRASH_UPLOAD_ATTACHMENT_FORCE);

        parseBoolean(map, ENABLE_LOG_STATICS);
        parseInt(map, LOG_STATICS_INTERVAL);
        parseBoolean(map, USER_ERROR_REPORT_ENABLE);

        parseBoolean(map, IS_MERGE_IMPROVE);
        parseInt(map, UPLOAD_ERROR_MAX_WAIT_NUM);
        parseInt(map, UPLOAD_ERROR_DROP_THRESHOLD);
        parseInt(map, UPLOAD_ERROR_STACK_HASH_MAP_SIZE);
        // Array items use the ";"-split parser. Declaring one as String and parsing it as a string
        // would hand the whole joined text to readers.
        parseStrArray(map, UPLOAD_ERROR_DISABLE_TYPE);
        parseBoolean(map, UPLOAD_ERROR_KEEP_UPLOADED_MERGE_RECORD);
        parseInt(map, UPLOAD_ERROR_MAP_FLUSH_INTERVAL);
        parseInt(map, UPLOAD_ERROR_HASH_FLUSH_TIMES);
        parseInt(map, UPLOAD_ERROR_HASH_FLUSH_INTERVAL);

        parseString(map, CRASH_FILTER);
        parseString(map, CRASH_REGULAR_FILTER);
        parseInt(map, CALL_BACK_MAX_TIME);
        parseBoolean(map, DISABLE_LOGCAT);
        parseBoolean(map, FORCE_DEBUG);
        parseBoolean(map, ENABLE_ERROR_UPLOAD_FREQUENCY_CONTROL);
        parseInt(map, ERROR_UPLOAD_FREQUENCY);
        parseInt(map, MAX_CUSTOM_ERROR_TYPES);

        parseBoolean(map, UPLOAD_FD);
        parseBoolean(map, UPLOAD_STACK_SIZE);
        // Parsed before applyCurrentStrategy runs, so the new buffer size takes effect in the same
        // call.
        parseInt(map, LOGCAT_BUFFER_SIZE);


        parseBoolean(map, IS_ENABLE_ERROR_UPLOAD_ATTACHMENT);
        parseInt(map, ERROR_UPLOAD_ATTACHMENT_INTERVAL);
        parseInt(map, BACKGROUND_ANR_DUMP_TYPE);
        parseBoolean(map, ENABLE_GWP_ASAN);
        parseBoolean(map, ENABLE_MTE);
        parseBoolean(map, ENABLE_JAVA_STACK);
        parseBoolean(map, IS_GENERATE_CRASH_MINIDUMP);
        parseInt(map, MAX_MINIDUMP_FILE_SIZE);
        parseBoolean(map, ENABLE_UPLOAD_MEMORY_NEAR_REGISTER);
        parseInt(map, USE_TCP);
        parseBoolean(map, ANR_TRACE_GET_UUID);
        parseInt(map, FD_MONITOR_INTERVAL);
        parseInt(map, FD_MONITOR_LIMIT);
        parseInt(map, FD_MONITOR_DUMP_TYPE);
        // Parsed here and then handed to ComInfoManager by the apply step below.
        parseStrArray(map, BUFFER_MAPS_SO_NAMES);
        parseInt(map, ENABLE_ERROR_UPLOAD_UUID);
        parseBoolean(map, ENABLE_USERINFO_LITE);
        parseBoolean(map, IS_ENABLE_OOM_UPLOAD_ATTACHMENT);
        parseBoolean(map, ENABLE_OOM_LOGGER);
        // The save step works from the raw map, so it could run at any point. The apply step needs
        // every item parsed first, because it reads only the items' values.
        saveCurrentStrategy(map);
        applyCurrentStrategy();
    }
}
