/*
 * Converts a task started by the game between JSON text and fields. parse reads "cmd", "type",
 * "name" and a flat "param" object into a string map, and generateJsonStr writes the same four
 * keys back, falling back to "{}" on a JSONException.
 */
package com.belmeno.tgpatask.transceivertool.json;

import com.belmeno.tgpatask.transceivertool.constant.ConfigConsts;
import com.belmeno.tgpatask.transceivertool.util.LogUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/** A task the game starts: {"cmd":..,"type":..,"name":..,"param":{key:value}}. */
public class LocalTaskParam {
    public HashMap<String, String> param = new HashMap<>();
    public String cmd = "";
    public String type = "";
    public String name = "";

    /** The game's JSON; null when it is not an object with a "cmd". */
    public static LocalTaskParam parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            LocalTaskParam task = new LocalTaskParam();
            // getString throws when "cmd" is absent, so a task without it parses to null.
            // optString leaves a missing "type" or "name" as "".
            task.cmd = obj.getString("cmd");
            task.type = obj.optString("type");
            task.name = obj.optString("name");
            JSONObject param = obj.optJSONObject("param");
            // With no "param" object the map stays empty. A param value that getString rejects
            // throws, and the whole parse then returns null rather than a partly filled task.
            if (param != null) {
                for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    task.param.put(key, param.getString(key));
                }
            }
            return task;
        } catch (JSONException | NullPointerException e) {
            LogUtil.e(ConfigConsts.LOG_TAG, "invalid local task: " + e);
            return null;
        }
    }

    public static String generateJsonStr(LocalTaskParam task) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cmd", task.cmd);
            obj.put("type", task.type);
            obj.put("name", task.name);
            obj.put("param", new JSONObject(task.param));
            return obj.toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
