// Stand-in for the NIFCloud mobile backend SDK (com.nifcloud.mbaas.core.NCMBInstallation): a device
// registered for push, an object of the store class "installation". Saving needs no server.
package com.nifcloud.mbaas.core;

public class NCMBInstallation extends NCMBObject {
    static final String CLASS_NAME = "installation";

    public NCMBInstallation() {
        super(CLASS_NAME);
    }

    public static NCMBQuery<NCMBInstallation> getQuery() {
        return new NCMBQuery<>(CLASS_NAME);
    }

    public String getDeviceToken() {
        return getString("deviceToken");
    }

    public void saveInBackground() {
        saveInBackground(null);
    }
}
