/*
 * Holds a printer's name and MAC address. parse rebuilds an item from the "name(mac)" text that
 * the printer screen stores in preferences.
 */
package com.valmelia.messagepod_display_android.ui.nemonic;

import java.util.Set;

public class PrinterListItem {

    public static final String ITEM_FORMAT = "%s(%s)";

    private static final String PATTERN_MAC_ADDR = "/\\(.*\\)/g";

    private String mName, mMacAddr;

    public PrinterListItem(String name, String macAddr) {
        mName = name;
        mMacAddr = macAddr;
    }
    
    public PrinterListItem(Set<String> encodedItems) {
        for (String item : encodedItems) {
            item.split(PATTERN_MAC_ADDR);
        }
    }
    
    /**
     * Name is the text before the first "(" and MAC the text between it and the first ")", e.g.
     * "Pod(11:22)" gives "Pod" and "11:22". Text with no "(" or ")" throws
     * StringIndexOutOfBoundsException. A name that itself contains "(" is cut at that point.
     */
    public static PrinterListItem parse(String encodedItem) {
        String name = encodedItem.substring(0, encodedItem.indexOf("("));
        String macAddr = encodedItem.substring(encodedItem.indexOf("(") + 1, encodedItem.indexOf(")"));
        return new PrinterListItem(name, macAddr);
    }
    
    public String getName() {
        return mName;
    }

    public String getMacAddr() {
        return mMacAddr;
    }

    @Override
    public String toString() {
        return "PrinterListItem{" +
                "mName='" + mName + '\'' +
                ", mMacAddr='" + mMacAddr + '\'' +
                '}';
    }
}
