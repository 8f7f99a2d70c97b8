// Stand-in for the Facebook Android SDK's Facebook class: only the members that ToPublish calls.
// Its sign-in signs in at once with a token of its own; no Facebook service is reached.
package com.facebook.android;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Facebook {

    /** The tokens that this stand-in's sign-in issued; its photo service takes no others. */
    static final Set<String> sIssuedTokens = new HashSet<String>();

    private String mAccessToken = null;
    private long mAccessExpires = 0;

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public Facebook(String appId) {
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    public long getAccessExpires() {
        return mAccessExpires;
    }

    public void setAccessExpires(long time) {
        mAccessExpires = time;
    }

    /** A token is set and it has no expiry, or one still ahead. */
    public boolean isSessionValid() {
        return mAccessToken != null
                && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
    }

    /** Stands in for the sign-in dialog: the user signs in at once, for two hours. */
    public void authorize(Activity activity, String[] permissions, DialogListener listener) {
        mAccessToken = UUID.randomUUID().toString();
        mAccessExpires = System.currentTimeMillis() + 2 * 60 * 60 * 1000L;
        synchronized (sIssuedTokens) {
            sIssuedTokens.add(mAccessToken);
        }
        listener.onComplete(new Bundle());
    }
}
