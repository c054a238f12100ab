/*
 * Dashboard of four scenario slots. Slots 1 and 2 each pair a geofence action group with a timer
 * group, and slots 3 and 4 hold one group each. A tap on a top slot first tries to stop a running
 * scheduled execution for that slot. Otherwise slot 1 either falls back to the parent or toggles
 * geofencing, checking GPS and location permission and confirming through a dialog before it
 * starts the service or opens a geofencing screen. Timer badges are recomputed from
 * DashboardManager's scheduled list on resume, and through the Handler whenever a scheduled event
 * or device state change arrives. Listeners are registered in onActivityCreated and removed in
 * onDestroyView.
 */
package com.lorvivik.connexoon_access.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.modulotech.epos.listeners.DashboardManagerListener;
import com.modulotech.epos.listeners.DeviceManagerListener;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.DashboardManager;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.models.DeviceAttribute;
import com.modulotech.epos.models.DeviceState;
import com.modulotech.epos.models.ScheduledActionGroup;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.fragments.ConnexoonAmbianceFragment;
import com.lorvivik.connexoon.fragments.ConnexoonFragment;
import com.lorvivik.connexoon.fragments.ConnexoonScenarioFragment;
import com.lorvivik.connexoon.manager.LocalPreferenceManager;
import com.lorvivik.connexoon.manager.PermissionManager;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.connexoon_access.widgets.WidgetsScenarioSyncManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AmbianceFragment extends ConnexoonAmbianceFragment implements DashboardManagerListener,
		DeviceManagerListener
{

	/**
	 * Indexed 0 to 3 by the four edit taps for slots 1 to 4, so slot 3 uses mLabels[2].
	 */
	public static Integer mLabels[] = {R.string.connexoon_access_ambiance_home,
		R.string.connexoon_access_ambiance_leave, R.string.connexoon_access_ambiance_lock,
		R.string.connexoon_access_ambiance_unlock};

	/**
	 * Read from slot 1's geofence metadata on each top-left tap: 0 starts the geofence service
	 * after the warning, 1 opens GeoFencingFragment instead.
	 */
	private int mGeoFenceType;
	/**
	 * A Handler built with no Looper binds to the thread that constructs the fragment, so manager
	 * callbacks posted here run checkForTimer on that thread.
	 */
	private Handler mHandler = new Handler();
	private String imei = null;

	public static AmbianceFragment newInstance(AmbianceFragmentListener listener)
	{
		AmbianceFragment fragment = new AmbianceFragment();
		fragment.setListener(listener);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{

		super.onActivityCreated(savedInstanceState);
		imei = Connexoon.getImei();
		// Both registrations are paired with the unregistrations in onDestroyView.
		DashboardManager.getInstance().registerListener(this);
		DeviceManager.getInstance().registerListener(this);
	}

	@Override
	public boolean onBackPressed()
	{
		// Back is consumed only in edit mode, which it leaves; returning false lets the caller
		// handle the press.
		if(getEditMode())
		{
			setEditMode(false);
			toggleEditMode(false);
			return true;
		}
		else
			return false;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Badges are rebuilt from the current schedule list each time the fragment resumes.
		checkForTimer();
		// If the geofence service is already running, the GPS icon is shown, which also hides slot
		// 1's timer badge.
		if(GeoFenceManager.getInstance().isGeoFence())
		{
			showGps(true);
		}

	}

	@Override
	public void onDestroyView()
	{
		DashboardManager.getInstance().unregisterListener(this);
		DeviceManager.getInstance().unregisterListener(this);
		super.onDestroyView();
	}


	@Override
	public void setImageForWidget()
	{
		// Cleared first so repeated calls don't append duplicates; the four images are added in a
		// fixed order: go home, leave home, unlock, lock.
		mResources.clear();
		mResources.add(R.drawable.sl_icon_access_go_home);
		mResources.add(R.drawable.sl_icon_access_leave_home);
		mResources.add(R.drawable.sl_icon_access_unlock_home);
		mResources.add(R.drawable.sl_icon_access_lock_home);
	}

	private void replaceFragment(String name, boolean geofencing, int position)
	{
		// onBackPressed turns edit mode off before the editor opens.
		if(getEditMode())
			onBackPressed();
		ConnexoonScenarioFragment normalFragment = ScenarioEditFragment.newInstance(name, position);
		ScenarioEditGPSFragment gpsFragment = null;
		if(geofencing)
			gpsFragment = ScenarioEditGPSFragment.newInstance(name, position);

		// Only the GPS editor is used when geofencing is true; otherwise the plain editor built
		// above is added.
		addFragment(geofencing ? gpsFragment : normalFragment, true);

	}


	private void showGeoFencingFragment()
	{

		// For slot 1, true selects the geofence group id and false the timer group id.
		String geoFenceOid = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(1, true);

		// Returns with nothing shown when the geofence group is unknown, which also keeps
		// getMetadata from being called on null.
		if(ActionGroupManager.getInstance().getActionGroupById(geoFenceOid) == null)
			return;

		String geofenceActionGroupMetaData = ActionGroupManager.getInstance().getActionGroupById(geoFenceOid).getMetadata();
		// Coordinates are looked up by the configured user name, while the radius comes from the
		// geofence group's own metadata.
		double latitude = ActionGroupMetaDataParser.getLatitude(ConfigManager.getInstance().getUserName());
		double longitude = ActionGroupMetaDataParser.getLongitude(ConfigManager.getInstance().getUserName());
		int geofenceRadius = ActionGroupMetaDataParser.getGeoFenceRadius(geofenceActionGroupMetaData);

		String timerGeoFence = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(1, false);

		// Stays 0 when the timer group is unknown.
		int time = 0;
		if(ActionGroupManager.getInstance().getActionGroupById(timerGeoFence) != null)
			time = ActionGroupMetaDataParser.getScheduledTime(ActionGroupManager.getInstance().getActionGroupById(timerGeoFence).getMetadata());

		ConnexoonFragment geoFragment = new GeoFencingFragment();

		Bundle bundle = GeoFencingFragment.getBundleForFragment(latitude, longitude, geofenceRadius, geoFenceOid,
																timerGeoFence, time);

		geoFragment.setArguments(bundle);

		// This is the parent's two-argument replaceFragment, not the private three-argument one
		// above.
		replaceFragment(geoFragment, true);
	}

	@Override
	public void notifyWidgets(int position, int pTime, int pProcessState)
	{
		// A time of -1 means there is no timer to push to the home-screen widgets.
		if(Connexoon.widgets && pTime != -1)
			WidgetsScenarioSyncManager.showTimer(getContext(), position,true, pTime);
	}

	public void showWarningDialog(int type, DialogInterface.OnClickListener listener)
	{
		// Yes runs the caller's listener; No only closes the dialog.
		new AlertDialog.Builder(getContext()).setTitle("Connexoon").setMessage(R.string.connexoon_access_geo_fence_quality_warning).setPositiveButton(R.string.config_common_js_yes, listener).setNegativeButton(R.string.config_common_js_no, null).create().show();
	}

	public void showGPSDialog(DialogInterface.OnClickListener listener)
	{

		// Not cancelable, so the user must choose: Yes runs the listener and No cancels the
		// dialog.
		new AlertDialog.Builder(getContext()).setMessage(R.string.connexoon_access_location_service_deny).setCancelable(false).setPositiveButton("Yes", listener).setNegativeButton("No", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				dialogInterface.cancel();
			}
		}).create().show();
	}

	public void launchGeoFence()
	{
		String scenarioGeoFence = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(1, true);
		String scenarioGeoFenceTimer = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(1, false);

		if(TextUtils.isEmpty(scenarioGeoFence))
			return;

		// Defaults are a 100 radius when the geofence group is unknown and a duration of 0 when
		// the timer group is missing.
		int geoFenceRadius = 100;
		int duration = 0;

		ActionGroup actionGroupGeoFence = ActionGroupManager.getInstance().getActionGroupById(scenarioGeoFence);
		if(actionGroupGeoFence != null)
			geoFenceRadius = ActionGroupMetaDataParser.getGeoFenceRadius(actionGroupGeoFence.getMetadata());

		ActionGroup actionGroupGeoFenceTime = ActionGroupManager.getInstance().getActionGroupById(scenarioGeoFenceTimer);
		if(!TextUtils.isEmpty(scenarioGeoFenceTimer) && actionGroupGeoFenceTime != null)
			duration = ActionGroupMetaDataParser.getScheduledTime(actionGroupGeoFenceTime.getMetadata());


		GeoFenceManager.getInstance().startService(getActivity(), true, scenarioGeoFence,
												   duration, scenarioGeoFenceTimer, geoFenceRadius);

		// Shows the GPS icon once the service is started, which also hides slot 1's timer badge.
		showGps(true);
	}

	public boolean verifGPS()
	{
		LocationManager locationManager = (LocationManager)getContext().getSystemService(Context.LOCATION_SERVICE);
		// Fails first when the GPS provider is off, whatever the permissions.
		boolean isGpsGranted = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if(!isGpsGranted)
			return false;

		// True below Android M, or on M and above only when ACCESS_FINE_LOCATION is held.
		return !(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				!PermissionManager.getInstance().isPermissionPresent(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION));

	}

	/**
	 * Returns true only when it stopped a scheduled execution for this slot and hid its badge;
	 * callers then end the tap there. It does nothing unless the slot's timer is shown.
	 */
	private boolean disableTimer(int position)
	{
		if(!isTimerShown(position))
			return false;

		List<ScheduledActionGroup> scheduledActionGroups = DashboardManager.getInstance().getScheduled();
		if(scheduledActionGroups == null || scheduledActionGroups.size() == 0)
			return false;

		List<ActionGroup> actionGroups = getActionGroup(position);
		if(actionGroups.size() == 0)
			return false;

		String topPosition = null;
		String bottomPosition = null;
		int i = 0;
		// getActionGroup lists the geofence group first and the timer second, so with both known,
		// top is the geofence group; if only the timer is known, it becomes top.
		for(ActionGroup actionGroup : actionGroups)
		{
			// The first two groups become top and bottom.
			switch(i)
			{
				case 0:
					topPosition = actionGroup.getActionGroupOID();
					break;
				case 1:
					bottomPosition = actionGroup.getActionGroupOID();
					break;
			}

			i++;
		}

		if(topPosition == null && bottomPosition == null)
			return false;

		// The first scheduled entry matching either id, compared case-insensitively, is stopped,
		// so one tap stops at most one execution.
		for(ScheduledActionGroup scheduledActionGroup : scheduledActionGroups)
		{
			if(scheduledActionGroup.getActionGroupOID() == null)
				continue;
			if(topPosition != null && topPosition.equalsIgnoreCase(scheduledActionGroup.getActionGroupOID()))
			{
				DashboardManager.getInstance().stopScheduledExecution(scheduledActionGroup.getTriggerId());
				showTimer(false, position);
				return true;
			}
			if(bottomPosition != null && bottomPosition.equalsIgnoreCase(scheduledActionGroup.getActionGroupOID()))
			{
				DashboardManager.getInstance().stopScheduledExecution(scheduledActionGroup.getTriggerId());
				showTimer(false, position);
				return true;
			}

		}

		return false;
	}

	/**
	 * When getScheduled returns null, both top badges are hidden. When it returns only entries
	 * without ids, the badges are left as they are.
	 */
	protected void checkForTimer()
	{
		List<String> scheduledActionGroupOIDs = new ArrayList<>();
		List<ScheduledActionGroup> scheduledActionGroups = DashboardManager.getInstance().getScheduled();

		if(scheduledActionGroups == null)
		{
			showTimer(false, 1);
			showTimer(false, 2);
			return;
		}

		for(ScheduledActionGroup scheduledActionGroup : scheduledActionGroups)
		{
			if(scheduledActionGroup.getActionGroupOID() != null)
			{
				scheduledActionGroupOIDs.add(scheduledActionGroup.getActionGroupOID());
			}
		}

		if(scheduledActionGroupOIDs.size() == 0)
		{
			return;
		}
		// Only the top slots carry timers; each shows its badge according to its group whose
		// internal position is "down".
		List<ActionGroup> top = getActionGroup(1);
		List<ActionGroup> bottom = getActionGroup(2);

		if(top.size() > 0)
			handleScheduleSymbol(1, getBottom(top), scheduledActionGroupOIDs);
		if(bottom.size() > 0)
			handleScheduleSymbol(2, getBottom(bottom),
								 scheduledActionGroupOIDs);
	}

	private void checkTimerWithHandler()
	{
		if(mHandler == null)
			return;

		// Posting moves the refresh off the listener's calling thread and onto the Handler's
		// thread.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				checkForTimer();
			}
		});

	}

	@Override
	protected void onLeftTopClicked()
	{
		// A tap that cancels slot 1's timer also clears the widget timer and goes no further.
		if(disableTimer(1))
		{
			WidgetsScenarioSyncManager.showTimer(getContext(), 1, false);
			return;
		}

		String scenarioGeoFence = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(1, true);
		ActionGroup actionGroupGeoFence = ActionGroupManager.getInstance().getActionGroupById(scenarioGeoFence);

		// Nothing happens when slot 1 has no known geofence group.
		if(actionGroupGeoFence == null)
			return;

		if(!ActionGroupMetaDataParser.isGeoFenceEnabled(actionGroupGeoFence.getMetadata()))
		{
			// With geofencing disabled in the metadata, the tap gets the parent's default scenario
			// behaviour.
			super.onLeftTopClicked();
			return;
		}

		mGeoFenceType = ActionGroupMetaDataParser.getGeoFenceType(actionGroupGeoFence.getMetadata());
		if(!ActionGroupMetaDataParser.isGeoFenceEnabled(actionGroupGeoFence.getMetadata()))
			super.onLeftTopClicked();
		else if(mGeoFenceType == 0)
		{
			if(GeoFenceManager.getInstance().isGeoFence()) //if the geofence mode is already active you deactivate this
			{
				GeoFenceManager.getInstance().stopService(getActivity());
				showGps(false);
			}
			else if(verifGPS())
			{
				showWarningDialog(mGeoFenceType, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						launchGeoFence();
						dialog.dismiss();
					}
				});
			}
			else
			{

				// When GPS is off or permission is missing, Yes opens the system location
				// settings.
				showGPSDialog(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
			}
		}
		else if(mGeoFenceType == 1)
		{
			// Type 1 toggles the same way, but confirming opens GeoFencingFragment instead of
			// starting the service here.
			if(GeoFenceManager.getInstance().isGeoFence())
			{
				GeoFenceManager.getInstance().stopService(getActivity());
				showGps(false);
			}
			else if(verifGPS())
			{
				showWarningDialog(mGeoFenceType, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showGeoFencingFragment();
						dialog.dismiss();
					}
				});
			}
			else
			{
				showGPSDialog(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				});
			}
		}
	}

	@Override
	protected void onRightTopClicked()
	{
		// Slot 2 only handles timer cancellation before falling back to the parent; it has no
		// geofence handling.
		if(disableTimer(2))
		{
			WidgetsScenarioSyncManager.showTimer(getContext(), 2, false);
			return;
		}

		super.onRightTopClicked();
	}

	@Override
	protected void onEditLeftTopClicked()
	{
		// The top slots open the GPS-aware editor and the bottom slots the plain one, with
		// positions 1 to 4.
		replaceFragment(getStringFromRes(mLabels[0]), true, 1);
	}

	@Override
	protected void onEditRightTopClicked()
	{
		replaceFragment(getStringFromRes(mLabels[1]), true, 2);

	}

	@Override
	protected void onEditLeftBottomClicked()
	{

		replaceFragment(getStringFromRes(mLabels[2]), false, 3);
	}

	@Override
	protected void onEditRightBottomClicked()
	{
		replaceFragment(getStringFromRes(mLabels[3]), false, 4);
	}

	private void handleScheduleSymbol(int position, ActionGroup action, List<String> scheduleAcOid)
	{
		// scheduleAcOid is only checked for null; the badge state comes from
		// DashboardManager.isActionGroupScheduled on the group's own id.
		if(action == null || scheduleAcOid == null)
			return;

		String actionOid = action.getActionGroupOID();
		boolean scheduled = DashboardManager.getInstance().isActionGroupScheduled(actionOid);
		showTimer(scheduled, position);
	}

	/**
	 * Slots 1 and 2 yield up to two entries, geofence first and then timer. Other slots yield at
	 * most one. An id unknown to ActionGroupManager gives no entry, and the list itself is never
	 * null.
	 */
	public List<ActionGroup> getActionGroup(int position)
	{
		List<ActionGroup> list = new ArrayList<>();

		switch(position)
		{
			case 1:
			case 2:
				// For slots 1 and 2, true gives the geofence id and false the timer id, in that
				// list order.
				String geoFence = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(position, true);
				if(!TextUtils.isEmpty(geoFence))
					list.add(ActionGroupManager.getInstance().getActionGroupById(geoFence));

				String geoFenceTimer = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(position, false);
				if(!TextUtils.isEmpty(geoFenceTimer))
					list.add(ActionGroupManager.getInstance().getActionGroupById(geoFenceTimer));
				break;

			default:
				// Slots 3, 4 and any other position use the single-argument lookup.
				String scenario = Connexoon.AMBIANCE_HELPER.getScenarioForPosition(position);
				if(!TextUtils.isEmpty(scenario))
					list.add(ActionGroupManager.getInstance().getActionGroupById(scenario));
				break;
		}

		// An id that the manager no longer knows gives no group.
		list.removeAll(Collections.singleton(null));
		return list;
	}

	/**
	 * Returns the first group whose internal position is "down" in any case, or null.
	 */
	private ActionGroup getBottom(List<ActionGroup> actionGroups)
	{
		// Returns null for an empty list. A group whose metadata holds "DOWN" also matches, since
		// the comparison ignores case.
		if(actionGroups == null || actionGroups.size() == 0)
			return null;

		for(ActionGroup actionGroup : actionGroups)
		{
			String internPosition = ActionGroupMetaDataParser.getInternalPosition(actionGroup.getMetadata());
			if(internPosition != null && !TextUtils.isEmpty(internPosition))
			{
				if("down".equalsIgnoreCase(internPosition))
					return actionGroup;
			}
		}
		return null;
	}

	public void showGps(boolean show)
	{
		// Showing the icon also hides slot 1's timer badge; hiding it leaves the badge unchanged.
		mGps.setVisibility((show) ? View.VISIBLE : View.GONE);
		if(show)
			showTimer(false, 1);
	}

	@Override
	protected void onDeleteClicked(int position)
	{
		// Slots 1 and 2 delete both the geofence group and the timer group and clear the
		// geofence-active preference; other slots use the parent's delete.
		if(position == 1 || position == 2)
		{
			List<ActionGroup> actionGroups = getActionGroup(position);
			if(actionGroups == null)
				return;

			for(ActionGroup actionGroup : actionGroups)
				ActionGroupManager.getInstance().deleteActionGroup(actionGroup.getActionGroupOID());
			LocalPreferenceManager.getInstance().setGeoFenceActivate(false);
		}
		else
			super.onDeleteClicked(position);
	}

	@Override
	protected String isScenarioPresent(int position)
	{
		List<ActionGroup> actionGroups = getActionGroup(position);
		// For slots 1 and 2 the first entry is the geofence group when it is known, otherwise the
		// timer group.
		if(actionGroups.size() != 0)
		{
			//can return only first action group
			return actionGroups.get(0).getActionGroupOID();
		}
		else
			return null;
	}

	@Override
	public void onScheduledEvent()
	{
		if(mHandler == null)
			return;

		// Same refresh as checkTimerWithHandler: a scheduled event reposts checkForTimer through
		// the Handler.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				checkForTimer();
			}
		});

	}

	@Override
	public void onHistoryEvent()
	{

	}

	@Override
	public void onDeviceStateChanged(String deviceOid, List<DeviceState> list)
	{
		// A device state change also refreshes the timer badges through the Handler.
		checkTimerWithHandler();
	}

	/**
	 * This and the other empty callbacks only satisfy the listener interfaces; just scheduled
	 * events and device state changes trigger a refresh.
	 */
	@Override
	public void onDeviceUpdated(String deviceOid)
	{

	}

	@Override
	public void onDeviceEvent(List<String> list)
	{

	}

	@Override
	public void onDeviceRemoved(String deviceOid)
	{

	}

	@Override
	public void onDeviceCreated(String deviceOid)
	{

	}

	@Override
	public void onDeviceAttributeChanged(String deviceOid, List<DeviceAttribute> list)
	{

	}

	@Override
	public void currentExecutionChange()
	{

	}
}
