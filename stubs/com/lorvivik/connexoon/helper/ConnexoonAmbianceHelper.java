/* Stand-in for the shared base library's ambiance helper: finds the action group of a dashboard slot. */
package com.lorvivik.connexoon.helper;

import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.modulotech.epos.manager.ActionGroupManager;
import com.modulotech.epos.models.ActionGroup;

import java.util.ArrayList;
import java.util.List;

public class ConnexoonAmbianceHelper {

    public String getScenarioForPosition(int position) {
        return getScenarioForPosition(position, true);
    }

    /** Asks getScenario for each group tagged with getConnexoonTag(); the first oid it gives. */
    public String getScenarioForPosition(int position, boolean up) {
        List<ActionGroup> groups = ActionGroupManager.getInstance().getActionGroups();
        String tag = getConnexoonTag();
        if (groups == null || tag == null) return null;
        for (ActionGroup group : new ArrayList<>(groups)) {
            if (!tag.equalsIgnoreCase(ActionGroupMetaDataParser.getConnexoonTypeFromMetaData(group.getMetadata()))) continue;
            String oid = getScenario(group, position, up);
            if (oid != null) return oid;
        }
        return null;
    }

    public String getScenario(ActionGroup scene, int positionCheck, boolean up) {
        return null;
    }

    protected String getConnexoonTag() {
        return null;
    }

    public int getScenarioNameResourceForPosition(int position) {
        return 0;
    }
}
