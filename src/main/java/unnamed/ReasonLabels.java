package unnamed;

/**
 * 标签与字符串拼接的辅助方法。
 */
public final class ReasonLabels {

    /** A code with no name of its own, e.g. 14 with "REASON_" gives "REASON_14". */
    public static String label(int code, String prefix) {
        return prefix + code;
    }

    public static String concatParts(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}
