// Stand-in for the Facebook Android SDK's DialogError: the sign-in dialog failed. The stand-in's
// sign-in never fails, so nothing creates one.
package com.facebook.android;

public class DialogError extends Throwable {
}
