/*
 * Schedules, stores and fires a one-time or weekly-repeating radio wake-up alarm through the
 * Android alarm service, with this receiver handling its broadcasts. scheduleAlarm computes the
 * next trigger time and registers an exact ACTION_ALARM wake-up; for repeating alarms it also
 * registers a daily ACTION_ALARM_SCHEDULE broadcast that calls scheduleAlarm again to pick the
 * next matching weekday. The parameters are mirrored into default shared preferences, so a boot
 * broadcast can re-register them and getAndTestState can reconcile the stored state with the
 * registered alarm. When ACTION_ALARM arrives, onReceive checks the weekday and time window and
 * forwards the intent to PlaybackService. handleAlarmIntent turns such an intent into a volume
 * change and a play request on a media session callback.
 */
package com.renvezo.radiobox.player;

import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.renvezo.radiobox.model.Station;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Besides the receiver role, the static methods are the public API; all state lives in shared
 * preferences and pending intents, none in instance fields.
 */
public class AlarmManager extends BroadcastReceiver {
    private static final String TAG = "AlarmManager";

    /**
     * Every bundle, intent and preference key shares this prefix, so the same keys serve intent
     * extras and saved preferences alike.
     */
    private static final String _KEY_PREFIX = "com.renvezo.radiobox.player.AlarmManager.";
    private static final String KEY_STATION_ID = _KEY_PREFIX + "KEY_STATION_ID";
    private static final String KEY_HOUR = _KEY_PREFIX + "KEY_HOUR";
    private static final String KEY_MINUTE = _KEY_PREFIX + "KEY_MINUTE";
    private static final String KEY_DAY_OF_WEEK = _KEY_PREFIX + "KEY_DAY_OF_WEEK";
    private static final String KEY_VOLUME_PERCENT = _KEY_PREFIX + "KEY_VOLUME_PERCENT";
    private static final String KEY_STATION = _KEY_PREFIX + "KEY_STATION.";
    private static final String KEY_TIME = _KEY_PREFIX + "KEY_TIME";

    // Prefix of the station keys read by the playback service
    private static final String PLAYBACK_KEY_STATION = "com.renvezo.radiobox.player.PlaybackService.KEY_STATION.";

    /**
     * Window used when an ACTION_ALARM arrives: it counts as valid from DELTA_CHECK_BEFORE (60000
     * ms, one minute) before the set time to DELTA_CHECK_INTERVAL (900000 ms, fifteen minutes)
     * after it.
     */
    private static final long DELTA_CHECK_INTERVAL = 900000L;
    private static final long DELTA_CHECK_BEFORE = 60000L;

    /**
     * Offset of the daily reschedule broadcast after the alarm time, so it lands after the alarm
     * it follows.
     */
    private static final long DELTA_RESCHEDULE = 15000L;

    /**
     * Also reused as the preference key for the stored "enabled" flag and as the local broadcast
     * action announcing state changes.
     */
    private static final String ACTION_ALARM = _KEY_PREFIX + "ACTION_ALARM";
    private static final String ACTION_ALARM_SCHEDULE = _KEY_PREFIX + "ACTION_ALARM_SCHEDULE";

    private static final Class<AlarmManager> receiverClass = AlarmManager.class;

    public static void scheduleAlarm(final Context context, final int stationId, final int hour, final int minute, final boolean[] daysOfWeek, final int volumePercent) {
        // A hour or minute of -1 is the "missing" value used by rescheduleAlarm and
        // readAlarmState, so incomplete saved state is silently ignored.
        if ((stationId <= 0) || (hour < 0) || (minute < 0)) return;

        final android.app.AlarmManager am =
                (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        final Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The five-second margin makes a time equal to or just before now roll over to tomorrow
        // instead of firing immediately.
        final long minAlarmTime = System.currentTimeMillis() + 5000L;
        if (calendar.getTimeInMillis() < minAlarmTime) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        // Calendar.DAY_OF_WEEK runs from Sunday = 1, so daysOfWeek[0] is Sunday. Example: now Tue
        // 08:00, alarm 07:30 gives Wed 07:30; with only index 5 (Friday) true, Wed (3) and Thu (4)
        // are skipped and Fri 07:30 is used. If no day is true, seven steps land on the same
        // weekday a week later.
        if (daysOfWeek != null) {
            for (int i = 0; i < 7; i++) {
                final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                if ((daysOfWeek.length <= dayOfWeek) || (!daysOfWeek[dayOfWeek])) {
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                } else {
                    break;
                }
            }
        }

        final long time = calendar.getTimeInMillis();

        Crashlytics.log(Log.VERBOSE, TAG, "schedule: #" + stationId
                + ((daysOfWeek != null)? " repeat": " once")
                + " at " + (new SimpleDateFormat("yyyy.MM.dd HH:mm z (EEE)",
                        Locale.getDefault())).format(new Date(time)));

        // The same bundle goes into the alarm intent, the reschedule intent, the saved preferences
        // and the local broadcast, so they all carry identical parameters.
        final Bundle params = new Bundle();
        params.putInt(KEY_STATION_ID, stationId);
        params.putInt(KEY_HOUR, hour);
        params.putInt(KEY_MINUTE, minute);
        params.putBooleanArray(KEY_DAY_OF_WEEK, daysOfWeek);
        params.putInt(KEY_VOLUME_PERCENT, volumePercent);
        params.putLong(KEY_TIME, time);

        Intent intent = new Intent(context, receiverClass);
        intent.setAction(ACTION_ALARM);
        intent.putExtras(params);
        // Request code 0 is shared with the reschedule intent; the different actions keep the two
        // pending intents distinct, and FLAG_UPDATE_CURRENT replaces the extras of an earlier
        // alarm with the new ones.
        PendingIntent pi =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // From API 19, set() may be deferred or batched, so setExact keeps the wake-up on time.
        // From API 23, Doze defers setExact too, so the alarm is allowed while idle.
        if (Build.VERSION.SDK_INT >= 23) {
            am.setExactAndAllowWhileIdle(android.app.AlarmManager.RTC_WAKEUP, time, pi);
        } else if (Build.VERSION.SDK_INT >= 19) {
            am.setExact(android.app.AlarmManager.RTC_WAKEUP, time, pi);
        } else {
            am.set(android.app.AlarmManager.RTC_WAKEUP, time, pi);
        }

        Intent _senderIntent = new Intent(context, receiverClass);
        _senderIntent.setAction(ACTION_ALARM_SCHEDULE);

        // A repeating alarm fires ACTION_ALARM_SCHEDULE once a day, 15 seconds after the first
        // alarm; each firing calls scheduleAlarm again, which sets the next exact alarm on the
        // next selected weekday.
        if (daysOfWeek != null) {
            // Repeat
            _senderIntent.putExtras(params);
            // FLAG_UPDATE_CURRENT matters here too, since the same daily broadcast must carry the
            // latest hour, minute and days when the alarm is edited.
            pi = PendingIntent.getBroadcast(context, 0, _senderIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            am.setInexactRepeating(android.app.AlarmManager.RTC,
                    time + DELTA_RESCHEDULE, 1000L * 60 * 60 * 24, pi);
        } else {
            // Cancel, if exists
            pi = PendingIntent.getBroadcast(context, 0, _senderIntent,
                    PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
            if (pi != null) {
                Crashlytics.log(Log.VERBOSE, TAG, "cancel: " + ACTION_ALARM_SCHEDULE);
                am.cancel(pi);
            }
        }

        // Saving marks the alarm enabled; the boot receiver is enabled so a reboot can re-register
        // the alarm from these preferences.
        saveAlarmState(PreferenceManager.getDefaultSharedPreferences(context), params);

        setBootReceiverEnabled(context, true);
        // In-process listeners receive the new parameters as extras; clearAlarm sends the same
        // action with no extras.
        Intent _intent = new Intent(ACTION_ALARM);
        _intent.putExtras(params);
        LocalBroadcastManager.getInstance(context).sendBroadcast(_intent);
    }

    /**
     * Only the enabled flag is removed from preferences, so readAlarmState still returns the last
     * parameters, marked disabled.
     */
    public static void clearAlarm(final Context context) {
        cancelAlarms(context);
        saveAlarmState(PreferenceManager.getDefaultSharedPreferences(context), null);
        Intent _intent = new Intent(ACTION_ALARM);
        LocalBroadcastManager.getInstance(context).sendBroadcast(_intent);
    }

    public static Bundle getAlarmState(final Context context) {
        return readAlarmState(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Reconciles the saved state with the registered alarm: a registered alarm with inactive state
     * is cancelled, and active state with no registered alarm is cleared, with the returned bundle
     * patched to match.
     */
    public static Bundle getAndTestState(final Context context) {
        Intent intent = new Intent(context, receiverClass);
        intent.setAction(ACTION_ALARM);
        PendingIntent pi =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE);

        final Bundle state =
                readAlarmState(PreferenceManager.getDefaultSharedPreferences(context));

        if (pi != null) {
            if (!isAlarmActive(state)) {
                // Glitch
                Crashlytics.log(Log.WARN, TAG, "getAndTestState: cancel");
                cancelAlarms(context);
            }
        } else {
            if (isAlarmActive(state)) {
                // Glitch
                Crashlytics.log(Log.WARN, TAG, "getAndTestState: clear 'enabled'");
                clearAlarm(context);
                // Patches the bundle already read, since clearAlarm changes preferences but not
                // this local copy.
                state.putBoolean(ACTION_ALARM, false);
            }
        }

        return state;
    }

    /**
     * A missing enabled flag counts as enabled; a one-time alarm is active only while its trigger
     * time is not yet past, a repeating one (non-null days) whenever it is enabled.
     */
    public static boolean isAlarmActive(final Bundle state) {
        if (state == null) return false;
        if (!state.getBoolean(ACTION_ALARM, true)) return false;

        long time = state.getLong(KEY_TIME);
        boolean[] daysOfWeek = state.getBooleanArray(KEY_DAY_OF_WEEK);
        return (time >= System.currentTimeMillis()) || (daysOfWeek != null);
    }

    /**
     * Expects an intent carrying the ACTION_ALARM extras built by scheduleAlarm; any other action
     * is ignored.
     */
    public static void handleAlarmIntent(final Context context, final Intent intent,
            final MediaSessionCompat.Callback callback) {
        if (intent == null) return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;

        switch (action) {
            case ACTION_ALARM: {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    final int stationId = extras.getInt(KEY_STATION_ID);
                    Crashlytics.log(Log.VERBOSE, TAG, "_alarm: #" + stationId);

                    final AudioManager audioManager = (AudioManager)context.getApplicationContext()
                            .getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager == null) {
                        Crashlytics.log(Log.WARN, TAG, "_alarm: AudioManager == null");
                        return;
                    }

                    // On devices reporting fixed volume, no volume change is attempted.
                    boolean isAudioFixed = Build.VERSION.SDK_INT >= 21 && audioManager.isVolumeFixed();
                    final int alarmVolume = extras.getInt(KEY_VOLUME_PERCENT, 0);
                    if (!isAudioFixed && alarmVolume > 0) {
                        // Change volume if needed
                        final int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        // Integer maths: with a stream maximum of 15 and 40 percent, 15 * 40 / 100
                        // = 6; the volume is only raised, never lowered below what the user
                        // already set.
                        final int newVolume = max * alarmVolume / 100;
                        final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (newVolume > curVolume) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                        }
                    }

                    Station station = Station.fromBundle(extras, KEY_STATION);
                    if (station != null) {
                        // Copies the station into the key layout read by the playback service;
                        // fields the alarm does not carry are set to null or 0.
                        extras.putInt(PLAYBACK_KEY_STATION + "_id", station._id);
                        extras.putString(PLAYBACK_KEY_STATION + "name", station.name);
                        extras.putString(PLAYBACK_KEY_STATION + "subtitle", null);
                        extras.putInt(PLAYBACK_KEY_STATION + "status", station.status);
                        extras.putString(PLAYBACK_KEY_STATION + "streamUrl", null);
                        extras.putInt(PLAYBACK_KEY_STATION + "streamType", station.streamType);
                        extras.putString(PLAYBACK_KEY_STATION + "trackInfoUrl", null);
                        extras.putString(PLAYBACK_KEY_STATION + "quality", null);
                        extras.putInt(PLAYBACK_KEY_STATION + "podcastId", 0);
                        extras.putString(PLAYBACK_KEY_STATION + "logoUrl", null);
                    }
                    // The station id is passed as the media id along with the whole extras bundle,
                    // including the copied station keys.
                    callback.onPlayFromMediaId(String.valueOf(stationId), extras);

                    // Single or repeat
                    final boolean[] daysOfWeek = extras.getBooleanArray(KEY_DAY_OF_WEEK);
                    // A one-time alarm is done after firing, so the boot receiver is turned off
                    // and listeners are told the state changed.
                    if (daysOfWeek == null)
                    {
                        // Single
                        setBootReceiverEnabled(context, false);

                        Intent _intent = new Intent(ACTION_ALARM);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(_intent);
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (TextUtils.isEmpty(action)) return;
        Crashlytics.log(Log.VERBOSE, TAG, "onReceive: " + action);

        final Bundle extras = intent.getExtras();
        switch (action) {
            // After a reboot registered alarms are gone, so an active saved alarm is scheduled
            // again from preferences; otherwise the boot receiver is disabled to avoid further
            // boot wake-ups.
            case Intent.ACTION_BOOT_COMPLETED: {
                final Bundle savedState = readAlarmState(PreferenceManager
                        .getDefaultSharedPreferences(context));
                if (!isAlarmActive(savedState)) {
                    setBootReceiverEnabled(context, false);
                    return;
                }
                rescheduleAlarm(context, savedState);
                break;
            }

            // Daily broadcast of a repeating alarm; the extras are the original schedule
            // parameters, so the next matching day is computed afresh.
            case ACTION_ALARM_SCHEDULE: {
                // Repeat
                if (extras != null) {
                    rescheduleAlarm(context, extras);
                }
                break;
            }

            // Car mode skips the alarm entirely; it is not deferred or rescheduled here.
            case ACTION_ALARM: {
                // Check if car mode and skip alarm
                final UiModeManager modeManager =
                        (UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE);
                boolean isCarMode = (modeManager != null)
                        && (modeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_CAR);
                if (isCarMode) {
                    Crashlytics.log(Log.DEBUG, TAG, "car: alarm skipped");
                    break;
                }

                if (extras == null) break;
                boolean isValid = false;
                int stationId = extras.getInt(KEY_STATION_ID);
                int hour = extras.getInt(KEY_HOUR, -1);
                int minute = extras.getInt(KEY_MINUTE, -1);
                if ((stationId > 0) && (hour >= 0) && (minute >= 0)) {
                    final Calendar calendar = Calendar.getInstance();

                    boolean[] daysOfWeek = extras.getBooleanArray(KEY_DAY_OF_WEEK);
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                    // Repeating alarms only pass on selected weekdays, using the same
                    // Sunday-at-index-0 mapping as scheduleAlarm; a one-time alarm passes any day.
                    if ((daysOfWeek == null) || ((daysOfWeek.length > dayOfWeek)
                               && daysOfWeek[dayOfWeek])) {
                        // Check hour and minute
                        calendar.set(Calendar.HOUR_OF_DAY, hour);
                        calendar.set(Calendar.MINUTE, minute);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        // Positive delta means the broadcast is late. Example: alarm 07:30
                        // delivered at 07:40 gives 600000 ms, valid; at 07:50 gives 1200000 ms,
                        // over 900000 and skipped.
                        final long delta = System.currentTimeMillis()
                                - calendar.getTimeInMillis();
                        isValid = (delta <= DELTA_CHECK_INTERVAL)
                                && (delta >= -DELTA_CHECK_BEFORE);
                        if (!isValid) {
                            Crashlytics.log(Log.VERBOSE, TAG, "_isValid: "
                                    + "skipped: delta " + delta);
                        }
                    } else {
                        Crashlytics.log(Log.VERBOSE, TAG, "_isValid: "
                                + "skipped: day of week mismatch: " + Arrays.toString(daysOfWeek));
                    }
                } else {
                    Crashlytics.log(Log.WARN, TAG, "_isValid: stationId/hour/minute < 0");
                }

                if (isValid) {
                    // Start playback service
                    intent.setClass(context, PlaybackService.class);
                    try {
                        ContextCompat.startForegroundService(context, intent);
                    } catch (SecurityException e) {
                        Crashlytics.log(Log.WARN, TAG, "onReceive: SecurityException: " + e.getMessage());
                    }
                }
                break;
            }
        }
    }

    /**
     * Toggles the whole receiver component, the same class that receives the boot, schedule and
     * alarm broadcasts; DONT_KILL_APP keeps the running process alive during the change.
     */
    private static void setBootReceiverEnabled(final Context context, final boolean enabled) {
        Crashlytics.log(Log.VERBOSE, TAG, "_enableBootReceiver: " + enabled);
        ComponentName component = new ComponentName(context, receiverClass);
        int newState = enabled? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                              : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        context.getPackageManager().setComponentEnabledSetting(component, newState,
                PackageManager.DONT_KILL_APP);
    }

    /**
     * Missing hour or minute become -1 so scheduleAlarm's guard rejects them instead of scheduling
     * at midnight.
     */
    private static void rescheduleAlarm(final Context context, final Bundle params) {
        scheduleAlarm(context,
                params.getInt(KEY_STATION_ID),
                params.getInt(KEY_HOUR, -1),
                params.getInt(KEY_MINUTE, -1),
                params.getBooleanArray(KEY_DAY_OF_WEEK),
                params.getInt(KEY_VOLUME_PERCENT));
    }

    /**
     * Cancels both the exact alarm and the daily reschedule broadcast, each only if registered,
     * but leaves the saved preferences untouched.
     */
    private static void cancelAlarms(final Context context) {
        final android.app.AlarmManager am =
                (android.app.AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return;

        Crashlytics.log(Log.VERBOSE, TAG, "cancel");

        Intent intent = new Intent(context, receiverClass);
        intent.setAction(ACTION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        if (pi != null) {
            Crashlytics.log(Log.VERBOSE, TAG, "cancel: " + ACTION_ALARM);
            am.cancel(pi);
        }

        intent = new Intent(context, receiverClass);
        intent.setAction(ACTION_ALARM_SCHEDULE);
        pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_CANCEL_CURRENT);
        if (pi != null) {
            Crashlytics.log(Log.VERBOSE, TAG, "cancel: " + ACTION_ALARM_SCHEDULE);
            am.cancel(pi);
        }

        setBootReceiverEnabled(context, false);
    }

    private static void saveAlarmState(final SharedPreferences preferences, final Bundle state) {
        SharedPreferences.Editor edit = preferences.edit();
        // Null means clear: only the enabled flag is removed, leaving the other saved parameters
        // in place.
        if (state == null) {
            edit.remove(ACTION_ALARM);
            edit.apply();
            return;
        }

        edit.putBoolean(ACTION_ALARM, true);
        edit.putInt(KEY_STATION_ID, state.getInt(KEY_STATION_ID));
        edit.putInt(KEY_HOUR, state.getInt(KEY_HOUR, -1));
        edit.putInt(KEY_MINUTE, state.getInt(KEY_MINUTE, -1));
        edit.putLong(KEY_TIME, state.getLong(KEY_TIME));
        edit.putInt(KEY_VOLUME_PERCENT, state.getInt(KEY_VOLUME_PERCENT));

        // Preferences have no boolean-array type, so days are stored as a comma-joined string such
        // as "true,false,...", parsed back by readAlarmState.
        boolean[] daysOfWeek = state.getBooleanArray(KEY_DAY_OF_WEEK);
        if (daysOfWeek != null) {
            final String[] daysOfWeekStrings = new String[daysOfWeek.length];
            for (int i = 0; i < daysOfWeek.length; i++) {
                daysOfWeekStrings[i] = String.valueOf(daysOfWeek[i]);
            }
            edit.putString(KEY_DAY_OF_WEEK, TextUtils.join(",", daysOfWeekStrings));
        } else {
            edit.remove(KEY_DAY_OF_WEEK);
        }

        edit.apply();
    }

    private static Bundle readAlarmState(final SharedPreferences preferences) {
        final int stationId = preferences.getInt(KEY_STATION_ID, 0);
        final int hour = preferences.getInt(KEY_HOUR, -1);
        final int minute = preferences.getInt(KEY_MINUTE, -1);
        // Returns null when no valid alarm was ever saved; callers such as isAlarmActive treat
        // null as inactive.
        if ((stationId <= 0) || (hour < 0) || (minute < 0)) return null;

        boolean[] daysOfWeek = null;
        String daysOfWeekString = preferences.getString(KEY_DAY_OF_WEEK, null);
        // A missing or empty string yields null days, which the rest of the class treats as a
        // one-time alarm.
        if (!TextUtils.isEmpty(daysOfWeekString)) {
            String[] daysOfWeekStrings = daysOfWeekString.split(",");
            daysOfWeek = new boolean[daysOfWeekStrings.length];
            for (int i = 0; i < daysOfWeekStrings.length; i++) {
                daysOfWeek[i] = Boolean.parseBoolean(daysOfWeekStrings[i]);
            }
        }

        Bundle bundle = new Bundle();
        bundle.putBoolean(ACTION_ALARM, preferences.getBoolean(ACTION_ALARM, false));
        bundle.putInt(KEY_STATION_ID, stationId);
        bundle.putInt(KEY_HOUR, hour);
        bundle.putInt(KEY_MINUTE, minute);
        bundle.putBooleanArray(KEY_DAY_OF_WEEK, daysOfWeek);
        bundle.putLong(KEY_TIME, preferences.getLong(KEY_TIME, 0));
        bundle.putInt(KEY_VOLUME_PERCENT, preferences.getInt(KEY_VOLUME_PERCENT, 0));

        return bundle;
    }
}
