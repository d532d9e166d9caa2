package com.valmelia.messagepod_display_android.io.tcp.chat;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.io.tcp.chat.packet.ChatPacket;
import com.valmelia.messagepod_display_android.model.data.chat.Invitee;
import com.valmelia.messagepod_display_android.model.data.chat.ReqTalk;
import com.valmelia.messagepod_display_android.model.data.group.Member;

import java.util.List;

/**
 * Builds one JSON request per method and hands it to the shared ChatDClient together with a
 * ChatPacket protocol code. The ChatRequest that comes back is run by the caller.
 */
public class ChatDService {

    private static ChatDService INSTANCE;
    private ChatDClient mClient;

    public ChatDService() {
        mClient = new ChatDClient();
    }


    /**
     * Creates the shared instance on first call. The constructor is public, so separate instances
     * can still exist, each with its own client.
     */
    public static ChatDService getInstance(){
        if(INSTANCE == null){
            INSTANCE = new ChatDService();
        }

        return INSTANCE;
    }



    /**
     *
     * ChatD에 접속
     *
     * @param addrStr  ChatD 주소 (포트 미지정시 30030)
     * @return ChatD 접속 여부
     */
    public boolean connectToChatServer(String addrStr ){

        String[] splittedStr = addrStr.replace("https://","").replace("http://","").split(":");
        String IP = splittedStr[0];
        // The part after the colon must be digits only. A trailing path such as "host:4000/x"
        // makes Integer.valueOf throw NumberFormatException.
        int port = splittedStr.length > 1 ? Integer.valueOf(splittedStr[1]) : Defs.PORT_CHAT_SERVER;

        return mClient.connect(IP, port);
    }

    /**
     *  ChatD 접속 해제
     */
    public void disconnect(){
        if(mClient != null){
            mClient.disconnect(false);
        }
    }

    /**
     *  ChatD 접속 여부
     * @return  true : 접속, false : 미접속
     */
    public boolean isConnected(){
        if(mClient != null){
            return mClient.isConnected();
        }else{
            return false;
        }
    }

    /**
     *  ChatD 클라이언트
     * @return ChatD Client Class
     */
    public ChatDClient getClient(){
        return mClient;
    }


    /**
     * 채팅 리스트 요청 (논블로킹)
     *
     * @param clubKey    동아리 기본키
     * @param lastTime    마지막 chatId(참석 이후로 한번도 접속 하지 않앗다면 unixTimeStamp 1970/1/1 or join용 가입 시간)
     * @param limit       가져오는 리스트 갯수 (0 이하이면 보내지 않음)
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqRoomList(long clubKey, long lastTime, int limit) {
        JsonObject jo = new JsonObject();
        jo.addProperty("clubKey", clubKey);
        // The lastTime argument is sent under the key "lastKey".
        jo.addProperty("lastKey", lastTime);
        // A limit of zero or below leaves the field out instead of sending it.
        if (limit > 0) {
            jo.addProperty("limit", limit);
        }

        return mClient.request(ChatPacket._NET_ROOMLIST, jo);
    }

    /**
     *  채팅방 개별 정보요청
     * @param clubKey 동아리 기본키
     * @param roomKey 채팅방 기본키
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqRoomListIndividual(long clubKey, long roomKey) {
        JsonObject jo = new JsonObject();
        jo.addProperty("clubKey", clubKey);
        jo.addProperty("room", roomKey);

        return mClient.request(ChatPacket._NET_ROOMLIST_INDIVIDUAL, jo);
    }


    /**
     * 새로나간 방들을 제외시키는 명령어
     *
     * @param clubKey    동아리 기본키
     * @param rooms       제거시켜야할 방 리스트
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqEraserRoomSync(long clubKey, List<Long> rooms) {
        JsonObject jo = new JsonObject();
        jo.addProperty("clubKey", clubKey);
        // An empty list is sent as an empty JSON array.
        jo.add("rooms", new Gson().toJsonTree(rooms));

        return mClient.request(ChatPacket._NET_ERASER_ROOM_SYNC, jo);
    }

    /**
     * 멤버 정보 가져오기
     */
    public ChatRequest reqGetMemberInfo(long memberKey) {
        JsonObject jo = new JsonObject();
        jo.addProperty("memberKey", memberKey);

        return mClient.request(ChatPacket._NET_GET_MEMBERINFO, jo);
    }

    public ChatRequest reqRoomInfo(long roomKey) {
        JsonObject jo = new JsonObject();
        jo.addProperty("room", roomKey);

        return mClient.request(ChatPacket._NET_ROOMINFO, jo);
    }

    /**
     * 히스토리 요청 (논 블로킹)
     *
     * @param roomKey 방 키값
     * @param baseNum 기준이 되는 넘버(패킷 요청 할때 해당 넘버 부터 포함해서 이후 Limit 만큼 가져온다)
     * @param limit   최대치
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqTalkLog(long roomKey, long baseNum, int limit, boolean lowerpart) {
        JsonObject jo = new JsonObject();
        JsonObject joOption = new JsonObject();
        joOption.addProperty("chatId", baseNum);
        joOption.addProperty("lowerpart", lowerpart);
        // Same limit rule as reqRoomList. chatId and lowerpart are always sent.
        if (limit > 0) {
            joOption.addProperty("limit", limit);
        }

        jo.addProperty("room", roomKey);
        jo.add("option", joOption);

        return mClient.request(ChatPacket._NET_TALKLOG, jo);
    }

    /**
     * chatkey update
     * @param roomKey 방 키값
     * @param lastChatKey 마지막 채팅키
     * @param remain 이전값 ( 읽지 않은 첫 메시지 key 값 )
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqTalkUpdateLastChat(long roomKey, long lastChatKey, int remain) {
        JsonObject jo = new JsonObject();
        jo.addProperty("room", roomKey);
        jo.addProperty("chatKey", lastChatKey);
        jo.addProperty("remain", remain);

        return mClient.request(ChatPacket._NET_TALK_UPDATE_LAST_CHAT, jo);
    }

    /**
     * 메세지 전송 (논블로킹)
     *
     * @param talkMessage 채팅 객체
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqTalk(ReqTalk talkMessage) {
        JsonObject jo = new JsonObject();
        jo.addProperty("msg", talkMessage.getMsg());
        jo.addProperty("room", talkMessage.getRoom());
        jo.addProperty("usrChatPK", talkMessage.getUsrChatPK());
        jo.addProperty("type", talkMessage.getType());

        // A null body leaves the "body" key out entirely. msg, room, usrChatPK and type are always
        // sent.
        if (talkMessage.getBody() != null) {
            jo.addProperty("body", talkMessage.getBody());
        }

        return mClient.request(ChatPacket._NET_TALK, jo);
    }

    /**
     * 롱챗 메세지 본문 요청
     *
     * @param roomKey 방 키값
     * @param chatKey key값
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqLongTalk(long roomKey, long chatKey) {
        JsonObject jo = new JsonObject();
        jo.addProperty("room", roomKey);
        jo.addProperty("chatId", chatKey);

        return mClient.request(ChatPacket._NET_LONGCHAT_BODY, jo);
    }


    /**
     * 최초 채팅방 생성 (논블로킹)
     *
     * @param inviteeList 초대된 사람 리스트
     * @param roomType    채팅방 타입
     * @param roomName    채팅방 이름 (null이면 보내지 않음)
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqCreateRoom(List<Invitee> inviteeList, int roomType, String roomName) {
        JsonArray jsonArray = new JsonArray();
        // Each invitee becomes {key, name, enterId}. An empty list still sends an empty "members"
        // array.
        for (Invitee invitee : inviteeList) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", invitee.key);
            jsonObject.addProperty("name", invitee.name);
            jsonObject.addProperty("enterId", invitee.enterId);

            jsonArray.add(jsonObject);
        }

        JsonObject jo = new JsonObject();
        jo.add("members", jsonArray);

        jo.addProperty("type", roomType);

        // A null roomName leaves "usrRoomName" out.
        if (roomName != null) {
            jo.addProperty("usrRoomName", roomName);
        }

        return mClient.request(ChatPacket._NET_CREATE_ROOM, jo);
    }

    /**
     * 해당 인원으로 방 생성 가능 여부
     *
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqRoomExist(List<Long> members, int type){
        JsonObject jo = new JsonObject();
        jo.add("members", new Gson().toJsonTree(members));
        jo.addProperty("type", type);

        return mClient.request(ChatPacket._NET_ROOM_EXIST, jo);
    }

    /**
     * 초대하기
     *
     * @param type        채팅 타입
     * @return ChatRequest 요청 객체
     */
    public ChatRequest  reqInvite(long clubKey, List<Member> members, int type ){
        JsonArray jsonArray = new JsonArray();
        // Invite entries carry only key and name. Unlike reqCreateRoom, they have no enterId.
        for(Member m : members){
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("key", m.mKey );
            jsonObject.addProperty("name", m.name );
            jsonArray.add(jsonObject);
        }

        JsonObject jo = new JsonObject();
        jo.addProperty("clubKey", clubKey);
        jo.add("inviteMember", jsonArray );
        jo.addProperty("type", type );

        return mClient.request(ChatPacket._NET_ROOMINVITE, jo);
    }

    /**
     * 채팅방 나가기
     * @param roomKey : 방키값
     */
    public ChatRequest reqLeaveRoom(long roomKey){
        JsonObject jo = new JsonObject();
        jo.addProperty("room", roomKey);

        return mClient.request(ChatPacket._NET_ROOMLEAVE, jo);
    }

    /**
     * 즐겨찾기 등록/삭제
     *
     * @param isRegister (1 : 즐겨찾기 등록 , 2 : 즐겨찾기 해제)
     * @param members (즐겨찾기한 고객 멤버 key 리스트)
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqFavorite(long clubKey, int isRegister, List<Long> members){
        JsonObject jo = new JsonObject();
        jo.addProperty("clubKey", clubKey);
        jo.addProperty("reg", isRegister);
        // The explicit TypeToken fixes the element type as Long for Gson.
        jo.add("members", new Gson().toJsonTree(members, new TypeToken<List<Long>>(){}.getType() ));
        return mClient.request(ChatPacket._NET_FAVORITES, jo);
    }

    /**
     * 연결된 단말기를 리턴
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqConnectedDeviceList() {
        // Passes null instead of a JsonObject, because this request takes no parameters.
        return mClient.request(ChatPacket._NET_CONNECTION_DEVICE, null);
    }

    /**
     * 프로필 사진 갱신
     *
     * @return ChatRequest 요청 객체
     */
    public ChatRequest reqRefreshProfileImage(int isRegister, List<Long> members){
        // Uses the same protocol code and the same "reg"/"members" fields as reqFavorite, but
        // without clubKey.
        JsonObject jo = new JsonObject();
        jo.addProperty("reg", isRegister );
        jo.add("members", new Gson().toJsonTree(members, new TypeToken<List<Long>>(){}.getType() ));

        return  mClient.request(ChatPacket._NET_FAVORITES, jo );
    }


    /**
     * 채팅방 알람 수신 여부
     *
     * @param roomKey 방키
     * @param status  1 :수신 , 2: 미수신
     */
    public ChatRequest reqRoomNotiState(long roomKey, int status){
        JsonObject jo = new JsonObject();
        jo.addProperty("room", roomKey);
        jo.addProperty("status", status);

        return mClient.request(ChatPacket._NET_ROOM_NOTI, jo);
    }


    /**
     * 유저 채팅방이름 정보 변경
     * @param roomKey 방키
     * @param roomName 방이름
     */
    public ChatRequest reqUsrRoomNameChange(long roomKey, String roomName){
        JsonObject jo = new JsonObject();
        jo.addProperty("room", roomKey);
        jo.addProperty("name", roomName);

        return mClient.request(ChatPacket._NET_USR_ROOMNAME_CHANGE, jo);
    }

    /**
     * 모바일 토큰 ID
     * 알림설정 리턴
     */
    public ChatRequest reqGetMobileAlarmSetting(){
        JsonObject jo = new JsonObject();
         // mobileType is 2 in all three mobile token and alarm requests, so change them together.
         jo.addProperty("mobileType", 2);
        return  mClient.request(ChatPacket._NET_GET_MOBILE_ALARM, jo);
    }

    /**
     * 모바일 토큰 ID
     * 알림 설정을 ON, OFF 설정 (이전 상태 정보도 넘긴다)
     */
    public ChatRequest reqSetMobileAlarmSetting(int status, int prev){
        JsonObject jo = new JsonObject();

        jo.addProperty("status", status);
        jo.addProperty("mobileType", 2);
        jo.addProperty("prev", prev);

        return  mClient.request(ChatPacket._NET_SET_MOBILE_ALARM, jo);
    }

    /**
     * 모바일 토큰 ID
     * 푸시할때 토큰ID 등록 요청
     * @param tokenId 토큰 ID (FCM,APNS)
     */
    public ChatRequest reqRegisterMobileToken(String tokenId){
        JsonObject jo = new JsonObject();
        jo.addProperty("mobileType", 2);
        jo.addProperty("tokenID", tokenId);

        return  mClient.request(ChatPacket._NET_MOBILE_TOKEN_REG, jo);
    }

    /**
     * 비밀번호 변경 요청
     */
    public ChatRequest reqChangePassword(String newPassword){
        JsonObject jo = new JsonObject();
        jo.addProperty("password", newPassword);

        return mClient.request(ChatPacket._NET_USR_PASSWD_CHANGE, jo);
    }
}
