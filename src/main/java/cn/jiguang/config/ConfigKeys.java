package cn.jiguang.config;

public final class ConfigKeys {
    /**
     * Key of the identity file's and preferences' encoding (StringCipher).
     */
    public static final String CIPHER_KEY = "cn.jiguang.identity.cipher";
    /**
     * Compile-time constants are inlined into the classes that use them, so those classes must be
     * recompiled after a change.
     */
    public static final String JVERSION_NAME = "1.0.0";
    public static final int JVERSION = 100;
}
