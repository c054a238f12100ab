/*
 * Adds no behaviour of its own; the JSON object goes straight to the parent constructor.
 */
package com.lorvivik.connexoon_access.device.access

import com.lorvivik.connexoon.alldevices.CHueBridge
import org.json.JSONObject

class AHueBridge(jsonObject: JSONObject) : CHueBridge(jsonObject)
