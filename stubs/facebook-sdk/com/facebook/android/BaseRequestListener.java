// Stand-in for the Facebook SDK examples' BaseRequestListener: its error callbacks log the error;
// onComplete is left to the subclass.
package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

    public void onFacebookError(FacebookError e, final Object state) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onFileNotFoundException(FileNotFoundException e, final Object state) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onIOException(IOException e, final Object state) {
        Log.e("Facebook", e.getMessage(), e);
    }

    public void onMalformedURLException(MalformedURLException e, final Object state) {
        Log.e("Facebook", e.getMessage(), e);
    }
}
