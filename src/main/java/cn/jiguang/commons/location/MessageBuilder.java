package cn.jiguang.commons.location;

final class MessageBuilder {

    /**
     * For example, build("a", 3, "b") gives "a3b", still open for more appends.
     */
    static StringBuilder build(String prefix, int scd, String suffix) {
        return new StringBuilder(prefix).append(scd).append(suffix);
    }
}
