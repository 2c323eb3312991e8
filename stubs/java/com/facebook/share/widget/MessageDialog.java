/* Stand-in for the Facebook SDK's message dialog (an AAR): the message is sent by Messenger. */
package com.facebook.share.widget;

import android.app.Activity;

public class MessageDialog extends ShareDialog {
    public static final int REQUEST_MESSAGE = 0xFB03;

    public MessageDialog(Activity activity) {
        super(activity, REQUEST_MESSAGE, MESSENGER_APP);
    }
}
