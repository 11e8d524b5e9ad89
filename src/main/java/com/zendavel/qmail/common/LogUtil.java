/*
 * Wraps android.util.Log so callers pass an object instead of a tag. The tag is the third
 * dot-separated segment of the object's runtime class name, cut to 23 characters, and each message
 * is prefixed with the fifth segment and ": ". Every level has overloads with and without a
 * Throwable and a forceLog flag. Without forceLog, a call writes only if Log.isLoggable allows
 * that level for the tag, and a skipped call returns -1 instead of Log's result. The overloads
 * that take tag and className strings write directly without that check.
 */
package com.zendavel.qmail.common;

import android.util.Log;

public class LogUtil {
    /**
     * Log.isLoggable rejects longer tags on older Android releases, so getAppName truncates the
     * tag to this length.
     */
    private static int LOGGABLE_TAG_MAX_LENGTH = 23;

    /**
     * These are zero-based segment indexes: for com.zendavel.qmail.common.Foo, 2 picks qmail and 4
     * picks Foo.
     */
    private static int mAppNameIndex = 2;
    private static int mClassName = 4;
    //Handle any one of android log level from frame
    public static boolean logV(String TAG){
        return Log.isLoggable(TAG, Log.VERBOSE);
    }
    public static boolean logD(String TAG){
        return Log.isLoggable(TAG, Log.DEBUG);
    }
    public static boolean logI(String TAG){
        return Log.isLoggable(TAG, Log.INFO);
    }
    public static boolean logW(String TAG){
        return Log.isLoggable(TAG, Log.WARN);
    }
    public static boolean logE(String TAG){
        return Log.isLoggable(TAG, Log.ERROR);
    }

    /**
     * Returns the full runtime class name, for example com.zendavel.qmail.common.LogUtil, not just
     * the package; null stays null.
     */
    private static String getPackageName(Object klass){
        if( null == klass){
            return null;
        }
        else{
            return klass.getClass().getName();
        }
    }

    private static String getNameFromPackage(Object klass, int index){

        if(null == klass || index < 0){
            return null;
        }
        String absName = getPackageName(klass);

        if( null == absName){
            return null;
        }

        if(absName.length() <= 0 ){
            return null;
        }

        int beginDot = 0;
        int endDot = 0;

        // Each pass moves beginDot to the next dot. With com.zendavel.qmail.common.Foo and index 2
        // it lands on the dot at position 12, and a name with too few dots returns null.
        for(int i=0;i<index;i++){
            beginDot = absName.indexOf('.', beginDot+1);
            if(beginDot == -1 ){
                return null;
            }
        }

        // The segment ends at the next dot, or runs to the end of the name when no dot is left.
        // For index 2 this yields qmail from characters 13 to 17.
        endDot = absName.indexOf('.', beginDot+1);

        if( endDot != -1){
            absName =  absName.substring(beginDot+1, endDot);
        }else{
            absName =  absName.substring(beginDot+1);

        }

        return absName;
    }

    private static String getAppName(Object obj){
        String appName =null;
        appName = getNameFromPackage(obj, mAppNameIndex);
        if( (appName != null) &&(appName.length() > LOGGABLE_TAG_MAX_LENGTH)){
            appName = appName.substring(0, LOGGABLE_TAG_MAX_LENGTH);
        }
        return appName;
    }

    private static String getClassName(Object obj){
        return getNameFromPackage(obj, mClassName);
    }

    public static int d(boolean forceLog, Object klass, String msg, Throwable tr){
        int i = -1;
        String tag = getAppName(klass);
        // forceLog bypasses only the isLoggable check; the tag is still derived the same way.
        if( (!forceLog) && !logD(tag)){
            return i;
        }
        // A class name with fewer than five segments gives a null className, so the message starts
        // with "null: ".
        String className = getClassName(klass);
        // -1 marks a skipped call; otherwise Log's own result is returned.
        i = Log.d(tag, className + ": " + msg, tr);
        return i;
    }

    public static int d(Object klass, String msg, Throwable tr){
        return d(false, klass, msg, tr);
    }

    public static int d(boolean forceLog, Object klass, String msg){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logD(tag)){
            return i;
        }
        i = Log.d(tag, getClassName(klass) + ": " + msg);
        return i;
    }

    public static int d(Object klass, String msg){
        return d(false, klass, msg);
    }



    public static int d(String tag, String className, String msg){
        return Log.d(tag, className + ": " + msg);
    }





    public static int e(boolean forceLog, Object klass, String msg){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logE(tag)){
            return i;
        }
        // The forceLog error overload reuses e(tag, className, msg) to build the prefix, so both
        // paths format the message alike.
        i = e(tag, getClassName(klass), msg);
        return i;
    }

    public static int e(Object klass, String msg){
        return e(false, klass, msg);
    }

    public static int e(boolean forceLog, Object klass, String msg, Throwable tr){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logE(tag)){
            return i;
         }
        i = Log.e(tag, getClassName(klass) + ": " + msg, tr);
        return i;
    }

    public static int e(Object klass, String msg, Throwable tr){
        return e(false, klass, msg, tr);
    }

    public static int e(String tag, String className, String msg){
        return Log.e(tag, className + ": " + msg);
    }


    public static int i(boolean forceLog, Object klass, String msg, Throwable tr){
        int i = -1;
        String tag = getAppName(klass);
        if((!forceLog) && !logI(tag)){
            return i;
        }
        i = Log.i(tag, getClassName(klass) + ": " + msg, tr);
        return i;
    }

    public static int i(Object klass, String msg, Throwable tr){
        return i(false, klass, msg, tr);
    }

    public static int i(boolean forceLog, Object klass, String msg){
        int i = -1;
        String tag = getAppName(klass);
        if((!forceLog) && !logI(tag)){
            return i;
        }
        i = i(tag, getClassName(klass), msg);
        return i;
    }

    public static int i(Object klass, String msg){
        return i(false, klass, msg);
    }

    public static int i(String tag, String className, String msg){
        return Log.i(tag, className + ": " + msg);
    }



    public static int v(boolean forceLog, Object klass, String msg, Throwable tr){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logV(tag)){
            return i;
        }
        i = Log.v(tag, getClassName(klass) + ": " + msg, tr);
        return i;
    }

    public static int v(Object klass, String msg, Throwable tr){
        return v(false, klass, msg, tr);
    }

    public static int v(boolean forceLog, Object klass, String msg){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logV(tag)){
            return i;
        }
        i = v(tag, getClassName(klass), msg);
        return i;
    }

    public static int v(Object klass, String msg){
        return v(false, klass, msg);
    }

    public static int v(String tag, String className, String msg){
        return Log.v(tag, className + ": " + msg);
    }



    public static int w(boolean forceLog, Object klass, String msg){
        int i = -1;
        String tag = getAppName(klass);
        if((!forceLog) && !logW(tag)){
            return i;
        }
        i = w(tag, getClassName(klass), msg);
        return i;
    }

    public static int w(Object klass, String msg){
        return w(false, klass, msg);
    }

    /**
     * This overload logs only the Throwable. Log.w(tag, tr) takes no message, so no class-name
     * prefix is written.
     */
    public static int w(boolean forceLog, Object klass, Throwable tr){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logW(tag)){
            return i;
        }
        i = Log.w(tag, tr);
        return i;
    }

    public static int w(Object klass, Throwable tr){
        return w(false, klass, tr);
    }

    public static int w(boolean forceLog, Object klass, String msg, Throwable tr){
        int i = -1;
        String tag = getAppName(klass);
        if( (!forceLog) && !logW(tag)){
            return i;
        }
        i = Log.w(tag, getClassName(klass) + ": " + msg, tr);
        return i;
    }

    public static int w(Object klass, String msg, Throwable tr){
        return w(false, klass, msg, tr);
    }

    public static int w(String tag, String className, String msg){
        return Log.w(tag, className + ": " + msg);
    }


}
