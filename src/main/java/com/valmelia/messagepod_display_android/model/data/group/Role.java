package com.valmelia.messagepod_display_android.model.data.group;

/**
 * A role entry with an id, a name and a pos, each set once by the constructor.
 */
public class Role {
    private long id;
    private String name;
    private int pos;

    /**
     * The parameter order is id, pos, name, not the field order, so check argument positions when
     * calling.
     */
    public Role(long id, int pos, String name) {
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
        return "Role{" +
                "id=" + id +
                ", pos=" + pos +
                ", userName='" + name + '\'' +
                '}';
    }
}
