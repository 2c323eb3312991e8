/*
 * Keeps one process-wide set of upload credentials. updateToken validates a framework-supplied map
 * and swaps in a fresh CosTokenBean. Before each upload, prepareUpload stamps that same bean with
 * a new object key, URL and signatures, and getToken hands the bean to the uploader. All three
 * instance methods synchronize on the singleton, so a token swap cannot interleave with upload
 * preparation, but callers keep using the shared bean after the lock is released.
 */
package com.valneria.gpm.reporter;

import com.valneria.gpm.jni.GPMNativeHelper;
import com.valneria.gpm.utils.AttachmentUtil;
import com.valneria.gpm.utils.GPMLogger;
import com.valneria.gpm.utils.Utils;

import java.util.Map;
import java.util.UUID;

public class CosTokenManager {
    private static CosTokenManager instance;
    /**
     * Null until a valid map arrives; replaced as a whole on each successful update and never set
     * back to null here.
     */
    private CosTokenBean token = null;

    public static synchronized CosTokenManager getInstance() {
        if (instance == null) {
            instance = new CosTokenManager();
        }
        return instance;
    }

    /**
     * Returns the live bean rather than a copy, so later writes by prepareUpload or by a redirect
     * in RequestCosImp show up through it.
     */
    public synchronized CosTokenBean getToken() {
        return this.token;
    }

    public synchronized void updateToken(Map tokenFromGCloudFramework) {
        try {
            if (tokenFromGCloudFramework == null || tokenFromGCloudFramework.isEmpty()) {
                GPMLogger.logDebugAndroid("[OPE_BIN] update token failed: map is empty");
            } else if (Utils.isEmpty((String) tokenFromGCloudFramework.get("bucket")) || Utils.isEmpty((String) tokenFromGCloudFramework.get("region")) || Utils.isEmpty((String) tokenFromGCloudFramework.get("domain")) || Utils.isEmpty((String) tokenFromGCloudFramework.get("tmpSecretId")) || Utils.isEmpty((String) tokenFromGCloudFramework.get("tmpSecretKey")) || Utils.isEmpty((String) tokenFromGCloudFramework.get("sessionToken"))) {
                GPMLogger.logDebugAndroid("[OPE_BIN]token field is empty");
            } else {
                this.token = new CosTokenBean();
                this.token.bucket = (String) tokenFromGCloudFramework.get("bucket");
                this.token.region = (String) tokenFromGCloudFramework.get("region");
                this.token.domain = (String) tokenFromGCloudFramework.get("domain");
                this.token.tmpSecretId = (String) tokenFromGCloudFramework.get("tmpSecretId");
                this.token.tmpSecretKey = (String) tokenFromGCloudFramework.get("tmpSecretKey");
                this.token.sessionToken = (String) tokenFromGCloudFramework.get("sessionToken");
                // Storage class is optional and comes from the differently named key
                // xcosStorageClass; it may stay null.
                this.token.storageClass = (String) tokenFromGCloudFramework.get("xcosStorageClass");
                this.token.logTokenInfo();
            }
        } catch (Throwable t) {
            GPMLogger.logInfo("[OPE_BIN]update token failed");
            GPMLogger.logInfo(t.getMessage());
        }
    }

    /**
     * Runs under the manager's lock and writes into the same token object that getToken returns.
     * Does nothing until a token has been set. Exceptions are swallowed, which can leave fields
     * partly updated.
     */
    synchronized void prepareUpload(String prefix) {
        try {
            if (this.token == null) {
                return;
            }
            String fileName = prefix + UUID.randomUUID().toString() + ".zip";
            this.token.objectKey = "/" + fileName;
            this.token.uploadUrl = "https://" + this.token.domain + this.token.objectKey;
            GPMNativeHelper.setCosFilePath(this.token.uploadUrl);
            // Signature and seed are both derived from the same name32 value, so they always
            // describe the same file name.
            String name32 = Utils.alignString2Len32(fileName);
            this.token.uploadSignature = AttachmentUtil.createUploadSignature(name32);
            this.token.uploadSignatureSeed = AttachmentUtil.createUploadSignatureSeed(name32);
            GPMLogger.logDebugAndroid("OPE_BIN upload url: " + this.token.uploadUrl);
        } catch (Exception e) {
        }
    }
}
