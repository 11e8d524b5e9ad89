package com.zendavel.tutkcontroller.util;

import com.zendavel.tutkcontroller.definevalue.CloudDeviceInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationInfo;
import com.zendavel.tutkcontroller.definevalue.organization.OrganizationUser;
import com.lanmetro.debugtools.DebugLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/** Parses the JSON items of the cloud device and organization lists. */
public class ParserHelper {

    /**
     * One entry of a device list: {"device_id", "device_name", "organization_id",
     * "info": {"device_type", "model_name", "firmware_version"}}.
     * @return the device, or null when the text is no JSON object or has no device id
     */
    public static CloudDeviceInfo cloudDeviceInfoParser(String json) {
        try {
            JSONObject deviceObj = new JSONObject(json);
            String deviceId = deviceObj.optString("device_id", "");
            if (deviceId.isEmpty()) {
                return null;
            }
            CloudDeviceInfo deviceInfo = new CloudDeviceInfo();
            deviceInfo.setDeviceId(deviceId);
            deviceInfo.setDeviceName(deviceObj.optString("device_name", ""));
            deviceInfo.setOrganizationId(deviceObj.optString("organization_id", ""));
            JSONObject info = deviceObj.optJSONObject("info");
            if (info != null) {
                deviceInfo.setDeviceType(info.optString("device_type", ""));
                deviceInfo.setModelName(info.optString("model_name", ""));
                deviceInfo.setFirmwareVersion(info.optString("firmware_version", ""));
            }
            return deviceInfo;
        } catch (Exception e) {
            DebugLog.log(e);
        }
        return null;
    }

    /**
     * One entry of the account's organization list: {"organization_id", "name", "role",
     * "users": [{"user_id", "action"}]}. The members are also put into userActionMap under the
     * organization id.
     */
    public static OrganizationInfo organizationResultParser(JSONObject organizationObj, HashMap<String, ArrayList<OrganizationUser>> userActionMap) {
        OrganizationInfo organizationInfo = new OrganizationInfo();
        if (organizationObj == null) {
            return organizationInfo;
        }
        organizationInfo.setId(organizationObj.optString("organization_id", ""));
        organizationInfo.setName(organizationObj.optString("name", ""));
        organizationInfo.setRole(organizationObj.optString("role", ""));
        ArrayList<OrganizationUser> users = new ArrayList<>();
        JSONArray userArray = organizationObj.optJSONArray("users");
        if (userArray != null) {
            for (int i = 0; i < userArray.length(); i++) {
                JSONObject userObj = userArray.optJSONObject(i);
                if (userObj != null) {
                    users.add(new OrganizationUser(userObj.optString("user_id", ""), userObj.optString("action", "")));
                }
            }
        }
        organizationInfo.setUserList(users);
        if (userActionMap != null && !organizationInfo.getId().isEmpty()) {
            userActionMap.put(organizationInfo.getId(), users);
        }
        return organizationInfo;
    }
}
