/*
 * Static helpers that store and read booleans, strings and ints under a key in the app-private
 * preferences file named config, which every method here shares. Writes use commit(), which saves
 * synchronously on the calling thread before returning. Getters return defValue when the key is
 * missing. Reading a key with a different type from the one stored throws ClassCastException.
 */
package cn.com.evvarix.handerstarbms.Utility;

import android.content.Context;

public class PrefUtils {

    public static void putBoolean(String key , boolean value , Context ctx){
        ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
    }

    public static boolean getBoolean(String key ,boolean defValue , Context ctx){
        return ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).getBoolean(key, defValue);
    }

    public static void putString(String key , String value, Context ctx){
        ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    public static String getString(String key , String defValue , Context ctx){
        return ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).getString(key, defValue);
    }

    public static void putInt(String key , int value, Context ctx){
        ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).edit().putInt(key, value).commit();
    }

    public static int getInt(String key , int defValue , Context ctx){
        return ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).getInt(key, defValue);
    }

    public static void remove(String key, Context ctx){
        ctx.getSharedPreferences("config" , Context.MODE_PRIVATE).edit().remove(key).commit();
    }

}
