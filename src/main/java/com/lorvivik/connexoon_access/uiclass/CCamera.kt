/*
 * Camera UI class that also implements CUIClass, so it can be queried by place.
 */
package com.lorvivik.connexoon_access.uiclass

import com.modulotech.epos.enums.DeviceType
import com.modulotech.epos.uiclass.overkiz.Camera

class CCamera(name: String, deviceType: DeviceType) : Camera(name, deviceType), CUIClass
