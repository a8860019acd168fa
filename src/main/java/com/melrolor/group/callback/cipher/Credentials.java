package com.melrolor.group.callback.cipher;

/**
 * The device credential that the platform hands out in reply to baseInfo.
 */
public class Credentials {
    private final String id;
    private final String key;
    private final String third;

    /**
     * All fields are final, so a credential does not change once it is built.
     */
    public Credentials(String id, String key, String third) {
        this.id = id;
        this.key = key;
        this.third = third;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
