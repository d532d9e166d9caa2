/*
 * Gathers what one file transfer needs, such as server URL, room and chat ids, a type code, source
 * path, offset, total size and names, and carries it between Android components as a Parcelable.
 * Values are set either through setters or through the nested Builder, which fills one shared
 * instance field by field. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, and fileMsg is not part of that layout.
 */
package com.valmelia.messagepod_display_android.model.data.file;

import android.os.Parcel;
import android.os.Parcelable;

import com.valmelia.messagepod_display_android.model.data.chat.FileMsg;

public class FileBundle implements Parcelable {

    /**채팅용*/
    public static final int TYPE_CHAT = 1;
    /**메시지용*/
    public static final int TYPE_MESSAGE = 2;
    /**보안 채팅용*/
    public static final int TYPE_SECRET_CHAT = 3;
    /**
     * TYPE_SECRET_MESSAGE and TYPE_AD continue the codes above; type is a plain int, so nothing
     * limits it to these values.
     */
    public static final int TYPE_SECRET_MESSAGE = 4;
    public static final int TYPE_AD = 10;

    private String serverUrl;
    private long roomId;
    private long chatId;
    /**
     * Kept only in memory: writeToParcel skips it, so a bundle rebuilt from a Parcel has a null
     * fileMsg.
     */
    private FileMsg fileMsg;

    private int type;
    private String sourcePath;
    
    /**
     * startOffset and totalSize are stored and parceled as given; no check keeps the offset within
     * the total size.
     */
    private long startOffset;
    private long totalSize;
    private String saveName;
    private String originName;
    private String usrChatPk;
    
    /**
     * Leaves every field at its default: null references, 0 for ids, offsets and sizes, and type
     * 0, which matches none of the TYPE constants.
     */
    public FileBundle() {}

    /**
     * Reads ten values in the sequence writeToParcel wrote them; adding or reordering a field in
     * one method without the other shifts every later read.
     */
    protected FileBundle(Parcel in) {
        type = in.readInt();
        roomId = in.readLong();
        chatId = in.readLong();
        serverUrl = in.readString();
        sourcePath = in.readString();
        startOffset = in.readLong();
        totalSize = in.readLong();
        saveName = in.readString();
        originName = in.readString();
        usrChatPk = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeLong(roomId);
        dest.writeLong(chatId);
        dest.writeString(serverUrl);
        dest.writeString(sourcePath);
        dest.writeLong(startOffset);
        dest.writeLong(totalSize);
        dest.writeString(saveName);
        dest.writeString(originName);
        dest.writeString(usrChatPk);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The standard Creator delegates to the protected Parcel constructor, and newArray only
     * allocates an array of nulls.
     */
    public static final Creator<FileBundle> CREATOR = new Creator<FileBundle>() {
        @Override
        public FileBundle createFromParcel(Parcel in) {
            return new FileBundle(in);
        }

        @Override
        public FileBundle[] newArray(int size) {
            return new FileBundle[size];
        }
    };

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public long getRoomId() {
        return roomId;
    }

    public void setRoomId(long roomId) {
        this.roomId = roomId;
    }

    public long getChatId() {
        return chatId;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public FileMsg getFileMsg() {
        return fileMsg;
    }

    public void setFileMsg(FileMsg fileMsg) {
        this.fileMsg = fileMsg;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getStartOffset() {
        return startOffset;
    }

    public void setStartOffset(long startOffset) {
        this.startOffset = startOffset;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public String getSaveName() {
        return saveName;
    }

    public void setSaveName(String saveName) {
        this.saveName = saveName;
    }

    public String getOriginName() {
        return originName;
    }

    public void setOriginName(String originName) {
        this.originName = originName;
    }

    public String getUsrChatPk() {
        return usrChatPk;
    }

    public void setUsrChatPk(String usrChatPk) {
        this.usrChatPk = usrChatPk;
    }

    @Override
    public String toString() {
        // Unlike the Parcel form, this output includes fileMsg, using that object's own toString.
        return "FileBundle{" +
                "type=" + type +
                ", roomId=" + roomId +
                ", chatId=" + chatId +
                ", serverUrl='" + serverUrl + '\'' +
                ", fileMsg=" + fileMsg +
                ", sourcePath='" + sourcePath + '\'' +
                ", startOffset=" + startOffset +
                ", totalSize=" + totalSize +
                ", saveName='" + saveName + '\'' +
                ", originName='" + originName + '\'' +
                ", usrChatPk='" + usrChatPk + '\'' +
                '}';
    }

    /**
     * Each add method writes straight into the one FileBundle the Builder created and returns the
     * Builder for chaining; a second call for the same field overwrites the first.
     */
    public static class Builder{
        FileBundle bundle = new FileBundle();

        public Builder addServerUrl(String serverUrl) {
            bundle.serverUrl = serverUrl;
            return this;
        }

        public Builder addRoomId(long roomId){
            bundle.roomId = roomId;
            return this;
        }
        
        public Builder addChatId(long chatId){
            bundle.chatId = chatId;
            return this;
        }

        public Builder addFileMsg(FileMsg fileMsg){
            bundle.fileMsg = fileMsg;
            return this;
        }
        
        public Builder addSourcePath(String  sourcePath){
            bundle.sourcePath = sourcePath;
            return this;
        }

        public Builder addType(int type){
            bundle.type = type;
            return this;
        }

        public Builder addStartOffset(long offset){
            bundle.startOffset = offset;
            return this;
        }

        public Builder addTotalSize(long size){
            bundle.totalSize = size;
            return this;
        }

        public Builder addSaveName(String saveName){
            bundle.saveName = saveName;
            return this;
        }
        
        public Builder addOriginName(String originName){
            bundle.originName = originName;
            return this;
        }

        public Builder addUserChatPk(String usrChatPk){
            bundle.usrChatPk = usrChatPk;
            return this;
        }

        /**
         * Returns that same instance rather than a copy, so add calls made after build, or a
         * second build, change and return the bundle already handed out.
         */
        public FileBundle build(){
            return bundle;
        }
    }
}
