/*
 * Wraps the system Vibrator, fetched from the first Context passed and cached in a static field
 * for all later calls. With isRepeat, the pattern repeats from its element 1 until cancelVibrate;
 * otherwise it plays once. cancelVibrate does nothing before any vibrate call.
 */
package cn.com.evvarix.handerstarbms.Utility;

import android.content.Context;
import android.os.Vibrator;

public class VibratorUtil {
    private static Vibrator vib;
    /**
     * 震动milliseconds毫秒
     */
    public static void Vibrate(final Context context, long milliseconds) {
        if(null == vib){
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        vib.vibrate(milliseconds);
    }
    /**
     * 自定义震动模式
     */
    public static void Vibrate(final Context context, long[] pattern, boolean isRepeat) {
        if(null == vib){
            vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        vib.vibrate(pattern, isRepeat ? 1 : -1);
    }
    public static void cancelVibrate(){
        if(null != vib){
            vib.cancel();
        }
    }
}
