/*
 * Stand-in for Umeng's feedback service, which no registry serves: it shows nothing and logs that it was asked.
 */
package com.umeng.fb;

import android.content.Context;
import android.util.Log;

public class FeedbackAgent {

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context;
    }

    public void startFeedbackActivity() {
        Log.i("FeedbackAgent", "feedback asked by " + context.getClass().getName());
    }
}
