/*
 * Thin subclass with no overrides; it only hands its JSON object to the parent constructor.
 */
package com.lorvivik.connexoon_access.device.access

import com.lorvivik.connexoon.alldevices.CMyFoxAlarmController
import org.json.JSONObject

class AMyFoxAlarmController(jsonObject: JSONObject) : CMyFoxAlarmController(jsonObject)
