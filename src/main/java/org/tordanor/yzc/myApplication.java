/*
 * Application subclass holding one login token, shared across the process through a getter and
 * setter.
 */
package org.tordanor.yzc;

import android.app.Application;

public class myApplication extends Application {
    /**
     * Null until setLoginToken is called.
     */
    private String loginToken;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    public String getLoginToken(){ return loginToken;}

    public void setLoginToken(String loginToken){
        this.loginToken=loginToken;
    }
}
