/*
 * Posts the app icon as a photo with a share message to the user's Facebook account and reports
 * the outcome to the game activity's handler. shareTofacebook restores a saved access token and
 * expiry from private SharedPreferences. With a valid session it posts at once; otherwise it runs
 * the authorize dialog and posts from its completion callback. postPic saves the token back,
 * encodes the icon as PNG and sends an asynchronous upload whose listener turns error callbacks
 * and error bodies into shareFailed.
 */
package com.dm.game2048;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.BaseRequestListener;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class ToPublish {
    /**
     * Permissions asked for only when the saved session isn't valid and the authorize dialog has
     * to run.
     */
    private static final String[] FBPERMISSIONS = new String[]{
        "publish_stream", "read_stream", "offline_access", "user_photos"
    };
    /**
     * Name of the preferences file that holds the saved token and expiry between shares.
     */
    private String sharedName = "2048";
    Facebook facebook;
    AsyncFacebookRunner asyncRunner;
    game2048 context;
    String shareString;
    private String fbAppIdString="YOUR_FACEBOOK_APP_ID";
    
    ToPublish(game2048 c,int type,String shareString){
        context=c;
        this.shareString=shareString;
        facebook=new Facebook(fbAppIdString);
        asyncRunner = new AsyncFacebookRunner(facebook);
    }
    
    void share(){
            shareTofacebook();
    }
    
    void shareTofacebook() {
            System.out.println("share to facebook");
        final SharedPreferences prefs = context
                .getSharedPreferences(sharedName, Context.MODE_PRIVATE);

        // Missing values are skipped so the client keeps its own defaults; isSessionValid then
        // decides between posting now and authorizing first.
        String access_token = prefs.getString("access_token", null);
        long expires = prefs.getLong("access_expires", 0);
        if (access_token != null) {
            facebook.setAccessToken(access_token);
        }
        if (expires != 0) {
            facebook.setAccessExpires(expires);
        }
        if (facebook.isSessionValid()) {
            postPic(shareString, prefs);
        } else {

            // Each outcome other than completion reports failure, so a cancelled or failed login
            // still sends the activity a result message.
            facebook.authorize(context, FBPERMISSIONS, new Facebook.DialogListener() {

                @Override
                public void onComplete(Bundle values) {
                    postPic(shareString, prefs);
                }

                @Override
                public void onFacebookError(FacebookError e) {
                    shareFailed();
                }

                @Override
                public void onError(DialogError e) {
                    shareFailed();
                }

                @Override
                public void onCancel() {
                    System.out.println("face book on cancel");
                    shareFailed();
                }
            });
        }
    }
    
    private void postPic(String shareText, final SharedPreferences prefs) {
        System.out.println("begin to post img");
        // The token is saved before posting, so a freshly granted authorization is reused next
        // time without the dialog.
        prefs.edit().putString("access_token", facebook.getAccessToken())
                .putLong("access_expires", facebook.getAccessExpires())
                .commit();
        try {
            
            Bundle params = new Bundle();
            params.putString("message", shareText);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The icon is compressed at full PNG quality into memory and sent as raw bytes under
            // the picture key.
            Bitmap bi = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.icon);
            bi.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] data = baos.toByteArray();
            params.putByteArray("picture", data);

            asyncRunner.request("me/photos", params, "POST",
                    new MyUploadListener(), null);
        } catch (Exception e) {
            System.out.println("post wrong");
            shareFailed();
            e.printStackTrace();
        }
    }
    
    /**
     * Each overridden error callback reports failure before handing off to the base listener.
     */
    public class MyUploadListener extends BaseRequestListener {
        @Override
        public void onFacebookError(FacebookError e, final Object state) {
            shareFailed();
            super.onFacebookError(e, state);
        }
        @Override
        public void onFileNotFoundException(FileNotFoundException e,
                final Object state) {
            shareFailed();
            super.onFileNotFoundException(e, state);
        }
        @Override
        public void onIOException(IOException e, final Object state) {

            shareFailed();

            super.onIOException(e, state);
        }
        @Override
        public void onMalformedURLException(MalformedURLException e,
                final Object state) {
            shareFailed();
            super.onMalformedURLException(e, state);
        }
        @Override
        public void onComplete(String response, final Object state) {
            // The service answers a refused upload, such as one with an expired token, with an
            // error body here.
            try {
                if (new JSONObject(response).has("error")) {
                    shareFailed();
                } else {
                    shareSuccess();
                }
            } catch (JSONException e) {
                shareFailed();
            }
        }
    }
    /**
     * Both outcomes reach the activity through its handler as empty messages, 60 for failure and
     * 61 for success. This lets callbacks from the asynchronous runner's background thread reach
     * the activity.
     */
    private void shareFailed() {
        System.out.println("share fail");
        context.handler.sendEmptyMessage(60);
    }
    private void shareSuccess() {
        System.out.println("share success");
        context.handler.sendEmptyMessage(61);
    }
}
