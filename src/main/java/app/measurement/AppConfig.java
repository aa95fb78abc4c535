/*
 * Holds the starting settings for a measurement instance: an application context and an optional
 * session id. When a remote config object is given, it also holds the app name, version, app id,
 * install time, instance id and collection flags copied out of that object.
 */
package app.measurement;

import android.content.Context;
import android.os.BaseBundle;

public final class AppConfig {
    public final Context context;
    public final Long sessionId;
    public String appName;
    public String appVersion;
    public String gmpAppId;
    /**
     * Stays null unless the remote config carries a bundle; a bundle without the key gives true.
     */
    public Boolean dataCollectionEnabled;
    public long installTime;
    public String instanceId;
    public com.google.android.gms.internal.measurement.p0_2 remoteConfig;
    /**
     * Stays true unless a non-null remote config supplies its own value.
     */
    public boolean measurementEnabled = true;

    public AppConfig(
        Context context, com.google.android.gms.internal.measurement.p0_2 remoteConfig, Long sessionId) {
        util.Checks.checkNotNull(context);
        // The application context is stored, not the context passed in, and both are null-checked.
        Context applicationContext = context.getApplicationContext();
        util.Checks.checkNotNull(applicationContext);
        this.context = applicationContext;
        this.sessionId = sessionId;
        // Without a remote config, every copied field keeps its Java default, apart from
        // measurementEnabled.
        if (remoteConfig != null) {
            this.remoteConfig = remoteConfig;
            this.appName = remoteConfig.q;
            this.appVersion = remoteConfig.p;
            this.gmpAppId = remoteConfig.o;
            this.measurementEnabled = remoteConfig.n;
            this.installTime = remoteConfig.m;
            this.instanceId = remoteConfig.s;
            BaseBundle bundle = remoteConfig.r;
            if (bundle != null) {
                this.dataCollectionEnabled = bundle.getBoolean(
                    "dataCollectionDefaultEnabled", true);
            }
        }
    }
}
