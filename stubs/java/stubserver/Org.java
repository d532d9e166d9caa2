// Stands in for the company's organisation and account store behind the group, chat and file servers:
// the enterprise with its group, members, ranks, role and relations, the accounts' passwords and
// expired flags, and the password policy, loaded from <stubs.data>/org.json and kept in memory
// (password changes live until the process ends).
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Org {
    // policy results, as the app's ChangePasswordFragment maps them
    static final int ERR_MIN_LEN = 1001;
    static final int ERR_CHAR_TYPE_1 = 1003;
    static final int ERR_CHAR_SOME = 1007;
    static final int ERR_USE_OLD_PASSWD = 1008;

    private static Org instance;

    final long enterpriseId;
    final JsonObject policy;
    final JsonObject map;
    private final String cryptType;
    private final Map<String, Account> byId = new HashMap<>();
    private final Map<Long, Account> byKey = new HashMap<>();

    public static class Account {
        public final long key;
        public final String id;
        public boolean expired;
        private String password;
        private final List<String> pastPasswords = new ArrayList<>();

        Account(long key, String id, String password, boolean expired) {
            this.key = key;
            this.id = id;
            this.password = password;
            this.expired = expired;
        }
    }

    /**
     * Loads the data directory given by the system property "stubs.data" (default "stubs/data") once.
     */
    public static synchronized Org get() {
        if (instance == null) {
            File file = new File(System.getProperty("stubs.data", "stubs/data"), "org.json");
            try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
                instance = new Org(new JsonParser().parse(reader).getAsJsonObject());
            } catch (IOException e) {
                throw new IllegalStateException("cannot read " + file.getAbsolutePath(), e);
            }
        }
        return instance;
    }

    private Org(JsonObject json) {
        enterpriseId = json.get("enterpriseId").getAsLong();
        cryptType = json.get("cryptType").getAsString();
        policy = json.getAsJsonObject("policy");
        map = json.getAsJsonObject("org");
        Map<String, JsonObject> passwords = new HashMap<>();
        for (JsonElement element : json.getAsJsonArray("accounts")) {
            passwords.put(element.getAsJsonObject().get("id").getAsString(), element.getAsJsonObject());
        }
        for (JsonElement element : map.getAsJsonArray("member")) {
            JsonObject member = element.getAsJsonObject();
            JsonObject entry = passwords.get(member.get("id").getAsString());
            Account account = new Account(member.get("mKey").getAsLong(), member.get("id").getAsString(),
                    entry.get("password").getAsString(), entry.has("expired") && entry.get("expired").getAsBoolean());
            byId.put(account.id, account);
            byKey.put(account.key, account);
        }
    }

    public Account account(String memberId) {
        return byId.get(memberId);
    }

    public Account account(long memberKey) {
        return byKey.get(memberKey);
    }

    public String cryptType() {
        return cryptType;
    }

    /**
     * True when the given text is the account's password, either plain or as the digest the app
     * stores (lower-case hex of the cryptType digest of the UTF-8 bytes).
     */
    public synchronized boolean checkPassword(Account account, String plainOrDigest) {
        return plainOrDigest != null && (plainOrDigest.equals(account.password) || plainOrDigest.equals(digest(account.password)));
    }

    /**
     * Checks the new password against the policy and stores it. Policy type A (the data's): letters
     * and digits. pastPass "n" forbids the current and every earlier password.
     *
     * @return 0 on success, else ERR_MIN_LEN, ERR_CHAR_TYPE_1, ERR_CHAR_SOME or ERR_USE_OLD_PASSWD
     */
    public synchronized int changePassword(Account account, String newPlain) {
        if (newPlain.length() < policy.get("minLen").getAsInt()) {
            return ERR_MIN_LEN;
        }
        if ("A".equals(policy.get("type").getAsString())
                && !(newPlain.matches(".*\\p{L}.*") && newPlain.matches(".*\\d.*"))) {
            return ERR_CHAR_TYPE_1;
        }
        int limit = policy.get("sameCharLenLimit").getAsInt();
        if (limit > 0 && longestRun(newPlain) > limit) {
            return ERR_CHAR_SOME;
        }
        if ("n".equalsIgnoreCase(policy.get("pastPass").getAsString())
                && (newPlain.equals(account.password) || account.pastPasswords.contains(newPlain))) {
            return ERR_USE_OLD_PASSWD;
        }
        account.pastPasswords.add(account.password);
        account.password = newPlain;
        account.expired = false;
        return 0;
    }

    private static int longestRun(String password) {
        int longest = 0;
        int run = 0;
        for (int i = 0; i < password.length(); i++) {
            run = i > 0 && password.charAt(i) == password.charAt(i - 1) ? run + 1 : 1;
            longest = Math.max(longest, run);
        }
        return longest;
    }

    private String digest(String plain) {
        try {
            byte[] hash = MessageDigest.getInstance(cryptType).digest(plain.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
