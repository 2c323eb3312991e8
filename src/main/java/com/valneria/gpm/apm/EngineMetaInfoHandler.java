/*
 * Keeps one shared record of the game engine's metadata, set through setMetaInfo, and resolves GPU
 * vendor, renderer and version strings. getGpuInfo resolves in this order: the in-memory value,
 * then the SharedPreferences cache, then live queries through OpenGL ES or a native Vulkan helper.
 * A successful live query is written back to the cache. Every static method is synchronized on the
 * class, so resolving, caching and metadata updates never interleave. "NA" marks a missing string
 * and makes GpuInfo.isValid fail, which is how the resolver decides to look further.
 */
package com.valneria.gpm.apm;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.GLES20;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.GPMLogger;

public class EngineMetaInfoHandler {
    /**
     * Created eagerly with UnKnow and all-"NA" GPU strings, so getInstance never returns null and
     * the first getGpuInfo for a non-Unity engine finds the info invalid.
     */
    private static EngineMetaInfoHandler sInstance = new EngineMetaInfoHandler(EngineType.UnKnow, "NA", 0, "NA", "NA", "NA", 0, 0, 0, 0);
    private int debugBuild;
    private GpuInfo gpuInfo;
    private EngineType engineType;
    private String engineVersion;
    private int graphicMemInfo;
    private boolean graphicMT;
    private int graphicsApi;
    private int supportRenderTargetCount;
    private boolean openGLES;

    public static class GpuInfo {
        private String mRender = "NA";
        private String mVendor = "NA";
        private String mVersion = "NA";

        public GpuInfo(String vendor, String render, String version) {
            this.setGpuDevice(vendor, render, version);
        }

        public String getRender() {
            return this.mRender;
        }

        public String getVendor() {
            return this.mVendor;
        }

        public String getVersion() {
            return this.mVersion;
        }

        /**
         * Valid only when all three strings are non-null and none is the "NA" placeholder.
         */
        public boolean isValid() {
            return this.mVendor != null && this.mRender != null && this.mVersion != null && !this.mVendor.equals("NA") && !this.mRender.equals("NA") && !this.mVersion.equals("NA");
        }

        public void setGpuDevice(String vendor, String render, String version) {
            this.mVendor = vendor;
            this.mRender = render;
            this.mVersion = version;
        }
    }

    public enum EngineType {
        Unity,
        Unreal,
        UnKnow
    }

    private EngineMetaInfoHandler(EngineType engineType, String engineVersion, int graphicsApi,
                                  String gpuVendor, String gpuRender, String gpuVersion,
                                  int graphicMemInfo, int graphicMT, int supportRenderTargetCount,
                                  int openGLES) {
        this.gpuInfo = new GpuInfo(gpuVendor, gpuRender, gpuVersion);
        this.engineType = engineType;
        this.engineVersion = engineVersion;
        this.graphicsApi = graphicsApi;
        this.graphicMemInfo = graphicMemInfo;
        // Only the exact value 1 maps to true, and any other integer maps to false. setMetaInfo
        // applies the same rule.
        this.graphicMT = graphicMT == 1;
        this.supportRenderTargetCount = supportRenderTargetCount;
        this.openGLES = openGLES == 1;
    }

    public static EngineMetaInfoHandler getInstance() {
        return sInstance;
    }

    /**
     * With cacheOnly, the cached strings are returned after the in-memory check, without being
     * adopted and without any GL or Vulkan query. Any exception is printed and the current
     * in-memory info is returned instead.
     */
    public static synchronized GpuInfo getGpuInfo(Context context, boolean cacheOnly) {
        try {
            // For Unity no lookup happens, and the info last passed to setMetaInfo is returned as
            // is.
            if (sInstance.engineType == EngineType.Unity) {
                GPMLogger.logDebugAndroid("Unity Engine");
                GPMLogger.logDebugAndroid("Unity engine return gpu info");
            } else {
                if (sInstance.gpuInfo.isValid()) {
                    GPMLogger.logDebugAndroid("ue engine, check gpu valid true");
                    return sInstance.gpuInfo;
                }
                GpuInfo gpuInfo = readGpuInfoFromCache(context);
                // This early return does not store the cached value in sInstance, so a later full
                // call still reads the cache again.
                if (cacheOnly) {
                    return gpuInfo;
                }
                if (gpuInfo.isValid()) {
                    GPMLogger.logDebugAndroid("ue engine, gpu cached valid, return");
                    sInstance.gpuInfo = gpuInfo;
                    return gpuInfo;
                }
                GPMLogger.logError("Gfx info read by apis");
                if (sInstance.openGLES) {
                    GPMLogger.logDebugAndroid("UE OpenGLES");
                    // glGetString returns null when no GL context is current on the calling
                    // thread. A null result is queried once more and then replaced by "NA", which
                    // keeps the info invalid.
                    String gpuRender = GLES20.glGetString(GLES20.GL_RENDERER);
                    String gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);
                    String gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                    if (gpuRender == null) {
                        gpuRender = GLES20.glGetString(GLES20.GL_RENDERER);
                        if (gpuRender == null) {
                            gpuRender = "NA";
                        }
                    }
                    if (gpuVersion == null) {
                        gpuVersion = GLES20.glGetString(GLES20.GL_VERSION);
                        if (gpuVersion == null) {
                            gpuVersion = "NA";
                        }
                    }
                    if (gpuVendor == null) {
                        gpuVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                        if (gpuVendor == null) {
                            gpuVendor = "NA";
                        }
                    }
                    // This updates the existing GpuInfo object in place, so any caller still
                    // holding it sees the new strings.
                    sInstance.gpuInfo.setGpuDevice(gpuVendor, gpuRender, gpuVersion);
                    GPMLogger.logDebugAndroid("ue engine glse, write gpu info ");
                } else {
                    GPMLogger.logDebugAndroid("UE Vulkan");
                    // The Vulkan path replaces the object instead, so references handed out
                    // earlier keep the old strings.
                    sInstance.gpuInfo = GPMNativeHelper.getGpuInfoByVulkan();
                    GPMLogger.logDebugAndroid("ue engine vulkan, write gpu info ");
                }
                // Whatever was resolved is stored, including "NA" fields, so the next call
                // starting with no valid in-memory info reads these values back.
                writeGpuInfoToCache(context, sInstance.gpuInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for Unity, after a live query, or after an exception was caught.
        return sInstance.gpuInfo;
    }

    private static synchronized GpuInfo readGpuInfoFromCache(Context context) {
        GpuInfo gpuInfo;
        if (context == null) {
            gpuInfo = new GpuInfo("NA", "NA", "NA");
        } else {
            // Mode 0 is the private mode. A null context or null preferences leave every field
            // "NA", and the returned info is then invalid.
            SharedPreferences preferences = context.getSharedPreferences("apm_cfg", 0);
            String gpuVendor = "NA";
            String gpuRender = "NA";
            String gpuVersion = "NA";
            if (preferences != null) {
                gpuVendor = preferences.getString("gpuvendor", "NA");
                gpuRender = preferences.getString("gpurender", "NA");
                gpuVersion = preferences.getString("gpuversion", "NA");
            }
            gpuInfo = new GpuInfo(gpuVendor, gpuRender, gpuVersion);
        }
        return gpuInfo;
    }

    public static synchronized void setMetaInfo(EngineType engineType, String engineVersion,
                                   int graphicsApi, String gpuVendor, String gpuRender, String gpuVersion, int graphicMemInfo,
                                   int graphicMT, int supportRenderTargetCount, int openGLES,
                                   int debugBuild) {
        // A fresh GpuInfo replaces the old one, so earlier references are not changed. debugBuild
        // is set only here and stays 0 until this is called.
        sInstance.gpuInfo = new GpuInfo(gpuVendor, gpuRender, gpuVersion);
        sInstance.engineType = engineType;
        sInstance.engineVersion = engineVersion;
        sInstance.graphicsApi = graphicsApi;
        sInstance.graphicMemInfo = graphicMemInfo;
        sInstance.graphicMT = graphicMT == 1;
        sInstance.supportRenderTargetCount = supportRenderTargetCount;
        sInstance.openGLES = openGLES == 1;
        sInstance.debugBuild = debugBuild;

        String str = "GPU: %s %s %s\n EngineType: %d\n GraphicsApi: %d\n" +
                "GraphicMemInfo: %d\n GraphicMT: %d\n SupportRenderTargetCount: %d\n " +
                "OpenGLES: %d\n debugBuild: %d";
        Object[] args = new Object[] {gpuVendor, gpuRender, gpuVersion,
                engineType.ordinal(), graphicsApi, graphicMemInfo, graphicMT,
                supportRenderTargetCount, openGLES, debugBuild};

        GPMLogger.logDebugAndroid(String.format(str, args));
    }

    private static synchronized void writeGpuInfoToCache(Context context, GpuInfo gpuInfo) {
        if (context == null) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences("apm_cfg", 0);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            if (edit == null) {
                return;
            }
            edit.putString("gpuvendor", gpuInfo.getVendor());
            edit.putString("gpurender", gpuInfo.getRender());
            edit.putString("gpuversion", gpuInfo.getVersion());
            // commit writes synchronously, so the cache is on disk before getGpuInfo returns.
            edit.commit();
            GPMLogger.logError("WriteGfxInfoInCache");
        } else {
            GPMLogger.logInfo("WriteGpuInfoInCache error");
        }
    }

    public int getDebugBuild() {
        return this.debugBuild;
    }

    public String getEngineVersion() {
        return this.engineVersion;
    }

    public int getGraphicsApi() {
        return this.graphicsApi;
    }

    public int getGraphicMemInfo() {
        return this.graphicMemInfo;
    }

    public int getSupportRenderTargetCount() {
        return this.supportRenderTargetCount;
    }

    public boolean isGraphicMT() {
        return this.graphicMT;
    }

    public boolean isOpenGLES() {
        return this.openGLES;
    }
}
