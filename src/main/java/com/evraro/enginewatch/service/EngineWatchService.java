package com.evraro.enginewatch.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.evraro.enginewatch.auth.ClientLogin;
import com.evraro.enginewatch.auth.EngineWatchAccountManager;
import com.evraro.enginewatch.auth.UnAuthorizedAccountException;
import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.impl.AppEngineMonitorImpl;
import com.evraro.enginewatch.util.VersionUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Service that does the work of synchronizing the data.
 * 
 */
public class EngineWatchService extends IntentService {

	// The key for the account
	public static final String KEY_ACCOUNT = "account";
	/**
	 * Default when KEY_ACCOUNT is absent: sync every account and prune apps that no longer appear.
	 */
	public static final long ALL_APPLICATIONS = -2;

	public static final String ACTION_SYNCHRONIZE_APPS = "com.evraro.enginewatch.action.SYNCHRONIZE_APPS";
	public static final String ACTION_SYNCHRONIZE_QUOTA = "com.evraro.enginewatch.action.SYNCHRONIZE_QUOTA";
	public static final String ACTION_SYNCHRONIZE_BILLING = "com.evraro.enginewatch.action.SYNCHRONIZE_BILLING";
	public static final String ACTION_SYNCHRONIZE_SCHEDULED = "com.evraro.enginewatch.action.SYNCHRONIZE_SCHEDULED";
	public static final String ACTION_CANCEL = "com.evraro.enginewatch.action.CANCEL";

	public static final String KEY_APPLICATION = "app";
	public static final String KEY_LISTENER = "listener";

	static final String TAG = EngineWatchService.class.getSimpleName();

	// We keep a map of listeners that are registered to get feedback on the
	// synchronization results. We make sure to use a WeakHashMap so we don't
	// leak
	// listeners when the listener goes away without removing itself
	private static WeakHashMap<SynchronisationListener, Long> listeners = new WeakHashMap<SynchronisationListener, Long>();

	/**
	 * Constructor
	 */
	public EngineWatchService() {
		// Names the IntentService worker thread.
		super(EngineWatchService.class.getSimpleName() + "Worker");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The monitors' requests carry the user agent that init builds from the manifest.
		VersionUtil.init(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Get the information for this synchronization
		WorkItem item = new WorkItem(intent);
		synchronize(item);
	}

	/**
	 * Performs the synchronization
	 * 
	 * @param item
	 *            the workitem
	 *            item
	 */
	protected void synchronize(WorkItem item) {

		// Synchronization start
		item.onSyncStart();

		// The three manual actions tell the listener when they finish; the scheduled action never
		// calls onSyncComplete and instead re-arms the next update.
		if (ACTION_SYNCHRONIZE_APPS.equals(item.intent.getAction())) {
			synchronizeApplications(item);
			item.onSyncComplete();
		} else if (ACTION_SYNCHRONIZE_QUOTA.equals(item.intent.getAction())) {
			synchronizeQuota(item);
			item.onSyncComplete();
		} else if (ACTION_SYNCHRONIZE_BILLING.equals(item.intent.getAction())) {
			synchronizeBilling(item);
			item.onSyncComplete();
		} else if (ACTION_SYNCHRONIZE_SCHEDULED.equals(item.intent.getAction())) {
			synchronizeQuota(item);
			QuotaNotificationManager qm = new QuotaNotificationManager(this);
			qm.updateNotifications();
			ScheduleUtil.scheduleNextUpdate(this);
		}
	}

	private void synchronizeBilling(WorkItem item) {
		String app = item.intent.getStringExtra(KEY_APPLICATION);
		EngineWatchDBHelper helper = new EngineWatchDBHelper(this);
		Cursor cursor = helper.getAccountsForApp(app);
		try {
			// Only the first account linked to the app is used.
			if (cursor.moveToNext()) {
				try {
					AppEngineMonitorImpl monitor = getMonitor(cursor);
					AppEngineMonitorImpl.Billing billing = monitor.getBillingInfo(app);
					helper.storeBilling(app, billing);
				} catch (Exception e) {
					Log.e(TAG, "Error synchronizing billing", e);
					// The cursor is still open here, because the finally block runs after this
					// handler.
					item.onSyncError(cursor.getString(cursor.getColumnIndexOrThrow("email")), app, e);
				}
			}
		} finally {
			cursor.close();
			helper.close();
		}
	}

	private void synchronizeApplications(WorkItem item) {
		EngineWatchDBHelper helper = new EngineWatchDBHelper(this);
		Cursor c;
		long syncAccountId = item.intent.getLongExtra(KEY_ACCOUNT, ALL_APPLICATIONS);
		HashSet<String> allApplications = null;
		if (syncAccountId == ALL_APPLICATIONS) {
			c = helper.getAccounts();
			allApplications = new HashSet<String>();
		} else { // Just one account
			c = helper.getAccountById(syncAccountId);
		}

		boolean error = false;
		while (c.moveToNext()) {
			long accountId = c.getLong(c.getColumnIndexOrThrow("_id"));
			String account = c.getString(c.getColumnIndexOrThrow("email"));
			try {
				AppEngineMonitorImpl monitor = getMonitor(c);
				ArrayList<String> applications = monitor.getApplications();

				for (String app : applications) {
					helper.addApplicationForAccount(accountId, app);
					if (allApplications != null) {
						allApplications.add(app);
					}
				}
			} catch (Exception e) {
				error = true;
				Log.e(TAG, "Synchronization error", e);
				item.onSyncError(account, null, e);
			}
		}
		c.close();
		// Pruning needs the full set from every account. One failed account would make its apps
		// look removed, so any error skips the pruning.
		if (allApplications != null && !error) {
			helper.removeOldApplications(allApplications);
		}
		helper.close();
	}

	private void synchronizeQuota(WorkItem item) {
		EngineWatchDBHelper helper = new EngineWatchDBHelper(this);

		// Determine applications that need to be refreshed
		HashSet<String> syncApps = new HashSet<String>();

		Cursor c;
		if (item.intent.getStringExtra(KEY_APPLICATION) != null) {
			syncApps.add(item.intent.getStringExtra(KEY_APPLICATION));
		} else {
			// Snapshot all active apps
			c = helper.getApplications();
			while (c.moveToNext()) {
				String app = c.getString(c
						.getColumnIndexOrThrow("app"));
				long interval = c.getLong(c
						.getColumnIndexOrThrow("interval"));
				// With no app given, only apps with a positive interval are synced.
				if (interval > 0) {
					syncApps.add(app);
				}
			}
			c.close();
		}

		c = helper.getAccounts();

		// Iterate through the accounts
		while (c.moveToNext() && !syncApps.isEmpty()) {
			AppEngineMonitorImpl monitor = null;
			long accountId = c.getLong(c.getColumnIndexOrThrow("_id"));
			String account = c
					.getString(c.getColumnIndexOrThrow("email"));

			Cursor apps = helper.getApplications(accountId);
			while (apps.moveToNext() && !syncApps.isEmpty()) {
				String app = apps.getString(apps
						.getColumnIndexOrThrow("app"));
				long appId = apps.getLong(apps
						.getColumnIndexOrThrow("_id"));
				long lastUpdate = apps.getLong(apps
						.getColumnIndexOrThrow("last_update"));
				if (syncApps.contains(app)) {
					// An app updated less than 60000 ms ago counts as done and is not fetched
					// again.
					if (System.currentTimeMillis() - lastUpdate > 60000L) {
						try {
							// Logs in at most once per account, and only if that account has an
							// app that needs a fetch.
							if (monitor == null) {
								monitor = getMonitor(c);
							}
							LinkedHashMap<String, ArrayList<AppEngineMonitorImpl.Quota>> quotas = monitor.getQuota(app, null);
							// A null or empty result leaves the app in syncApps, so another
							// account can try it.
							if (quotas != null && !quotas.isEmpty()) {
								helper.storeQuotaSnapshot(appId, quotas);
								syncApps.remove(app);
							}
						} catch (Exception e) {
							Log.e(TAG, "sync quota error", e);
							item.onSyncError(account, app, e);
						}
					} else {
						syncApps.remove(app);
					}
				}
			}
			apps.close();
		}
		c.close();
		if (!syncApps.isEmpty()) {
			Log.w(TAG, "Failed to sync quotas for app " + syncApps);
		}
		helper.close();
	}

	/**
	 * Creates a monitor for a cursor which refers to the accounts table
	 * 
	 * @param account
	 *            the account to get the monitor for
	 * @return the monitor
	 * @throws Exception
	 *             if we cannot create the monitor
	 */
	private AppEngineMonitorImpl getMonitor(Cursor account) throws Exception {

		String ahToken = account.getString(account
				.getColumnIndexOrThrow("ahtoken"));
		String email = account.getString(account
				.getColumnIndexOrThrow("email"));
		String password = account.getString(account
				.getColumnIndexOrThrow("password"));

		AppEngineMonitorImpl monitor = new AppEngineMonitorImpl();

		// Set the cached authorization token
		boolean login = false;
		// Tries the stored ACSID cookie first; a full login happens only when it is missing or
		// rejected.
		if (ahToken != null) {
			login = monitor.setCachedCookie(ahToken);
		}

		// If we couldn't get it from the cache, then we'll really login
		if (!login) {
			String token = null;
			boolean useDefault = true;

			Object am = getSystemService(Context.ACCOUNT_SERVICE);
			if (am != null) {
				EngineWatchAccountManager ewam = new EngineWatchAccountManager(am);
				// With a usable account manager, the password login is never used, and a missing
				// token is an authorization error.
				if (ewam.isValid()) {
					token = ewam.getTokenFromBundle(ewam.getAuthToken(email));
					useDefault = false;
					if (token == null) {
						throw new UnAuthorizedAccountException();
					}
				}
			}

			// Authenticate using old password method
			if (useDefault) {
				ClientLogin clientLogin = new ClientLogin();
				clientLogin.login(email, password, "ah");
				token = clientLogin.getToken();
			}

			// If we got the token, do the actual authentication with App Engine
			if (token == null) {
				throw new IllegalStateException("No token at this point, could not login");
			}

			monitor.setAuthToken(token);

			// Cache the result so we don't have to login next time
			EngineWatchDBHelper helper = new EngineWatchDBHelper(this);
			// Stores the new session cookie so the next run can reuse it through setCachedCookie.
			helper.setAuthToken(account, monitor.getAuthToken());
			helper.close();
		}

		return monitor;
	}

	/**
	 * Adds a listener which will be notified when the synchronization completes
	 * 
	 * @param listener
	 *            the listener to notify
	 * @return a key that is passed back to identify this synchronization
	 */
	public static synchronized long addListener(SynchronisationListener listener) {
		// The nanoTime value becomes the key that callers put in the intent under KEY_LISTENER;
		// WorkItem uses it to find the listener again.
		long key = System.nanoTime();
		listeners.put(listener, key);
		return key;
	}

	/**
	 * Removes a listener and stops it from being notified when a synchronize
	 * completes
	 * 
	 * @param listener
	 *            the listener to remove
	 */
	public static synchronized void removeListener(SynchronisationListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Listener interface allowing a class to be notified when synchronization
	 * completes
	 */
	public interface SynchronisationListener {

		/**
		 * Called when a synchronization begins
		 */
		public void onSyncStart();

		/**
		 * Called when a synchronization completes
		 */
		public void onSyncComplete();

		/**
		 * Called when a synchronization yielded an error for an account
		 * 
		 * @param account
		 *            the account that had an error
		 * @param application
		 *            the application (not always present for account only
		 *            operations)
		 * @param e
		 *            the exception that occurred
		 */
		public void onSyncError(String account, String application, Exception e);

	}

	/**
	 * Container class containing all the information for a synchronization
	 * workitem
	 */
	private static class WorkItem implements SynchronisationListener {

		public final Intent intent;
		private final WeakReference<SynchronisationListener> listenerRef;

		public WorkItem(Intent intent) {
			this.intent = intent;

			long listenerKey = intent.getLongExtra(KEY_LISTENER, -1);
			WeakReference<SynchronisationListener> ref = null;

			if (listenerKey != -1) {
				// Find the listener, under the lock that addListener and removeListener take
				synchronized (EngineWatchService.class) {
					for (Map.Entry<SynchronisationListener, Long> entry : listeners.entrySet()) {
						if (entry.getValue().equals(listenerKey)) {
							// Held weakly, so a pending work item does not keep a finished listener
							// alive; the callbacks then do nothing.
							ref = new WeakReference<SynchronisationListener>(entry.getKey());
							break;
						}
					}
				}
			}

			listenerRef = ref;
		}

		@Override
		public void onSyncComplete() {
			SynchronisationListener listener = (listenerRef != null ? listenerRef.get() : null);
			if (listener != null) {
				listener.onSyncComplete();
			}
		}

		@Override
		public void onSyncError(String account, String application, Exception e) {
			SynchronisationListener listener = (listenerRef != null ? listenerRef.get() : null);
			if (listener != null) {
				listener.onSyncError(account, application, e);
			}
		}

		@Override
		public void onSyncStart() {
			SynchronisationListener listener = (listenerRef != null ? listenerRef.get() : null);
			if (listener != null) {
				listener.onSyncStart();
			}
		}

	}

	@Override
	public void onDestroy() {
		// Releases the wake lock once the queue is drained and the service stops.
		SyncWakeLock.release();
		super.onDestroy();
	}
}
