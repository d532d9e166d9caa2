/*
 * Uploads one byte array as a JPEG file part in a multipart/form-data POST over HTTPS and returns
 * the response body as a string. Builder collects the host, params, field name, file name and
 * data, and build() hands them to the constructor. request() opens the connection, turns params
 * into request headers, writes the body and reads the reply. The connection is kept in a field so
 * that cancel() can disconnect it while request() is blocked. request() returns null for any
 * status outside 2xx and for most failures.
 */
package com.valmelia.messagepod_display_android.io.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.net.ssl.HttpsURLConnection;

public class MultipartRequester {
    private String host;
    private String params;
    private String fileField;
    private String fileName;
    private byte[] data;
    private HttpsURLConnection connection;

    public MultipartRequester(String host, String params, String fileField, String fileName, byte[] data) {
        this.host = host;
        this.params = params;
        this.fileField = fileField;
        this.fileName = fileName;
        this.data = data;
    }

    public String request() {
        String result = null;
        // The boundary is the current time in milliseconds between five asterisks on each side,
        // for example *****123*****. The header and the body must use the same value, so it is
        // computed once per call.
        String boundary = "*****" + Long.toString(System.currentTimeMillis()) + "*****";
        try {
            // The cast requires an https URL; any other scheme throws ClassCastException, which
            // the catch turns into a null result.
            URL url = new URL(this.host);
            connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("User-Agent", "Android Multipart HTTP Client 1.0");
            // Five-second limits for both connecting and reading.
            connection.setConnectTimeout(5 * 1000);
            connection.setReadTimeout(5 * 1000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            // params must look like "a=1&b=2", and each pair becomes a request header, not a form
            // field. A pair without "=", an empty string or null params throw inside the try, so
            // the call returns null. For "a=b=c", only "b" is used as the value.
            String[] pairs = params.split("&");
            for (String pair : pairs) {
                String[] values = pair.split("=");
                connection.setRequestProperty(values[0], values[1]);
            }

            // Every request property must be set before this line, because getOutputStream starts
            // the request.
            DataOutputStream request = new DataOutputStream(connection.getOutputStream());
            request.writeBytes("--" + boundary + "\r\n");
            // The file name is URL-encoded, so "my photo.jpg" is sent as "my+photo.jpg".
            request.writeBytes("Content-Disposition: form-data; name=\"" + this.fileField + "\"; filename=\"" + URLEncoder.encode(this.fileName, "UTF-8") + "\"\r\n");
            // The part is always labelled image/jpeg, whatever the bytes contain.
            request.writeBytes("Content-Type: " + "image/jpeg" + "\r\n");
            request.writeBytes("Content-Transfer-Encoding: binary" + "\r\n");
            request.writeBytes("\r\n");
            // A null data array throws here and leads to a null result.
            request.write(this.data, 0, this.data.length);
            request.writeBytes("\r\n");
            // The closing delimiter is the boundary with "--" on both sides, which ends the single
            // part.
            request.writeBytes("--" + boundary + "--\r\n");
            request.flush();
            // connect() is ignored when the connection is already open, as it is after
            // getOutputStream; getResponseCode below is what waits for the reply.
            connection.connect();

            // Only a success status (2xx) reads a body. Every other status returns null.
            int errorCode = connection.getResponseCode();
            InputStream is = null;
            // For example, 201 reads the body, while 302 or 404 log the code and return null.
            if (errorCode >= 200 && errorCode < 300) {
                is = connection.getInputStream();
                result = this.convertStreamToString(is);
                Log.d("MultipartRequester", "multipartRequest (line 103): result = " + result);
            } else {
                result = null;
                Log.e("MultipartRequester", "multipartRequest (line 104): error code = " + errorCode);
            }
            if (is != null) {
                is.close();
            }
            request.close();
        } catch (Exception e) {
            Log.e("MultipartRequest", "Multipart Form Upload Error");
            e.printStackTrace();
        } finally {
            // Disconnecting in finally releases the connection on every path, including a failed
            // one.
            if (connection != null)
                connection.disconnect();
        }
        return result;
    }

    /**
     * Meant to be called from another thread while request() is running; the pending I/O then
     * fails into request's catch. Before request() has run, connection is null and nothing
     * happens.
     */
    public void cancel() {
        if (connection != null)
            connection.disconnect();
    }

    /**
     * InputStream を String にして返す
     *
     * @param is InputStream
     * @return String
     */
    private static String convertStreamToString(final InputStream is) {
        // Decodes with the platform default charset. An IOException mid-read returns null.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
        try {
            String line;
            // readLine drops line terminators and the loop appends without them, so a body "a\nb"
            // becomes "ab".
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                // The stream is closed on both the success path and the failure path.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Unset fields stay null and are passed on unchanged; request() needs non-empty params and
     * non-null data to succeed.
     */
    public static class Builder {
        private String host;
        private String params;
        private String fileField;
        private String fileName;
        private byte[] data;

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setParams(String params) {
            this.params = params;
            return this;
        }

        public Builder setFileField(String fileField) {
            this.fileField = fileField;
            return this;
        }

        public Builder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder setData(byte[] data) {
            this.data = data;
            return this;
        }

        public MultipartRequester build() {
            return new MultipartRequester(host, params, fileField, fileName, data);
        }
    }
}
