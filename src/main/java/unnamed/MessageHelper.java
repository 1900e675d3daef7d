package unnamed;

public final class MessageHelper {

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder(s);
    }
}
