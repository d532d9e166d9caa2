/*
 * Supports search and grouping of Korean text. matchString finds search as a substring of value,
 * where a lone initial consonant in search matches any precomposed Hangul syllable that begins
 * with it. getFirstElement gives a one-character grouping key. Both take a syllable's
 * initial-consonant index as its offset from 0xAC00 divided by 588.
 */
package com.valmelia.messagepod_display_android.util;

public class SoundSearcher {
    private static final char HANGUL_BEGIN_UNICODE = 0xAC00;
    private static final char HANGUL_LAST_UNICODE = 0xD7A3;
    /**
     * Syllables per initial consonant in the Unicode block; for example 0xAC00 + 588 = 0xAC4C
     * gives index 1.
     */
    private static final char HANGUL_BASE_UNIT = 588;

    /**
     * Same as SEARCH_INITIAL_SOUND except that indices 1, 4, 8, 10 and 13 repeat the preceding
     * entry, so getFirstElement folds those initials into the one before them.
     */
    private static final char [] DISPLAY_INITIAL_SOUND =
            {0x3131, 0x3131, 0x3134, 0x3137, 0x3137, 0x3139,
                    0x3141, 0x3142, 0x3142, 0x3145, 0x3145,
                    0x3147, 0x3148, 0x3148, 0x314a, 0x314b,
                    0x314c, 0x314d, 0x314e};

    private static final char [] SEARCH_INITIAL_SOUND =
            {0x3131, 0x3132, 0x3134, 0x3137, 0x3138, 0x3139,
                    0x3141, 0x3142, 0x3143, 0x3145, 0x3146,
                    0x3147, 0x3148, 0x3149, 0x314A, 0x314B,
                    0x314C, 0x314D, 0x314E};

    /**
     * Substring match where an initial consonant in the search text matches
     * any Hangul syllable starting with that consonant.
     */
    public static boolean matchString(String value, String search) {
        int t = 0;
        // An empty search matches any value, since t equals slen at once; a search longer than
        // value never matches.
        int seof = value.length() - search.length();
        int slen = search.length();
        if (seof < 0) return false;
        for (int i = 0; i <= seof; i++) {
            t = 0;
            while (t < slen) {
                // Only a search char found in SEARCH_INITIAL_SOUND that faces a syllable is
                // compared by initial; every other pair must be equal chars.
                if (isInitialSound(search.charAt(t)) && isHangul(value.charAt(i + t))) {
                    if (getInitialSound(value.charAt(i + t)) == search.charAt(t)) {
                        t++;
                    } else break;
                } else {
                    if (value.charAt(i + t) != search.charAt(t)) break;
                    t++;
                }
            }
            if (t == slen) return true;
        }
        return false;
    }

    private static char getInitialSound(char c) {
        int hanBegin = (c - HANGUL_BEGIN_UNICODE);
        int index = hanBegin / HANGUL_BASE_UNIT;
        // Requires c to be a Hangul syllable; a char below 0xAC00 gives a negative index and
        // throws.
        return SEARCH_INITIAL_SOUND[index];
    }

    public static boolean isInitialSound(char searchar) {
        for (char c : SEARCH_INITIAL_SOUND)
            if (c == searchar) return true;
        return false;
    }

    public static char getFirstElement(char c) {
        if (SoundSearcher.isHangul(c)) return DISPLAY_INITIAL_SOUND[getInitialSoundN(c)];
        if (SoundSearcher.isEnglish(c)) return c;
        // Digits, symbols and other scripts all map to '#'.
        return '#';
    }

    public static boolean isEnglish(char ch) {
        return ('a' <= ch && ch <= 'z') || ('A' <= ch && ch <= 'Z');
    }

    public static boolean isHangul(char ch) {
        return (HANGUL_BEGIN_UNICODE <= ch && ch <= HANGUL_LAST_UNICODE);
    }

    private static int getInitialSoundN(char c) {
        return (c - HANGUL_BEGIN_UNICODE) / HANGUL_BASE_UNIT;
    }
}
