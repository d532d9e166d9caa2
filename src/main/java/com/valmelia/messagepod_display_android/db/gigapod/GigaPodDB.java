/*
 * Maps one GigaPod file from the server onto a row of giga_pod_table with three text columns. from
 * copies a GigapodFile into a new row object, and Room fills rows through the no-argument
 * constructor and the setters when it reads the table.
 */
package com.valmelia.messagepod_display_android.db.gigapod;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.valmelia.messagepod_display_android.model.data.gigapod.GigapodFile;

import java.util.Objects;

/**
 * Room entity for one GigaPod file picked for display, keyed by the server's item id.
 */
@Entity(tableName = "giga_pod_table")
public class GigaPodDB {

    @NonNull
    @PrimaryKey
    @ColumnInfo(name = "itemId")
    private String itemId;

    @ColumnInfo(name = "fileName")
    private String fileName;

    /**
     * Kept as the server's text, since the column is TEXT; getFileSizeLong parses it.
     */
    @ColumnInfo(name = "fileSize")
    private String fileSize;

    public GigaPodDB() { }

    /**
     * Copies id, name and size as they are, so the size stays text until getFileSizeLong parses
     * it.
     */
    public static GigaPodDB from(GigapodFile file) {
        GigaPodDB gigaPodDB = new GigaPodDB();
        gigaPodDB.setItemId(file.id);
        gigaPodDB.setFileName(file.name);
        gigaPodDB.setFileSize(file.size);
        return gigaPodDB;
    }

    @NonNull
    public String getItemId() {
        return itemId;
    }

    public void setItemId(@NonNull String itemId) {
        this.itemId = itemId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Parses the stored text as a decimal long, e.g. "2048" gives 2048; null or non-numeric text
     * throws NumberFormatException.
     */
    public long getFileSizeLong() {
        return Long.parseLong(fileSize);
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        // Two rows are equal only when item id, file name and file size all match, with
        // Objects.equals counting two nulls as equal.
        if (!(obj instanceof GigaPodDB)) {
            return false;
        }
        GigaPodDB data = (GigaPodDB) obj;
        return Objects.equals(data.itemId, this.itemId) && Objects.equals(data.fileName, this.fileName)
                && Objects.equals(data.fileSize, this.fileSize);
    }
}
