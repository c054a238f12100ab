package com.lorvivik.connexoon_access.device.access

import com.lorvivik.connexoon.alldevices.CCyclicGeneric
import org.json.JSONObject

/**
 * Specialized version of the standard CCyclicGeneric for access use
 */
class ACyclicGeneric(jsonObject: JSONObject) : CCyclicGeneric(jsonObject)
