package com.caltenia.util.login;

/**
 * Named API token of a user, stamped with its creation time.
 */
public class UserApiToken {

    public UserApiToken() {
    }
    /**
     * Name of token from client application
     */
    public String name;
    public long createdTime;
}
