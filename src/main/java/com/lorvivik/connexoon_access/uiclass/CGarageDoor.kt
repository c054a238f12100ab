/*
 * Garage door UI class that also implements CUIClass, so it can be queried by place.
 */
package com.lorvivik.connexoon_access.uiclass

import com.modulotech.epos.enums.DeviceType
import com.modulotech.epos.uiclass.overkiz.GarageDoor

class CGarageDoor(name: String, deviceType: DeviceType) : GarageDoor(name, deviceType), CUIClass
