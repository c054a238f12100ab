/*
 * Keeps a lazily created single FileManager whose constructor derives an encryption key through
 * CryptUtils. A generated base key is used when the constant is empty. Clearing drops the
 * instance, so the next getInstance call builds a new one and derives the key again.
 */
package com.lorvivik.connexoon_access.manager;

import android.text.TextUtils;

import com.modulotech.epos.manager.EPOSManager;
import com.lorvivik.modulotech.encryption.CryptUtils;

public class FileManager implements EPOSManager {
    private static final String KEY = "YOUR_ENCRYPTION_KEY";
    private String cryptKey = null;
    private static FileManager sInstance;
    private String TAG = FileManager.class.getSimpleName();
    public FileManager() {
        cryptKey =  CryptUtils.createKey(TextUtils.isEmpty(KEY) ? CryptUtils.generateBaseKey() : KEY);
    }
    public static FileManager getInstance() {
        if (sInstance == null) {
            sInstance = new FileManager();
        }

        return sInstance ;
    }

    public String getCryptKey() {
        return cryptKey;
    }

    @Override
    public void initialize() {

    }

    @Override
    public void clear() {
        // Only the shared reference is dropped; the key held by that object is left as it is.
        sInstance = null;
    }
}
