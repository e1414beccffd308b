/*
 * Keeps process-wide state reachable through a static instance that onCreate sets: the signed-in
 * member's ProfileBean and token, and a list of open activities. Lifecycle callbacks registered in
 * onCreate take each destroyed activity out of that list. So the list holds only activities that
 * were added and are not yet destroyed.
 */
package com.lorvenia.dotgethersport.support.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorvenia.dotgethersport.support.bean.ProfileBean;

import java.util.ArrayList;

/**
 * The application. It holds the signed-in member's profile and token, and the list of open
 * screens that ActivityUtils.setup fills and Navigator.toHome finishes.
 */
public class BaseApplication extends Application {

    /**
     * Set in onCreate, so getInstance returns null only before the application has been created.
     */
    private static BaseApplication instance;

    private ProfileBean profile;
    private String token;
    /**
     * getOpenScreens returns this list itself, so callers add to and read the same list that the
     * destroy callback removes from.
     */
    private ArrayList<Activity> openScreens = new ArrayList<>();

    public static BaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A destroyed screen leaves the list of open screens.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // remove does nothing for an activity that was never added.
                openScreens.remove(activity);
            }
        });
    }

    public ProfileBean getProfile() {
        return profile;
    }

    public void setProfile(ProfileBean profile) {
        this.profile = profile;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The open screens, as ActivityUtils.setup registers them.
     */
    public ArrayList<Activity> getOpenScreens() {
        return openScreens;
    }
}
