/*
 * Parses a gateway JSON configuration once, in the constructor, into final fields. These fields
 * cover adapter identity, a strictly checked login contract, stage size, resource path lists,
 * socket targets, player display options, URL rewrite settings and upstream entries. Most values
 * are read from the nested adapter object first, then from top-level sections, then from built-in
 * defaults. After construction, rewriteUrl, findUpstreamForUri and findUpstreamForPath map request
 * URIs onto upstream route prefixes using the parsed upstreams and origin. buildGatewayConfig
 * returns a copy of the raw JSON with login settings removed and gateway and socket paths added.
 */
package unnamed;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is assigned once in the constructor. All list fields are wrapped unmodifiable except
 * absoluteUrlPrefixes, which is a plain ArrayList.
 */
public final class GatewayConfig {
    /** The raw config JSON. */
    public final JSONObject rawConfig;

    /** 适配器版本 */
    public final int adapterVersion;
    /** 适配器 ID */
    public final String adapterId;
    /** 适配器版本号 */
    public final String version;
    /** 原始来源站点 */
    public final String origin;
    /** 能力描述 */
    public final JSONObject capabilities;
    /** 运行时配置 */
    public final JSONObject runtime;
    /** 登录配置 */
    public final LoginConfig login;
    /** 运行时引擎 */
    public final String engine;
    /** 是否使用原生 Flash */
    public final boolean nativeFlash;
    /** 舞台宽度 */
    public final int stageWidth;
    /** 舞台高度 */
    public final int stageHeight;
    /** 服务器数据策略 */
    public final ServerDataPolicy serverDataPolicy;
    /** 入口 URL */
    public final String entryUrl;
    /** Flash 影片路径列表 */
    public final List<String> moviePaths;
    /** 配置路径列表 */
    public final List<String> configPaths;
    /** 请求路径列表 */
    public final List<String> requestPaths;
    /** 资源路径列表 */
    public final List<String> resourcePaths;
    /** 资源更新路径列表 */
    public final List<String> resourceUpPaths;
    /** Flash 基础路径 */
    public final String flashBasePath;
    /** 是否保留根 Flash 路径 */
    public final boolean preserveRootFlashPaths;
    /** 资源更新文件路径 */
    public final String resourceUpFile;
    /** 请求路径 */
    public final String requestPath;
    /** 资源路径 */
    public final String resourcePath;
    /** Socket 主机 */
    public final String socketHost;
    /** Socket 端口 */
    public final int socketPort;
    /** Socket 策略 */
    public final String socketStrategy;
    /** 目标策略 */
    public final String targetPolicy;
    /** Socket 目标列表 */
    public final List<String> socketTargets;
    /** 自动播放配置 */
    public final String autoplay;
    /** 取消静音覆盖 */
    public final String unmuteOverlay;
    /** 信箱模式 */
    public final String letterbox;
    /** 渲染器 */
    public final String renderer;
    /** 公共路径 */
    public final String publicPath;
    /** 是否使用传统页面适配 */
    public final boolean legacyPageFit;
    /** 登录注册双面板 */
    public final boolean loginRegisterDualPane;
    /** 客户端认证页面适配 */
    public final boolean clientAuthPageFit;
    /** 自动打开登录覆盖层 */
    public final boolean autoOpenLoginOverlay;
    /** 绝对 URL 前缀列表 */
    public final ArrayList<String> absoluteUrlPrefixes;
    /** 上游列表 */
    public final List<UpstreamEntry> upstreams;

    /**
     * Fields are filled in a fixed order, and later steps depend on earlier ones. The trimmed
     * origin feeds entryUrl, socketHost, the socket target fallback and absoluteUrlPrefixes. The
     * version field chooses both the register path and the letterbox mode.
     */
    public GatewayConfig(JSONObject config) {
        rawConfig = config;
        // schemaVersion defaults to 1 and is used only as the fallback for adapterVersion when the
        // adapter has no "version".
        int schemaVersion = config.optInt("schemaVersion", 1);
        JSONObject adapter;
        // A missing or non-object adapter becomes an empty object, so every adapter lookup below
        // falls through to its default instead of needing a null check.
        if (config.optJSONObject("adapter") == null) {
            adapter = new JSONObject();
        } else {
            adapter = config.optJSONObject("adapter");
        }
        adapterVersion = adapter.optInt("version", schemaVersion);
        adapterId = config.optString("id", "");
        version = config.optString("version", "");
        String originValue = config.optString("origin", "");
        // All trailing slashes are stripped, so a value ending in "//" loses both slashes and
        // origin + "/" later gives exactly one slash.
        origin = originValue == null ? "" : originValue.replaceAll("/+$", "");
        JSONObject capabilitiesObject = adapter.optJSONObject("capabilities");
        capabilities = capabilitiesObject == null ? new JSONObject() : capabilitiesObject;
        JSONObject runtimeObject = adapter.optJSONObject("runtime");
        runtime = runtimeObject == null ? new JSONObject() : runtimeObject;

        // The login contract is only accepted when every field is present and verified.
        JSONObject loginObject = adapter.optJSONObject("login");
        // login stays null unless both validation gates below and the final consistency check
        // pass. Any failure silently leaves the gateway without a login contract.
        LoginConfig loginConfig = null;
        // First gate. enabled, liveContractVerified and endToEndLoginVerified must be real
        // Booleans, not strings. enabled and liveContractVerified must be true, while
        // endToEndLoginVerified is only type-checked. mode must be a string in loginModes, and
        // method must be exactly "POST", compared case-sensitively.
        if (loginObject != null && loginObject.opt("enabled") instanceof Boolean
                && (loginObject.opt("liveContractVerified") instanceof Boolean
                && loginObject.opt("endToEndLoginVerified") instanceof Boolean && loginObject.optBoolean("enabled", false)
                && loginObject.optBoolean("liveContractVerified", false) && loginObject.opt("mode") instanceof String
                && LoginConfig.loginModes.contains(loginObject.optString("mode", "")) && loginObject.opt("method") instanceof String
                && "POST".equals(loginObject.optString("method", "")))) {
            // An empty normalized endpoint or gamePath rejects the contract at the second gate.
            String endpoint = LoginConfig.normalizeEndpoint(loginObject.optString("endpoint", ""), false);
            String gamePath = LoginConfig.normalizeEndpoint(loginObject.optString("gamePath", ""), false);
            String passwordMode = loginObject.optString("passwordMode", "");
            String usernameMode = loginObject.optString("usernameMode", "");
            String passwordInputMode = loginObject.optString("passwordInputMode", "");
            String successMode = loginObject.optString("successMode", "");
            JSONObject formFieldNames = loginObject.optJSONObject("formFieldNames");
            String usernameField = "";
            String passwordField = "";
            // Each form field name is trimmed and must be a letter followed by up to 31 letters,
            // digits or underscores (1 to 32 characters). "user_name" passes, while "1user" or
            // "user-name" is blanked, and a blank name rejects the contract below.
            if (formFieldNames != null) {
                String usernameValue = formFieldNames.optString("username", "");
                if (usernameValue != null) {
                    usernameField = usernameValue.trim();
                }
                if (!usernameField.matches("[A-Za-z][A-Za-z0-9_]{0,31}")) {
                    usernameField = "";
                }
                String passwordValue = formFieldNames.optString("password", "");
                if (passwordValue != null) {
                    passwordField = passwordValue.trim();
                }
                if (!passwordField.matches("[A-Za-z][A-Za-z0-9_]{0,31}")) {
                    passwordField = "";
                }
            }
            JSONObject charset = loginObject.optJSONObject("charset");
            JSONObject trimRules = loginObject.optJSONObject("trimRules");
            // Second gate. Each mode must be a string found in its set. formFieldNames must have
            // exactly the two keys, holding distinct names. charset must have exactly request and
            // response, both "UTF-8" ignoring case, so {"request":"utf-8","response":"UTF-8"}
            // passes but an extra key fails. trimRules must have exactly three Boolean keys.
            // sessionRequired must be a Boolean, and password trimming must be off.
            if (!endpoint.isEmpty() && !gamePath.isEmpty() && loginObject.opt("passwordMode") instanceof String
                    && LoginConfig.passwordModes.contains(passwordMode) && loginObject.opt("usernameMode") instanceof String
                    && LoginConfig.inputModes.contains(usernameMode) && loginObject.opt("passwordInputMode") instanceof String
                    && LoginConfig.inputModes.contains(passwordInputMode)
                    && loginObject.opt("successMode") instanceof String && LoginConfig.successModes.contains(successMode)
                    && formFieldNames != null && formFieldNames.length() == 2
                    && formFieldNames.opt("username") instanceof String && formFieldNames.opt("password") instanceof String
                    && !usernameField.isEmpty() && !passwordField.isEmpty() && !usernameField.equals(passwordField)
                    && charset != null && charset.length() == 2
                    && charset.opt("request") instanceof String && charset.opt("response") instanceof String
                    && "UTF-8".equalsIgnoreCase(charset.optString("request", ""))
                    && "UTF-8".equalsIgnoreCase(charset.optString("response", ""))
                    && trimRules != null && trimRules.length() == 3
                    && trimRules.has("username") && trimRules.has("password") && trimRules.has("responseBody")
                    && trimRules.opt("username") instanceof Boolean && trimRules.opt("password") instanceof Boolean
                    && trimRules.opt("responseBody") instanceof Boolean
                    && loginObject.opt("sessionRequired") instanceof Boolean
                    && !trimRules.optBoolean("password", true)) {
                // A null or empty pagePaths rejects the contract in the final check.
                // registerPagePaths is derived from it only when it is non-null.
                ArrayList<String> pagePaths = LoginConfig.collectStrings(loginObject.optJSONArray("pagePaths"), false, 12, true);
                List<String> registerPagePaths;
                if (pagePaths == null) {
                    registerPagePaths = null;
                } else {
                    // Register pages are the page paths that equal the version's register path,
                    // ignoring case. Every version with a register path is matched; any other
                    // version gets an empty list. The version is compared as written, with no
                    // trimming or case folding.
                    String registerPath;
                    if ("v1".equals(version)) {
                        registerPath = "/Reg.aspx";
                    } else if ("v2".equals(version) || "v4".equals(version) || "v7".equals(version) || "v9".equals(version)) {
                        registerPath = "/Register.html";
                    } else if ("v8".equals(version)) {
                        registerPath = "/register.html";
                    } else if ("v11".equals(version)) {
                        registerPath = "/auth/register.html";
                    } else {
                        registerPath = "";
                    }
                    if (!registerPath.isEmpty()) {
                        ArrayList<String> matched = new ArrayList<>();
                        for (String path : pagePaths) {
                            // The page's own spelling is kept, so for version "v8" a page
                            // "/REGISTER.HTML" matches "/register.html" and is stored as
                            // "/REGISTER.HTML".
                            if (path != null && path.equalsIgnoreCase(registerPath)) {
                                matched.add(path);
                            }
                        }
                        registerPagePaths = Collections.unmodifiableList(matched);
                    } else {
                        // This is an empty list rather than null, so a version without a register
                        // path still passes the registerPagePaths != null check below.
                        registerPagePaths = Collections.emptyList();
                    }
                }

                // At most 8 distinct, non-empty strings of up to 128 characters.
                JSONArray bodiesArray = loginObject.optJSONArray("successBodies");
                // successBodies stays null, which rejects the whole contract, when the array is
                // absent, longer than 8, or has any entry that breaks the rule above.
                ArrayList<String> successBodies = null;
                if (bodiesArray != null && bodiesArray.length() <= 8) {
                    ArrayList<String> bodies = new ArrayList<>();
                    HashSet<String> seen = new HashSet<>();
                    boolean valid = true;
                    for (int index = 0; index < bodiesArray.length(); index++) {
                        if (!(bodiesArray.opt(index) instanceof String)) {
                            valid = false;
                            break;
                        }
                        String body = bodiesArray.optString(index, "");
                        // seen.add returns false for a repeat, which is how duplicates are caught.
                        // The comparison is case-sensitive, so "OK" and "ok" are both accepted.
                        if (body.isEmpty() || body.length() > 128 || !seen.add(body)) {
                            valid = false;
                            break;
                        }
                        bodies.add(body);
                    }
                    if (valid) {
                        successBodies = bodies;
                    }
                }

                // A null result here rejects the contract in the check below, the same as for
                // pagePaths.
                ArrayList<String> successLocationPaths = LoginConfig.collectStrings(loginObject.optJSONArray("successLocationPaths"), true, 8, false);
                // The mode-specific rules are written as implications (!mode || rule), so each
                // applies only to its own success mode. exact-body needs at least one body, no
                // location paths and responseBody trimming on. redirect-location needs no bodies,
                // at least one location path, plain password mode, sessionRequired false and
                // responseBody trimming off. For example, exact-body with responseBody false is
                // rejected.
                if (pagePaths != null && !pagePaths.isEmpty() && registerPagePaths != null && successBodies != null
                        && successLocationPaths != null
                        && (!"exact-body".equals(successMode) || !successBodies.isEmpty())
                        && (!"exact-body".equals(successMode) || successLocationPaths.isEmpty())
                        && (!"exact-body".equals(successMode) || trimRules.optBoolean("responseBody", false))
                        && (!"redirect-location".equals(successMode) || successBodies.isEmpty())
                        && (!"redirect-location".equals(successMode) || !successLocationPaths.isEmpty())
                        && (!"redirect-location".equals(successMode) || "plain".equals(passwordMode))
                        && (!"redirect-location".equals(successMode) || !loginObject.optBoolean("sessionRequired", true))
                        && (!"redirect-location".equals(successMode) || !trimRules.optBoolean("responseBody", true))) {
                    // The default is never used, because the second gate already required
                    // responseBody to be a Boolean.
                    boolean trimResponseBody = trimRules.optBoolean("responseBody", false);
                    loginConfig = new LoginConfig(registerPagePaths, endpoint, successMode, successBodies,
                            successLocationPaths, trimResponseBody, gamePath);
                }
            }
        }
        login = loginConfig;

        // The ruffle section supplies fallback stage size, autoplay, overlay, letterbox, renderer
        // and publicPath values.
        JSONObject ruffle;
        if (config.optJSONObject("ruffle") == null) {
            ruffle = new JSONObject();
        } else {
            ruffle = config.optJSONObject("ruffle");
        }
        JSONObject stage;
        if (runtime.optJSONObject("stage") == null) {
            stage = new JSONObject();
        } else {
            stage = runtime.optJSONObject("stage");
        }
        // The engine name is lowercased with Locale.ROOT, so "Ruffle" is stored as "ruffle".
        engine = LocalGateway.firstNonEmpty(runtime.optString("engine", ""), "ruffle").toLowerCase(Locale.ROOT);
        nativeFlash = runtime.optBoolean("nativeFlash", false);
        // runtime.stage width wins over ruffle.stageWidth, which wins over 1000. A non-positive
        // result is reset to the default, so width 0 or -5 gives 1000. Height works the same way
        // with 600.
        int width = stage.optInt("width", ruffle.optInt("stageWidth", 1000));
        int height = stage.optInt("height", ruffle.optInt("stageHeight", 600));
        stageWidth = width > 0 ? width : 1000;
        stageHeight = height > 0 ? height : 600;

        JSONObject adapterPolicy = adapter.optJSONObject("serverDataPolicy");
        JSONObject rootPolicy = config.optJSONObject("serverDataPolicy");
        // Either policy object may be null here.
        serverDataPolicy = new ServerDataPolicy(adapterPolicy, rootPolicy);

        JSONObject entry;
        if (config.optJSONObject("entry") == null) {
            entry = new JSONObject();
        } else {
            entry = config.optJSONObject("entry");
        }
        // entryUrl is picked from loginUrl, defaultUrl and origin + "/" in that order of
        // preference.
        entryUrl = LocalGateway.firstNonEmpty(entry.optString("loginUrl", ""), entry.optString("defaultUrl", ""),
                origin + "/");

        JSONObject flash;
        if (config.optJSONObject("flash") == null) {
            flash = new JSONObject();
        } else {
            flash = config.optJSONObject("flash");
        }
        JSONObject resources = adapter.optJSONObject("resources");
        // Each list takes the adapter resources entries first, then the flash section value, then
        // the built-in default, deduplicated case-insensitively. resources.movie
        // ["/Game/Main.swf"] with an empty flash.moviePath gives ["/Game/Main.swf",
        // "/flash/Loading.swf"]. Because the default is always added, these four lists are never
        // empty, so get(0) below always has an element.
        moviePaths = collectPaths(resources == null ? null : resources.optJSONArray("movie"), flash.optString("moviePath", ""),
                "/flash/Loading.swf");
        configPaths = collectPaths(resources == null ? null : resources.optJSONArray("config"), flash.optString("configPath", ""),
                "/flash/config.xml");
        requestPaths = collectPaths(resources == null ? null : resources.optJSONArray("request"), flash.optString("requestBasePath", ""),
                "/Request/");
        resourcePaths = collectPaths(resources == null ? null : resources.optJSONArray("resource"), flash.optString("resourceBasePath", ""),
                "/Resource/");
        // No built-in default is passed, so this list can be empty.
        resourceUpPaths = collectPaths(resources != null ? resources.optJSONArray("resourceUpFile") : null,
                flash.optString("resourceUpFilePath", ""));
        String moviePath = moviePaths.get(0);
        // Without an explicit flashBasePath, the directory of the first movie path is used, so
        // "/Game/Main.swf" gives "/Game/".
        flashBasePath = LocalGateway.firstNonEmpty(flash.optString("flashBasePath", ""), directoryOf(moviePath, "/flash/"), "/flash/");
        preserveRootFlashPaths = flash.optBoolean("preserveRootFlashPaths", false);
        // resourceUpFile is empty when neither the adapter resources nor the flash section names
        // one.
        resourceUpFile = resourceUpPaths.isEmpty() ? "" : resourceUpPaths.get(0);
        requestPath = requestPaths.get(0);
        resourcePath = resourcePaths.get(0);

        // The adapter's socket entry takes precedence over the top-level one.
        Object adapterSocket = adapter.opt("socket");
        JSONObject socket = config.optJSONObject("socket");
        // Whether the adapter socket is an object decides both which object supplies host, port
        // and strategy, and how the target list is built below.
        boolean adapterSocketIsObject = adapterSocket instanceof JSONObject;
        if (adapterSocketIsObject) {
            socket = (JSONObject) adapterSocket;
        } else if (socket == null) {
            socket = new JSONObject();
        }
        // The host defaults to the origin's host and the port defaults to 9200.
        socketHost = socket.optString("host", URI.create(origin).getHost());
        socketPort = socket.optInt("port", 9200);
        socketStrategy = LocalGateway.firstNonEmpty(socket.optString("strategy", ""), "ws-tcp");
        targetPolicy = LocalGateway.firstNonEmpty(socket.optString("targetPolicy", ""), "declared-only");
        ArrayList<String> targets = new ArrayList<>();
        // An adapter socket object contributes its own host and port plus its targets array. An
        // adapter socket array contributes only its entries, while host and port still come from
        // the top-level socket. Otherwise, the top-level host and port are added, plus any
        // top-level "sockets" entries.
        if (adapterSocketIsObject) {
            JSONObject socketObject = (JSONObject) adapterSocket;
            SocketTargets.addTarget(targets, socketObject.optString("host", ""), socketObject.optInt("port", 0));
            SocketTargets.addTargets(targets, socketObject.optJSONArray("targets"));
        } else if (adapterSocket instanceof JSONArray) {
            SocketTargets.addTargets(targets, (JSONArray) adapterSocket);
        } else {
            SocketTargets.addTarget(targets, socketHost, socketPort);
            JSONArray sockets = config.optJSONArray("sockets");
            if (sockets != null) {
                SocketTargets.addTargets(targets, sockets);
            }
            // The origin host on port 9200 is tried only when nothing was added. A failure is
            // swallowed and leaves the list empty.
            if (targets.isEmpty()) {
                try {
                    SocketTargets.addTarget(targets, URI.create(origin).getHost(), 9200);
                } catch (Exception ignored) {
                }
            }
        }
        socketTargets = Collections.unmodifiableList(targets);

        autoplay = ruffle.optString("autoplay", "on");
        unmuteOverlay = ruffle.optString("unmuteOverlay", "hidden");
        String letterboxMode = "on";
        // The version is trimmed and lowercased here, unlike the register path match, which
        // compares it as written. So " V8 " turns letterboxing off but gets no register page.
        String normalizedVersion;
        if (version == null) {
            normalizedVersion = "";
        } else {
            normalizedVersion = version.trim().toLowerCase(Locale.ROOT);
        }
        switch (normalizedVersion) {
            // These client versions always run without letterboxing.
            case "v1":
            case "v2":
            case "v4":
            case "v7":
            case "v8":
            case "v9":
                letterboxMode = "off";
                break;
            // When runtime has a letterbox key, it can only turn letterboxing off. A true value
            // keeps "on", and ruffle.letterbox is then ignored. Otherwise the ruffle string is
            // used, defaulting to "on".
            default:
                if (runtime.has("letterbox")) {
                    if (!runtime.optBoolean("letterbox", true)) {
                        letterboxMode = "off";
                    }
                } else {
                    letterboxMode = ruffle.optString("letterbox", "on");
                }
                break;
        }
        letterbox = letterboxMode;
        // The renderer is picked from runtime.renderer, ruffle.preferredRenderer and "canvas" in
        // that order of preference.
        renderer = LocalGateway.firstNonEmpty(runtime.optString("renderer", ""), ruffle.optString("preferredRenderer", ""), "canvas");
        publicPath = ruffle.optString("publicPath", "/vendor/ruffle/");

        JSONObject rewrite;
        if (config.optJSONObject("rewrite") == null) {
            rewrite = new JSONObject();
        } else {
            rewrite = config.optJSONObject("rewrite");
        }
        // legacyPageFit defaults to true, and the other three rewrite flags default to false.
        legacyPageFit = rewrite.optBoolean("legacyPageFit", true);
        loginRegisterDualPane = rewrite.optBoolean("loginRegisterDualPane", false);
        clientAuthPageFit = rewrite.optBoolean("clientAuthPageFit", false);
        autoOpenLoginOverlay = rewrite.optBoolean("autoOpenLoginOverlay", false);
        absoluteUrlPrefixes = new ArrayList<>();
        JSONArray prefixes = rewrite.optJSONArray("absoluteUrlPrefixes");
        if (prefixes != null) {
            // Prefixes are added as given, without trimming or path checks.
            for (int index = 0; index < prefixes.length(); index++) {
                absoluteUrlPrefixes.add(prefixes.optString(index));
            }
        }
        // With no configured prefixes, origin + "/" becomes the only prefix.
        if (absoluteUrlPrefixes.isEmpty()) {
            absoluteUrlPrefixes.add(origin + "/");
        }

        // Upstreams: adapter, then adapter resources, then the top level.
        Object upstreamsValue = adapter.opt("upstreams");
        // The resources object is consulted only when the adapter has no upstreams key, checking
        // "upstreams" before "upstream". The top level is used when both are absent.
        if (upstreamsValue == null && resources != null) {
            upstreamsValue = resources.opt("upstreams");
            if (upstreamsValue == null) {
                upstreamsValue = resources.opt("upstream");
            }
        }
        if (upstreamsValue == null) {
            upstreamsValue = config.opt("upstreams");
        }
        ArrayList<UpstreamEntry> upstreamList = new ArrayList<>();
        // Object form uses each key as the upstream name. Array form uses "id", or
        // "upstream-<index>" where the index counts skipped elements too, so an unnamed third
        // element becomes "upstream-2". Entries without a non-blank origin are dropped. The
        // lookups below return the first match, so list order matters.
        if (upstreamsValue instanceof JSONObject) {
            JSONObject upstreamMap = (JSONObject) upstreamsValue;
            JSONArray names = upstreamMap.names();
            if (names != null) {
                for (int index = 0; index < names.length(); index++) {
                    String name = names.optString(index);
                    JSONObject upstream = upstreamMap.optJSONObject(name);
                    if (upstream != null && !upstream.optString("origin", "").trim().isEmpty()) {
                        upstreamList.add(new UpstreamEntry(name, upstream));
                    }
                }
            }
        } else if (upstreamsValue instanceof JSONArray) {
            JSONArray upstreamArray = (JSONArray) upstreamsValue;
            for (int index = 0; index < upstreamArray.length(); index++) {
                JSONObject upstream = upstreamArray.optJSONObject(index);
                if (upstream != null && !upstream.optString("origin", "").trim().isEmpty()) {
                    String id = upstream.optString("id", "upstream-" + index);
                    upstreamList.add(new UpstreamEntry(id, upstream));
                }
            }
        }
        upstreams = Collections.unmodifiableList(upstreamList);
    }

    /**
     * The path is trimmed, and blank paths or paths containing "://" or ".." are ignored. Runs of
     * slashes collapse and a leading slash is added. The path is keyed by its lowercase form, so
     * the first spelling wins: " flash//Main.swf " is stored as "/flash/Main.swf", and a later
     * "/FLASH/main.swf" is dropped.
     */
    public static void addPath(String path, LinkedHashMap<String, String> paths) {
        String trimmed;
        if (path == null) {
            trimmed = "";
        } else {
            trimmed = path.trim();
        }
        if (!trimmed.isEmpty() && !trimmed.contains("://") && !trimmed.contains("..")) {
            String normalized = ensureLeadingSlash(trimmed).replaceAll("/{2,}", "/");
            paths.putIfAbsent(normalized.toLowerCase(Locale.ROOT), normalized);
        }
    }

    /**
     * A null or blank path becomes "/", and anything else is trimmed before the slash check.
     */
    public static String ensureLeadingSlash(String path) {
        String trimmed;
        if (path != null && !path.trim().isEmpty()) {
            trimmed = path.trim();
        } else {
            trimmed = "/";
        }
        if (trimmed.startsWith("/")) {
            return trimmed;
        }
        return "/" + trimmed;
    }

    /**
     * Array entries come first in array order, followed by the fallbacks in argument order. The
     * result is non-empty whenever at least one fallback passes addPath.
     */
    public static List<String> collectPaths(JSONArray array, String... fallbacks) {
        LinkedHashMap<String, String> paths = new LinkedHashMap<>();
        if (array != null) {
            for (int index = 0; index < array.length(); index++) {
                addPath(array.optString(index, ""), paths);
            }
        }
        for (String fallback : fallbacks) {
            addPath(fallback, paths);
        }
        return Collections.unmodifiableList(new ArrayList<>(paths.values()));
    }

    /**
     * Returns the path up to and including its last slash. A path already
     * ending in "/" is returned as is. A slash only at index 0, as in "Loading.swf" turned into
     * "/Loading.swf", gives the fallback.
     */
    public static String directoryOf(String path, String fallback) {
        String normalized = ensureLeadingSlash(path);
        if (normalized.endsWith("/")) {
            return normalized;
        }
        int lastSlash = normalized.lastIndexOf('/');
        // For "/Game/Main.swf", lastSlash is 5, so the result is "/Game/".
        if (lastSlash > 0) {
            return normalized.substring(0, lastSlash + 1);
        }
        return fallback;
    }

    /**
     * Scheme and host compare case-insensitively, with null treated as "". A missing port
     * (getPort() of -1) counts as 443 for https and 80 for every other scheme, so an https URI
     * with no port matches the same host on port 443.
     */
    public static boolean isSameOrigin(URI first, URI second) {
        String firstScheme = first.getScheme() == null ? "" : first.getScheme().toLowerCase(Locale.ROOT);
        String secondScheme = second.getScheme() == null ? "" : second.getScheme().toLowerCase(Locale.ROOT);
        if (firstScheme.equals(secondScheme)) {
            String firstHost = first.getHost() == null ? "" : first.getHost().toLowerCase(Locale.ROOT);
            String secondHost = second.getHost() == null ? "" : second.getHost().toLowerCase(Locale.ROOT);
            if (firstHost.equals(secondHost)) {
                int firstPort = first.getPort() > 0 ? first.getPort() : "https".equalsIgnoreCase(first.getScheme()) ? 443 : 80;
                int secondPort = second.getPort() > 0 ? second.getPort() : "https".equalsIgnoreCase(second.getScheme()) ? 443 : 80;
                if (firstPort == secondPort) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An upstream is matched by origin first. Only when that fails, and the URI shares the
     * gateway's origin, is it matched by path. The result is the raw path, or "/" when the path is
     * absent or blank, plus any raw query, with the fragment dropped. It is prefixed by the
     * upstream's routePrefix when one matched.
     */
    public final String rewriteUrl(URI uri) {
        UpstreamEntry upstream = findUpstreamForUri(uri);
        String path = "/";
        if (upstream == null && isSameOrigin(URI.create(origin), uri)) {
            // The query is included here, but findUpstreamForPath cuts it off before matching.
            upstream = findUpstreamForPath(new StringBuilder().append(uri.getRawPath() == null ? "/" : uri.getRawPath())
                    .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()).toString());
        }
        if (uri.getRawPath() != null && !uri.getRawPath().trim().isEmpty()) {
            path = uri.getRawPath();
        }
        if (uri.getRawQuery() != null) {
            path = path + "?" + uri.getRawQuery();
        }
        if (upstream == null) {
            return path;
        }
        return upstream.routePrefix + path;
    }

    /**
     * The raw config is re-parsed from its string form, so edits below change only the returned
     * object. All added paths embed adapterId, so an id of "demo" gives "/gateway/demo/proxy".
     */
    public final JSONObject buildGatewayConfig(String baseUrl) throws JSONException {
        JSONObject result = new JSONObject(rawConfig.toString());
        JSONObject gateway;
        if (result.optJSONObject("gateway") == null) {
            gateway = new JSONObject();
        } else {
            gateway = result.optJSONObject("gateway");
        }
        gateway.remove("bootstrapPath");
        gateway.remove("ensureRolePath");
        gateway.put("defaultBaseUrl", baseUrl);
        gateway.put("proxyPath", "/gateway/" + adapterId + "/proxy");
        gateway.put("profilePath", "/gateway/" + adapterId + "/profile");
        result.put("gateway", gateway);

        // Strip login and bootstrap settings from the entry section.
        JSONObject entry = result.optJSONObject("entry");
        if (entry != null) {
            JSONArray names = entry.names();
            if (names != null) {
                for (int index = 0; index < names.length(); index++) {
                    String name = names.optString(index, "");
                    String lowerName = name.toLowerCase(Locale.ROOT);
                    // Key names are matched case-insensitively, so "LoginUrl", "MODE" and
                    // "BootstrapMode" are all removed.
                    if (lowerName.startsWith("login") || "mode".equals(lowerName) || "bootstrap".equals(lowerName)
                            || "bootstrapmode".equals(lowerName) || "passwordmode".equals(lowerName)) {
                        entry.remove(name);
                    }
                }
            }
        }
        JSONObject adapter = result.optJSONObject("adapter");
        if (adapter != null) {
            // Login settings are removed from both the adapter and the top level, and the rewrite
            // section loses loginFormPostGuard.
            adapter.remove("login");
        }
        result.remove("login");
        JSONObject rewrite = result.optJSONObject("rewrite");
        if (rewrite != null) {
            rewrite.remove("loginFormPostGuard");
        }
        JSONObject socket = result.optJSONObject("socket");
        // Unlike the constructor, this prefers the top-level socket. The adapter socket is used,
        // as a re-parsed copy, only when there is no top-level one. wsPath is overwritten in every
        // case.
        if (socket == null) {
            JSONObject adapterSocket;
            if (adapter == null) {
                adapterSocket = null;
            } else {
                adapterSocket = adapter.optJSONObject("socket");
            }
            if (adapterSocket == null) {
                socket = new JSONObject();
            } else {
                socket = new JSONObject(adapterSocket.toString());
            }
        }
        socket.put("wsPath", "/gateway/" + adapterId + "/ws-tcp");
        result.put("socket", socket);
        return result;
    }

    public final UpstreamEntry findUpstreamForPath(String path) {
        // The query and fragment are cut off and the rest is lowercased before comparing.
        String normalized = ensureLeadingSlash(path).split("[?#]", 2)[0].toLowerCase(Locale.ROOT);
        for (UpstreamEntry upstream : upstreams) {
            for (String prefix : upstream.pathPrefixes) {
                String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
                // A path matches when it equals the prefix without its trailing slashes, or starts
                // with the prefix. With prefix "/api/", "/api" and "/api/v1" match but "/apix"
                // does not. A prefix written without a trailing slash, such as "/api", would also
                // match "/apix". The first upstream in list order wins.
                if (normalized.equals(lowerPrefix.replaceAll("/+$", "")) || normalized.startsWith(lowerPrefix)) {
                    return upstream;
                }
            }
        }
        return null;
    }

    /**
     * This returns the first upstream whose origin has the same scheme, host and effective port as
     * the URI, or null when none does.
     */
    public final UpstreamEntry findUpstreamForUri(URI uri) {
        for (UpstreamEntry upstream : upstreams) {
            if (isSameOrigin(URI.create(upstream.origin), uri)) {
                return upstream;
            }
        }
        return null;
    }
}
