package com.lorvivik.connexoon_access.uiclass;

import com.modulotech.epos.enums.DeviceType;
import com.modulotech.epos.uiclass.UiClass;
import com.modulotech.epos.uiclass.UiClassFactory;

import java.lang.reflect.Constructor;

public class CUIClassFactory extends UiClassFactory {

    @Override
    public UiClass getUiClass(String targetUid, DeviceType type) throws Exception {
        // targetUid "Foo" loads com.lorvivik.connexoon_access.uiclass.CFoo. That class needs a public
        // (String, DeviceType) constructor, or the reflection exception propagates.
        Class<?> aClass = Class.forName("com.lorvivik.connexoon_access.uiclass.C" + targetUid);
        Constructor<?> constructor = aClass.getConstructor(String.class, DeviceType.class);
        return (UiClass) constructor.newInstance(targetUid, type);
    }
}
