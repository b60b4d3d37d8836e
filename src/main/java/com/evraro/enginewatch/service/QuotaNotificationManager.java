/*
 * Posts status-bar warnings for applications whose quota alarms have fired. updateNotifications
 * reads each application row from the database helper, asks for its alarms, calls notify for any
 * application that has alarms, and then marks those alarms raised. notify builds a notification
 * that opens QuotaListActivity for that application. It takes sound, vibration and light settings
 * from a SharedPreferences file named after the application.
 */
package com.evraro.enginewatch.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.activity.QuotaListActivity;
import com.evraro.enginewatch.db.EngineWatchDBHelper;

public class QuotaNotificationManager {
  private static final int NOTIFICATION_OFFSET = 1000;
  
  private final Context context;
  
  public QuotaNotificationManager(Context context) {
    this.context = context;
  }
  
  /**
   * Rows with an interval of zero or less are skipped without querying their alarms. The row id,
   * cast to int, becomes the notification id.
   */
  public void updateNotifications() {
    EngineWatchDBHelper h = new EngineWatchDBHelper(context);
    Cursor apps = h.getApplications();
    while(apps.moveToNext()) {
      String app = apps.getString(apps.getColumnIndexOrThrow("app"));
      long appId = apps.getLong(apps.getColumnIndexOrThrow("_id"));
      long interval = apps.getLong(apps.getColumnIndexOrThrow("interval"));
      if(interval > 0) {
        Cursor alarms = h.getAlarms(appId);
        if(alarms.getCount() > 0) {
          notify(app, (int) appId);
          // Alarms are marked only after notify returns, so if posting throws, they stay unmarked.
          h.markAlarmsRaised(alarms);
        }
        alarms.close();
      }
    }
    apps.close();
    h.close();
  }

  public void notify(String app, int notificationId) {
    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    // The preferences file is named by the application string, so each application keeps its own
    // ringtone, vibrate and flash settings.
    SharedPreferences prefs = context.getSharedPreferences(app, Context.MODE_PRIVATE);
    String message = context.getString(R.string.quota_notification_message, app);
    
    Notification n = new Notification(android.R.drawable.stat_sys_warning, context.getText(R.string.app_name), System.currentTimeMillis());
    Intent intent = new Intent(context, QuotaListActivity.class);
    // The per-application data URI makes the intents differ under Intent.filterEquals. Without it,
    // request code 0 with FLAG_UPDATE_CURRENT would share one pending intent, and the last
    // application's extras would overwrite the others.
    intent.setData(Uri.parse("app://" + app));
    intent.putExtra(QuotaListActivity.KEY_APPLICATION, app);
    intent.putExtra(QuotaListActivity.KEY_NOTIFICATION, true);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    PendingIntent pending = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    n.setLatestEventInfo(context, context.getText(R.string.app_name), message, pending);
    String ringtoneString = prefs.getString(context.getString(R.string.pref_key_ringtone), null);
    n.sound = ringtoneString != null ? Uri.parse(ringtoneString) : null;
    n.flags |= Notification.FLAG_AUTO_CANCEL;
    // With no stored ringtone, the system default sound is used instead.
    if(n.sound == null) {
      n.defaults |= Notification.DEFAULT_SOUND;
    }
    // Vibration and lights stay off unless the preference is set to true.
    if(prefs.getBoolean(context.getString(R.string.pref_key_vibrate), false)) {
      n.defaults |= Notification.DEFAULT_VIBRATE;
    }
    if(prefs.getBoolean(context.getString(R.string.pref_key_flash), false)) {
      n.defaults |= Notification.DEFAULT_LIGHTS;
      n.flags |= Notification.FLAG_SHOW_LIGHTS;
    }
    // The offset keeps quota notification ids apart from other ids this app may post; application
    // id 5 becomes 1005.
    nm.notify(notificationId + NOTIFICATION_OFFSET, n);
  }
}
