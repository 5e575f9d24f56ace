/*
 * Holds one login session's username, full name, token, user id and expiry, as
 * UserSession.getSessionData fills it. expires has a setter but no getter, so only code in this
 * package can read it.
 */
package com.raltenex.light;

import java.util.Date;

public class SessionData
{
    String username;
    String fullName;
    String token;
    String userId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setExpires(Date expires) {
        this.expires = expires;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Set from the stored "expires" value in milliseconds.
     */
    Date expires;

    public SessionData(){}

}
