/*
 * Per-application notification settings screen, storing every preference in a shared-preferences
 * file named after the application passed in the intent. Each change to the update interval, the
 * enabled switch or the threshold is copied into the database through the helper, with -1 standing
 * for off. Interval and switch changes mark the schedule dirty, so onPause asks ScheduleUtil for
 * the next update just once. Other code can read the enabled switch through isNotificationsActive
 * without opening this screen.
 */
package com.evraro.enginewatch.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.InputType;

import com.evraro.enginewatch.R;
import com.evraro.enginewatch.db.EngineWatchDBHelper;
import com.evraro.enginewatch.service.ScheduleUtil;

public class ApplicationSettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {

    /**
     * Threshold used when none is stored yet; kept as a string because the preference stores text.
     */
    private static final String DEFAULT_THRESHOLD = "90";

    /**
     * Intent extra naming the application; it also becomes the preferences file name.
     */
    static final String KEY_APPLICATION = "app";


    private String app;
    private EngineWatchDBHelper helper;
    private Preference intervalPreference;
    private Preference enabledPreference;
    private EditTextPreference thresholdPreference;
    /**
     * Set by interval or switch changes and cleared once onPause reschedules, so threshold edits
     * alone never reschedule.
     */
    private boolean needReschedule = false;


    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.helper = new EngineWatchDBHelper(this);

        app = getIntent().getStringExtra(KEY_APPLICATION);

        // Must come before addPreferencesFromResource so the preferences read and write the
        // per-application file instead of the default one.
        getPreferenceManager().setSharedPreferencesName(app);

        addPreferencesFromResource(R.xml.preferences);

        setTitle(getString(R.string.notifications_title, app));

        String title = getString(R.string.pref_title_notifications, app);

        enabledPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_notifications_enabled));
        enabledPreference.setTitle(title);

        // Stored as text by the EditTextPreference, hence parsed; an unset value gives 90.
        int threshold = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_key_threshold), DEFAULT_THRESHOLD));
        thresholdPreference = (EditTextPreference) getPreferenceScreen().findPreference(getString(R.string.pref_key_threshold));
        // Restricts threshold input to a number keyboard.
        thresholdPreference.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        thresholdPreference.setSummary(getString(R.string.pref_sum_threshold, threshold));
        thresholdPreference.setPersistent(true);

        intervalPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_update_interval));
        enabledPreference = getPreferenceScreen().findPreference(getString(R.string.pref_key_notifications_enabled));

        intervalPreference.setOnPreferenceChangeListener(this);
        enabledPreference.setOnPreferenceChangeListener(this);
        thresholdPreference.setOnPreferenceChangeListener(this);
    }

    public boolean onPreferenceChange(Preference preference, Object newValue) {
        //处理更新间隔时间更改
        if (intervalPreference == preference) {
            // This listener runs before the new value is saved, so the changed key comes from
            // newValue while other keys are read from the file.
            needReschedule = true;
            int interval = -1;
            //用户改变了间隔时间，但服务有效吗？
            boolean enabled = getPreferenceManager().getSharedPreferences().getBoolean(getString(R.string.pref_key_notifications_enabled), false);
            if (enabled) {
                // With notifications off, the database gets interval -1 and threshold -1, though
                // the interval preference itself is still saved.
                interval = Integer.parseInt(newValue.toString());
            }
            helper.setSyncInterval(app, interval);

            if (enabled) {
                helper.setDefaultQuotaNotification(app, getThreshold());
            } else {
                helper.setDefaultQuotaNotification(app, -1);
            }

        }

        //处理启用服务更改
        else if (enabledPreference == preference) {
            // The switch value arrives as a Boolean, so toString and parseBoolean give plain true
            // or false.
            boolean enabled = Boolean.parseBoolean(newValue.toString());
            needReschedule = true;

            int interval = -1;
            int threshold = -1;
            // Turning on copies the stored interval and threshold into the database; for example,
            // interval "30" with no stored threshold gives setSyncInterval(app, 30) and threshold
            // 90. Turning off writes -1 for both.
            if (enabled) {
                // The "-1" default keeps the interval off when none has been chosen.
                interval = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_key_update_interval), "-1"));
                threshold = Integer.parseInt(getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_key_threshold), DEFAULT_THRESHOLD));
            }

            helper.setSyncInterval(app, interval);
            helper.setDefaultQuotaNotification(app, threshold);
        }
        //处理阈值的改变
        else if (thresholdPreference == preference) {
            // Returning false rejects the edit, so an empty, non-positive or non-int threshold is
            // never stored.
            if (newValue == null || "".equals(newValue)) { return false; }
            int threshold;
            try {
                threshold = Integer.parseInt(newValue.toString());
            } catch (NumberFormatException e) {
                return false;
            }
            // For example, "0" or "-5" is rejected, while "75" is written to the database and
            // shown in the summary.
            if (threshold <= 0) {
                return false;
            } else {
                helper.setDefaultQuotaNotification(app, threshold);
                thresholdPreference.setSummary(getString(R.string.pref_sum_threshold, threshold));
            }
        }

        // Returning true lets the preference save the new value.
        return true;
    }

    public static boolean isNotificationsActive(Context context, String app) {
        // The file name matches the one set in onCreate.
        SharedPreferences sharedPreferences = context.getSharedPreferences(app, Context.MODE_PRIVATE);
        // Gives false when the file or key does not exist yet.
        return sharedPreferences.getBoolean(context.getString(R.string.pref_key_notifications_enabled), false);
    }

    /**
     * Reads the saved threshold; the interval branch uses it because the threshold is not the key
     * being changed there.
     */
    private int getThreshold() {
        return Integer.parseInt(getPreferenceManager().getSharedPreferences().getString(getString(R.string.pref_key_threshold), DEFAULT_THRESHOLD));
    }

    @Override
    protected void onPause() {
        // Rescheduling when the screen is left folds several interval or switch changes into a
        // single call.
        if (needReschedule) {
            ScheduleUtil.scheduleNextUpdate(this);
            needReschedule = false;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Closes the database helper opened in onCreate.
        helper.close();
        super.onDestroy();
    }
}
