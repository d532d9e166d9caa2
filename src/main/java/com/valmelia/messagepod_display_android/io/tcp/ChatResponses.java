/*
 * Static converters that turn chat server JSON into model objects, mostly by handing the payload
 * to Gson with the target type. Each call builds a fresh Gson; room lists, talks, room info and
 * talk logs register DateDeserializer for Date fields, and all of these but the room list also
 * register StringDeserializer for String fields, while the rest use default mapping. roomList is
 * the one method that merges two arrays, and nickNameChange and usrStatus read named members by
 * hand. The class holds no state.
 */
package com.valmelia.messagepod_display_android.io.tcp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelia.messagepod_display_android.db.chat.ChatRoomDB;
import com.valmelia.messagepod_display_android.io.tcp.chat.decoder.DateDeserializer;
import com.valmelia.messagepod_display_android.io.tcp.chat.decoder.StringDeserializer;
import com.valmelia.messagepod_display_android.model.data.chat.ConnectedDevice;
import com.valmelia.messagepod_display_android.model.data.chat.Favorites;
import com.valmelia.messagepod_display_android.model.data.chat.GetMobileAlarm;
import com.valmelia.messagepod_display_android.model.data.chat.LongTalk;
import com.valmelia.messagepod_display_android.model.data.chat.MemberInfoDetail;
import com.valmelia.messagepod_display_android.model.data.chat.NewClubChat;
import com.valmelia.messagepod_display_android.model.data.chat.RefreshProfileImage;
import com.valmelia.messagepod_display_android.model.data.chat.RoomCreate;
import com.valmelia.messagepod_display_android.model.data.chat.RoomExist;
import com.valmelia.messagepod_display_android.model.data.chat.RoomInfo;
import com.valmelia.messagepod_display_android.model.data.chat.RoomLeave;
import com.valmelia.messagepod_display_android.model.data.chat.RoomNameChange;
import com.valmelia.messagepod_display_android.model.data.chat.RoomNoti;
import com.valmelia.messagepod_display_android.model.data.chat.Talk;
import com.valmelia.messagepod_display_android.model.data.chat.TalkLog;
import com.valmelia.messagepod_display_android.model.data.chat.TalkUpdateLastChat;
import com.valmelia.messagepod_display_android.model.data.chat.Unread;
import com.valmelia.messagepod_display_android.model.data.chat.UsrStatusMessage;
import com.valmelia.messagepod_display_android.model.data.group.Presence;
import com.valmelia.messagepod_display_android.model.data.group.StatusMessage;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ChatResponses {

    /**
     * 룸리스트 응답처리
     */
    public static List<ChatRoomDB> roomList(JsonObject object) {
        // Both lists and unreads must be present as arrays; JsonObject.get returns null for a
        // missing member, and getAsJsonArray then fails.
        JsonArray roomsObj = object.get("lists").getAsJsonArray();
        JsonArray unreadObj = object.get("unreads").getAsJsonArray();

        Gson gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateDeserializer()).create();
        List<ChatRoomDB> roomList = gson.fromJson(roomsObj.toString(), new TypeToken<List<ChatRoomDB>>(){}.getType());

        // Unread entries are read with default Gson mapping, without the date adapter used for
        // rooms.
        gson = new GsonBuilder().create();
        List<Unread> unreadList = gson.fromJson(unreadObj.toString(), new TypeToken<List<Unread>>(){}.getType());
        HashMap<Long, Integer> unreadMap = new HashMap<>();
        for (Unread unread: unreadList) {
            // If a room appears twice in unreads, the later entry's count wins.
            unreadMap.put(unread.getRoom(), unread.getUnread());
        }

        // Every room gets an explicit count: with unreads [{room 5, unread 3}], room 5 gets 3 and
        // room 9, having no entry, gets 0.
        for (ChatRoomDB room: roomList) {
            if (unreadMap.containsKey(room.getRoom())) {
                room.setUnread(unreadMap.get(room.getRoom()));
            } else {
                room.setUnread(0);
            }
        }

        return roomList;
    }

    /**
     * 대화창 동기화 응답처리
     */
    public static List<Long> eraserRoomSync(JsonObject object) {
        // Only the rooms member is read, as a list of longs; the rest of the payload is ignored.
        JsonArray roomsObj = object.get("rooms").getAsJsonArray();

        Gson gson = new Gson();
        return gson.fromJson(roomsObj, new TypeToken<List<Long>>(){}.getType());
    }

    public static RoomCreate createRoom(JsonObject object) {
        Gson gson = new Gson();
        return gson.fromJson(object, RoomCreate.class);
    }

    public static RoomExist roomExist(JsonObject object) {
        return new Gson().fromJson(object, RoomExist.class);
    }

    public static Talk talk(JsonObject object) {
        // Unlike createRoom or roomLeave, talk payloads go through DateDeserializer and
        // StringDeserializer, so Date and String fields are filled by those adapters rather than
        // Gson's defaults.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(String.class, new StringDeserializer())
                .create();
        return gson.fromJson(object.toString(), new TypeToken<Talk>(){}.getType());
    }

    public static RoomLeave roomLeave(JsonObject object) {
        return new Gson().fromJson(object, RoomLeave.class);
    }

    public static StatusMessage nickNameChange(JsonObject object) {
        // Both key and nickName must exist, since get returns null for a missing member and the
        // conversion then throws.
        long key = object.get("key").getAsLong();
        String nickName = object.get("nickName").getAsString();

        return new StatusMessage(key, nickName);
    }

    public static Presence usrStatus(JsonObject object) {
        // The JSON member enterId fills the first Presence argument and memberKey the second; the
        // payload names differ from the local names pgCode and senderKey.
        long pgCode = object.get("enterId").getAsLong();
        long senderKey = object.get("memberKey").getAsLong();
        int status = object.get("status").getAsInt();

        return new Presence(pgCode, senderKey, status);
    }

    public static MemberInfoDetail getMemberInfoDetail(JsonObject object) {
        return new Gson().fromJson(object, new TypeToken<MemberInfoDetail>(){}.getType());
    }

    public static RoomInfo roomInfo(JsonObject object) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(String.class, new StringDeserializer())
                .create();
        // Uses the same adapter pair as talk, so room info Date and String fields get the custom
        // treatment.
        return gson.fromJson(object, new TypeToken<RoomInfo>(){}.getType());
    }

    public static TalkLog talkLog(JsonObject object) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Date.class, new DateDeserializer())
                .registerTypeAdapter(String.class, new StringDeserializer())
                .create();
        return gson.fromJson(object, new TypeToken<TalkLog>(){}.getType());
    }

    public static TalkUpdateLastChat talkUpdateLastChat(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, new TypeToken<TalkUpdateLastChat>(){}.getType());
    }

    public static LongTalk longTalk(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, new TypeToken<LongTalk>(){}.getType());
    }

    public static Favorites favorites(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, Favorites.class);
    }

    /**
     * Takes a JsonArray rather than an object and yields one ConnectedDevice per element; an empty
     * array gives an empty list.
     */
    public static List<ConnectedDevice> connectedDivices(JsonArray array) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(array, new TypeToken<List<ConnectedDevice>>(){}.getType());
    }

    public static RefreshProfileImage refreshProfileImage(JsonObject jsonObject) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonObject, RefreshProfileImage.class);
    }

    public static GetMobileAlarm getMobileAlarm(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, GetMobileAlarm.class);
    }

    public static RoomNoti roomNoti(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, RoomNoti.class);
    }

    public static RoomNameChange roomNameChange(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, RoomNameChange.class);
    }

    /**
     * Like connectedDivices, reads a top-level array into a list, here of NewClubChat.
     */
    public static List<NewClubChat> newClubChat(JsonArray jsonArray) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(jsonArray, new TypeToken<List<NewClubChat>>(){}.getType());
    }

    /**
     * Maps to UsrStatusMessage, a different type from the StatusMessage that nickNameChange
     * builds.
     */
    public static UsrStatusMessage statusMessage(JsonObject object) {
        Gson gson = new GsonBuilder().create();
        return gson.fromJson(object, UsrStatusMessage.class);
    }
}
