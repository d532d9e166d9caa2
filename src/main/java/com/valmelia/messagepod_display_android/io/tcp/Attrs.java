/*
 * Netty attribute keys under which per-channel state is kept: an auth latch, cipher key and IV, a
 * map of ChatRequest by integer, a file bundle and an integer type. AttributeKey.newInstance
 * throws if a key with the same name already exists, so each name must stay unique.
 */
package com.valmelia.messagepod_display_android.io.tcp;

import com.valmelia.messagepod_display_android.io.tcp.chat.ChatRequest;
import com.valmelia.messagepod_display_android.model.data.file.FileBundle;

import io.netty.util.AttributeKey;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Attrs {
    public static final AttributeKey<CountDownLatch> ATTR_AUTH_LATCH = AttributeKey.newInstance("auth_latch");

    public static final AttributeKey<SecretKeySpec> ATTR_SECRET_KEY = AttributeKey.newInstance("secret_key");
    public static final AttributeKey<IvParameterSpec> ATTR_IV = AttributeKey.newInstance("iv");

    // 요청 동기화용
    public static final AttributeKey<HashMap<Integer, ChatRequest>> ATTR_REQUESTS_SYNC = AttributeKey.newInstance("requests_sync");

    public static final AttributeKey<FileBundle> ATTR_FILE_BUNDLE = AttributeKey.newInstance("fileBundle");

    public static final AttributeKey<Integer> ATTR_WORKER_TYPE = AttributeKey.newInstance("serviceType");
}
