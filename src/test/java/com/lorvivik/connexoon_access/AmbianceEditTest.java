/*
 * Tests ScenarioEditFragment on slots 3 and 4: creating a new group from the preselected devices,
 * updating an existing one under the same oid, refusing an empty selection, a new group past the
 * server limit and a save while the gateway is unreachable, and finding a slot's group with
 * getGroupForPosition. Homes come from stubs/home.json, with groups built by group when a test
 * needs them, and results are read back from the server as device suffix and command pairs.
 */
package com.lorvivik.connexoon_access;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorvivik.connexoon.Connexoon;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.fragments.ScenarioEditFragment;
import com.lorvivik.connexoon_access.helper.AmbianceHelper;
import com.modulotech.epos.device.Device;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.models.Action;
import com.modulotech.epos.models.ActionGroup;
import com.modulotech.epos.server.HomeServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Editing ambiances 3 and 4 with ScenarioEditFragment saves them on the server. */
public class AmbianceEditTest extends AppTest {
    /**
     * The device the generated groups act on; its last path segment, 11223344, is what commands
     * prints for it.
     */
    private static final String GARAGE = "io://1234-5678-9012/11223344";

    /** stubs/home.json with the given groups (and an unreachable gateway when asked). */
    private static void useHomeWith(boolean gatewayReachable, String... groups) throws Exception {
        // Only actionGroups and gateway are replaced; the devices and accounts stay those of
        // stubs/home.json.
        JSONObject home = new JSONObject(new String(Files.readAllBytes(new File("stubs/home.json").toPath()), "UTF-8"));
        JSONArray list = new JSONArray();
        // Groups are written with single quotes to avoid escaping, and each becomes a double quote
        // here.
        for (String group : groups) list.put(new JSONObject(group.replace('\'', '"')));
        home.put("actionGroups", list).put("gateway", new JSONObject().put("reachable", gatewayReachable));
        useHome(home.toString());
    }

    private static String group(String oid, int position, String user, String phoneId) {
        // In Java source \\' is the two characters \' , which useHomeWith turns into \" , so the
        // metadata stays one escaped JSON string inside the group; phoneId is left out when null.
        String metadata = "{\\'connexoonType\\':\\'access\\',\\'metaDataVersion\\':2,\\'position\\':" + position
                + ",\\'userId\\':\\'" + user + "\\'" + (phoneId == null ? "" : ",\\'phoneId\\':\\'" + phoneId + "\\'") + "}";
        return "{'oid':'" + oid + "','name':'" + oid + "','metadata':'" + metadata + "','actions':[{'deviceURL':'" + GARAGE
                + "','commands':[{'name':'close'}]}]}";
    }

    /** From the dashboard's edit mode, opens the editor of the slot. */
    private static ScenarioEditFragment edit(Activity house, int slot) {
        click(house, "edit");
        click(house, "slot_" + slot);
        return editor(house);
    }

    /**
     * Returns null once the editor has closed, which the tests use to check that a save ended
     * editing.
     */
    private static ScenarioEditFragment editor(Activity house) {
        for (Object fragment : ((AppCompatActivity) house).getSupportFragmentManager().getFragments())
            if (fragment instanceof ScenarioEditFragment) return (ScenarioEditFragment) fragment;
        return null;
    }

    /** The labels of the list's selected devices. */
    private static String selected(Activity house) {
        ListView list = (ListView) view(house, "list");
        StringBuilder text = new StringBuilder();
        // Each row is built from the adapter rather than found on screen, so rows outside the
        // visible area count too; every selected label is followed by ", ", leaving a trailing
        // one.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.isActivated()) text.append(((TextView) row.findViewWithTag("label")).getText()).append(", ");
        }
        return text.toString();
    }

    private static void tap(Activity house, String label) {
        ListView list = (ListView) view(house, "list");
        // Clicks every row whose device has that label; an unknown label clicks nothing.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.equals(((Device) list.getAdapter().getItem(i)).getLabel()))
                list.performItemClick(null, i, i);
    }

    private static String commands(ActionGroup group) {
        StringBuilder text = new StringBuilder();
        for (Action action : group.getActions())
            text.append(action.getDeviceUrl().substring(20)).append(action.getCommands().isEmpty() ? "" : ":" + action.getCommands().get(0).getName()).append(' ');
        return text.toString();
    }

    @Test
    public void aNewAmbianceThreeIsCreatedFilledAndRuns() {
        Activity house = logIn(LOGIN, PASSWORD);
        // The default home has no slot 3 group, so the editor starts a new one with nine of its
        // eleven devices preselected.
        assertFalse(view(house, "slot_3").isActivated());
        assertNotNull(edit(house, 3));
        assertEquals(11, ((ListView) view(house, "list")).getAdapter().getCount());
        assertEquals("Back garage door, Front door lock, Garage door, Garden watering, Living room light, Porch light, "
                + "Side door lock, Sliding gate, Swinging gate, ", selected(house));
        // Porch light is deselected and the camera is tapped too, yet neither ends up in the saved
        // group, which holds the other eight devices.
        tap(house, "Porch light");
        tap(house, "Living room camera");
        assertFalse(selected(house).contains("Porch light"));
        click(house, "ok");

        assertEquals(1, HomeServer.get().getActionGroups().size());
        ActionGroup group = HomeServer.get().getActionGroups().get(0);
        assertEquals("Access - I lock - " + LOGIN, group.getActionGroupName());
        assertEquals("11223345:cycle 11223351:unlock 11223344:open 11223350:on 11223348:on 11223352:unlock 11223346:open 11223347:cycle ",
                commands(group));
        assertEquals(group.getActionGroupOID(), new AmbianceHelper().getScenario(group, 3, true));
        assertEquals(Connexoon.getImei(), ActionGroupMetaDataParser.getPhoneId(group.getMetadata()));
        // The save showed a progress dialog and dismissed it, then closed the editor.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertNull(editor(house));

        assertTrue(view(house, "slot_3").isActivated());
        click(house, "slot_3");
        assertEquals(group.getActionGroupOID(), HomeServer.get().getExecutedOids().get(0));
    }

    @Test
    public void editingAmbianceFourUpdatesTheSameGroup() throws Exception {
        useHomeWith(true, group("g4", 4, LOGIN, null));
        Activity house = logIn(LOGIN, PASSWORD);
        assertTrue(view(house, "slot_4").isActivated());
        edit(house, 4);
        assertEquals("Garage door, ", selected(house));
        tap(house, "Porch light");
        click(house, "ok");

        List<ActionGroup> groups = HomeServer.get().getActionGroups();
        assertEquals(1, groups.size());
        assertEquals("g4", groups.get(0).getActionGroupOID());
        assertEquals("Access - I unlock - " + LOGIN, groups.get(0).getActionGroupName());
        assertEquals("11223344:close 11223349:off ", commands(groups.get(0)));
        assertEquals("g4", new AmbianceHelper().getScenario(groups.get(0), 4, true));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(editor(house));
    }

    @Test
    public void harmlessMistakesSendNothingAndTellWhy() throws Exception {
        // 38 groups of another user at position 9 plus g4 make 39, one short of the 40 the limit
        // message names; the gateway is also unreachable.
        String[] groups = new String[39];
        for (int i = 0; i < 38; i++) groups[i] = group("other" + i, 9, "someone@else", null);
        groups[38] = group("g4", 4, LOGIN, null);
        useHomeWith(false, groups);
        Activity house = logIn(LOGIN, PASSWORD);

        // Nothing selected: OK sends nothing.
        edit(house, 3);
        // split drops the empty piece after the last ", ", so each selected label is tapped once.
        for (String label : selected(house).split(", ")) tap(house, label);
        assertEquals("", selected(house));
        click(house, "ok");
        // An empty selection sends nothing, so no dialog was created at all.
        assertNull(ShadowDialog.getLatestDialog());
        // A new ambiance past the limit: nothing sent, the dialog tells why.
        tap(house, "Porch light");
        click(house, "ok");
        AlertDialog limit = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(limit.isShowing());
        assertTrue(shadowOf(limit).getMessage().toString().contains("40"));
        assertEquals(39, HomeServer.get().getActionGroups().size());
        limit.dismiss();
        click(house, "back");
        assertNull(editor(house));

        // An existing one while the gateway is unreachable: refused, the editor stays open without its progress dialog.
        edit(house, 4);
        tap(house, "Porch light");
        click(house, "ok");
        // Saving an existing group with the gateway unreachable creates the progress dialog but
        // leaves it hidden, keeps the editor open and leaves g4 with its single close command.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(editor(house));
        assertEquals("11223344:close ", commands(HomeServer.get().getActionGroup("g4")));
    }

    @Test
    public void theSlotGroupIsFoundThroughTheHelperFirstElseByPositionTypeAndPhone() throws Exception {
        String phone = Connexoon.getImei();
        // mine3 belongs to the logged-in user; phone3 and phone4 belong to someone else but carry
        // this phone's id; other4 carries another phone's id.
        useHomeWith(true, group("mine3", 3, LOGIN, null), group("phone3", 3, "someone@else", phone),
                group("phone4", 4, "someone@else", phone), group("other4", 4, "someone@else", "another-phone"));
        logIn(LOGIN, PASSWORD);
        List<ActionGroup> all = ActionGroupManager.getInstance().getActionGroups();
        // At position 3 the user's own group wins over phone3; at 4 the user has none, so the
        // phone match phone4 is returned.
        assertEquals("mine3", ScenarioEditFragment.getGroupForPosition(3, ConnexoonA.TAG, all).get(0).getActionGroupOID());
        assertEquals("phone4", ScenarioEditFragment.getGroupForPosition(4, ConnexoonA.TAG, all).get(0).getActionGroupOID());
        // subList(3, 4) keeps only other4, whose phone differs, giving an empty list; a null list
        // gives null, not an empty one.
        assertTrue(ScenarioEditFragment.getGroupForPosition(4, ConnexoonA.TAG, all.subList(3, 4)).isEmpty());
        assertNull(ScenarioEditFragment.getGroupForPosition(4, ConnexoonA.TAG, null));
    }
}
