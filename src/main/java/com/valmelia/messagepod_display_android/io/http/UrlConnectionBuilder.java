/*
 * Configures and runs a single HTTP(S) request and keeps the response bytes for later conversion.
 * The constructor installs a process-wide CookieManager backed by SiCookieStore2. The setters
 * choose the method, headers, body kind (form pairs, JSON, raw string or multipart with files) and
 * cookie handling. build() opens the connection and applies settings from the setters' current
 * state, so those setters must come before build() or before an execute() that builds on demand.
 * execute() writes the body, reads the status, optionally stores Set-Cookie values, reads the body
 * or error stream into bytes, disconnects and returns a UrlConnectionData, which converts the
 * bytes to JSON, a Bitmap, a cache file, a cookie string or zip entries.
 */
package com.valmelia.messagepod_display_android.io.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmelia.messagepod_display_android.application.GlobalApplication;
import com.valmelia.messagepod_display_android.storage.Caches;
import com.valmelia.messagepod_display_android.storage.SiCookieStore2;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * Url接続とレスポンス処理部分をまとめたクラスです。
 *
 */

public class UrlConnectionBuilder {

    private static final String TAG = UrlConnectionBuilder.class.getSimpleName();
    /**
     * Ten seconds, used for both the connect and the read timeout.
     */
    private final int CONN_TIMEOUT = 10 * 1000; //タイムアウト

    public final static String POST = "POST";
    public final static String GET = "GET";

    /**
     * Static, so each constructor call replaces it; saveCookie and initSettings on every instance
     * use the most recently created manager.
     */
    static CookieManager msCookieManager;

    private final String TWO_HYPHEN = "--";
    /**
     * Computed once per instance and shared by the Content-Type header in initSettings and the
     * part delimiters in execute, which must match for the server to split the parts.
     */
    private final String BOUNDARY = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
    private final String LINE_FEED = "\r\n";

    private String mUrl;
    private String method = POST;
    private List<BasicNameValuePair> mHeaders;//getの場合も色々載せるためここに設定
    private List<BasicNameValuePair> mValues;//糖衣的に各メソッドに転送用の値を設定するようにしてみる
    private JsonObject mJsonValue;
    private String mStringValue;
    private String mFileField;
    private boolean isMultipart = false;

    private List<String> mFilePathList = new ArrayList<>();
    private boolean mUseCookie;

    /**
     * Created by build(), reused by execute(), and disconnected by execute's finally or by
     * cancel().
     */
    private HttpURLConnection urlConnection;

    public UrlConnectionBuilder(String url) {
        mUrl = url;

        SiCookieStore2  siCookieStore = new SiCookieStore2(GlobalApplication.INSTANCE); //persistentなcookiestore

        // ACCEPT_ALL accepts cookies from any domain, and setDefault makes this manager the
        // process-wide handler for URL connections.
        msCookieManager = new CookieManager(siCookieStore, CookiePolicy.ACCEPT_ALL);
        CookieHandler.setDefault(msCookieManager);

    }

    /**
     * Applied in execute after initSettings, so a header such as Content-Type given here replaces
     * the one set by build().
     */
    public UrlConnectionBuilder setHeaders(List<BasicNameValuePair> headers) {
        mHeaders = headers;
        return this;
    }

    /**
     * Sent as an x-www-form-urlencoded body unless multipart is on, in which case each pair
     * becomes a text part.
     */
    public UrlConnectionBuilder setValues(List<BasicNameValuePair> values) {
        mValues = values;
        return this;
    }

    public UrlConnectionBuilder setValues(JsonObject values) {
        mJsonValue = values;
        return this;
    }

    /**
     * Used only when no multipart, pair list or JSON body is set; initSettings gives it no
     * Content-Type, so the caller supplies one through setHeaders.
     */
    public UrlConnectionBuilder setValues(String values) {
        mStringValue = values;
        return this;
    }

    /**
     * Multipart takes precedence over every other body kind, and this field name is used for every
     * added file.
     */
    public UrlConnectionBuilder setMultipart(String mFileField) {
        this.mFileField = mFileField;
        isMultipart = true;
        return this;
    }

    /**
     * 画像などのバイナリを送信する場合は、ここで追加。
     * ここで追加されたファイルの場合は、fileFieldで指定した列名で追加される。
     */
    public UrlConnectionBuilder addFile(String filePath) {
        // Paths are not checked here; execute silently skips any path that does not exist.
        mFilePathList.add(filePath);
        return this;
    }

    /**
     * Read by initSettings, so it must be set before build() or before the first execute(); the
     * default is POST.
     */
    public UrlConnectionBuilder setMethod(String method) {
        this.method = method;
        return this;
    }


    /**
     * When true, initSettings sends the stored cookies for the host and execute stores the
     * response's Set-Cookie values.
     */
    public UrlConnectionBuilder setUseCookie(boolean useCookie) {
        mUseCookie = useCookie;
        return this;
    }

    public void saveCookie(HttpURLConnection connection) {

        //レスポンスのSet-CookieをCookieStoreに保存する
        Map<String, List<String>> headerFields = connection.getHeaderFields();
        if (headerFields.containsKey("Set-Cookie")) {
            List<String> cookieHeader = headerFields.get("Set-Cookie");
            // Each Set-Cookie header value is parsed and stored separately.
            for (int i = 0; i < cookieHeader.size(); i++) {
                String cookie = cookieHeader.get(i);
                // HttpCookie.parse returns a list; only its first cookie is kept, stored without a
                // URI. A cookie without a Domain attribute belongs to the host that set it.
                HttpCookie httpCookie = HttpCookie.parse(cookie).get(0);
                if (httpCookie.getDomain() == null) {
                    httpCookie.setDomain(connection.getURL().getHost());
                }
                msCookieManager.getCookieStore().add(null, httpCookie);
            }
        }
        Log.d(TAG, "saveCookie: " + msCookieManager.getCookieStore().getCookies().toString());
    }


    /**
     * URLConnectionを完成させる。
     * headerやsettingsの反映以外の設定はこれから手動でいじるのが前提
     */
    public HttpURLConnection build() {

        URL url;
        try {
            url = new URL(mUrl);
            // The URL must be absolute; a malformed one lands in the catch and leaves
            // urlConnection unset.
            urlConnection = (HttpURLConnection) url.openConnection();

            if (mUrl.contains("https://")) {
                urlConnection = (HttpsURLConnection) url.openConnection();
            }

            initSettings(urlConnection);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Returns null, or an earlier connection, when opening failed; execute's catch then
        // absorbs the resulting failure.
        return urlConnection;
    }

    /**
     *
     * build()でできたURLConnectionを使用して、
     * バイナリ形式でDataを取得し、後続の処理でそれを色んな形式に変えて使う感じ
     *
     * @return UrlConnectionData
     */
    public UrlConnectionData execute() {
        InputStream is;
        OutputStream os;
        byte[] data = null;
        Map<String, List<String>> headerFields = null;

        try {

            // Builds only on the first use, so a caller can call build(), adjust the returned
            // connection, and then call execute().
            if (urlConnection == null) {
                build();
            }

            //送信内容
            if (mHeaders != null) {
                for (BasicNameValuePair header : mHeaders) {
                    urlConnection.setRequestProperty(header.getName(), header.getValue());
                }
            }

            // Only one body kind is sent, in this order of precedence: multipart, form pairs,
            // JSON, raw string.
            if (isMultipart) {
                os = urlConnection.getOutputStream();
                DataOutputStream request = new DataOutputStream(os);

                //POSTの列と列の間に<CR><LF>（バイト表記：0x0d,0x0a）のデータを挟む


                if (mValues != null) {
                    // The text parts go first, and each one opens with its own boundary line.
                    request.write(getMultipartQuery(mValues).getBytes("UTF-8")); //ただの値文字列の追加
                    request.flush();
                }

                for(String filePath : mFilePathList){

                    File uploadFile = new File(filePath);
                    // Each existing file becomes one part, streamed in 4096-byte chunks.
                    if (uploadFile.exists()) {
                        request.writeBytes(TWO_HYPHEN + BOUNDARY);
                        request.writeBytes(LINE_FEED);
                        request.writeBytes("Content-Disposition: form-data; name=\"" + mFileField + "\"; filename=\"" + URLEncoder.encode(uploadFile.getName(), "UTF-8") + "\"");
                        request.writeBytes(LINE_FEED);
                        request.writeBytes("Content-Type: " + URLConnection.guessContentTypeFromName(uploadFile.getName()));
                        request.writeBytes(LINE_FEED);
                        request.writeBytes("Content-Transfer-Encoding: binary");
                        request.writeBytes(LINE_FEED);
                        request.writeBytes(LINE_FEED);

                        FileInputStream  fileInputStream = new FileInputStream(uploadFile);
                        int           bytesRead = 0;
                        byte[]       buffer = new byte[4096];

                        while((bytesRead = fileInputStream.read(buffer)) != -1) {
                            request.write(buffer, 0, bytesRead);
                        }
                        fileInputStream.close();

                        request.writeBytes(LINE_FEED);
                        request.flush();
                    }
                }

                // Closes the multipart body; with no values and no existing files, the body is
                // just this delimiter.
                request.writeBytes(TWO_HYPHEN + BOUNDARY + TWO_HYPHEN + LINE_FEED);
                request.flush();
                request.close();
                os.close();
            } else if (mValues != null) {
                // For example, [("a","1"), ("b","x y")] is sent as the UTF-8 text "a=1&b=x+y".
                os = urlConnection.getOutputStream();

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(getURLQuery(mValues));
                writer.flush();
                writer.close();

                os.close();
            } else if (mJsonValue != null) {
                os = urlConnection.getOutputStream();
                // getBytes() without an argument uses the platform default charset; the same holds
                // for the raw string below.
                os.write(mJsonValue.toString().getBytes());
                os.flush();
                os.close();
            } else if (mStringValue != null) {
                os = urlConnection.getOutputStream();
                os.write(mStringValue.getBytes());
                os.flush();
                os.close();
            }


            //接続開始
            urlConnection.connect(); //*重要
            // Any status below 400, including 3xx when it is not followed, is read from the input
            // stream; 400 and above is read from the error stream.
            int errCode = urlConnection.getResponseCode(); //404なども取得できる

            // Cookies are stored for error statuses as well as for successful ones.
            if (mUseCookie) { //クッキー
                saveCookie(urlConnection);
            }

            //正しいレスポンス
            if (errCode < HttpURLConnection.HTTP_BAD_REQUEST) {


                is = urlConnection.getInputStream();
                //受信データ
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, len);
                }
                headerFields = urlConnection.getHeaderFields();
                data = bos.toByteArray();
                bos.close();

            } else {
                //エラーのレスポンス
                Log.e(TAG, String.format("[errCode] :%d", errCode));

                is = urlConnection.getErrorStream();
                //受信データ
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = 0;
                // When an error response has no body, getErrorStream returns null, and this read
                // throws into the catch.
                while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                    bos.write(buffer, 0, len);
                }
                headerFields = urlConnection.getHeaderFields();
                data = bos.toByteArray();
                bos.close();

            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            //接続を閉じる
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        // After a failure, headerFields and data keep whatever was set before it, which is usually
        // null for both.
        return new UrlConnectionData(headerFields, data);
    }

    /**
     * urlConnection is null before build() or execute() has opened it, so calling this earlier
     * throws NullPointerException.
     */
    public void cancel() {
        urlConnection.disconnect();
    }


    /**
     * Runs inside build(), so it reflects only the setters called before that point.
     */
    private void initSettings(HttpURLConnection connection) throws ProtocolException {

        //タイムアウト
        connection.setConnectTimeout(CONN_TIMEOUT);
        connection.setReadTimeout(CONN_TIMEOUT);

        connection.setRequestMethod(method);

        // Caching stays on unless the request is multipart, which turns it off below.
        connection.setUseCaches(true);


        // Uses the same precedence as execute, so the declared Content-Type always matches the
        // body that is written.
        if (isMultipart) {
            connection.setRequestProperty("Content-Type", "multipart/form-data; charset=utf-8; boundary=" + BOUNDARY);
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
        } else if (mValues != null) {
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            connection.setDoOutput(true);
        } else if (mJsonValue != null) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
        }


        if( mUseCookie ) { //クッキー
            // Sends the stored cookies of this host, joined with ";", as in "a=1;b=2".
            connection.setRequestProperty("Cookie", TextUtils.join(";", msCookieManager.getCookieStore().get(URI.create(connection.getURL().getProtocol() + "://" + connection.getURL().getHost()))));
        }
    }


    // BasicNameValuePairの情報をURLエンコードした後に
    // URLクエリに変換　
    private String getURLQuery(List<BasicNameValuePair> list) {
        StringBuilder query = new StringBuilder();
        boolean first = true;

        // Pairs are joined with "&", and none is placed before the first pair.
        for (BasicNameValuePair pair : list) {
            if (first)
                first = false;
            else
                query.append("&");

            // UTF-8 is always available in Java, so the catch does not run; a null name or value
            // throws instead and ends in execute's catch.
            try {
                query.append(URLEncoder.encode(pair.getName(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return query.toString();
    }

    /**
     * Names and values are not encoded. execute writes the text as UTF-8, the charset its
     * Content-Type names.
     */
    private String getMultipartQuery(List<BasicNameValuePair> list) {

        StringBuilder builder = new StringBuilder();

        for (BasicNameValuePair param : list) {

            // For the pair ("a","1") this adds "--" followed by BOUNDARY, then CRLF,
            // Content-Disposition with name "a", CRLF, CRLF, "1", CRLF. The closing delimiter is
            // written later by execute.
            builder.append(TWO_HYPHEN + BOUNDARY);
            builder.append(LINE_FEED);
            builder.append("Content-Disposition: form-data; name=\"" + param.getName() + "\"");
            builder.append(LINE_FEED);
            builder.append(LINE_FEED);
            builder.append(param.getValue());
            builder.append(LINE_FEED);

        }
        return builder.toString();
    }


    /**
     * Holds the response headers and body bytes; both are null when execute failed before reading.
     */
    public static class UrlConnectionData {


        private Map<String, List<String>> headerFields;
        private byte[] byteArray;


        public UrlConnectionData(Map<String, List<String>> headerFields, byte[] byteArray) {
            this.headerFields = headerFields;
            this.byteArray = byteArray;
        }

        /**
         * JSONを返します。
         * 単純なJSONのオブジェクトの場合以外のものが返ってきた場合は
         * そこに解析ルールを追加してください。
         *
         * @return JsonObject
         */
        public JsonObject getJSONObject() {

            JsonObject json = null;

            try {
                if (byteArray != null) {
                    // Decodes with the platform default charset.
                    String jsonStr = new String(byteArray);
                    Log.d(TAG, "getJSONObject(300): " + jsonStr);
                    // Any valid JSON that is not an object makes getAsJsonObject throw, which the
                    // catch turns into null.
                    json = new JsonParser().parse(jsonStr).getAsJsonObject();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return json;

        }

        public Bitmap getBitmap() {
            Bitmap bitmap;
            try {
                // Returns null for a null array, which throws and is caught, and also when the
                // bytes are not a decodable image.
                bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
            } catch (Exception e) {
                e.printStackTrace();
                bitmap = null;
            }
            return bitmap;
        }


        /**
         * 画像やZipファイルなどの場合はキャッシュなどに保存して使うことがほとんどなので
         * ファイルにして返します。
         */
        public File getFile(String chacheName) {

            File file;
            try {
                file = Caches.FILE.prepareCacheFile(chacheName);
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // A null byteArray throws here, and the method then returns null.
                fileOutputStream.write(byteArray);
                fileOutputStream.close();

            } catch (Exception e) {
                e.printStackTrace();
                file = null;
            }

            return file;
        }

        public Map<String, List<String>> getHeaderFields() {
            return headerFields;
        }

        public String getCookie() {

            String cookie = null;

            // Reads the response header "Set-Cookie". Returns its first value, or null if absent or
            // if the request failed.
            if (headerFields != null && headerFields.containsKey("Set-Cookie")) {
                List<String> cookieResult = headerFields.get("Set-Cookie");
                cookie = cookieResult.get(0);
            }

            return cookie;
        }


        /**
         * 受信したZIPデータを読み込んでからListを返します。
         * Listの中身はZipEntryが入っているので実際にリストを作った後は
         * ByteArray形式でExtraDataを出し入れして使ってください。
         */
        public List<ZipEntry> getZipEntryList() {
            // The whole archive is held in memory. Each entry's uncompressed bytes are stored in
            // its extra field. An IOException, or an entry too large for the extra field, gives
            // null instead of a partial list.
            List<ZipEntry> zipEntryList = new ArrayList<>();


            // A null byteArray makes this constructor throw NullPointerException, which the catch
            // below does not handle, so it reaches the caller.
            ZipInputStream zipInputStream = new ZipInputStream(new ByteArrayInputStream(byteArray));
            ZipEntry zipEntry;
            byte[] fileBytes;
            ByteArrayOutputStream byteArrayOutputStream;

            try {
                while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                    byteArrayOutputStream = new ByteArrayOutputStream();
                    byte[] bytes = new byte[1024];
                    int size;
                    // read returns -1 at the end of the current entry, so each pass of the inner
                    // loop collects exactly one entry's data.
                    while ((size = zipInputStream.read(bytes)) != -1) {
                        byteArrayOutputStream.write(bytes, 0, size);
                    }
                    fileBytes = byteArrayOutputStream.toByteArray();
                    // setExtra accepts at most 65535 bytes, so larger entries throw
                    // IllegalArgumentException, caught below.
                    zipEntry.setExtra(fileBytes);
                    zipEntryList.add(zipEntry);
                }
            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
                zipEntryList = null;
            }

            return zipEntryList;
        }

    }

}
