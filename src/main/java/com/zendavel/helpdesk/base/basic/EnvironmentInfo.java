package com.zendavel.helpdesk.base.basic;

/** The environment a case is filed from: region, language, product model, app, phone and NAS. */
public class EnvironmentInfo {
    public String region;
    public String language;
    public String model;
    public String appVersion;
    public String deviceInfo;
    public String osVersion;
    public String firmwareVersion;
    public String nasModel;
    public String email;

    @Override
    public String toString() {
        return "EnvironmentInfo{region=" + region + ", language=" + language + ", model=" + model
                + ", appVersion=" + appVersion + ", deviceInfo=" + deviceInfo + ", osVersion=" + osVersion
                + ", firmwareVersion=" + firmwareVersion + ", nasModel=" + nasModel + ", email=" + email + "}";
    }
}
