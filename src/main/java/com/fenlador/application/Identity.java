/*
 * Holds the values that identify one application install on a device and hands them out as maps
 * keyed by the ExportKeys names. The constructor sets package name, version name, version code and
 * uuid once. The platform marker and SDK level come from field initializers, the SDK level being
 * read from the device running the code. Each export call builds a new map, so callers may change
 * it without touching this object.
 */
package com.fenlador.application;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

/**
 * Classe permettant de contenir les données qui identifient une application
 * sur un appareil.
 *
 */
public class Identity {

    /* Constantes */
    public abstract class ExportKeys {
        /**
         * The same six keys are used by export and exportStrings.
         */
        public final static String PACKAGE_NAME = "package_name";
        public final static String VERSION_NAME = "version_name";
        public final static String VERSION_CODE = "version_code";
        public final static String UUID = "uuid";
        public final static String PLATFORM = "plateforme";
        public final static String SDK_VERSION = "sdk_version";
    }

    /* Variables privées */
    private Integer _sdkVersion = Build.VERSION.SDK_INT;
    private String _platform = "A";
    private String _packageName = null;
    private String _versionName = null;
    private String _uuid = null;
    private Integer _versionCode = null;

    /**
     * Constructeur
     *
     * @param packageName
     * @param versionName
     * @param versionCode
     * @param uuid
     */
    public Identity(String packageName, String versionName, Integer versionCode, String uuid) {
        this._packageName = packageName;
        this._versionName = versionName;
        this._versionCode = versionCode;
        this._uuid = uuid;
    }

    /**
     * Retourne l'identité sous forme de map
     *
     * @return
     */
    public Map<String, Object> export() {
        // A capacity of 6 becomes a table of 8 with a resize threshold of 6 under the default load
        // factor, so the six puts never trigger a resize.
        HashMap<String, Object> hm = new HashMap<String, Object>(6);
        hm.put(ExportKeys.PACKAGE_NAME, _packageName);
        hm.put(ExportKeys.VERSION_NAME, _versionName);
        // The Integer is stored as is, so a null version code gives a null value here rather than
        // an error.
        hm.put(ExportKeys.VERSION_CODE, _versionCode);
        hm.put(ExportKeys.UUID, _uuid);
        hm.put(ExportKeys.PLATFORM, _platform);
        hm.put(ExportKeys.SDK_VERSION, _sdkVersion);
        return hm;
    }

    /**
     * Retourne l'identité sous forme de map de chaînes
     *
     * @return
     */
    public Map<String, String> exportStrings() {
        HashMap<String, String> hm = new HashMap<String, String>(6);
        hm.put(ExportKeys.PACKAGE_NAME, _packageName);
        hm.put(ExportKeys.VERSION_NAME, _versionName);
        // Unlike export, this needs a non-null version code, because toString on null throws
        // NullPointerException.
        hm.put(ExportKeys.VERSION_CODE, _versionCode.toString());
        hm.put(ExportKeys.UUID, _uuid);
        hm.put(ExportKeys.PLATFORM, _platform);
        hm.put(ExportKeys.SDK_VERSION, _sdkVersion.toString());
        return hm;
    }
}
