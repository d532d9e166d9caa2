/*
 * A rank entry with an id, a name and a pos, each set once by the constructor.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class Rank {
    private long id;
    private String name;
    private int pos;

    /**
     * The parameter order is id, pos, name, not the field order, so check argument positions when
     * calling.
     */
    public Rank(long id, int pos, String name) {
        this.id = id;
        this.pos = pos;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public int getPos() {
        return pos;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "Rank{" +
                "id=" + id +
                ", userName='" + name + '\'' +
                ", pos=" + pos +
                '}';
    }
}
