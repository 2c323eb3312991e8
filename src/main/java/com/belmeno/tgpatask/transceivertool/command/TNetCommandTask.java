package com.belmeno.tgpatask.transceivertool.command;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.constant.ErrorCode;
import com.belmeno.tgpatask.transceivertool.constant.TaskStatus;
import com.belmeno.tgpatask.transceivertool.report.ReportBase;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;

/**
 * A task from the server's task list: its params in data, its report in result, with the status
 * (a TaskStatus key, 0 before it ran) and errorCode (an ErrorCode key) it ended with.
 */
public abstract class TNetCommandTask {
    protected String tag = ConfigConsts.LOG_TAG;
    protected String name = "";
    protected long taskID;
    protected String type = "";
    protected String taskScene = "";
    protected HashMap<String, String> data;
    protected HashMap<String, String> result;
    protected volatile int status = 0;
    protected volatile int errorCode = ErrorCode.SUCCESS.getKey();

    /** Checks data and puts the defaults in; false when the task can't run. */
    public abstract boolean checkParamValid();

    public abstract void executeTask();

    /** True when the task's work goes on after executeTask and reports itself at its end. */
    protected boolean reportsItself() {
        return false;
    }

    /** Sends result with the status and error code to the server (event "taskResult"). */
    public void reportResult() {
        HashMap<String, String> report = new HashMap<>(result);
        report.put("task_type", type);
        report.put("status", String.valueOf(status));
        report.put("event_code", String.valueOf(errorCode));
        ReportBase.report("taskResult", report);
    }

    /** One run as the task list does it: check, execute, report. */
    public void run() {
        boolean valid;
        try {
            valid = checkParamValid();
        } catch (RuntimeException e) {
            LogUtil.e(tag, String.format("TaskId=%d invalid param: %s", taskID, e));
            valid = false;
        }
        if (!valid) {
            status = TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        } else {
            executeTask();
            if (reportsItself()) {
                return;
            }
        }
        reportResult();
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public HashMap<String, String> getResult() {
        return result;
    }
}
