/*
 * Handles the scheduled alarm broadcast: it acquires SyncWakeLock, then starts EngineWatchService
 * with the scheduled-synchronize action.
 */
package com.evraro.enginewatch.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    SyncWakeLock.acquire(context);
    Intent i = new Intent(context, EngineWatchService.class);
    i.setAction(EngineWatchService.ACTION_SYNCHRONIZE_SCHEDULED);
    context.startService(i);
  }
}
