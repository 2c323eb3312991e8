package com.fenvitix.tools;

import com.fenvitix.foundation.INTLLog;
import com.fenvitix.foundation.Singleton;

/**
 * The plug-in registry: a plug-in is found by its class name, which callers build from a channel
 * name ("com.fenvitix.friend.%sFriend"). A plug-in that is not in the build, or is not of the asked
 * type, answers null.
 */
public class INTLModules {
    private static final INTLModules sInstance = new INTLModules();

    public static INTLModules getInstance() {
        return sInstance;
    }

    /**
     * @param shared true: the one instance of the class (Singleton); false: a new instance.
     */
    public <T> T getChannelInstance(Class<T> type, String className, String seqId, boolean shared) {
        Class<?> cls;
        try {
            cls = Class.forName(className);
        } catch (ClassNotFoundException | LinkageError e) {
            INTLLog.w("[ " + seqId + " ] plugin " + className + " not found");
            return null;
        }
        if (!type.isAssignableFrom(cls)) {
            INTLLog.e("[ " + seqId + " ] plugin " + className + " is no " + type.getSimpleName());
            return null;
        }
        Object instance = shared ? Singleton.getSingleton(cls, seqId) : Singleton.newInstance(cls, seqId);
        return type.cast(instance);
    }
}
