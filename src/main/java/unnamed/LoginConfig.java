/*
 * Carries the login settings that GatewayConfig accepts and offers two static helpers for turning
 * configured paths into relative paths. normalizeEndpoint trims one value and returns an empty
 * string for absolute forms, parent-walking forms or, when not allowed, forms with a query or
 * fragment. collectStrings applies it to every entry of a JSON array with queries forbidden and
 * turns any failure into null. The constructor keeps the two success lists as read-only views and
 * stores the other fields as passed.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;

/**
 * 经过校验的登录约定。只有通过 {@link GatewayConfig} 全部检查的配置才会生成本对象。
 */
public final class LoginConfig {
    /** 已知的登录模式 */
    public static final Set<String> loginModes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("form-post")));
    /** 已知的密码模式 */
    public static final Set<String> passwordModes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("plain", "md5")));
    /** 已知的用户名与密码输入模式 */
    public static final Set<String> inputModes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("plain")));
    /** 已知的登录成功判定模式 */
    public static final Set<String> successModes = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("exact-body",
            "redirect-location")));

    /** 注册页面路径 */
    public final List<String> registerPagePaths;
    /** 登录提交路径 */
    public final String endpoint;
    /** 登录成功判定模式 */
    public final String successMode;
    /** exact-body 模式下表示成功的响应正文 */
    public final List<String> successBodies;
    /** redirect-location 模式下表示成功的跳转路径 */
    public final List<String> successLocationPaths;
    /** 比较前是否去掉响应正文首尾空白 */
    public final boolean trimResponseBody;
    /** 登录后的游戏页面路径 */
    public final String gamePath;

    public LoginConfig(List<String> registerPagePaths, String endpoint, String successMode, List<String> successBodies,
            List<String> successLocationPaths, boolean trimResponseBody, String gamePath) {
        this.registerPagePaths = registerPagePaths;
        this.endpoint = endpoint;
        this.successMode = successMode;
        // Collections.unmodifiableList throws NullPointerException for a null list, so both
        // success lists must be non-null, though they may be empty.
        this.successBodies = Collections.unmodifiableList(successBodies);
        this.successLocationPaths = Collections.unmodifiableList(successLocationPaths);
        this.trimResponseBody = trimResponseBody;
        this.gamePath = gamePath;
    }

    /**
     * A relative path with a leading slash added, or "" when it is blank, absolute ("://" or "//"),
     * holds "..", or holds a query or fragment that is not allowed.
     */
    public static String normalizeEndpoint(String value, boolean allowQuery) {
        String trimmed = value == null ? "" : value.trim();
        // Any "..", not just a whole segment, is rejected, so "a/../b" and "v1..2" both give "".
        // With allowQuery false, "/login?x=1" also gives "".
        if (trimmed.isEmpty() || trimmed.contains("://") || trimmed.startsWith("//") || trimmed.contains("..")
                || (!allowQuery && (trimmed.contains("?") || trimmed.contains("#")))) {
            return "";
        }
        return GatewayConfig.ensureLeadingSlash(trimmed);
    }

    /**
     * The normalized paths of the array (no query allowed), a later duplicate dropped (ignoring
     * case when asked). A missing array, one over the limit, an empty one that is not allowed, or
     * any entry that is not a string or not a valid path gives null.
     */
    public static ArrayList<String> collectStrings(JSONArray array, boolean allowEmpty, int limit, boolean ignoreCase) {
        // The limit checks the raw length with duplicates included: with limit 2, ["/a", "/a",
        // "/b"] gives null even though only two paths would remain.
        if (array == null || array.length() > limit || (!allowEmpty && array.length() == 0)) {
            return null;
        }
        ArrayList<String> values = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int index = 0; index < array.length(); index++) {
            // Numbers, booleans and JSON null fail here instead of being turned into text by
            // optString.
            if (!(array.opt(index) instanceof String)) {
                return null;
            }
            String path = normalizeEndpoint(array.optString(index, ""), false);
            if (path.isEmpty()) {
                return null;
            }
            // The set holds the comparison key and the list keeps the first spelling: with
            // ignoreCase, entries normalizing to "/Play" and then "/play" leave only "/Play".
            if (seen.add(ignoreCase ? path.toLowerCase(Locale.ROOT) : path)) {
                values.add(path);
            }
        }
        return values;
    }
}
