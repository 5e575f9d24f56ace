/*
 * Keeps one Volley request queue for the process, built from the application context of the first
 * caller's context. getInstance is synchronized, so only one instance is made, and later calls
 * ignore their context argument.
 */
package com.raltenex.light;

import android.content.Context;

public class VolleySingleton {

    private static VolleySingleton instance;
    private com.android.volley.RequestQueue requestQueue;
    private static Context appContext;

    private VolleySingleton(Context context){
        appContext=context;
        requestQueue=getRequestQueue();
    }

    private com.android.volley.RequestQueue getRequestQueue(){
        if(requestQueue==null){
            requestQueue= com.android.volley.toolbox.Volley.newRequestQueue(appContext.getApplicationContext());
        }
        return requestQueue;
    }

    public static synchronized VolleySingleton getInstance(Context context){
        if(instance==null){
            instance=new VolleySingleton(context);
        }
        return instance;
    }

    public <T> void addToRequestQueue(com.android.volley.Request<T> request){
        getRequestQueue().add(request);
    }
}
