/*
 * Wraps a java.net.HttpCookie so it can pass through Java serialization, since HttpCookie itself
 * is not Serializable. writeObject streams the cookie's attributes one by one, and readObject
 * builds a new cookie from them in the same order.
 */
package com.valmelia.messagepod_display_android.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.HttpCookie;

public class SICookie2 implements Serializable {

    /**
     * Changing this makes previously serialized cookies fail to deserialize with
     * InvalidClassException.
     */
    private static final long serialVersionUID = 2532101328282342578L;
    private HttpCookie mHttpCookie;


    public SICookie2(HttpCookie httpCookie) {
        mHttpCookie = httpCookie;
    }

    public HttpCookie getCookie(){
        return mHttpCookie;
    }

    /**
     * This field order is the stream format: readObject must read the same kinds in the same
     * order, and reordering breaks data already stored.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(mHttpCookie.getName());
        oos.writeObject(mHttpCookie.getValue());
        oos.writeObject(mHttpCookie.getComment());
        oos.writeObject(mHttpCookie.getCommentURL());
        oos.writeBoolean(mHttpCookie.getDiscard());
        oos.writeObject(mHttpCookie.getDomain());
        oos.writeLong(mHttpCookie.getMaxAge());
        oos.writeObject(mHttpCookie.getPath());
        oos.writeObject(mHttpCookie.getPortlist());
        oos.writeBoolean(mHttpCookie.getSecure());
        oos.writeInt(mHttpCookie.getVersion());
    }

    private void readObject(ObjectInputStream ois) throws IOException,
            ClassNotFoundException {
        String name = (String) ois.readObject();
        String value = (String) ois.readObject();

        // Name and value go through the constructor, which rejects an invalid or reserved name
        // with IllegalArgumentException; the remaining attributes are applied by setters
        // afterwards.
        mHttpCookie = new HttpCookie(name, value);

        mHttpCookie.setComment((String) ois.readObject());
        mHttpCookie.setCommentURL((String) ois.readObject());
        mHttpCookie.setDiscard(ois.readBoolean());
        mHttpCookie.setDomain((String) ois.readObject());
        mHttpCookie.setMaxAge(ois.readLong());
        mHttpCookie.setPath((String) ois.readObject());
        mHttpCookie.setPortlist((String) ois.readObject());
        mHttpCookie.setSecure(ois.readBoolean());
        mHttpCookie.setVersion(ois.readInt());
    }
}
