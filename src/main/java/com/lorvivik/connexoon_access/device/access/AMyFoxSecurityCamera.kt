/*
 * No overrides; the constructor just forwards the JSON object to the parent.
 */
package com.lorvivik.connexoon_access.device.access

import com.lorvivik.connexoon.alldevices.CMyFoxSecurityCamera
import org.json.JSONObject

class AMyFoxSecurityCamera(jsonObject: JSONObject) : CMyFoxSecurityCamera(jsonObject)
