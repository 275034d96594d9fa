/*
 * Holds the start-up settings as plain mutable fields with unchecked getters and setters, so the
 * only logic is in the defaults. A new instance has no device name, developer mode on,
 * multi-process mode off and explicit enabling not required. Third-party event exporting and
 * importing are both on.
 */
package com.apptimize;

// Start-up options given to Apptimize.setup.
public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE, DEBUG, INFO, WARNING, ERROR
    }

    /**
     * Null until setDeviceName is called; the setter stores null or any string unchanged.
     */
    private String deviceName;
    private boolean developerModeDisabled;
    private boolean multiprocessModeEnabled;
    private boolean explicitEnablingRequired;
    /**
     * Both third-party flags start true, so they must be cleared explicitly to turn exporting or
     * importing off.
     */
    private boolean thirdPartyEventExportingEnabled = true;
    private boolean thirdPartyEventImportingEnabled = true;

    // Name shown for this device on the dashboard; null = model and install id.
    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public boolean isDeveloperModeDisabled() {
        return developerModeDisabled;
    }

    public void setDeveloperModeDisabled(boolean disabled) {
        this.developerModeDisabled = disabled;
    }

    public boolean isMultiprocessModeEnabled() {
        return multiprocessModeEnabled;
    }

    public void setMultiprocessModeEnabled(boolean enabled) {
        this.multiprocessModeEnabled = enabled;
    }

    public boolean isExplicitEnablingRequired() {
        return explicitEnablingRequired;
    }

    public void setExplicitEnablingRequired(boolean required) {
        this.explicitEnablingRequired = required;
    }

    public boolean isThirdPartyEventExportingEnabled() {
        return thirdPartyEventExportingEnabled;
    }

    public void setThirdPartyEventExportingEnabled(boolean enabled) {
        this.thirdPartyEventExportingEnabled = enabled;
    }

    public boolean isThirdPartyEventImportingEnabled() {
        return thirdPartyEventImportingEnabled;
    }

    public void setThirdPartyEventImportingEnabled(boolean enabled) {
        this.thirdPartyEventImportingEnabled = enabled;
    }
}
