package cn.com.evvarix.handerstarbms;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start command (README): Robolectric hosts only inside JUnit's runner, so the app is launched
 * through it. Not a test: it starts the app, lets some seconds of app time pass and prints what the
 * screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        ActivityController<MainActivity> main = AppHost.start();
        AppHost.pass(Long.getLong("app.seconds", 5) * 1000);
        System.out.println("===== screen =====\n" + AppHost.screen(main.get()) + "==================");
    }
}
