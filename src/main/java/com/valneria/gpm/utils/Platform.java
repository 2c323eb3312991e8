/*
 * Picks a bridge to whichever game engine is on the classpath, once at class load, and uses it to
 * find the host Activity and deliver ObserverMessage callbacks to engine code. Each engine
 * subclass loads a known engine class by name in its static block. Detection tries Cocos2d-x, then
 * Unity, then Unreal Engine, and the first whose class loads wins; otherwise the plain Platform is
 * used. Base sendMessage calls a static String method on ObserverMessage.callbackClass. Cocos may
 * post that call to its GL thread, Unity routes it through UnitySendMessage, and Unreal keeps the
 * base path.
 */
package com.valneria.gpm.utils;

import android.app.Activity;
import android.content.Context;

import com.valneria.gpm.messageobserver.ObserverMessage;

import java.lang.reflect.Method;

public class Platform {
	private static Platform instance = detectPlatform();

	/**
	 * Order matters: if several engine classes are present, Cocos is chosen over Unity and Unity
	 * over Unreal.
	 */
	private static Platform detectPlatform() {
        Platform result = CocosPlatform.create();
        if (result != null) {
            return result;
        }

        result = UnityPlatform.create();
        if (result != null) {
            return result;
        }

        result = UnrealPlatform.create();
        if (result != null) {
            return result;
        }

        return new Platform();
    }

    public static Platform getInstance() {
        return instance;
    }

    private Platform() {
    }

    /**
     * Without an engine there is no known Activity, so callers must handle null.
     */
    public Activity getActivity() {
        return null;
    }

    public void sendMessage(ObserverMessage msg) {
    	if(!ObserverMessage.isValid(msg))
    	{
    		return;
    	}
    	
        try {
            // Looks up a public method named msg.methodName that takes one String. Invoking with a
            // null receiver works only for static methods, and any reflection or callback failure
            // is logged as fatal rather than thrown.
            Method method = ObserverMessage.callbackClass.getMethod(msg.methodName, String.class);
            method.invoke(null, msg.content);
        } catch (Exception e) {
            GPMLogger.logFatal(e, "Send message failed");
        }
    }

    private static class CocosPlatform extends Platform {
        /**
         * Null when the Cocos class is absent, which makes create return null and detection move
         * on.
         */
        private static Class cocosActivityClass = null;
        /**
         * Cached after the first successful lookup; it stays null on failure, so later calls
         * retry.
         */
        private Activity activity = null;

        static {
            try {
                cocosActivityClass = Class.forName("org.cocos2dx.lib.Cocos2dxActivity");
            } catch (ClassNotFoundException e) {
                cocosActivityClass = null;
            }
        }

        static Platform create() {
            if (cocosActivityClass == null) {
                return null;
            }
            return new CocosPlatform();
        }

        private CocosPlatform() {
        }

        @Override
        public Activity getActivity() {
            if (activity != null) {
                return activity;
            }

            try {
                Method method = cocosActivityClass.getMethod("getContext");
                Object context = method.invoke(null);
                // A context that is not an Activity is ignored, leaving the cache null.
                if (context instanceof Activity) {
                    activity = (Activity) context;
                }
            } catch (Exception e) {
                GPMLogger.logInfo("Get Activity failed");
            }
            return activity;
        }

        // Runs the callback on the Cocos GL thread when the message asks for it.
        @Override
        public void sendMessage(final ObserverMessage msg) {
        	if(!ObserverMessage.isValid(msg))
        	{
        		return;
        	}
        	
            try {
                // The method is resolved before the Runnable is built, so a missing callback fails
                // here and is logged by the outer catch.
                final Method method = ObserverMessage.callbackClass.getMethod(msg.methodName, String.class);
                Runnable sendMessageTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            method.invoke(null, msg.content);
                        } catch (Exception e) {
                            GPMLogger.logFatal(e, "Send message to cocos failed");
                        }
                    }
                };

                if (msg.runOnGLThread) {
                    // Prefers the cached Activity and falls back to a fresh lookup only when none
                    // is cached yet.
                    Activity act = activity;
                    if (act == null) {
                        act = getActivity();
                    }
                    Method runOnGLThread = cocosActivityClass.getMethod("runOnGLThread", Runnable.class);
                    runOnGLThread.invoke(act, sendMessageTask);
                } else {
                    // Without the flag, the callback runs synchronously on the calling thread.
                    sendMessageTask.run();
                }
            } catch (Exception e) {
                GPMLogger.logFatal(e, "Send message to cocos failed");
            }
        }
    }

    private static class UnityPlatform extends Platform {
        /**
         * Null when the Unity class is absent; create then returns null.
         */
        private static Class unityPlayerClass = null;

        static {
            try {
                unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            } catch (ClassNotFoundException e) {
                unityPlayerClass = null;
            }
        }

        static Platform create() {
            if (unityPlayerClass == null) {
                return null;
            }
            return new UnityPlatform();
        }

        private UnityPlatform() {
        }

        @Override
        public Activity getActivity() {
            Activity act = null;
            try {
                // Reads the static currentActivity field on each call with no caching; a cast or
                // lookup failure is logged and null is returned.
                act = (Activity) unityPlayerClass.getField("currentActivity").get(null);
            } catch (Exception e) {
                GPMLogger.logInfoException(e, "Get Activity failed");
            }
            return act;
        }

        @Override
        public void sendMessage(ObserverMessage msg) {
        	if(!ObserverMessage.isValid(msg))
        	{
        		return;
        	}
        	
            try {
                Method method = unityPlayerClass.getMethod("UnitySendMessage",
                        new Class[] {String.class, String.class, String.class});
                // The receiving object name is fixed, so the Unity scene must contain a GameObject
                // with exactly that name for the call to land.
                method.invoke(null, "UnityGPMCallBackGameObejct", msg.methodName, msg.content);
            } catch (Exception e) {
                GPMLogger.logFatal(e, "Send message to unity failed");
            }
        }
    }

    /**
     * Has no sendMessage override, so messages go through the base static-method callback path.
     */
    private static class UnrealPlatform extends Platform {
        private static Class activityClass = null;

        static {
            try {
                activityClass = Class.forName("com.epicgames.ue4.GameActivity");
            } catch (ClassNotFoundException e) {
                activityClass = null;
            }
        }

        static Platform create() {
            if (activityClass == null) {
                return null;
            }
            return new UnrealPlatform();
        }

        private UnrealPlatform() {
        }

        @Override
        public Activity getActivity() {
            Activity act = null;
            try {
                // Obtains the Activity from the static Get method on each call; failures are
                // logged and yield null.
                act = (Activity) activityClass.getMethod("Get").invoke(null);
            } catch (Exception e) {
                GPMLogger.logInfoException(e, "Get Activity failed");
            }
            return act;
        }
    }
}
