/*
 * A public-field record linking g_id, ro_id, r_id and mKey with a pos.
 */
package com.valmelia.messagepod_display_android.model.data.group;

import com.google.gson.annotations.SerializedName;

public class Relation {
    public long g_id;
    public long ro_id;
    public long r_id;
    public long mKey;
    public int pos;
    /**
     * Maps the JSON key default, which is a Java keyword.
     */
    @SerializedName("default") public int isDefault;
}
