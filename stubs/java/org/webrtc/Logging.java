// Stand-in for the WebRTC Android library (org.webrtc, not served here): its logger, writing to
// android.util.Log.
package org.webrtc;

import android.util.Log;

public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
