/*
 * Door lock UI class that also implements CUIClass, so it can be queried by place.
 */
package com.lorvivik.connexoon_access.uiclass

import com.modulotech.epos.enums.DeviceType
import com.modulotech.epos.uiclass.overkiz.DoorLock

class CDoorLock(name: String, deviceType: DeviceType) : DoorLock(name, deviceType), CUIClass
