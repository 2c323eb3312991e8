/*
 * Gives each task outcome a fixed integer key that is reported as text and returned to the game;
 * keys fall in bands by thousand, 1000s for set-up, config and parameter checks, 2000s for DNS and
 * HTTP replies, 3000s for local system and file failures.
 */
package com.belmeno.tgpatask.transceivertool.constant;

/** Result codes of the tasks, as reported to the server and to the game. */
public enum ErrorCode {
    /**
     * Zero is also the error code every task starts with before it runs.
     */
    SUCCESS(0),
    NO_CALLBACK(1001),
    ERROR_DATA_INIT_INVALID(1002),
    ERROR_CONFIG_FUNC_CLOSE(1003),
    ERROR_CONFIG_PARAM_INVALID(1004),
    ERROR_PARAM_TASK_INVALID(1005),
    ERROR_PARAM_REQ_INVALID(1006),
    ERROR_IP_NOT_IN_WHITELIST(1007),
    ERROR_NETENV_UNSUPPORT(1008),
    ERROR_PRIVATE_FILE(1009),
    ERROR_DATA_DNS_PARSE(2001),
    ERROR_HTTP_RESP_NULL(2002),
    ERROR_HTTP_RESP_INVALID(2003),
    ERROR_AUTH_COS(2004),
    ERROR_SYSTEM_IO(3001),
    ERROR_SYSTEM_NO_FILE(3002),
    ERROR_SYSTEM_FILE_SIZE(3003),
    ERROR_SYSTEM_FILELIST_EMPTY(3004),
    ERROR_SYSTEM_COMPRESS(3005),
    ERROR_PROCESS_EXECUTE_TIMEOUT(3006),
    ERROR_TASK_FAIL_UNKNOWN(9999);

    private final int key;

    ErrorCode(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        return String.valueOf(key);
    }
}
