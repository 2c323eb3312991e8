/*
 * Shows the QR image that WeChatAuth passes through the static qrBitmapBuffer, with label texts
 * taken from the intent extras. Every way out without a successful scan sends the package-scoped
 * broadcast that WeChatAuth's receiver reports as a cancel. The static hasScanned, set by
 * WeChatAuth.onAuthFinish before it finishes this screen, decides whether onDestroy sends that
 * broadcast.
 */
package com.fenvitix.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.wechat.R;

public class WeChatQRCodeActivity extends AppCompatActivity {

    /**
     * Static so that WeChatAuth can set it without a reference to the activity; onDestroy resets
     * it.
     */
    private static boolean hasScanned            = false;
    private ImageView qrCodeImageView  = null;
    private TextView qrCodeLabel;

    /**
     * Called by WeChatAuth.onAuthFinish before it finishes this screen, so onDestroy sees the
     * outcome.
     */
    static void UpdateQrCodeScanStatus(boolean bScan){
        hasScanned = bScan;
    }

    /**
     * From API 28 (P), content may extend into the display cutout. The immersive-sticky flags hide
     * the status and navigation bars.
     */
    private void adaptSpecialFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams p = getWindow().getAttributes();
            p.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(p);
        }
        int flag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        getWindow().getDecorView().setSystemUiVisibility(flag);
    }

    /**
     * The broadcast goes before super.onBackPressed closes the screen; onDestroy broadcasts again
     * when unscanned, but the first broadcast has already unregistered the receiver.
     */
    @Override
    public void onBackPressed() {
        INTLLog.i("WeChatQRCodeActivity onBackPressed");
        Intent intent = new Intent("com.fenvitix.auth.WeChatAuth");
        // Limiting the broadcast to this package lets it reach the receiver registered as not
        // exported on API 33 and above.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wechat_qrcode);
        INTLLog.i("WeChatQRCodeActivity onCreate");
        adaptSpecialFullScreen();

        // Lets WeChatAuth.onAuthFinish find this screen by class name and finish it.
        INTLSDK.setActivityCur(this);

        Bundle extras;
        qrCodeImageView  = findViewById(R.id.qrCodeImage);
        qrCodeLabel      = findViewById(R.id.qrCodeText);

        extras = getIntent().getExtras();
        String descString = extras.getString("descString", "");
        String backString = extras.getString("backString", "Back");
        TextView backTextView = findViewById(R.id.back_text);

        // An empty back text keeps the text already in the layout.
        if(!backString.isEmpty()) {
            backTextView.setText(backString);
        }
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.fenvitix.auth.WeChatAuth");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                finish();
            }
        });

        // The static buffer is copied and cleared, so a later onCreate with no new image takes the
        // null branch and broadcasts a cancel.
        byte  imgBuf[] = WeChatAuth.qrBitmapBuffer !=null ? WeChatAuth.qrBitmapBuffer.clone() : null;
        WeChatAuth.qrBitmapBuffer = null;
        if (imgBuf == null) {
            INTLLog.i(" onAuthGotQrcode imgBuf is null");
            Intent intent = new Intent("com.fenvitix.auth.WeChatAuth");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
            finish();
        } else {
            Bitmap bitmap = null;
            try {
                // decodeByteArray returns null for bytes it cannot decode; that case and a null
                // buffer both broadcast a cancel and close.
                bitmap = BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length, new BitmapFactory.Options());
            }
            catch (Exception e){
                e.printStackTrace();
            }
            if (bitmap == null) {
                INTLLog.i(" onAuthGotQrcode bitmap is null");
                Intent intent = new Intent("com.fenvitix.auth.WeChatAuth");
                intent.setPackage(getPackageName());
                sendBroadcast(intent);
                finish();
            } else {
                qrCodeImageView.setImageBitmap(bitmap);
                qrCodeLabel.setText(descString);
            }
        }
    }

    @Override
    protected void onDestroy() {
        INTLLog.i("onDestroy start");

        // Set to true only by a successful onAuthFinish; any other close counts as a cancel.
        if(hasScanned == false){
            Intent intent = new Intent("com.fenvitix.auth.WeChatAuth");
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        }
        // The next QR screen starts unscanned.
        hasScanned = false;

        super.onDestroy();

        // Cleared after super.onDestroy, so WeChatAuth no longer sees this screen as the current
        // activity.
        INTLSDK.setActivityCur(null);
    }
}
