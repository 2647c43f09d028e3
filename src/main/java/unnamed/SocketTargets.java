/*
 * Collects declared socket targets as lowercase "host:port" strings in a list the caller owns,
 * skipping blank hosts, ports outside 1..65535 and duplicates. addTargets walks a JSON array and
 * sends each object through addTarget.
 */
package unnamed;

import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 声明的 Socket 目标，每个目标记为 "host:port"，主机名小写。
 */
public final class SocketTargets {

    /** Adds "host:port" once, for a non-blank host and a port in 1..65535. */
    public static void addTarget(List<String> targets, String host, int port) {
        // A null host becomes empty and is rejected below. Trimming and lowercasing make
        // "Game.test " and "game.test" the same target.
        String trimmed = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty() || port < 1 || port > 65535) {
            return;
        }
        String target = trimmed + ":" + port;
        if (!targets.contains(target)) {
            targets.add(target);
        }
    }

    /** Adds each {host, port} object of the array. */
    public static void addTargets(List<String> targets, JSONArray entries) {
        if (entries == null) {
            return;
        }
        for (int index = 0; index < entries.length(); index++) {
            // Elements that are not objects give null and are skipped. A missing port reads as 0,
            // which addTarget rejects.
            JSONObject entry = entries.optJSONObject(index);
            if (entry != null) {
                addTarget(targets, entry.optString("host", ""), entry.optInt("port", 0));
            }
        }
    }
}
