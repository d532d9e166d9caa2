/*
 * Collects the login values for the chat server: server url, enterprise code, member id, password,
 * device type and name, address, ip and version. Auth has only getters; values are set through its
 * Builder, whose setters return void and so cannot be chained. build() returns the Builder's
 * single Auth instance, not a copy, so setter calls made after build() still change the returned
 * object.
 */
package com.valmelia.messagepod_display_android.model.data.chat;

public class Auth {
    private String mChatServerUrl;

    private String enterpriseCode;
    private String memberId;
    private String password;
    private String deviceType;
    private String deviceName;
    private String address;
    private String ip;
    private String version;

    public String getmChatServerUrl() {
        return mChatServerUrl;
    }

    public String getEnterpriseCode() {
        return enterpriseCode;
    }

    public String getMemberId() {
        return memberId;
    }

    public String getPassword() {
        return password;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getAddress() {
        return address;
    }

    public String getIp() {
        return ip;
    }

    public String getVersion() {
        return version;
    }

    public static class Builder {
        /**
         * The one instance that every setter writes to and that build() hands out.
         */
        Auth mAuth;

        public Builder() {
            mAuth = new Auth();
        }

        public void setmChatServerUrl(String mChatServerUrl) {
            mAuth.mChatServerUrl = mChatServerUrl;
        }

        public void setEnterpriseCode(String enterpriseCode) {
            mAuth.enterpriseCode = enterpriseCode;
        }

        public void setMemberId(String memberId) {
            mAuth.memberId = memberId;
        }

        public void setPassword(String password) {
            mAuth.password = password;
        }

        public void setDeviceType(String deviceType) {
            mAuth.deviceType = deviceType;
        }

        public void setDeviceName(String deviceName) {
            mAuth.deviceName = deviceName;
        }

        public void setAddress(String address) {
            mAuth.address = address;
        }

        public void setIp(String ip) {
            mAuth.ip = ip;
        }

        public void setVersion(String version) {
            mAuth.version = version;
        }

        /**
         * Returns the same Auth on every call; fields never set stay null.
         */
        public Auth build() {
            return mAuth;
        }

    }

    @Override
    public String toString() {
        // Lists every field, the password value included.
        return "Auth{" +
                "mChatServerUrl='" + mChatServerUrl + '\'' +
                ", enterpriseCode='" + enterpriseCode + '\'' +
                ", memberId='" + memberId + '\'' +
                ", password='" + password + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", address='" + address + '\'' +
                ", ip='" + ip + '\'' +
                ", version='" + version + '\'' +
                '}';
    }
}
