/*
 * Static chat helpers with no state of their own: parsing the pipe-delimited member strings into
 * lists, maps and name lines, and sorting file names into type buckets by extension. The rest
 * covers zlib compression of byte arrays, launcher badge broadcasts, date and size formatting,
 * clipboard copy and search-word highlighting. The three member parsers all go through
 * parseMembersToList, so its handling of bad input sets theirs. getFileTypeName, isMe and
 * copyToClipBoard read GlobalApplication.INSTANCE or Prefs, so those must be ready before they are
 * called.
 */
package com.valmelia.messagepod_display_android.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;

import com.valmelia.messagepod_display_android.R;
import com.valmelia.messagepod_display_android.application.Defs;
import com.valmelia.messagepod_display_android.application.GlobalApplication;
import com.valmelia.messagepod_display_android.model.data.chat.MemberInfo;
import com.valmelia.messagepod_display_android.storage.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class ChatUtil {
    /**
     * @param members : "|memberKey1|memberName1|memberKey2|memberName2|"
     */
    public static ArrayList<MemberInfo> parseMembersToList(String members) {
        ArrayList<MemberInfo> memberInfoList = new ArrayList<>();
        String userName;
        long userKey;

        try {
            // Dropping the first character removes the leading '|', and split drops trailing empty
            // strings, so "|1|a|2|b|" gives ["1","a","2","b"] and two members.
            String[] membersArray = members.substring(1, members.length()).split("\\|");

            // Entries are read as key-name pairs; an odd count makes the last idx + 1 go out of
            // range.
            for (int idx = 0; idx < membersArray.length; idx = idx + 2) {
                userKey = Long.valueOf(membersArray[idx]);
                userName = membersArray[idx + 1];
                memberInfoList.add(new MemberInfo(userKey, userName));
            }
        } catch (Exception e) {
            // A bad key, a missing name, or null or empty input ends parsing here, and the members
            // parsed so far are still returned; an empty string fails at substring and yields an
            // empty list.
            e.printStackTrace();
        }

        return memberInfoList;
    }

    /**
     * @param members : "|memberKey1|memberName1|memberKey2|memberName2|"
     * @return userName1, userName2, userName3, userName4
     */
    public static String parseMembersToOnlyNames(String members) {
        ArrayList<MemberInfo> memberInfoList = parseMembersToList(members);

        StringBuilder result = new StringBuilder();
        for (MemberInfo memberInfo : memberInfoList) {
            result.append(memberInfo.getMemberName()).append(", ");
        }

        // Cuts the trailing ", "; Math.max stops an empty list from giving a negative end index,
        // so it returns "".
        return result.substring(0, Math.max(result.length() - 2, 0));

    }

    /**
     * @param members : "|memberKey1|memberName1|memberKey2|memberName2|"
     */
    public static HashMap<Long, MemberInfo> parseMembersToMashMap(String members) {
        ArrayList<MemberInfo> memberInfoList = parseMembersToList(members);

        HashMap<Long, MemberInfo> memberInfoMashMap = new HashMap<>();
        for (MemberInfo memberInfo : memberInfoList) {
            // A duplicate member key keeps the later entry.
            memberInfoMashMap.put(memberInfo.getMemberKey(), memberInfo);
        }
        return memberInfoMashMap;
    }


    public static Defs.FILE_TYPE getFileType(String fileName) {
        String ext = getFileExtension(fileName);
        Defs.FILE_TYPE fileType;
        // Matching ignores case, so "photo.JPG" is an IMAGE; | evaluates every comparison but
        // gives the same result as ||. A name with no extension yields "" and falls to ETC.
        if (ext.equalsIgnoreCase("jpg") | ext.equalsIgnoreCase("jpeg") | ext.equalsIgnoreCase("bmp") | ext.equalsIgnoreCase("gif")
                | ext.equalsIgnoreCase("png") | ext.equalsIgnoreCase("tif") | ext.equalsIgnoreCase("tga") | ext.equalsIgnoreCase("psd")) {
            fileType = Defs.FILE_TYPE.IMAGE;
        } else if (ext.equalsIgnoreCase("mp4") | ext.equalsIgnoreCase("avi") | ext.equalsIgnoreCase("m4v") | ext.equalsIgnoreCase("asf")
                | ext.equalsIgnoreCase("wmv") | ext.equalsIgnoreCase("mkv") | ext.equalsIgnoreCase("ts") | ext.equalsIgnoreCase("mpg")
                | ext.equalsIgnoreCase("mpeg") | ext.equalsIgnoreCase("mov") | ext.equalsIgnoreCase("flv") | ext.equalsIgnoreCase("ogv")) {
            fileType = Defs.FILE_TYPE.VIDEO;
        } else if (ext.equalsIgnoreCase("mp3") | ext.equalsIgnoreCase("ogg") | ext.equalsIgnoreCase("wav") | ext.equalsIgnoreCase("aac")
                | ext.equalsIgnoreCase("flac") | ext.equalsIgnoreCase("m4a") | ext.equalsIgnoreCase("tak") | ext.equalsIgnoreCase("tta")) {
            fileType = Defs.FILE_TYPE.AUDIO;
        } else if (ext.equalsIgnoreCase("zip") | ext.equalsIgnoreCase("gz") | ext.equalsIgnoreCase("bz2") | ext.equalsIgnoreCase("rar")
                | ext.equalsIgnoreCase("7z") | ext.equalsIgnoreCase("lzh") | ext.equalsIgnoreCase("alz")) {
            fileType = Defs.FILE_TYPE.ZIP;
        } else if (ext.equalsIgnoreCase("doc") | ext.equalsIgnoreCase("docx") | ext.equalsIgnoreCase("hwp") | ext.equalsIgnoreCase("txt")
                | ext.equalsIgnoreCase("rtf") | ext.equalsIgnoreCase("xml") | ext.equalsIgnoreCase("pdf") | ext.equalsIgnoreCase("wks")
                | ext.equalsIgnoreCase("xps") | ext.equalsIgnoreCase("md") | ext.equalsIgnoreCase("odf") | ext.equalsIgnoreCase("csv")
                | ext.equalsIgnoreCase("tsv") | ext.equalsIgnoreCase("xls") | ext.equalsIgnoreCase("xlsx") | ext.equalsIgnoreCase("ppt")
                | ext.equalsIgnoreCase("pptx") | ext.equalsIgnoreCase("pages") | ext.equalsIgnoreCase("key")) {
            fileType = Defs.FILE_TYPE.DOCUMENT;
        } else {
            fileType = Defs.FILE_TYPE.ETC;
        }
        return fileType;
    }

    public static String getFileTypeName(String fileName) {
        String resultType;

        Defs.FILE_TYPE fileType = getFileType(fileName);
        // Only images and videos get their own label; audio, archives, documents and everything
        // else share the generic file string.
        if (fileType == Defs.FILE_TYPE.IMAGE) {
            resultType = GlobalApplication.INSTANCE.getString(R.string.file_type_image);
        } else if (fileType == Defs.FILE_TYPE.VIDEO) {
            resultType = GlobalApplication.INSTANCE.getString(R.string.file_type_video);
        } else {
            resultType = GlobalApplication.INSTANCE.getString(R.string.file);
        }

        return resultType;
    }


    public static String getFileExtension(String path) {
        String ext;
        int i = path.lastIndexOf('.');
        int p = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));

        // Requiring the dot after the last / or \ keeps a dot in a folder name from counting:
        // "dir.v1/readme" gives "", "a.tar.gz" gives "gz", and "name." gives "".
        if (i > p) {
            ext = path.substring(i + 1);
        } else {
            ext = "";
        }

        return ext;
    }

    public static boolean isMe(long memberKey) {
        return ((long) Prefs.PREF_USER_KEY.get() == memberKey);
    }

    public static byte[] compressByteString(byte[] input) {
        Deflater def = new Deflater();
        def.setInput(input);

        ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
        // finish() before the loop marks the input complete, so deflate() keeps producing output
        // until finished() turns true. The default constructor writes zlib format, which the
        // default Inflater in decompressByteString reads.
        def.finish();
        try {
            byte[] buffer = new byte[1024];
            while (!def.finished()) {
                int count = def.deflate(buffer);
                baos.write(buffer, 0, count);
            }
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Frees the Deflater's native memory; it cannot be reused afterwards.
        def.end();

        return baos.toByteArray();
    }

    public static byte[] decompressByteString(byte[] input) {
        Inflater inflater = new Inflater();
        inflater.setInput(input);

        byte[] result;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(input.length);
            byte[] buffer = new byte[1024];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // A zero count while more input is wanted means the stream ended early; without
                // this check the loop would spin forever on truncated data.
                if (count == 0 && inflater.needsInput()) {
                    throw new DataFormatException("truncated input");
                }
                baos.write(buffer, 0, count);
            }
            baos.close();
            inflater.end();

            result = baos.toByteArray();

        } catch (DataFormatException | IOException e) {
            e.printStackTrace();
            // Frees native memory on the failure path too; callers get null for corrupt or
            // truncated input.
            inflater.end();
            result = null;
        }

        return result;
    }

    public static void updateBadge(Context context, int count) {
        // Sends the package, the launcher activity class and the count as extras; nothing here
        // checks whether any receiver handles the broadcast.
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");

        intent.putExtra("badge_count_package_name", context.getPackageName());
        // May be null when no launcher activity matches this package.
        intent.putExtra("badge_count_class_name", getLauncherClassName(context));
        intent.putExtra("badge_count", count);

        context.sendBroadcast(intent);
    }

    public static String getLauncherClassName(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo app : apps) {
            // Returns the first launcher activity whose package matches this app, compared
            // ignoring case.
            if (app.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return app.activityInfo.name;
            }
        }
        return null;
    }

    /**
     * @param time      : timestamp (unit= msec)
     * @param isGMT     : timezone
     * @param inPattern : date format pattern (ex, yyyy-MM-dd'T'HH:mm:ss.SSS'Z')
     * @return : formatted date string
     */
    public static String convertFormattedDate(long time, boolean isGMT, String inPattern) {
        Calendar calendar = Calendar.getInstance();

        if (isGMT)
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        else
            calendar.setTimeZone((TimeZone.getDefault()));

        // getTime() returns the same instant whatever zone the calendar holds, so only the
        // formatter's zone picks the output zone.
        calendar.setTimeInMillis(time);

        SimpleDateFormat formatter = new SimpleDateFormat(inPattern);

        // When isGMT is true the output uses the device's default zone, and when false it uses
        // UTC. The pattern is read with the default locale.
        if (isGMT)
            formatter.setTimeZone(TimeZone.getDefault());
        else
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

        return formatter.format(calendar.getTime());
    }

    public static boolean copyToClipBoard(String text) {
        ClipboardManager clipboard = (ClipboardManager) GlobalApplication.INSTANCE.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Copied text", text);
        // getSystemService can return null; then nothing is copied and false is returned.
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            return true;
        }
        return false;
    }

    /**
     * @param inviteesTo : "|memberKey1|memberKey2|"
     * @param memberMap  : map<key, MemberInfo>
     * @return : "닉네임1, 닉네임2, 닉네임3"
     */
    public static String parseToInviteeMembers(String inviteesTo, HashMap<Long, MemberInfo> memberMap) {
        // Splitting "|1|3|" yields ["", "1", "3"]; the empty leading entry is skipped below.
        String[] inviteeArray = inviteesTo.split("\\|");
        StringBuilder inviteeMemberNames = new StringBuilder();
        for (int i = 0; i < inviteeArray.length; i++) {
            String inviteeKey = inviteeArray[i];
            if (!TextUtils.isEmpty(inviteeKey)) {
                try {
                    // An unknown key makes get return null, and a non-numeric key throws
                    // NumberFormatException; both are caught and that invitee is left out. E.g.
                    // "|1|3|" with only key 1 in the map gives just that member's name.
                    inviteeMemberNames.append(memberMap.get(Long.valueOf(inviteeKey)).getMemberName()).append(", ");
                } catch (Exception e) {
                    // 에러 발생 시 그냥 패스
                }
            }
        }

        if (!TextUtils.isEmpty(inviteeMemberNames.toString())) {
            // Removes the trailing ", ".
            return inviteeMemberNames.toString().substring(0, inviteeMemberNames.length() - 2);
        } else {
            return "";
        }
    }

    /**
     * True when msgDate, in epoch milliseconds, falls strictly before now minus expiration days;
     * e.g. expiration 7 makes anything older than a week expired, and 0 expires anything earlier
     * than now.
     */
    public static boolean isExpired(long msgDate, int expiration) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -expiration);
        Date expiredDate = calendar.getTime();
        Date targetDate = new Date(msgDate);
        return targetDate.before(expiredDate);
    }

    public static String humanReadableByteCount(long bytes) {
        int unit = 1024;
        // Values below 1024, negative ones included, are printed as plain bytes.
        if (bytes < unit) return bytes + " bytes";
        // exp is the whole number of 1024 steps: for 1536, log(1536)/log(1024) ≈ 1.06, so exp is
        // 1, the prefix is "K" and the result is "1.50 KB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = ("" + ("KMGTPE").charAt(exp - 1));
        // String.format uses the default locale, so the decimal separator can be a comma.
        return String.format("%.2f %sB", bytes / Math.pow(unit, exp), pre);
    }

    public static boolean isLongMsg(String msg) {
        // Leading and trailing whitespace does not count, and exactly 200 characters is not long.
        return msg.trim().length() > 200;

    }

    /**
     * Marks every case-insensitive match of keyword with a yellow background; a null or empty
     * keyword returns the text unmarked.
     */
    public static Spannable highlightSearchWord(String text, String keyword) {

        Spannable spannable = new SpannableString(text);
        BackgroundColorSpan backgroundSpan;

        if (!TextUtils.isEmpty(keyword)) {
            // Matching runs on lowercased copies, while the spans apply those indices to the
            // original text.
            int start = text.toLowerCase().indexOf(keyword.toLowerCase());
            int end = start + keyword.length();
            if (start > -1) {
                backgroundSpan = new BackgroundColorSpan(Color.YELLOW);
                spannable.setSpan(backgroundSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                String remainingText = text.substring(end);
                int containResultStart;
                // previousEndIndex is where remainingText starts inside text, so adding it turns a
                // match position in remainingText into one in text; in "abab" with "ab", the match
                // at 0 of the remaining "ab" becomes the span 2 to 4.
                int previousEndIndex = end;

                while (remainingText.toLowerCase().contains(keyword.toLowerCase())) {
                    containResultStart = remainingText.toLowerCase().indexOf(keyword.toLowerCase());
                    int containResultEnd = containResultStart + keyword.length();

                    backgroundSpan = new BackgroundColorSpan(Color.YELLOW);
                    spannable.setSpan(backgroundSpan, previousEndIndex + containResultStart, previousEndIndex + containResultEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    if ((end + containResultEnd) >= (text.length() - 1)) {
                        break;
                    }
                    previousEndIndex = previousEndIndex + containResultEnd;
                    remainingText = text.substring(previousEndIndex);
                }
            }
        }

        return spannable;
    }
}
