/*
 * Starts the Bugly crash reporting library, with its debug flag on, when the application process
 * is created.
 */
package cn.com.evvarix.handerstarbms;

import android.app.Application;

import com.tencent.bugly.crashreport.CrashReport;

public class myApplication extends Application {
    private static final String VALUE = "Alex";

    @Override
    public void onCreate() {
        super.onCreate();
        CrashReport.initCrashReport(getApplicationContext(),"YOUR_BUGLY_APP_ID",true);
    }
}
