/*
 * A group record made of two long ids, a name, and two ints, dep and pos. The constructor sets
 * every field and nothing changes them afterwards.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class Group {
    private long id;
    private long id_p;
    private String name;
    private int dep;
    private int pos;

    public Group(long id, long id_p, String name, int dep, int pos) {
        this.id = id;
        this.id_p = id_p;
        this.name = name;
        this.dep = dep;
        this.pos = pos;
    }

    /**
     * The getters do not match the field names: id is read by getGroupId, id_p by getPGroupId and
     * name by getGroupName, so search for these names rather than the fields.
     */
    public long getGroupId() {
        return id;
    }

    public long getPGroupId() {
        return id_p;
    }

    public String getGroupName() {
        return name;
    }

    public int getDep() {
        return dep;
    }

    public int getPos() {
        return pos;
    }

    @Override
    public String toString() {
        return "Group{" +
                "id=" + id +
                ", id_p=" + id_p +
                ", name='" + name + '\'' +
                ", dep=" + dep +
                ", pos=" + pos +
                '}';
    }
}
