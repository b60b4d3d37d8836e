package com.evraro.enginewatch.service;

import android.content.Context;
import android.os.PowerManager;

/**
 * Keeps the device awake from the alarm's broadcast until EngineWatchService has finished its
 * scheduled sync.
 */
public class SyncWakeLock {
  private static PowerManager.WakeLock lock;

  public static synchronized void acquire(Context context) {
    // A second acquire while the lock is held does nothing, so a single release always ends it.
    if(lock == null) {
      PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
      lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EngineWatch:sync");
      lock.acquire();
    }
  }

  // Also runs after a manual sync, when no lock was taken: then it does nothing.
  public static synchronized void release() {
    if(lock != null) {
      lock.release();
      lock = null;
    }
  }
}
