/*
 * Receives the periodic alarm broadcast and hands it to the shared ExamManager, which re-arms the
 * alarm and runs one periodic event.
 */
package com.sollavia.appexamlib.exam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ExamBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ExamManager.getInstance().triggerPeriodicEvent();
    }
}
