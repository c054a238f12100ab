/*
 * Gate UI class that also implements CUIClass, so it can be queried by place.
 */
package com.lorvivik.connexoon_access.uiclass

import com.modulotech.epos.enums.DeviceType
import com.modulotech.epos.uiclass.overkiz.Gate

class CGate(name: String, deviceType: DeviceType) : Gate(name, deviceType), CUIClass
