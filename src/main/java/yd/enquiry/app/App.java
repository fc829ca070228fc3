/*
 * Holds the process-wide login state as one User, with login meaning its id is positive, and
 * creates a cache subfolder for temporary images when the process starts.
 */
package yd.enquiry.app;

import android.app.Application;

import java.io.File;

import yd.enquiry.app.model.User;

public class App extends Application {
    public static String CACHE_TEMP_IMAGE_DIR;

    // An empty User (id 0) while logged out
    private User user = new User();

    @Override
    public void onCreate() {
        super.onCreate();
        File dir = new File(getCacheDir(), "tmpImages");
        dir.mkdirs();
        // Read by MyHelper.resizeImg, and null until onCreate has run.
        CACHE_TEMP_IMAGE_DIR = dir.getPath();
    }

    public User user() {
        return user;
    }

    public boolean isLogin() {
        return user.getId() > 0;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public void logout() {
        user = new User();
        // Forget the login MainActivity replays at start
        getSharedPreferences("adminPrefs", MODE_PRIVATE).edit().clear().commit();
    }
}
