/* Stand-in for the WeChat open SDK's request base (modelbase.BaseReq): carried as intent extras. */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public static final String KEY_COMMAND_TYPE = "_wxapi_command_type";

    public String transaction;
    public String openId;

    /** Which request or answer this is (KEY_COMMAND_TYPE). */
    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt(KEY_COMMAND_TYPE, getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
        bundle.putString("_wxapi_basereq_openid", openId);
    }

    public void fromBundle(Bundle bundle) {
        transaction = bundle.getString("_wxapi_basereq_transaction");
        openId = bundle.getString("_wxapi_basereq_openid");
    }
}
