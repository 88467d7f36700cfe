/*
 * Static helpers that vibrate the device once for a given time or by an on/off pattern, and stop
 * it, all sharing one Vibrator fetched from the first Context passed in.
 */
package cn.com.obmemex.xbms.Utility;

import android.content.Context;
import android.os.Vibrator;

/***
 * function: use Vibrator device to inform use
 *  param
 *  	Vibrate time
 */

public class VibratorUtil {
	private static Vibrator vib;

	public static void Vibrate(Context context, long milliseconds) {
		if (vib == null) {
			vib = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		vib.vibrate(milliseconds);
	}
	public static void Vibrate(Context context, long[] pattern, boolean isRepeat) {
		if (vib == null) {
			vib = (Vibrator) context
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		// Repeat index 1 loops the pattern from its second entry; -1 plays it once.
		vib.vibrate(pattern, isRepeat ? 1 : -1);
	}

	public static void cancelVibrate() {
		if (vib != null)
			vib.cancel();
	}
}
