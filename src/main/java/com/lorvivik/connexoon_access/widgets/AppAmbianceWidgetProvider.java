/*
 * Drives a home-screen widget whose four scenario buttons and stop button start or stop action
 * groups on the server selected in LocalPreferenceManager. onUpdate builds the views, dims slots
 * with no matching configuration and attaches broadcast PendingIntents carrying that slot's
 * configuration as JSON; those broadcasts come back to onReceive, which dispatches on ActionType.
 * Slots 1 and 2 pair the launched configuration with an optional second one whose metadata gives a
 * timer delay and geofence type. A per-slot status (normal, timer or GPS) and a timer end time,
 * kept through getCrypte/saveCrypte, decide whether a tap launches, cancels a running timer or
 * stops a fence. Badge changes go out as partial updates to every instance, and timers are alarms
 * aimed at WidgetTimerScheduleCheckerReceiver.
 */
package com.lorvivik.connexoon_access.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.modulotech.epos.extensionOperation.ExtensionActionGroupOperation;
import com.modulotech.epos.manager.ExtensionManager;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon.utils.DateUtils;
import com.lorvivik.connexoon.widgets.ConnexoonWidgetManager;
import com.lorvivik.connexoon.widgets.WidgetConfig;
import com.lorvivik.connexoon.widgets.WidgetGroup;
import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.helper.AmbianceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Implementation of App Widget functionality.
 *
 * @see WidgetTimerScheduleCheckerReceiver
 */
public class AppAmbianceWidgetProvider extends AppWidgetProvider {
	public static final String APP_WIDGET_ACTION_PLAY = "action_play";
	public static final String APP_WIDGET_ACTION_PLAY_1 = "action_play_1";
	public static final String APP_WIDGET_ACTION_PLAY_2 = "action_play_2";
	public static final String APP_WIDGET_ACTION_PLAY_3 = "action_play_3";
	public static final String APP_WIDGET_ACTION_PLAY_4 = "action_play_4";
	public static final String APP_WIDGET_ACTION_STOP = "action_stop";
	public static final String APP_WIDGET_ACTION_REFRESH = "action_refresh";
	public static final String APP_WIDGET_ACTION_SHOW_TIMER = "action_show_timer";
	public static final String APP_WIDGET_ACTION_SHOW_GPS = "action_show_gps";
	/**
	 * Position of the tapped slot, 1 to 4; intents without it read as 0 in onReceive.
	 */
	public static final String EXTRA_POSITION = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_POSITION";
	/**
	 * JSON of the configuration that slots 1 and 2 launch; EXTRA_ITEM_DOWN carries the paired
	 * configuration whose metadata supplies the timer delay and geofence type.
	 */
	public static final String EXTRA_ITEM_UP = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_ITEM_UP";
	public static final String EXTRA_ITEM_DOWN = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_ITEM_DOWN";
	public static final String EXTRA_SHOW_TIMER = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_SHOW_TIMER";
	public static final String EXTRA_SHOW_GPS = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_SHOW_GPS";
	public static final String EXTRA_ITEM = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_ITEM";
	/**
	 * Timer length in milliseconds, because scheduleTimer adds it to the clock as
	 * Calendar.MILLISECOND.
	 */
	public static final String EXTRA_TIME_DELAY = "com.lorvivik.connexoon_access.widgets.AppAmbianceWidgetProvider.EXTRA_TIME_DELAY";
	/**
	 * Per-slot status values stored under getKeyTitle(position); only slots 1 and 2 store one, and
	 * slot 1 alone uses VALUE_GPS.
	 */
	private static final int VALUE_NORMAL = 0;
	private static final int VALUE_TIMER = 1;
	private static final int VALUE_GPS = 2;

	/**
	 * Indexed by slot position, so slots 1 to 4 use action_play_1 to action_play_4 and index 0 is
	 * not used by any button.
	 */
	public static final String[] APP_WIDGET_ACTIONS = {APP_WIDGET_ACTION_PLAY
			, APP_WIDGET_ACTION_PLAY_1
			, APP_WIDGET_ACTION_PLAY_2
			, APP_WIDGET_ACTION_PLAY_3
			, APP_WIDGET_ACTION_PLAY_4};


	/**
	 * Image alpha for a slot that has a matching configuration; DISABLE_ALPHA, about half opacity,
	 * dims a slot with none.
	 */
	public static final int ENABLE_ALPHA = 255;
	public static final int DISABLE_ALPHA = 128;


	/**
	 * Runs when the last instance is removed, so both slot statuses and both stored timer end
	 * times are dropped and a new instance starts in VALUE_NORMAL.
	 */
	@Override
	public void onDisabled(Context context) {
		log(context, "onDisabled()");
		clearAllPreference();
		super.onDisabled(context);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		WidgetGroup widgetGroup = getWidgetGroup();
		// Null when no group is in memory; setImages then dims every slot and each button gets the
		// refresh intent.
		final List<WidgetConfig> actionSceneList = widgetGroup != null ? widgetGroup.getWidgets() : null;
		GeoFenceManager.log("AppAmbianceWidgetProvider", "update Widget");
		for (int appWidgetId : appWidgetIds) {
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ambiance_layout);
			// Slot numbers 1 to 4 must match the positions getPendingIntentForPosition indexes
			// APP_WIDGET_ACTIONS with.
			setImages(R.id.widget_iv_1, 1, views, context, actionSceneList);
			setImages(R.id.widget_iv_2, 2, views, context, actionSceneList);
			setImages(R.id.widget_iv_3, 3, views, context, actionSceneList);
			setImages(R.id.widget_iv_4, 4, views, context, actionSceneList);

			views.setOnClickPendingIntent(R.id.widget_iv_1, getPendingIntentForPosition(getWidgetConfigForPosition(actionSceneList, 1), 1, context));
			views.setOnClickPendingIntent(R.id.widget_iv_2, getPendingIntentForPosition(getWidgetConfigForPosition(actionSceneList, 2), 2, context));
			views.setOnClickPendingIntent(R.id.widget_iv_3, getPendingIntentForPosition(getWidgetConfigForPosition(actionSceneList, 3), 3, context));
			views.setOnClickPendingIntent(R.id.widget_iv_4, getPendingIntentForPosition(getWidgetConfigForPosition(actionSceneList, 4), 4, context));

			final PendingIntent pendingIntent = getStopPendingIntent(context);
			// attach an on-click listener to the stop button
			views.setOnClickPendingIntent(R.id.widget_iv_stop, pendingIntent);
			// The whole layout is replaced here, so badges are not carried over; the GPS badge is
			// reapplied below by a partial update across all instances.
			appWidgetManager.updateAppWidget(appWidgetId, views);
		}
		if (GeoFenceManager.getInstance().isGeoFence())
			showGps(context, true);
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// The base class turns the system's widget broadcasts into onUpdate, onDeleted and the
		// other callbacks before this method looks at custom actions.
		super.onReceive(context, intent);
		if (intent.getAction() == null) return;
		ActionType actionType = ActionType.fromString(intent.getAction());
		// Every action, including stop, is dropped while offline, with a toast for this widget's own.
		if (!Connexoon.isOnline()) {
			if (actionType != ActionType.unknown)
				Toast.makeText(context, context.getResources().getString(R.string.cantconnectkey), Toast.LENGTH_SHORT).show();
			return;
		}

		final String extraItem = intent.getStringExtra(EXTRA_ITEM);
		// Stop and refresh intents carry no position, so they read 0 here; play and showTimer
		// intents carry their slot.
		int position = intent.getIntExtra(EXTRA_POSITION, 0);
		log(context, "position " + position + "\nextra " + extraItem);
		switch (actionType) {
			case stop:
				log(context, "stop");
				final String[] cr = initializeExtensionManager();
				if (cr == null) break;
				ExtensionActionGroupOperation.getInstance().stopAllCurrentExecution(cr[0], cr[1]);
				break;

			case refresh:
				log(context, "refresh");
				break;

			case play1:
			case play2:
				// Slots 1 and 2 launch EXTRA_ITEM_UP, and EXTRA_ITEM_DOWN, absent when no paired
				// configuration exists, turns on the timer and geofence handling.
				runActionGroupForConfigWithTime(position, intent.getStringExtra(EXTRA_ITEM_UP), intent.getStringExtra(EXTRA_ITEM_DOWN), context);
				break;

			case play3:
			case play4:
				runActionGroupForConfig(extraItem, context);
				break;

			case showTimer:
				final boolean timerShow = intent.getBooleanExtra(EXTRA_SHOW_TIMER, false);
				log(context, "show timer " + position + " " + timerShow);
				// A missing delay reads as 0, which makes scheduleTimer do nothing, so only the
				// badge and status change.
				showTimer(context, position, timerShow, intent.getIntExtra(EXTRA_TIME_DELAY, 0));
				break;

			case showGps:
				final boolean showGps = intent.getBooleanExtra(EXTRA_SHOW_GPS, false);
				showGps(context, showGps);
				break;

		}

	}

	private void showGps(Context context, boolean show) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ambiance_layout);
		if (show)
			views.setImageViewResource(R.id.widget_iv_1_top_right, R.drawable.sl_access_icon_ambiance_geoloc);
		// This RemoteViews carries only the badge change and is merged into every instance of this
		// widget, which keeps its images and taps. The state is saved in the position 1 slot.
		views.setViewVisibility(R.id.widget_iv_1_top_right, show ? View.VISIBLE : View.INVISIBLE);
		savePreference(show ? VALUE_GPS : VALUE_NORMAL, 1);
		log(context, "show GPS " + show);
		int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(Connexoon.CONTEXT, AppAmbianceWidgetProvider.class));
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetIds, views);
	}

	private void stopFence(Context context) {
		log(context, "STOP fence");
	}

	/**
	 * Returns true only when a dialog was started, which makes the caller skip launching; with no
	 * configured widgets it returns false and the scenario runs at once. FLAG_ACTIVITY_NEW_TASK is
	 * required because a receiver context is not an Activity.
	 */
	private boolean showFenceDialog(Context context, int geoFenceType) {
		log(context, "Start fence");
		WidgetGroup widgetGroup = getWidgetGroup();
		if (widgetGroup != null && widgetGroup.getWidgets() != null && widgetGroup.getWidgets().size() > 0) {
			Intent fenceIntent = new Intent(context, WidgetDialogActivity.class);
			fenceIntent.putExtra("fencetype", geoFenceType);
			fenceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(fenceIntent);
			return true;
		}
		log(context, "Start fence = null");
		return false;

	}

	/**
	 * Treats a tap as a cancel when the slot is in VALUE_TIMER and a paired action group is known:
	 * the badge is hidden, the alarm and stored end time dropped and the scheduled group stopped
	 * on the server, and true tells the caller not to launch. showTimer with false already cancels
	 * through scheduleTimer, so the following scheduleTimer call finds no stored time and only
	 * logs.
	 */
	private boolean isTimerAlreadyHandled(Context context, int position, String[] credentials, String actionOID, int timeDelay) {
		if (getWidgetStatusPreference(position) == VALUE_TIMER && !TextUtils.isEmpty(actionOID)) {
			log(context, "timer off " + actionOID);
			// timer already running, reset timer
			showTimer(context, position, false, timeDelay);
			scheduleTimer(context, position, timeDelay, false);
			stopSchedActionGroup(actionOID, credentials);
			return true;
		}
		//  not in timer mode
		return false;

	}

	/**
	 * Any position other than 1 drives the slot 2 badge. The status is saved before scheduleTimer,
	 * and the partial update reaches every instance of this provider.
	 */
	private void showTimer(Context context, int position, boolean show, int timeDelay) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_ambiance_layout);
		views.setViewVisibility((position == 1) ? R.id.widget_iv_1_top_right : R.id.widget_iv_2_top_right, show ? View.VISIBLE : View.INVISIBLE);
		views.setImageViewResource((position == 1) ? R.id.widget_iv_1_top_right : R.id.widget_iv_2_top_right, R.drawable.sl_menu_window_prog_on);
		savePreference(show ? VALUE_TIMER : VALUE_NORMAL, position);
		scheduleTimer(context, position, timeDelay, show);
		int[] widgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(Connexoon.CONTEXT, AppAmbianceWidgetProvider.class));
		AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetIds, views);
	}

	/**
	 * Returns the stored timer end times.
	 *
	 * @return Long array with three objects: index 0 is always 0, index 1 and 2 hold the timer end time
	 * in milliseconds of positions 1 and 2 (0 when none is stored)
	 */
	public static Long[] getAllTimerPreferences() {
		Long[] preferences = {0L, 0L, 0L};
		String timePreference = LocalPreferenceManager.getInstance().getCrypte(getPreferenceKeyScheduled(1));
		preferences[1] = TextUtils.isEmpty(timePreference) ? 0 : Long.parseLong(timePreference);
		timePreference = LocalPreferenceManager.getInstance().getCrypte(getPreferenceKeyScheduled(2));
		preferences[2] = TextUtils.isEmpty(timePreference) ? 0 : Long.parseLong(timePreference);
		return preferences;

	}

	/**
	 * Worked value: position 1 gives Accessaction_play_1TIMER, position 2 gives
	 * Accessaction_play_2TIMER.
	 */
	private static String getPreferenceKeyScheduled(int position) {
		return getKeyTitle(position) + "TIMER";
	}

	/**
	 * Removes the stored timer end time of the given widget position.
	 *
	 * @param position widget position (1 or 2)
	 */
	public static void resetTimerPreference(int position) {
		LocalPreferenceManager.getInstance().removeKey(getPreferenceKeyScheduled(position));
	}

	/**
	 * A zero delay returns at once, leaving any stored end time and alarm untouched. Example: a
	 * 60000 delay started at 10:00:00 stores the end time for 10:01:00 as a decimal string and
	 * sets an alarm with request code equal to the position, so slots 1 and 2 hold separate
	 * alarms.
	 */
	private void scheduleTimer(Context context, int position, int timeDelay, boolean startTimer) {
		if (timeDelay == 0) return;
		final String PREF_KEY = getPreferenceKeyScheduled(position);
		Intent alarmIntent = new Intent(context, WidgetTimerScheduleCheckerReceiver.class);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Calendar calendar = Calendar.getInstance();
		if (startTimer) {
			calendar.add(Calendar.MILLISECOND, timeDelay);
			Long timerPosMillis = calendar.getTimeInMillis();
			LocalPreferenceManager.getInstance().saveCrypte(PREF_KEY, "" + timerPosMillis);
			log(context, "timer scheduler Alarm \npresent : " + DateUtils.getFormattedDateFull(Calendar.getInstance().getTimeInMillis()) +
					"\nsch " + DateUtils.getFormattedDateFull(timerPosMillis) +
					"\n delay " + timeDelay);
			// Before API 23 a plain RTC_WAKEUP alarm is used; from API 23 setAlarm uses
			// setAndAllowWhileIdle so the alarm can also fire in Doze.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				alarmManager.set(AlarmManager.RTC_WAKEUP, timerPosMillis, PendingIntent.getBroadcast(context, position, alarmIntent.putExtra(EXTRA_POSITION, position), getPendingIntentFlag()));
			else
				setAlarm(alarmManager, context, timerPosMillis, alarmIntent.putExtra(EXTRA_POSITION, position));
		} else {
			final String time_object = LocalPreferenceManager.getInstance().getCrypte(PREF_KEY);
			Long timerPosMillis = TextUtils.isEmpty(time_object) ? 0 : Long.parseLong(time_object);
			// The key is removed before the check below, so a cancel always leaves no stored end
			// time for the slot.
			LocalPreferenceManager.getInstance().removeKey(PREF_KEY);
			if (!TextUtils.isEmpty(time_object)) {
				log(context, " ALRAM receiver cancelled");
				// PendingIntent matching ignores extras, so this matches the alarm set with the
				// same request code and component with EXTRA_POSITION added.
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context, position, alarmIntent, getPendingIntentFlag());
				pendingIntent.cancel();
				alarmManager.cancel(pendingIntent);
			} else
				log(context, " preference time null but called alarm receive cancel");
		}
	}

	/**
	 * Reads the request code back from EXTRA_POSITION, defaulting to 1, so it matches the one the
	 * cancel branch of scheduleTimer uses.
	 */
	private void setAlarm(AlarmManager alarmManager, Context context, long timerPosMillis, Intent alarmIntent) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, timerPosMillis, PendingIntent.getBroadcast(context, alarmIntent.getIntExtra(EXTRA_POSITION, 1), alarmIntent, getPendingIntentFlag()));
	}

	/**
	 * Only position 1 gets its own key; every other position maps to the slot 2 key, so callers
	 * guard positions above 2.
	 */
	private static String getKeyTitle(int position) {
		return "Access" + (position == 1 ? APP_WIDGET_ACTION_PLAY_1 : APP_WIDGET_ACTION_PLAY_2);
	}

	/**
	 * Positions above 2 report VALUE_NORMAL without reading preferences; a missing value also
	 * reads as VALUE_NORMAL.
	 */
	private int getWidgetStatusPreference(int position) {
		if (position > 2) return VALUE_NORMAL;

		final String valueObject = LocalPreferenceManager.getInstance().getCrypte(getKeyTitle(position));
		int value = VALUE_NORMAL;
		if (!TextUtils.isEmpty(valueObject))
			value = Integer.parseInt(valueObject);
		return value;
	}

	private void savePreference(int value, int position) {
		LocalPreferenceManager.getInstance().saveCrypte(getKeyTitle(position), "" + value);

	}


	private void clearAllPreference() {
		LocalPreferenceManager.getInstance().removeKey(getKeyTitle(1));
		LocalPreferenceManager.getInstance().removeKey(getKeyTitle(2));
		resetTimerPreference(1);
		resetTimerPreference(2);
	}

	/**
	 * Returns null when no server is selected, and callers then drop the action. Otherwise it
	 * points ExtensionManager at that server and returns the two stored values each extension
	 * operation takes as its last two arguments.
	 */
	private String[] initializeExtensionManager() {
		String selectedServer = LocalPreferenceManager.getInstance().getSelectedServer();
		if (selectedServer == null) return null;
		ExtensionManager.getInstance().setEposServer(selectedServer);
		return new String[]{LocalPreferenceManager.getInstance().getCrypte("lqdoqsginConx"), LocalPreferenceManager.getInstance().getCrypte("paswxswokqrdConx")};
	}

	private void stopSchedActionGroup(String action_key, String[] authKey) {
		ExtensionActionGroupOperation.newInstance().stopActionGroupWithOID(action_key, authKey[0], authKey[1]);

	}

	/**
	 * A positive delay sends both keys and the delay to startActionGroupWithScheduledTime; zero or
	 * less runs action_key alone. The toast appears only for a non-empty name.
	 */
	private void launch(Context context, String[] cr, String action_key, String timer_action_key, int timerDelay, String name) {
		if (timerDelay > 0)
			ExtensionActionGroupOperation.newInstance().startActionGroupWithScheduledTime(action_key, timer_action_key, timerDelay, cr[0], cr[1]);
		else
			ExtensionActionGroupOperation.newInstance().startActionGroup(action_key, cr[0], cr[1]);
		if (!TextUtils.isEmpty(name))
			Toast.makeText(context, context.getResources().getString(R.string.connexoon_scenario_launched).replace("{name}", name),
					Toast.LENGTH_SHORT).show();
	}


	/**
	 * Run scenario
	 */
	private void runActionGroupForConfig(String widgetConfig, Context context) {

		// The JSON in the intent is used only for its OID; label and OID come from the in-memory
		// group, so a configuration removed since the last onUpdate runs nothing.
		if (TextUtils.isEmpty(widgetConfig)) return;
		String action_key = null, actionGroupName = null;
		try {
			WidgetConfig config = findConfiguredWidget(new WidgetConfig(new JSONObject(widgetConfig)).getOid());
			if (config == null) return;
			action_key = config.getOid();
			actionGroupName = config.getLabel();
		} catch (Exception e) {
			return;
		}

		final String[] cr = initializeExtensionManager();
		if (cr == null) return;
		if (TextUtils.isEmpty(action_key)) return;
		ExtensionActionGroupOperation.newInstance().startActionGroup(action_key, cr[0], cr[1]);
		if (!TextUtils.isEmpty(actionGroupName))
			Toast.makeText(context, context.getResources().getString(R.string.connexoon_scenario_launched).replace("{name}", actionGroupName),
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * The first configuration is launched; the second, when present and still configured, gives
	 * the paired action group, geofence type and timer delay. If the second is given but no longer
	 * configured, nothing runs.
	 */
	private void runActionGroupForConfigWithTime(int position, String widgetConfig, String widgetConfigOtherSide, Context context) {
		if (TextUtils.isEmpty(widgetConfig)) return;
		final String[] cr = initializeExtensionManager();
		if (cr == null) return;
		String action_key = null, actionGroupName = null, otherSideActiongroupKey = null;
		boolean geoFenceDefault = false;
		int geoFenceType = 0;
		int timerDelay = 0;
		try {
			WidgetConfig config = findConfiguredWidget(new WidgetConfig(new JSONObject(widgetConfig)).getOid());
			if (config == null) return;
			action_key = config.getOid();
			actionGroupName = config.getLabel();
			geoFenceDefault = config.isGeoFenceEnabled();
			if (!TextUtils.isEmpty(widgetConfigOtherSide)) {
				config = findConfiguredWidget(new WidgetConfig(new JSONObject(widgetConfigOtherSide)).getOid());
				if (config == null) return;
				otherSideActiongroupKey = config.getOid();
				geoFenceType = ActionGroupMetaDataParser.getGeoFenceType(config.getMetaData());
				timerDelay = ActionGroupMetaDataParser.getScheduledTime(config.getMetaData());
			}

		} catch (Exception e) {
			return;
		}
		if (TextUtils.isEmpty(action_key)) return;


		// Only slot 1 handles geofencing: in VALUE_GPS a tap stops the fence and clears the badge
		// without launching, and outside timer mode a fence dialog replaces the launch when one
		// can be shown.
		if (position == 1) {
			log(context, "has fence " + geoFenceDefault);

			if (geoFenceDefault) {
				if (getWidgetStatusPreference(1) == VALUE_GPS) {
					WidgetsScenarioSyncManager.stopFence(context);
					log(context, "STOP fence");
					showGps(context, false);
					return;
				}
				if (getWidgetStatusPreference(1) != VALUE_TIMER && showFenceDialog(context, geoFenceType)) {
					return;
				}

			} else if (getWidgetStatusPreference(1) == VALUE_GPS) showGps(context, false);
		}

		// This runs after the geofence branch, so in timer mode a slot 1 tap reaches the cancel
		// path instead of the dialog.
		if (isTimerAlreadyHandled(context, position, cr, otherSideActiongroupKey, timerDelay))
			return;


		// In GPS mode the scheduled launch below still runs, but no timer badge or alarm is set.
		if (timerDelay > 0 && getWidgetStatusPreference(position) != VALUE_GPS) {
			showTimer(context, position, true, timerDelay);
		}

		launch(context, cr, action_key, otherSideActiongroupKey, timerDelay, actionGroupName);
	}

	public static WidgetGroup getWidgetGroup() {
		return ConnexoonWidgetManager.getInstance().getConfigFromMemory();
	}

	/**
	 * Returns the first configuration in the in-memory group with this OID, or null for an empty
	 * OID, no group or no match.
	 */
	private static WidgetConfig findConfiguredWidget(String oid) {
		if (TextUtils.isEmpty(oid)) return null;
		WidgetGroup widgetGroup = getWidgetGroup();
		if (widgetGroup == null || widgetGroup.getWidgets() == null) return null;
		for (WidgetConfig config : widgetGroup.getWidgets())
			if (config != null && oid.equals(config.getOid())) return config;
		return null;
	}

	/**
	 * Returns null for a null or empty list, otherwise a list that may be empty. Configurations
	 * without metadata are skipped; for slots 1 and 2 a configuration fits when AmbianceHelper
	 * accepts it with either flag, matching the UP and DOWN roles in getPendingIntentForPosition,
	 * while slots 3 and 4 accept only the true flag.
	 */
	public static List<WidgetConfig> getWidgetConfigForPosition(List<WidgetConfig> actionScenes, int position) {
		if (actionScenes == null || actionScenes.size() <= 0) return null;
		List<WidgetConfig> otherConfigForPosition = new ArrayList<>();
		for (WidgetConfig config : actionScenes) {
			if (TextUtils.isEmpty(config.getMetaData())) continue;
			if (AmbianceHelper.isActionGroupValidForPosition(config.getMetaData(), position, true))
				otherConfigForPosition.add(config);
			else if ((position == 1 || position == 2)
					&& AmbianceHelper.isActionGroupValidForPosition(config.getMetaData(), position, false))
				otherConfigForPosition.add(config);
		}
		return otherConfigForPosition;
	}

	public void setImages(int viewRef, int position, RemoteViews views, Context context, List<WidgetConfig> currentWidgetConfig) {
		// A null list, or one with no configuration for this slot, dims the image; the view stays
		// clickable and then sends the refresh action.
		if (currentWidgetConfig == null || canDisableForPosition(position, currentWidgetConfig)) {

			views.setInt(viewRef, "setAlpha", DISABLE_ALPHA);

		} else {
			views.setInt(viewRef, "setAlpha", ENABLE_ALPHA);
		}
	}

	private boolean canDisableForPosition(int position, List<WidgetConfig> currentWidgetConfig) {
		List<WidgetConfig> configList = getWidgetConfigForPosition(currentWidgetConfig, position);
		return configList == null || configList.size() <= 0;
	}

	/**
	 * FLAG_IMMUTABLE is added from API 23 on; FLAG_UPDATE_CURRENT makes a matching PendingIntent
	 * take the new extras, so each onUpdate refreshes the JSON carried by the buttons.
	 */
	private int getPendingIntentFlag() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
	}

	/**
	 * Gets the PendingIntent that should be launched when one of the scenes is clicked.
	 */
	public PendingIntent getPendingIntentForPosition(List<WidgetConfig> widgetConfig, int position, Context context) {

		// Slots with nothing configured share one refresh intent, which onReceive only logs.
		if (widgetConfig == null || widgetConfig.size() == 0) {
			Intent intent = new Intent(Connexoon.CONTEXT, AppAmbianceWidgetProvider.class);
			intent.setAction(APP_WIDGET_ACTION_REFRESH);
			return PendingIntent.getBroadcast(context, 0, intent, getPendingIntentFlag());
		}


		Intent intent = new Intent(Connexoon.CONTEXT, AppAmbianceWidgetProvider.class);
		// Every slot uses request code 0, but each has its own action, so the system keeps a
		// separate PendingIntent per slot.
		intent.setAction(APP_WIDGET_ACTIONS[position]);
		intent.putExtra(EXTRA_POSITION, position);
		// Slots 3 and 4 carry only their first matching configuration.
		if (position == 3 || position == 4)
			intent.putExtra(EXTRA_ITEM, widgetConfig.get(0).toJSON());
		else
			for (WidgetConfig config : widgetConfig) {
				// Later matches overwrite earlier ones, so the last UP and the last DOWN
				// configuration in the list are sent; with no DOWN match the tap runs without
				// timer or geofence pairing.
				if (AmbianceHelper.isActionGroupValidForPosition(config.getMetaData(), position, true))
					intent.putExtra(EXTRA_ITEM_UP, config.toJSON());
				else if (AmbianceHelper.isActionGroupValidForPosition(config.getMetaData(), position, false))
					intent.putExtra(EXTRA_ITEM_DOWN, config.toJSON());
			}


		return PendingIntent.getBroadcast(context, 0, intent, getPendingIntentFlag());
	}

	/**
	 * The stop action differs from the slot actions, so request code 0 does not make it replace
	 * any of them.
	 */
	public PendingIntent getStopPendingIntent(Context context) {
		Intent intent = new Intent(Connexoon.CONTEXT, AppAmbianceWidgetProvider.class);
		intent.setAction(APP_WIDGET_ACTION_STOP);
		return PendingIntent.getBroadcast(context, 0, intent, getPendingIntentFlag());
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		log(context, "deleted: appWidgetIds");
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);

		log(context, "on enabled");
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		// get the width and height range of the widget being updated
		int maxWidthDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 4);
		int maxHeightDp = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 1);


		log(context, "onAppWidgetOptionsChanged width:" + maxWidthDp + " height" + maxHeightDp + " density " + context.getResources().getDisplayMetrics().density);

	}

	/**
	 * The body is empty, so every message passed here is discarded.
	 */
	private void log(Context context, String message) {
	}

	enum ActionType {
		play1(APP_WIDGET_ACTION_PLAY_1),
		play2(APP_WIDGET_ACTION_PLAY_2),
		play3(APP_WIDGET_ACTION_PLAY_3),
		play4(APP_WIDGET_ACTION_PLAY_4),
		stop(APP_WIDGET_ACTION_STOP),
		refresh(APP_WIDGET_ACTION_REFRESH),
		showTimer(APP_WIDGET_ACTION_SHOW_TIMER),
		showGps(APP_WIDGET_ACTION_SHOW_GPS),
		unknown("");

		private String value;

		ActionType(String val) {
			value = val;
		}

		/**
		 * Returns the action string for a state, or unknown's string for null.
		 */
		public static String fromState(ActionType state) {
			if (state != null)
				for (ActionType s : values())
					if (state == s) return s.value;
			return unknown.value;
		}

		/**
		 * Matches case-insensitively against each action string; null or anything unmatched,
		 * including action_play, gives unknown, which onReceive ignores.
		 */
		public static ActionType fromString(String val) {
			if (val != null)
				for (ActionType s : values())
					if (val.equalsIgnoreCase(s.value)) return s;
			return unknown;
		}
	}
}
