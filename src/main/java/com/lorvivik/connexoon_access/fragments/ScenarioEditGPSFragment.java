/*
 * Edits the pair of scenario action groups tied to one position. The first ("up") group stores
 * geofence settings: an enabled flag, a radius in metres and a tracking type of 0 for GSM or 1 for
 * GPS. The second ("down") group stores a delay in milliseconds. On start, getGroupsForPosition
 * loads both groups, and two selected-action lists are filled from them, or from the devices'
 * default ambiance actions when no group exists. Each list is shown in its own list view. A row
 * click removes that device's actions or opens a device detail dialog, whose onSave adds the
 * chosen action to the list clickedOne points at. OK runs through optional geofence-stop and
 * quality-warning dialogs to updateAll, which hands create, update or delete operations to
 * GpsAmbianceHelper; syncCompleted then closes the progress dialog and pops the back stack once.
 */
package com.lorvivik.connexoon_access.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.manager.DeviceManager;
import com.modulotech.epos.manager.GatewayManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.utils.JSONUtils;
import com.modulotech.epos.utils.StringUtils;
import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.adapters.IfThenDeviceAdapter;
import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.device.helper.FragmentAnimationHelper;
import com.lorvivik.connexoon.device.interfaces.CAmbianceDevice;
import com.lorvivik.connexoon.device.interfaces.CDevice;
import com.lorvivik.connexoon.dialog.ConnexoonDialogFragment;
import com.lorvivik.connexoon.dialog.IDeviceDetailDialog;
import com.lorvivik.connexoon.enums.CEnums;
import com.lorvivik.connexoon.fragments.ConnexoonScenarioFragment;
import com.lorvivik.connexoon.fragments.DeviceDetailDialogFragment;
import com.lorvivik.connexoon.helper.GeneralHelper;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon.sendable.IMetaData;
import com.lorvivik.connexoon.ui.external.togglebutton.ToggleButton;
import com.lorvivik.connexoon.utils.AnimationUtils;
import com.lorvivik.connexoon.utils.FragmentUtils;
import com.lorvivik.connexoon_access.ConnexoonA;
import com.lorvivik.connexoon_access.R;
import com.lorvivik.connexoon_access.geofence.GeoFenceManager;
import com.lorvivik.modulotech.enums.SteerType;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements every listener used on this screen, so seek bar, click, list row, radio group, map
 * dialog, device dialog and sync callbacks all arrive on this one instance and share its fields.
 */
public class ScenarioEditGPSFragment extends ConnexoonScenarioFragment implements SeekBar.OnSeekBarChangeListener, IMetaData, View.OnClickListener, AdapterView.OnItemClickListener, MapFragment.MapFragmentListener, IDeviceDetailDialog.DeviceDialogListener,
		GpsAmbianceHelper.AmbianceHelperListener, RadioGroup.OnCheckedChangeListener {

	private final static String TAG = ScenarioEditGPSFragment.class.getSimpleName();
	/**
	 * Set only by newInstance; shown as the title and used as the base scenario name, with " (1) "
	 * appended for the second group's name.
	 */
	private String name = "";

	/**
	 * Maps the progress index of the bar with id seek to a radius in metres, for example index 3
	 * gives 175; onProgressChanged reads it only for that bar, never for mSeek1.
	 */
	public static int[] seekBarProgress = { 100, 125, 150, 175, 200, 225, 250, 275 };

	// View
	private TextView mOk;
	private TextView mTitle;
	private RelativeLayout mTitleLayout;
	private RelativeLayout mSubTitleLayout;
	private ToggleButton mToggle;
	private View contentView;
	private TextView mDistance;
	private SeekBar mSeek1;
	private ListView mList;
	private ListView mList1;
	private TextView mBottomTitle;
	private TextView mBottomTitlePart1;
	private TextView mBottomTitlePart2;
	private RadioGroup mRadioGroup;
	private RadioButton mGSMTrack;
	private RadioButton mGPSTrack;
	private LinearLayout mGeoContainer;
	private LinearLayout mGeoMethods;

	// progressBar
	private Dialog progressDialog = null;
	// scenarios for this position
	private ActionGroup mActionGroup;
	/**
	 * Second ("down") group, or null when none exists for this position; removeActionGroup also
	 * resets it to null.
	 */
	private ActionGroup mActionGroup1;
	// animation ok button
	private final Animation animScale = AnimationUtils.loadAnimation(Connexoon.CONTEXT, R.anim.anim_scale_ifthen);
	// scenario number
	private int mPosition = 0;
	// distance selected
	private int distanceFence = 100;
	// schedule time selected
	private int scheduleTime = 60000;
	// geoFence type selected
	private int geoFenceType = 0;
	// selection icons
	int mSelectedBitmapResource = R.drawable.sl_icon_pix_red;
	int mNotSelectedBitmapResource = -1;
	// adapter
	private IfThenDeviceAdapter mAdapter;
	private IfThenDeviceAdapter mAdapter1;
	// handler
	private final Handler mHandler = new Handler();
	// selected actions
	protected ArrayList<Action> mSelectedList = new ArrayList<Action>();
	/**
	 * Actions for the second group; row clicks and onSave change it when clickedOne is false, and
	 * mAdapter1 wraps this same list object.
	 */
	protected ArrayList<Action> mSelectedList1 = new ArrayList<Action>();
	// boolean clickedOne: just to distinguish adapter from which to add
	// selected item.
	private boolean clickedOne = true;
	/**
	 * Random four-character ids written as internalId into the first and second group's metadata;
	 * they are generated per fragment instance, so each save writes fresh ids.
	 */
	private String internalID1 = StringUtils.randomString(4);
	private String internalID2 = StringUtils.randomString(4);
	/**
	 * Set on the first syncCompleted so the back stack is popped at most once per instance.
	 */
	private boolean isPopped = false;

	/**
	 * Assigns fields directly on the new instance; position picks the scenario slot, with 2 hiding
	 * the geofence toggle and subtitle, and positions up to 2 getting the split delay sentence.
	 */
	public static ScenarioEditGPSFragment newInstance(String name, int pos) {
		ScenarioEditGPSFragment fragment = new ScenarioEditGPSFragment();
		fragment.name = name;
		fragment.mPosition = pos;
		return fragment;
	}

	/**
	 * Only inflates and looks up views and wires the back button; onActivityCreated relies on
	 * every field found here being non-null when it adds listeners and loads data.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		contentView = inflater.inflate(R.layout.fragment_scenarioedit_gps, container, false);
		mTitle = contentView.findViewById(R.id.txt_title_fragment);
		mTitleLayout = contentView.findViewById(R.id.title_layout);
		mSubTitleLayout = contentView.findViewById(R.id.subtitle_layout);
		mSeek1 = contentView.findViewById(R.id.seek1);
		mDistance = contentView.findViewById(R.id.distance);
		mToggle = contentView.findViewById(R.id.toggleButton);
		mOk = contentView.findViewById(R.id.txt_ok);
		mList = contentView.findViewById(R.id.list);
		mList1 = contentView.findViewById(R.id.list1);
		mBottomTitle = contentView.findViewById(R.id.bottom_title_duration);
		mBottomTitlePart1 = contentView.findViewById(R.id.bottom_title_part1);
		mBottomTitlePart2 = contentView.findViewById(R.id.bottom_title_part2);
		mRadioGroup = contentView.findViewById(R.id.geoRadioGroup);
		mGSMTrack = contentView.findViewById(R.id.geoRadioGSM);
		mGPSTrack = contentView.findViewById(R.id.geoRadioGPS);
		mGeoContainer = contentView.findViewById(R.id.linearGeo);
		mGeoMethods = contentView.findViewById(R.id.geoloc_methods);
		View backBtn = contentView.findViewById(R.id.imgbtn_back);
		backBtn.setOnClickListener(mBackClickListener);
		return contentView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Paired with unlockMenu in onDestroy.
		lockMenu();
		mTitleLayout.setBackgroundColor(Connexoon.APP_COLOR);
		mSubTitleLayout.setBackgroundColor(Connexoon.APP_COLOR_LIGHT);
		mTitle.setText(name);
		mDistance.setOnClickListener(this);
		mToggle.setOnClickListener(this);
		mBottomTitle.setOnClickListener(this);
		mGeoMethods.setOnClickListener(this);
		mOk.setOnClickListener(this);
		mRadioGroup.setOnCheckedChangeListener(this);
		// hide seek1 intially
		mSeek1.setVisibility(View.GONE);
		mSeek1.setOnSeekBarChangeListener(this);
		// Progress 0 to 9 maps to 1 to 10 minutes, through progress + 1 in onProgressChanged and
		// progressMin - 1 in setTime; for example progress 4 gives 300000 ms, shown as 5.
		mSeek1.setMax(9);
		// The localized sentence is split at its placeholder so the clickable minutes label can
		// sit between the two parts; + 10 skips the ten characters of "${minutes}", and both
		// markers must be present or substring throws.
		if (mPosition <= 2) {
			String text = getResources().getString(R.string.connexoon_access_ambiance_act_on_delay);
			// get string before ${
			String descriptionPart1 = text.substring(0, text.indexOf("${"));
			// get string after ${minutes}
			String descriptionPart2 = text.substring(text.indexOf("${minutes}") + 10);
			mBottomTitlePart1.setText(descriptionPart1);
			mBottomTitlePart2.setText(descriptionPart2);
			// Starts the label at 10 minutes, matching the 600000 ms default applied below when no
			// second group exists.
			String minuteText = Connexoon.CONTEXT.getString(R.string.vendor_common_common_js_timer_time_n).replace("${no}", "" + 10);
			mBottomTitle.setText(minuteText);
		}

		// Must run before the adapters are built, because it fills the lists they wrap and sets
		// the toggle, radio button and radius from stored metadata; handleOkbutton then enables OK
		// if the first list has actions.
		getSelectedDevice();
		handleOkbutton();
		// Paired with unregisterListener in onDestroyView; this is what delivers
		// onGatewaySyncFailedEvent.
		GatewayManager.getInstance().registerListener(this);
		// Both adapters wrap the same list objects that row clicks and onSave later edit in place,
		// so notifyDataSetChanged on them is enough to refresh the rows.
		mAdapter = new IfThenDeviceAdapter(mSelectedList, mSelectedBitmapResource, mNotSelectedBitmapResource, true);
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		FragmentUtils.setListViewHeightBasedOnChildren(mList);
		mAdapter1 = new IfThenDeviceAdapter(mSelectedList1, mSelectedBitmapResource, mNotSelectedBitmapResource, false);
		mList1.setAdapter(mAdapter1);
		mList1.setOnItemClickListener(this);
		FragmentUtils.setListViewHeightBasedOnChildren(mList1);
		// Position 2 has no geofence controls; with the toggle hidden, getMetaData writes
		// geoFencingEnabled 0 and checkIfWarningNeeded skips the quality warning.
		if (mPosition == 2) {
			mToggle.setVisibility(View.GONE);
			mSubTitleLayout.setVisibility(View.GONE);
			if (mActionGroup1 == null) {
				// 10 mins
				scheduleTime = 600000;
				setTime(10 * 60 * 1000);
			}

		} else {
			// Re-reads geofence state through the parser's static methods; when geofencing is
			// disabled, setSliderMode resets the radius to 100 m instead of keeping the stored
			// value.
			if (mActionGroup != null) {
				boolean isGeoFence = ActionGroupMetaDataParser.isGeoFenceEnabled(mActionGroup.getMetadata());
				setSliderMode(isGeoFence);
				setGeoContainerMode(isGeoFence);
				mToggle.setToggleOn(isGeoFence);
				geoFenceType = ActionGroupMetaDataParser.getGeoFenceType(mActionGroup.getMetadata());
				// 0 means GSM and any other value GPS, the same mapping onCheckedChanged writes
				// back.
				if (geoFenceType == 0) {
					mGSMTrack.setChecked(true);
				} else {
					mGPSTrack.setChecked(true);
				}
				if (isGeoFence) {
					distanceFence = ActionGroupMetaDataParser.getGeoFenceRadius(mActionGroup.getMetadata());
					mDistance.setText(distanceFence + " m");
				} else {
					mToggle.setToggleOff();
				}
			} else {
				mToggle.setToggleOff();
			}
			if (mActionGroup1 == null) {
				// 10 mins
				scheduleTime = 600000;
				setTime(10 * 60 * 1000);
			}
		}

	}

	/**
	 * Resets the radius to 100 m only when geofencing is off; when it is on, the current radius is
	 * kept.
	 */
	private void setSliderMode(boolean isGeoFence) {
		if (!isGeoFence) {
			distanceFence = 100;
			mDistance.setText(distanceFence + "m");
		}
	}

	/**
	 * Fills the first list from the stored first group and parses its geofence metadata, or, when
	 * there is none, from each ambiance device's default action with the flag true. The second
	 * list comes from the stored second group and its delay; when that group is missing, defaults
	 * with the flag false are loaded only if the first group is also missing, so an existing first
	 * group alone leaves the second list empty. Position 1 uses TopLeft and any other position
	 * TopRight, and a null device list returns early with nothing added.
	 */
	private void getSelectedDevice() {
		List<ActionGroup> actionGroup = getGroupsForPosition(mPosition, null);
		mActionGroup = actionGroup.get(0);
		mActionGroup1 = actionGroup.get(1);
		if (mActionGroup != null) {
			mSelectedList.addAll(mActionGroup.getActions());
			parseMetaDataForGeofence(mActionGroup.getMetadata());
		} else {
			// initial values
			List<Device> devicesList = DeviceManager.getInstance().getDevices();
			if (devicesList == null) {
				return;
			}
			mSelectedList.clear();
			Action action;
			for (Device newDev : devicesList) {
				if (!(newDev instanceof CAmbianceDevice)) {
					continue;
				}
				action = ((CAmbianceDevice) newDev).getDefaultActionForAmbiance(
						mPosition == 1 ? CEnums.AmbianceType.TopLeft : CEnums.AmbianceType.TopRight, true);
				if (action != null) {
					mSelectedList.add(action);
				}
			}

		}

		if (mActionGroup1 != null) {
			mSelectedList1.addAll(mActionGroup1.getActions());
			parseMetaData(mActionGroup1.getMetadata());
		} else {
			if (mActionGroup == null) {
				// initial values
				List<Device> devicesList = DeviceManager.getInstance().getDevices();
				if (devicesList == null) {
					return;
				}
				mSelectedList1.clear();
				Action action;
				for (Device newDev : devicesList) {
					if (!(newDev instanceof CAmbianceDevice)) {
						continue;
					}
					action = ((CAmbianceDevice) newDev).getDefaultActionForAmbiance(
							mPosition == 1 ? CEnums.AmbianceType.TopLeft : CEnums.AmbianceType.TopRight, false);
					if (action != null) {
						mSelectedList1.add(action);
					}
				}

			}
		}
	}

	/**
	 * Always returns a new two-element list: index 0 holds the "up" group and index 1 the "down"
	 * group, each null when no group matches the id the ambiance helper gives for that slot.
	 */
	public static List<ActionGroup> getGroupsForPosition(int position, List<ActionGroup> outList) {
		List<ActionGroup> list = new ArrayList<ActionGroup>(2);
		list.add(null);
		list.add(null);
		list.set(0, ActionGroupManager.getInstance().getActionGroupById(Connexoon.AMBIANCE_HELPER.getScenarioForPosition(position, true)));
		list.set(1, ActionGroupManager.getInstance().getActionGroupById(Connexoon.AMBIANCE_HELPER.getScenarioForPosition(position, false)));
		return list;
	}

	/**
	 * Uses the parser's shared instance, so parse must run before the getters read back type,
	 * enabled flag and radius; these values then drive the toggle, the radio button and the
	 * distance label.
	 */
	private void parseMetaDataForGeofence(String metaData) {
		ActionGroupMetaDataParser.getInstance().parse(metaData);
		geoFenceType = ActionGroupMetaDataParser.getInstance().getGeoFenceType();
		if (ActionGroupMetaDataParser.getInstance().isGeoFenceEnabled()) {
			mToggle.toggleOn();
		} else {
			mToggle.toggleOff();
		}
		if (geoFenceType == 0) {
			mGSMTrack.setChecked(true);
		} else {
			mGPSTrack.setChecked(true);
		}
		distanceFence = ActionGroupMetaDataParser.getInstance().getGeoFenceRadius();
		mDistance.setText(distanceFence + "m");
	}

	/**
	 * Reads the stored delay in milliseconds and shows it through setTime.
	 */
	@Override
	protected void parseMetaData(String metaData) {
		scheduleTime = ActionGroupMetaDataParser.getScheduledTime(metaData);
		setTime(scheduleTime);
	}

	/**
	 * Converts milliseconds to whole minutes by integer division, for example 600000 gives 10,
	 * which shows the plural string and moves mSeek1 to progress 9; exactly 1 minute uses the
	 * singular string, and -1 updates the label but leaves the seek bar where it is.
	 */
	private void setTime(int scheduleTime) {
		int progressMin = scheduleTime / 60000;
		String minuteText = Connexoon.CONTEXT.getString(R.string.vendor_common_common_js_timer_time_n);
		if (progressMin == 1) {
			minuteText = Connexoon.CONTEXT.getString(R.string.vendor_common_common_js_timer_time_1);
		}
		mBottomTitle.setText(minuteText.replace("${no}", "" + progressMin));
		if (scheduleTime != -1) {
			mSeek1.setProgress(progressMin - 1);
		}
	}

	/**
	 * Changes not made by the user, such as setProgress in setTime, are ignored through fromUser.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {

			if (seekBar.getId() == R.id.seek) {
				distanceFence = seekBarProgress[progress];
				if (distanceFence == 0) {
					distanceFence = 100;
				}
				mDistance.setText(distanceFence + "m");
			} else if (seekBar.getId() == R.id.seek1) {
				// Progress counts from 0, so one is added to get minutes: progress 0 gives 60000
				// ms and the singular label.
				scheduleTime = ((progress + 1) * 60 * 1000);
				int progressMin = scheduleTime / 60000;
				String minuteText = Connexoon.CONTEXT.getString(R.string.vendor_common_common_js_timer_time_n);
				if (progressMin == 1) {
					minuteText = Connexoon.CONTEXT.getString(R.string.vendor_common_common_js_timer_time_1);
				}
				mBottomTitle.setText(minuteText.replace("${no}", "" + progressMin));
			}
		}
	}

	/**
	 * Called by the map dialog with the radius picked there, which replaces the current radius.
	 */
	@Override
	public void onDistanceChanged(int distance) {
		distanceFence = distance;
		mDistance.setText(distance + " m");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * Hides the minute bar once the user lifts their finger; it is shown again by tapping the
	 * minutes label.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (seekBar.getId() != R.id.seek && seekBar.getId() == R.id.seek1) {
			mSeek1.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.toggleButton:
			// check for gps
			boolean toToggleOn = !mToggle.isToggleOn();
			// Only switching the toggle on needs the GPS provider; if it is disabled, the enable
			// dialog is shown and the toggle is left unchanged.
			if (toToggleOn) {
				LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
				boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				if (!gpsEnabled) {
					// Build the alert dialog
					AlertDialog dialog = GeneralHelper.getEnableGPSDialog(R.string.connexoon_access_location_service_deny, getActivity());
					if (dialog != null) {
						dialog.show();
					}
					return;
				}
			}
			toggleBar();

			// Switching off ends here, while switching on falls into the distance case below.
			if (!toToggleOn) {
				return;
			}
			// toggled on: continue and open the map
		case R.id.distance:
			openMapFragment();
			break;
		case R.id.bottom_title_duration:
			mSeek1.setVisibility(View.VISIBLE);
			break;
		case R.id.txt_ok:
			// OK does nothing when both lists are empty.
			if ((mSelectedList != null && mSelectedList.size() > 0) || (mSelectedList1 != null && mSelectedList1.size() > 0)) {
				// For positions other than 2 that already have a first group, a running geofence
				// must be stopped through handleOldGeoFence, whose Yes button continues to
				// checkIfWarningNeeded.
				if (mPosition != 2 && mActionGroup != null) {
					if (GeoFenceManager.getInstance().isGeoFence()) {
						// ask user for warning
						handleOldGeoFence();
						return;
					}
				}
				checkIfWarningNeeded();
			}

			break;
		case R.id.geoloc_methods:
			// Opens the geolocation methods screen on top of this one.
			addFragment(new GeoMethodsFragment(), true, FragmentAnimationHelper.FragmentAnimation.LEFTRIGHT_RIGHTLEFT);
			break;
		default:
			break;
		}
	}

	/**
	 * Shows the map as a dialog in the child fragment manager after 200 ms; it starts at the
	 * current radius and reports the user's choice back through onDistanceChanged.
	 */
	private void openMapFragment() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MapFragment map = new MapFragment();
				map.registerListener(ScenarioEditGPSFragment.this);
				map.setDistance(distanceFence);
				map.setStyle(MapFragment.STYLE_NO_TITLE, 0);
				map.show(getChildFragmentManager(), MapFragment.TAG);
			}
		}, 200);
	}

	/**
	 * The quality warning appears only when geofencing is on and the position is not 2; otherwise
	 * saving starts at once.
	 */
	private void checkIfWarningNeeded() {
		if (mToggle.isToggleOn() && mPosition != 2) {
			showWarningDialog();
		} else {
			updateAll();
		}
	}

	/**
	 * Yes stops the geofence service and continues with saving; No only closes the dialog, so
	 * nothing is saved.
	 */
	private void handleOldGeoFence() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Connexoon");
		builder.setMessage("Editing the mode I GO HOME will deactivate the geofence." + "To activate the mode, re-launch mode I GO HOME.");
		builder.setPositiveButton(R.string.config_common_js_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// stop service
				GeoFenceManager.getInstance().stopService(getActivity());
				dialog.dismiss();
				checkIfWarningNeeded();
			}
		});
		builder.setNegativeButton(R.string.config_common_js_no, null);
		AlertDialog alertD = builder.create();
		alertD.show();

	}

	private void showComingSoonDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_onebutton);
		final TextView dialogTitle = dialog.findViewById(R.id.txt_dialog_device);
		Button okBtn = dialog.findViewById(R.id.button_register);
		dialogTitle.setText(R.string.connexoon_coming_soon);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Counts every existing group plus the ones about to be sent against 40; for example 38 groups
	 * plus 2 gives 40 and returns true. A null group list counts as not reached.
	 */
	private boolean isLimitReached(int targetCount) {
		List<ActionGroup> allScenarios = ActionGroupManager.getInstance().getActionGroups();
		if (allScenarios != null) {
			if ((allScenarios.size() + targetCount) >= 40) {
				return true;
			}
		}
		return false;
	}

	/**
	 * One-button dialog that tells the user the scenario limit is reached; its button only
	 * dismisses it.
	 */
	protected void showMaxReachedDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_onebutton);
		final TextView dialogTitle = dialog.findViewById(R.id.txt_dialog_device);
		Button okBtn = dialog.findViewById(R.id.button_register);
		dialogTitle.setText(R.string.tahoma_view_scenario_scenario_js_maxnowarning);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Disables OK before anything else so more taps do nothing while this call runs.
	 */
	private void updateAll() {
		mOk.setEnabled(false);

		// The count is 0 when the first list is empty; otherwise it is 2 if the second list also
		// has actions, else 1. For example, 3 first actions and none second gives 1.
		int count = (mSelectedList != null && mSelectedList.size() > 0) ? 1 : 0;
		if (count > 0) {
			count = (mSelectedList1 != null && mSelectedList1.size() > 0) ? 2 : 1;
		}
		if (isLimitReached(count)) {
			showMaxReachedDialog();
			return;
		}
		progressDialog = showProgress(getActivity());
		progressDialog.show();
		// Slots default to create with a null group, and a slot stays that way when there is
		// nothing to do for it.
		int[] operType = { GpsAmbianceHelper.TYPE_CREATE, GpsAmbianceHelper.TYPE_CREATE };
		ActionGroup[] actions = { null, null };
		/*
		 * Type 0: adding a new scenario and setting scheduled time Type 1:
		 * update a scenario Type 2: remove a scenario
		 */
		if (mSelectedList != null && mSelectedList.size() > 0) {
			if (mActionGroup == null) {
				// create new action group
				actions[0] = createActionGroup(mSelectedList);
				operType[0] = GpsAmbianceHelper.TYPE_CREATE;
			} else {
				// update action group
				actions[0] = updateActionGroupWithGeoFence(mActionGroup, mSelectedList);
				operType[0] = GpsAmbianceHelper.TYPE_UPDATE;
			}
		}
		if (mSelectedList1 != null && mSelectedList1.size() > 0) {
			if (mActionGroup1 == null) {
				// create new action group
				actions[1] = createActionGroup1(mSelectedList1);
				operType[1] = GpsAmbianceHelper.TYPE_CREATE;
			} else {
				// update action group
				actions[1] = updateActionGroup(mActionGroup1, mSelectedList1);
				operType[1] = GpsAmbianceHelper.TYPE_UPDATE;
			}
		} else {
			// An empty second list with an existing second group sends that group for deletion.
			if (mActionGroup1 != null) {
				// delete existing
				actions[1] = removeActionGroup(mActionGroup1);
				operType[1] = GpsAmbianceHelper.TYPE_DELETE;
			}
		}
		GpsAmbianceHelper ambianceHelper = new GpsAmbianceHelper();
		// Passes this fragment as the listener, so the result comes back through syncCompleted or
		// syncError.
		ambianceHelper.sync(actions, operType, this);
	}

	/**
	 * Builds a new second group named with the " (1) " suffix and carrying the delay metadata;
	 * returns null for a null or empty list.
	 */
	private ActionGroup createActionGroup1(ArrayList<Action> selectable) {
		if (selectable == null || selectable.size() == 0) {
			return null;
		}
		ActionGroup.Builder builder = new ActionGroup.Builder();
		builder.name(Connexoon.getScenarioNameWithAppName(name + " (1) "));
		builder.setActions(selectable);
		String metadata = getMetaData();
		builder.metadata(metadata);
		return builder.build();
	}

	/**
	 * Builds a new first group under the plain name with geofence metadata; returns null for a
	 * null or empty list.
	 */
	public ActionGroup createActionGroup(List<Action> selectable) {
		if (selectable == null || selectable.size() == 0) {
			return null;
		}
		ActionGroup.Builder builder = new ActionGroup.Builder();
		builder.name(Connexoon.getScenarioNameWithAppName(name));
		builder.setActions(selectable);
		String metadata = getMetaDataGeoFence();
		builder.metadata(metadata);
		return builder.build();
	}

	/**
	 * Starts a builder from the existing first group, then replaces its actions, metadata and name
	 * with the current values.
	 */
	public ActionGroup updateActionGroupWithGeoFence(ActionGroup actionGroup, List<Action> selectable) {
		ActionGroup.Builder builder = new ActionGroup.Builder(actionGroup);
		String targetName = Connexoon.getScenarioNameWithAppName(name);
		builder.setActions(selectable);
		String metadata = getMetaDataGeoFence();
		builder.metadata(metadata);
		builder.name(targetName);
		return builder.build();
	}

	/**
	 * Starts a builder from the existing second group, then replaces its actions, delay metadata
	 * and " (1) " name.
	 */
	public ActionGroup updateActionGroup(ActionGroup actionGroup, List<Action> selectable) {
		ActionGroup.Builder builder = new ActionGroup.Builder(actionGroup);
		String targetName = Connexoon.getScenarioNameWithAppName(name + " (1) ");
		builder.setActions(selectable);
		String metadata = getMetaData();
		builder.metadata(metadata);
		builder.name(targetName);
		return builder.build();
	}

	/**
	 * Clears the field so a later save in this fragment creates a new second group instead of
	 * updating the deleted one.
	 */
	public ActionGroup removeActionGroup(ActionGroup actionGroup) {
		// forget the second group; the returned group is the one to remove
		mActionGroup1 = null;
		return actionGroup;

	}

	/**
	 * Flips the toggle, then shows or hides the geofence options and, when it is now off, resets
	 * the radius to 100 m.
	 */
	private void toggleBar() {
		mToggle.toggle(true);
		setGeoContainerMode(mToggle.isToggleOn());
		setSliderMode(mToggle.isToggleOn());
	}

	private void setGeoContainerMode(boolean isToggleOn) {
		if (isToggleOn) {
			mGeoContainer.setVisibility(View.VISIBLE);
		} else {
			mGeoContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Yes saves through updateAll and No cancels, leaving nothing sent.
	 */
	public void showWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Connexoon");
		builder.setMessage(R.string.connexoon_access_geo_fence_quality_warning);
		builder.setPositiveButton(R.string.config_common_js_yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				updateAll();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.config_common_js_no, null);
		AlertDialog alertD = builder.create();
		alertD.show();

	}

	/**
	 * Ignored while a dialog fragment is showing, which is tracked by a static flag.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (ConnexoonDialogFragment.IS_SHOWING) {
			return;
		}
		if (parent.getAdapter() == mAdapter) {
			// Records which list was clicked so that onSave, arriving later from the device
			// dialog, adds to that list.
			clickedOne = true;
			getActionForNewDevice(mAdapter.getItem(position), mSelectedList, mAdapter);
			handleOkbutton();

		} else {
			clickedOne = false;
			getActionForNewDevice(mAdapter1.getItem(position), mSelectedList1, mAdapter1);
			handleOkbutton();
		}
	}

	/**
	 * Depends only on the first list; the early returns skip the scale animation when OK is
	 * already in the right state.
	 */
	private void handleOkbutton() {
		if (mSelectedList != null && mSelectedList.size() != 0) {
			if (mOk.isEnabled()) {
				return;
			}
			mOk.setEnabled(true);
			mOk.startAnimation(animScale);
		} else {
			if (!mOk.isEnabled()) {
				return;
			}
			mOk.setEnabled(false);
		}
	}

	/**
	 * Get the action for device. toogle the icon selection
	 */
	private List<Action> getActionForNewDevice(final Device dev, final List<Action> selectedActions, final BaseAdapter adapter) {
		final CDevice newDev = (CDevice) dev;
		if (selectedActions == null) {
			List<Action> actions = new ArrayList<Action>();
			Action action = newDev.getCurrentAction();
			if (action != null) {
				actions.add(action);
			}
		} else {
			// A device counts as selected if any action in the list has its device URL.
			boolean remove = false;
			List<Action> remaining = new ArrayList<Action>();
			for (Action action : selectedActions) {
				if (action == null) {
					continue;
				}
				// Every action for the clicked device is dropped, not just the first one found.
				if (dev.getDeviceUrl().equals(action.getDeviceUrl())) {
					remove = true;
				} else {
					remaining.add(action);
				}
			}
			/**
			 * add selected actions to be shown
			 */
			if (!remove) {
				// Nothing is added here; the action chosen in the dialog comes back through
				// onSave.
				DeviceDetailDialogFragment ambianceDialog = new DeviceDetailDialogFragment(dev.getDeviceUrl(), ScenarioEditGPSFragment.this, false);
				ambianceDialog.showOkButtonOnInit(false, SteerType.SteerTypeScenario);
				ambianceDialog.show(getFragmentManager(), DeviceDetailDialogFragment.TAG);
			} else {
				// Changed in place because the adapter holds this same list object.
				selectedActions.clear();
				selectedActions.addAll(remaining);
				adapter.notifyDataSetChanged();
			}
		}
		return null;
	}

	/**
	 * Appends to the list chosen by clickedOne without checking for duplicates; clicking the row
	 * again is what removes a device.
	 */
	private void addAction(Action action) {
		if (clickedOne) {
			if (mSelectedList == null) {
				mSelectedList = new ArrayList<Action>();
			}
			mSelectedList.add(action);
			mAdapter.notifyDataSetChanged();
		} else {
			if (mSelectedList1 == null) {
				mSelectedList1 = new ArrayList<Action>();
			}
			mSelectedList1.add(action);
			mAdapter1.notifyDataSetChanged();
		}
	}

	@Override
	public void onSave(String actionGroupId, Action action) {
		addAction(action);
		handleOkbutton();
	}

	@Override
	protected String getMetaData() {
		boolean isGeofenceEnabled = false;
		if (mToggle.getVisibility() == View.VISIBLE) {
			isGeofenceEnabled = mToggle.isToggleOn();
		}
		String metaData = "{";
		metaData = metaData + JSONUtils.formatParam("name", name + " (1) ", true);
		metaData = metaData + JSONUtils.formatParam("connexoonType", ConnexoonA.TAG, true);
		metaData = metaData + JSONUtils.formatParam("position", mPosition, true);
		metaData = metaData + JSONUtils.formatParam("metaDataVersion", 2, true);
		metaData = metaData + JSONUtils.formatParam("userId", ConfigManager.getInstance().getUserName(), true);
		metaData = metaData + JSONUtils.formatParam("geoFencingEnabled", isGeofenceEnabled ? 1 : 0, true);
		metaData = metaData + JSONUtils.formatParam("geoFence", geoFenceType, true);
		metaData = metaData + JSONUtils.formatParam("internalPosition", "down", true);
		metaData = metaData + JSONUtils.formatParam("internalId", internalID2, true);
		metaData = metaData + JSONUtils.formatParam("scheduledTime", scheduleTime, false);
		metaData = metaData + "}";
		return metaData;
	}

	/**
	 * Metadata for the first group: it reads the toggle whatever its visibility, stores the
	 * radius, sets scheduledTime to 0, and marks internalPosition "up" with the first internal id.
	 */
	private String getMetaDataGeoFence() {
		boolean isGeofenceEnabled = mToggle.isToggleOn();
		String metaData = "{";
		metaData = metaData + JSONUtils.formatParam("name", name, true);
		metaData = metaData + JSONUtils.formatParam("connexoonType", ConnexoonA.TAG, true);
		metaData = metaData + JSONUtils.formatParam("position", mPosition, true);
		metaData = metaData + JSONUtils.formatParam("userId", ConfigManager.getInstance().getUserName(), true);
		metaData = metaData + JSONUtils.formatParam("metaDataVersion", 2, true);
		metaData = metaData + JSONUtils.formatParam("geoFencingEnabled", isGeofenceEnabled ? 1 : 0, true);
		metaData = metaData + JSONUtils.formatParam("radius", distanceFence, true);
		metaData = metaData + JSONUtils.formatParam("geoFence", geoFenceType, true);
		metaData = metaData + JSONUtils.formatParam("internalId", internalID1, true);
		metaData = metaData + JSONUtils.formatParam("scheduledTime", 0, true);
		metaData = metaData + JSONUtils.formatParam("internalPosition", "up", false);
		metaData = metaData + "}";
		return metaData;

	}

	@Override
	public void onDestroy() {
		unlockMenu();
		super.onDestroy();
	}

	@Override
	public void onGatewaySyncFailedEvent() {
		Log.d(TAG, "gateway failed");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public void onGatewayEvent() {

	}

	@Override
	public void onDestroyView() {
		GatewayManager.getInstance().unregisterListener(this);
		super.onDestroyView();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if (checkedId == R.id.geoRadioGSM) {
			// GSM
			geoFenceType = 0;
		} else if (checkedId == R.id.geoRadioGPS) {
			// GPS
			geoFenceType = 1;
		}

	}

	@Override
	public void syncCompleted() {
		// don't pop when already popped
		if (isPopped) {
			return;
		}
		isPopped = true;
		progressDialog.dismiss();
		getSupport().popBackStack();
	}

	@Override
	public void syncError() {

	}

	@Override
	public void OnJSWListClicked(String tag) {

	}

	@Override
	public void onExit(String tag) {

	}
}
