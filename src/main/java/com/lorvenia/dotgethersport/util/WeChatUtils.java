/*
 * Helpers around the WeChat open SDK: creating the API object for the fixed app id, choosing a
 * share scene, making a transaction tag and encoding a bitmap for a message.
 */
package com.lorvenia.dotgethersport.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;

/**
 * Helpers for sharing to WeChat.
 */
public class WeChatUtils {

    private static final String APP_ID = "wx5d7f1c2e9a3b4c60";

    public static IWXAPI createApi(Context context) {
        // The last argument turns off the SDK's signature check.
        return WXAPIFactory.createWXAPI(context, APP_ID, false);
    }

    /**
     * A chat with a friend when session is true, else the moments timeline.
     */
    public static int getScene(boolean session) {
        return session ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
    }

    public static String buildTransaction(String type) {
        // The tag is type followed by the current milliseconds: "img" at 1000 ms gives "img1000".
        // Two calls in the same millisecond give equal tags.
        return type + System.currentTimeMillis();
    }

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 has no effect. The output size is not limited
        // here.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
