/*
 * Holds memberKey, enterpriseId, orgVersion, address and a nested GroupMapInfo named org. The
 * class has no constructor or setters, so its own code never assigns these fields and they read 0
 * or null unless set from outside.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class GroupServerInfo {
    private long memberKey;
    private long enterpriseId;
    private int orgVersion;
    private String address;
    private GroupMapInfo org;


    public long getMemberKey() {
        return memberKey;
    }

    public long getEnterpriseId() {
        return enterpriseId;
    }

    public int getOrgVersion() {
        return orgVersion;
    }

    public String getAddress() {
        return address;
    }

    /**
     * This can return null, so check it before reading the lists inside.
     */
    public GroupMapInfo getOrg() {
        return org;
    }

    @Override
    public String toString() {
        return "GroupServerInfo{" +
                "memberKey=" + memberKey +
                ", enterpriseId=" + enterpriseId +
                ", orgVersion=" + orgVersion +
                ", address='" + address + '\'' +
                ", org=" + org +
                '}';
    }


}
