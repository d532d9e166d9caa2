/*
 * Holds an enterprise name and an int org_ver. The constructor sets both, there are no setters,
 * and the values are read back only through the getters or toString.
 */
package com.valmelia.messagepod_display_android.model.data.group;

public class Enterprise {

    private String name;    // enterprise name
    private int org_ver;

    public Enterprise(String name, int org_ver){
        this.name = name;
        this.org_ver = org_ver;
    }

    public String getName() {
        return name;
    }

    public int getOrg_ver() {
        return org_ver;
    }

    @Override
    public String toString() {
        return "Enterprise{" +
                "userName='" + name + '\'' +
                ", org_ver=" + org_ver +
                '}';
    }
}
