/*
 * Persists HTTP cookies in a private SharedPreferences file while serving reads from an in-memory
 * map keyed by cookie name. The constructor loads and decodes the stored entries, and add, remove
 * and removeAll change the map and write to preferences asynchronously with apply. Each stored
 * value is a Java-serialized SICookie2 wrapper, Base64-encoded without line breaks.
 */
package com.valmelia.messagepod_display_android.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in SharedPreferences, one entry per cookie name, so cookies survive a
 * restart. get(uri) hands out only the cookies whose domain is, or domain-matches, the uri's host.
 */
public class SiCookieStore2 implements CookieStore {

    private static final String PREF_NAME = "pref_si_cookie_store";
    private SharedPreferences mPrefs;
    private Map<String, HttpCookie> mCookies = new HashMap<>();

    public SiCookieStore2(Context context) {
        mPrefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // An entry that fails to decode is skipped in memory but stays in the preferences file.
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            HttpCookie cookie = decode((String) entry.getValue());
            if (cookie != null) {
                mCookies.put(entry.getKey(), cookie);
            }
        }
    }

    /**
     * A cookie with the same name replaces the stored one; the uri is not kept.
     */
    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        // Two cookies with the same name from different hosts share one slot, so the later add
        // wins.
        mCookies.put(cookie.getName(), cookie);
        mPrefs.edit().putString(cookie.getName(), encode(cookie)).apply();
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        List<HttpCookie> cookies = new ArrayList<>();
        // Goes through getCookies, so expired cookies are never returned, and the lock is held
        // only while the map is copied.
        for (HttpCookie cookie : getCookies()) {
            // domainMatches covers dotted cookie domains, and the second test also passes a cookie
            // whose domain equals the host exactly, ignoring case; a null domain fails both.
            if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost()) || cookie.getDomain() != null && cookie.getDomain().equalsIgnoreCase(uri.getHost())) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> cookies = new ArrayList<>();
        for (HttpCookie cookie : mCookies.values()) {
            // Expired cookies are left out of the copy but remain in the map and in preferences.
            if (!cookie.hasExpired()) {
                cookies.add(cookie);
            }
        }
        return cookies;
    }

    @Override
    public List<URI> getURIs() {
        // Always empty, since add does not record the uri.
        return new ArrayList<>();
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        // Only the name is used, so the uri and the cookie's other attributes make no difference.
        mPrefs.edit().remove(cookie.getName()).apply();
        return mCookies.remove(cookie.getName()) != null;
    }

    @Override
    public synchronized boolean removeAll() {
        mPrefs.edit().clear().apply();
        // Reports a change only if the in-memory map held cookies, while the preferences file is
        // cleared either way.
        boolean changed = !mCookies.isEmpty();
        mCookies.clear();
        return changed;
    }

    private static String encode(HttpCookie cookie) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(new SICookie2(cookie));
            oos.close();
            return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static HttpCookie decode(String value) {
        try {
            ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP)));
            return ((SICookie2) ois.readObject()).getCookie();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
