/*
 * Decides which action-group scene fills an ambiance slot for the logged-in user. Both getScenario
 * and isActionGroupValidForPosition read a position and an internal direction from the scene
 * metadata, and reject a scene whose position differs from the one requested. Positions 1 and 2
 * are directional slots that must also match "up" or "down". Version 2 metadata is matched on a
 * user id stored in the metadata, while older scenes are matched on a name suffix built from the
 * login name.
 */
package com.lorvivik.connexoon_access.helper;

import com.modulotech.epos.models.ActionGroup;
import com.lorvivik.connexoon.config.ConfigManager;
import com.lorvivik.connexoon.helper.ConnexoonAmbianceHelper;
import com.lorvivik.connexoon.parser.ActionGroupMetaDataParser;
import com.lorvivik.connexoon_access.ConnexoonA;
import com.lorvivik.connexoon_access.R;

public class AmbianceHelper extends ConnexoonAmbianceHelper {

    public AmbianceHelper() {
    }

    @Override
    public String getScenario(ActionGroup scene, int positionCheck, boolean up) {
        int position = ActionGroupMetaDataParser.getPositionFromMetaData(scene.getMetadata());
        String internalPosition = ActionGroupMetaDataParser.getInternalPosition(scene.getMetadata());
        String direction = up ? "up" : "down";
        if (position != positionCheck) {
            return null;
        } else {
            String loginName = ConfigManager.getInstance().getUserName();
            // Version 2 scenes carry the owner in their metadata, so a missing login name means no
            // match.
            if (ActionGroupMetaDataParser.isMetaDataVersion2(scene.getMetadata())) {
                if (loginName == null) {
                    return null;
                } else {
                    String userId = ActionGroupMetaDataParser.getUserIdMetaData(scene.getMetadata());
                    // Only a scene whose stored user id equals the login name, ignoring case, can
                    // be returned.
                    if (scene.getMetadata() != null && userId.equalsIgnoreCase(loginName)) {
                        // Positions other than 1 and 2 need no direction match.
                        if (position != 1 && position != 2) {
                            return scene.getActionGroupOID();
                        } else if (internalPosition != null && internalPosition.equalsIgnoreCase(direction)) {
                            return scene.getActionGroupOID();
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } else {
                // For login "user", the suffix is " - user". For position 1 or 2 with up false, it
                // becomes " (1)  - user", with two spaces, because the prefix already ends in a
                // space.
                String userMailSuffix = " - " + loginName;
                if ((positionCheck == 1 || positionCheck == 2) && !up) {
                    userMailSuffix = " (1) " + userMailSuffix;
                }

                // For other positions the name suffix alone decides. For 1 and 2, the metadata
                // direction must match as well.
                if (positionCheck != 1 && positionCheck != 2) {
                    if (scene.getActionGroupName().endsWith(userMailSuffix)) {
                        return scene.getActionGroupOID();
                    }
                } else if (internalPosition != null && internalPosition.equalsIgnoreCase(direction) && scene.getActionGroupName().endsWith(userMailSuffix)) {
                    return scene.getActionGroupOID();
                }

                return null;
            }
        }
    }

    /**
     * Checks metadata alone, with no user comparison, using the same position and direction rules
     * as getScenario.
     */
    public static boolean isActionGroupValidForPosition(String metadata, int positionCheck, boolean up) {
        int position = ActionGroupMetaDataParser.getPositionFromMetaData(metadata);
        String internalPosition = ActionGroupMetaDataParser.getInternalPosition(metadata);
        String direction = up ? "up" : "down";
        if (position != positionCheck) {
            return false;
        } else {
            if (ActionGroupMetaDataParser.isMetaDataVersion2(metadata)) {
                if (position != 1 && position != 2) {
                    return true;
                } else if (internalPosition != null && internalPosition.equalsIgnoreCase(direction)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                // Older metadata is always rejected here, unlike in getScenario, where it is
                // matched by name.
                return false;
            }
        }
    }

    @Override
    protected String getConnexoonTag() {
        return ConnexoonA.TAG;
    }

    @Override
    public int getScenarioNameResourceForPosition(int position) {
        // Positions 1 to 4 get this app's labels, and any other position falls back to the
        // parent's mapping.
        switch(position) {
            case 1:
                return R.string.connexoon_window_ambiance_home;
            case 2:
                return R.string.connexoon_window_ambiance_out;
            case 3:
                return R.string.connexoon_window_ambiance_holidays;
            case 4:
                return R.string.connexoon_window_ambiance_pause;
            default:
                return super.getScenarioNameResourceForPosition(position);
        }
    }
}
