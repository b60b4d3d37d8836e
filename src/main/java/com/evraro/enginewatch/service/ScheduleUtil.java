/*
 * Re-arms or cancels the wake-up alarm that fires ScheduleReceiver, based on the lowest sync
 * interval stored in the database.
 */
package com.evraro.enginewatch.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.evraro.enginewatch.db.EngineWatchDBHelper;

public class ScheduleUtil {
  public static void scheduleNextUpdate(Context context) {
    EngineWatchDBHelper h = new EngineWatchDBHelper(context);
    try {
      long interval = h.getLowestSyncInterval();
      Intent intent = new Intent(context, ScheduleReceiver.class);
      // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code and
      // intent. For example, an interval of 900000 ms sets the alarm 15 minutes from now.
      PendingIntent sender = PendingIntent.getBroadcast(context,
            0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      if(interval > 0L) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, sender);
      } else {
        // For an interval of zero or less, no alarm is set and the pending intent is cancelled.
        sender.cancel();
      }
    } finally {
      h.close();
    }
  }
}
