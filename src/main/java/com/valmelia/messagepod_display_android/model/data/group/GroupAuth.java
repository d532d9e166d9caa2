/*
 * A reply shape with public, mutable fields and only the implicit no-arg constructor, so all
 * values come from outside the class.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class GroupAuth {
    public boolean result;
    public int code;
    public Data data;

    /**
     * The nested Data block carries memberKey, enterpriseId, orgVersion and an address string, and
     * is readable only through GroupAuth.data.
     */
    public static class Data {
        public long memberKey;
        public long enterpriseId;
        public int orgVersion;

        public String address;

        @Override
        public String toString() {
            return "Data{" +
                    "memberKey=" + memberKey +
                    ", enterpriseId=" + enterpriseId +
                    ", orgVersion=" + orgVersion +
                    ", address='" + address + '\'' +
                    '}';
        }
    }

    @Override
    public String toString() {
        // If data was never filled in it stays null, and string concatenation then prints
        // data=null instead of throwing.
        return "GroupAuth{" +
                "result=" + result +
                ", code=" + code +
                ", data=" + data +
                '}';
    }
}
