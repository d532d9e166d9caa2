/*
 * Holds one server-info reply: a result flag plus a Data block with the host strings for the web,
 * group, chat, file and image servers, transfer and period numbers, a crypt type, and nested
 * server and client version records. Every class is plain public fields with a toString. The
 * toString methods chain, so printing a ServerInfo prints every nested value, and a missing block
 * prints as null.
 */
package com.valmelia.messagepod_display_android.model.data;

public class ServerInfo {

    /**
     * Success flag of the reply; data is read separately, so it may be null when the flag is
     * false.
     */
    public boolean result;
    public Data data;

    public static class Data {
        public String webServer;
        public String groupServer;
        public String chatServer;
        public String fileServer;
        public int transferLimit;
        public int filePeriod;

        public String imageServer;
        public int chatPeriod;
        public String cryptType;

        public ServerVersions serverVersions;
        public ClientVersions clientVersions;

        /**
         * Version strings of the node, chat and file servers.
         */
        public static class ServerVersions {
            public String nodeVersion;
            public String chatVersion;
            public String fileVersion;

            @Override
            public String toString() {
                return "ServerVersions{"
                        + "nodeVersion='" + nodeVersion + '\''
                        + ", chatVersion='" + chatVersion + '\''
                        + ", fileVersion='" + fileVersion + '\''
                        + '}';
            }
        }

        /**
         * Client version info: a minimum version, the current version and a url string.
         */
        public static class ClientVersions {
            public String minVersion;
            public String version;
            public String url;

            @Override
            public String toString() {
                return "ClientVersions{"
                        + "minVersion='" + minVersion + '\''
                        + ", version='" + version + '\''
                        + ", url='" + url + '\''
                        + '}';
            }

        }


        @Override
        public String toString() {
            // Uses string concatenation, which calls the nested toString methods and prints null
            // for an unset block; imageServer is the only string printed without quotes.
            return "Data{"
                    + "webServer='" + webServer + '\''
                    + ", groupServer='" + groupServer + '\''
                    + ", chatServer='" + chatServer + '\''
                    + ", fileServer='" + fileServer + '\''
                    + ", transferLimit=" + transferLimit
                    + ", filePeriod=" + filePeriod
                    + ", imageServer=" + imageServer
                    + ", chatPeriod=" + chatPeriod
                    + ", cryptType='" + cryptType + '\''
                    + ", serverVersions=" + serverVersions
                    + ", clientVersions=" + clientVersions
                    + '}';
        }
    }


    @Override
    public String toString() {
        return "ServerInfo{"
                + "result=" + result
                + ", data=" + data
                + '}';
    }
}
