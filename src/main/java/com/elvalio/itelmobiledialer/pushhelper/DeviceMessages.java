/*
 * Holds the text and launch target for one device-specific prompt: a dialog header, a message body
 * used as a format string, a button label, and the package and activity names of the screen to
 * open. ShowSingleDialog reads one of these from PushStaticData.mapDeviceMessages. It is a plain
 * mutable holder with no validation, and each field stays null until its setter is called.
 */
package com.elvalio.itelmobiledialer.pushhelper;

public class DeviceMessages {

    private String deviceHeader;

    /**
     * Paired with packageName to build the explicit ComponentName that ShowSingleDialog launches,
     * so both must name a real component.
     */
    private String actvityName;

    private String messagebody;

    private String appTypeName;

    private String packageName;

    public String getActvityName() {
        return actvityName;
    }

    public String getAppTypeName() {
        return appTypeName;
    }

    public String getDeviceHeader() {
        return deviceHeader;
    }

    public String getMessagebody() {
        return messagebody;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setActvityName(String actvityName) {
        this.actvityName = actvityName;
    }

    public void setAppTypeName(String appTypeName) {
        this.appTypeName = appTypeName;
    }

    public void setDeviceHeader(String deviceHeader) {
        this.deviceHeader = deviceHeader;
    }

    public void setMessagebody(String messagebody) {
        this.messagebody = messagebody;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }
}
