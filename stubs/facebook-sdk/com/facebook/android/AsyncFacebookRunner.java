// Stand-in for the Facebook Android SDK's AsyncFacebookRunner: only the members that ToPublish
// calls. Its photo service keeps nothing: it takes a POST of a picture to me/photos from a
// session that the stand-in's sign-in opened, and answers the new photo's id. A refused request
// answers an error body through onComplete, as the service's replies reach the runner.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.concurrent.atomic.AtomicLong;

public class AsyncFacebookRunner {

    private static final AtomicLong sLastPhotoId = new AtomicLong();

    private Facebook mFacebook;

    public interface RequestListener {
        void onComplete(String response, Object state);

        void onIOException(IOException e, Object state);

        void onFileNotFoundException(FileNotFoundException e, Object state);

        void onMalformedURLException(MalformedURLException e, Object state);

        void onFacebookError(FacebookError e, Object state);
    }

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /** Answers on a background thread, as the real runner does. */
    public void request(final String graphPath, final Bundle params, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                boolean signedIn;
                synchronized (Facebook.sIssuedTokens) {
                    signedIn = Facebook.sIssuedTokens.contains(mFacebook.getAccessToken());
                }
                if (!signedIn) {
                    listener.onComplete(error("Invalid OAuth access token."), state);
                } else if ("me/photos".equals(graphPath) && "POST".equals(httpMethod)
                        && params.getByteArray("picture") != null) {
                    listener.onComplete("{\"id\":\"" + sLastPhotoId.incrementAndGet() + "\"}", state);
                } else {
                    listener.onComplete(error("Unsupported request."), state);
                }
            }
        }.start();
    }

    private static String error(String message) {
        return "{\"error\":{\"message\":\"" + message + "\",\"type\":\"OAuthException\"}}";
    }
}
