package com.belmeno.tgpatask;

/** The game's receiver of the SDK's replies, each a JSON string such as {"localTaskApi":{...}}. */
public interface VmpCallback {
    void notifySystemInfo(String info);
}
