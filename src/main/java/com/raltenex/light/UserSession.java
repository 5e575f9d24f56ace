/*
 * Keeps one login session in the private "UserSession" SharedPreferences file and reads it back
 * only while it is unexpired. saveSession writes four strings and an expiry seven days ahead.
 * isSessionValid compares that expiry with the clock. getSessionData returns null when the session
 * is invalid. clearSession empties the file. Every instance opens the same file, so instances
 * created in different places share one session.
 */
package com.raltenex.light;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class UserSession
{
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;
    public  UserSession(Context context)
    {
        this.context = context;
        preferences = context.getSharedPreferences("UserSession", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }
    public void saveSession(String username, String fullName, String token, String userId)
    {
        editor.putString("username",username);
        editor.putString("full_name",fullName);
        editor.putString("token",token);
        editor.putString("user_id",userId);
        // 7 × 24 × 60 × 60 × 1000 = 604800000 milliseconds, which is seven days.
        Long lifeTimeInMilliSeconds = 604800000L;
        Date presentMoment = new Date();
        Long expiresAtMilliSeconds = presentMoment.getTime() +  lifeTimeInMilliSeconds;
        editor.putLong("expires",expiresAtMilliSeconds);
        // commit writes synchronously, so the session can be read as soon as this returns.
        editor.commit();
    }
    public boolean isSessionValid()
    {
        Date presentMoment = new Date();
        Long expiresAtMilliSeconds = preferences.getLong("expires", 0);
        // 0 is the default, so a session that was never saved or has been cleared counts as
        // invalid.
        if(expiresAtMilliSeconds == 0) return false;
        return  presentMoment.before(new Date(expiresAtMilliSeconds));
    }
    public SessionData getSessionData()
    {
        if(!isSessionValid())return null;
        SessionData data = new SessionData();
        data.setUsername(preferences.getString("username",""));
        data.setFullName(preferences.getString("full_name", ""));
        data.setToken(preferences.getString("token", ""));
        data.setUserId(preferences.getString("user_id", ""));
        data.setExpires(new Date(preferences.getLong("expires", 0)));
        return data;
    }
    public void clearSession()
    {
        // Removes every key, expires included, so isSessionValid returns false afterwards.
        editor.clear();
        editor.commit();
    }
}
