package com.cydedex.social;

/**
 * The kind of account a user signed up with, as the server's account_type number.
 */
public enum SocialType {
    MESAHRE(0),
    FACEBOOK(1),
    GOOGLEPLUS(2);

    private final int value;

    SocialType(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * An unknown number is taken as a plain account.
     */
    public static SocialType valueOf(int value) {
        for (SocialType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return MESAHRE;
    }
}
