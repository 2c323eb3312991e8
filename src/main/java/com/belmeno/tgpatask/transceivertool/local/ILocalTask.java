package com.belmeno.tgpatask.transceivertool.local;

import com.belmeno.tgpatask.VmpCallback;
import com.belmeno.tgpatask.transceivertool.json.LocalTaskParam;

/** A task the game starts; the result reaches the callback later. */
public interface ILocalTask {
    /** An ErrorCode key: SUCCESS when the params can be used. */
    int checkParam(java.util.HashMap<String, String> params);

    /** An ErrorCode key: SUCCESS when the task was started. */
    int executeLocalTask(LocalTaskParam param, String uuid, VmpCallback callback);
}
