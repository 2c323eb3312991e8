package com.fenvitix.foundation;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * One instance per plug-in class, built on first use through its (String seqId) constructor, or
 * its no-argument one when it has none. The seqId of the first call is the one the instance keeps.
 */
public class Singleton {
    private static final HashMap<Class<?>, Object> sInstances = new HashMap<>();

    public static synchronized <T> T getSingleton(Class<T> cls, String seqId) {
        Object instance = sInstances.get(cls);
        if (instance == null) {
            instance = newInstance(cls, seqId);
            if (instance != null) {
                sInstances.put(cls, instance);
            }
        }
        return cls.cast(instance);
    }

    /** Null when the class can't be built; the cause is logged. */
    public static <T> T newInstance(Class<T> cls, String seqId) {
        try {
            Constructor<T> constructor;
            try {
                constructor = cls.getConstructor(String.class);
                return constructor.newInstance(seqId);
            } catch (NoSuchMethodException e) {
                constructor = cls.getConstructor();
                return constructor.newInstance();
            }
        } catch (Exception | LinkageError e) {
            INTLLog.e("[ " + seqId + " ] can't create " + cls.getName() + " : " + e);
            return null;
        }
    }
}
