/*
 * Carries one public usrChatPk string, which stays null until it is assigned.
 */
package com.valmelia.messagepod_display_android.event;

public class SendMsgRequestEvent {
    public String usrChatPk;
}
