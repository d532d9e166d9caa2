/*
 * Decodes the body of each file server response type from a Netty buffer. Each constant names the
 * model class it produces, and get branches on that class. Fields are read by absolute index from
 * offset 16 onward, so the buffer's reader index is neither used nor moved. Strings are
 * NUL-terminated and are found by byteToString, which also reports where the next string can
 * begin.
 */
package com.valmelia.messagepod_display_android.io.tcp.file;

import com.valmelia.messagepod_display_android.model.data.file.FAuthResult;
import com.valmelia.messagepod_display_android.model.data.file.FileDownloadBegin;
import com.valmelia.messagepod_display_android.model.data.file.FileDownloading;
import com.valmelia.messagepod_display_android.model.data.file.FileExistUploadFileInfo;
import com.valmelia.messagepod_display_android.model.data.file.FileSessionCreate;
import com.valmelia.messagepod_display_android.model.data.file.FileUploading;

import io.netty.buffer.ByteBuf;

public enum FileResponses {
    FILE_AUTH(FAuthResult.class),
    FILE_SESSION_CREATE(FileSessionCreate.class),
    EXIST_UPLOADFILE_INFO(FileExistUploadFileInfo.class),
    FILE_UPLOADING(FileUploading.class),
    FILE_DOWNLOAD_BEGIN(FileDownloadBegin.class),
    FILE_DOWNLOADING(FileDownloading.class)
    ;

    Class<?> type;
    /**
     * Absolute offset of the first body field. The bytes before it are not read here.
     */
    final int START_INDEX = 16;

    FileResponses(Class<?> type) {
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ByteBuf buf) {
        if(this.type == FAuthResult.class){
            // The result code is a 4-byte int at 16, so the token string starts right after it, at
            // 20.
            int resultCode = buf.getInt(START_INDEX);
            StringChunk serviceTokenChunk = byteToString(buf, 20);
            String serviceToken = serviceTokenChunk.str;
            return (T) new FAuthResult(resultCode, serviceToken);
        } else if(this.type == FileSessionCreate.class){
            int fileSessionId = buf.getInt(START_INDEX);
            return (T) new FileSessionCreate(fileSessionId);
        } else if(this.type == FileExistUploadFileInfo.class){
            int existUploadFileIndex = buf.getInt(START_INDEX);
            // Layout: an int at 16, a long at 20 and a long at 28.
            long existUploadFileSeek = buf.getLong(START_INDEX + 4);
            long existUploadFileSize = buf.getLong(START_INDEX + 12);
            return (T) new FileExistUploadFileInfo(existUploadFileIndex, existUploadFileSeek, existUploadFileSize);
        } else if(this.type == FileUploading.class){
            int uploadingStatus = buf.getInt(START_INDEX);
            long uploadingSeek = buf.getLong(START_INDEX + 4);
            return (T) new FileUploading(uploadingStatus, uploadingSeek);
        } else if(this.type == FileDownloadBegin.class){
            int downloadBeginStatus = buf.getInt(START_INDEX);
            long downloadBeginSize = buf.getLong(START_INDEX + 4);
            // The int at 16 and the long at 20 end at 28, where the token string starts. The next
            // string starts one byte past the token's terminating zero.
            StringChunk serviceTokenChunk = byteToString(buf, 28);
            String serviceToken = serviceTokenChunk.str;
            StringChunk cerChunk = byteToString(buf, serviceTokenChunk.lastIndex + 1);
            String cer = cerChunk.str;
            return (T) new FileDownloadBegin(downloadBeginStatus, downloadBeginSize, serviceToken, cer);
        } else if(this.type == FileDownloading.class) {
            // Layout: a status int at 16, a data length int at 20, and data bytes from 24.
            // Example: a writerIndex of 124 leaves 100 bytes, so a length of 100 is read and a
            // length of 101 throws.
            int downloadingLength = buf.getInt(START_INDEX + 4);
            int availableLength = buf.writerIndex() - (START_INDEX + 8);
            if (downloadingLength < 0 || downloadingLength > availableLength) {
                throw new IndexOutOfBoundsException(String.format(
                        "downloadingLength: %d (expected: 0-%d)", downloadingLength, Math.max(availableLength, 0)));
            }
            byte[] binaryData = new byte[downloadingLength];
            buf.getBytes(START_INDEX + 8, binaryData);

            return (T) new FileDownloading(buf.getInt(START_INDEX), downloadingLength, binaryData);
        }
        return null;
    }
    /**
     * Scans forward from offset to the first zero byte. Example: non-zero bytes at 20, 21 and 22
     * with a zero at 23 give a 3-byte string and lastIndex 23. A zero right at offset gives an
     * empty string. Bytes are decoded with the platform default charset.
     */
    private static StringChunk byteToString(ByteBuf byteBuf, int offset) {
        // endIndex ends up at the NUL terminator
        int endIndex = offset - 1;
        for (int i = offset; byteBuf.getByte(i) != 0x0; i++) {
            endIndex = i;
        }
        endIndex++;
        byte[] strBytes = new byte[endIndex - offset];
        byteBuf.getBytes(offset, strBytes);
        return new StringChunk(endIndex, new String(strBytes));
    }

    private static class StringChunk {
        int lastIndex;
        String str;

        StringChunk(int lastIndex, String str) {
            this.lastIndex = lastIndex;
            this.str = str;
        }
    }
}
