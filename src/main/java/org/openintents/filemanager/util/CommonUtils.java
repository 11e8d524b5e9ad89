/*
 * Static helpers for a mail client. They read and write values in one private preferences store,
 * format second-based timestamps for message lists and detail views, and trim display names and
 * addresses. They also compute a sync cut-off time and diff two lists. Every preference method
 * goes through getSharedPreferences, so all keys share the same store. Date helpers take seconds
 * since the epoch and multiply by 1000 before passing the value to Calendar or Date, so callers
 * must pass seconds, not milliseconds. compareLists reports its diff through a callback rather
 * than a return value.
 */
package org.openintents.filemanager.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.zendavel.qmail.R;
import com.zendavel.qmail.setting.SystemConfig;
import com.lanmetro.debugtools.DebugLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CommonUtils {


    /**
     * Returns the store named qmail_preferences, or null for a null context; of the accessors
     * below, only getSharedPreferenceStringValue checks for that null.
     */
    public static SharedPreferences getSharedPreferences(Context context){
        if (context != null) {
            return context.getSharedPreferences("qmail_preferences", Context.MODE_PRIVATE);
        }
        return null;
    }

    public static void putSharedPreferenceValue(Context c, String key, String value){
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so a read right after this call sees the
        // new value.
        editor.commit();
    }

    public static void putSharedPreferenceValue(Context c, String key, int value){
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static void putSharedPreferenceValue(Context c, String key, boolean value){
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static String getSharedPreferenceStringValue(Context c, String key){
        SharedPreferences sharedPreferences = getSharedPreferences(c);
        // Three outcomes: null when the key is absent, the stored string when present, and an
        // empty string when no store exists because the context was null.
        if(sharedPreferences!=null){
            return sharedPreferences.getString(key, null);
        }else{
            return "";
        }
    }

    public static int getSharedPreferenceIntValue(Context c, String key){
        // An absent key yields 0, so a stored 0 and a missing key look the same; contains tells
        // them apart, as getSyncTimeStamp does.
        return getSharedPreferences(c).getInt(key,0);
    }

    public static boolean getSharedPreferenceBoolValue(Context c, String key){
        return getSharedPreferences(c).getBoolean(key,false);
    }

    /**
     * Synchronized on the class, so removals run one at a time with each other but not with the
     * unsynchronized put methods.
     */
    public static synchronized void  removeSharedPreferenceEntry(Context c, String key){
        SharedPreferences.Editor editor = getSharedPreferences(c).edit();
        editor.remove(key);
        editor.commit();
    }

    public static String getDetailDate(Context c, long date){
        String dateformat = "EE MMM dd, yyyy HH:mm";
        // For a default locale of zh_TW or zh_CN, the day unit string is appended after the day
        // number; any other locale, or a null context, keeps the plain pattern.
        if(c!=null && (Locale.TAIWAN.equals(Locale.getDefault()) || Locale.CHINA.equals(Locale.getDefault()))) {
            dateformat = "EE MMM dd"+c.getString(R.string.date_day_unit)+" yyyy HH:mm";
        }
        try {
            // The input is in seconds, e.g. 1,000,000,000 becomes 1,000,000,000,000 ms; any
            // formatting exception yields an empty string.
            Date dateResult = new Date(date*1000);
            String result = new SimpleDateFormat(dateformat,Locale.getDefault()).format(dateResult);
            return result;
        }catch (Exception e){
            return "";
        }
    }//End getDetailDate

    public static String getDate(Context c, long date){
        try{
            Calendar c1 = Calendar.getInstance();
            int civil_date1=c1.get(Calendar.DATE);
            Calendar c2 = Calendar.getInstance();
            c2.setTimeInMillis(date*1000);
            int civil_date2=c2.get(Calendar.DATE);
            Date dateResult = new Date(date*1000);
            // Three tiers chosen by age: the same calendar day shows only the time, e.g. 14:05;
            // the same year shows month and day, e.g. Mar 07; older messages show year/month/day
            // with slashes.
            if (isToday(date)){
                return new SimpleDateFormat("HH:mm",Locale.getDefault()).format(dateResult);
            }else if(isThisYear(date)){
                String dateformat = "MMM dd";
                if(c!=null && (Locale.TAIWAN.equals(Locale.getDefault()) || Locale.CHINA.equals(Locale.getDefault()))) {
                    dateformat = "MMM dd"+c.getString(R.string.date_day_unit);
                }
                return new SimpleDateFormat(dateformat,Locale.getDefault()).format(dateResult);
            }else{
                return new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(dateResult);
            }
        }catch (Exception e){
            return "";
        }
    }//End getDate

    private static boolean isThisYear(long checkDate){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        Calendar input = Calendar.getInstance();
        input.setTimeInMillis(checkDate*1000);
        // Compares calendar years in the default time zone, so on the first day of a year, a
        // message from the previous evening is not counted as this year.
        if(year==input.get(Calendar.YEAR)){
            return true;
        }
        return false;
    }//End isThisYear

    private static boolean isPass7Days(long checkDate){
        Calendar input = Calendar.getInstance();
        input.setTimeInMillis(checkDate*1000);
        Calendar now = Calendar.getInstance();
        if(now.get(Calendar.YEAR) == input.get(Calendar.YEAR)){
            int dayDiff = now.get(Calendar.DAY_OF_MONTH) - input.get(Calendar.DAY_OF_MONTH);
            if(dayDiff>=0 && dayDiff<=7){
                return true;
            }
        }else  {
            Calendar dateBefore1Week = Calendar.getInstance();
            dateBefore1Week.add(Calendar.DATE, -7);
            if(now.get(Calendar.YEAR) == dateBefore1Week.get(Calendar.YEAR)){
                return false;
            }else {
                if((input.get(Calendar.YEAR) == dateBefore1Week.get(Calendar.YEAR)) && dateBefore1Week.before(input)){
                    return true;
                }
            }
        }
        return false;
    }//End isPass7Days

    private static boolean isToday(long checkDate){
        Calendar now = Calendar.getInstance();
        Calendar input = Calendar.getInstance();
        input.setTimeInMillis(checkDate*1000);
        // Both year and day of year must match; day of year alone would treat the same day in an
        // earlier year as today.
        if(now.get(Calendar.YEAR) == input.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == input.get(Calendar.DAY_OF_YEAR)){
            return true;
        }
        return false;
    }//End isToday

    public static String formatName(String name){
        if(name==null || name.isEmpty()){
            return "";
        }
        int pos = name.indexOf("<");
        if(pos<=0){
            return name;
        }else {
            return name.substring(0,name.indexOf("<"));
        }
    }//End formatName

    public static long getCurrentDateTimeStamp(){
        // Takes the current instant in UTC and zeroes the time fields, giving milliseconds at
        // 00:00 UTC of the current UTC date, which can differ from the local date near midnight.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        DebugLog.log("Start of day TimeStamp : " + calendar.getTimeInMillis());
        return calendar.getTimeInMillis();
    }//End getCurrentDateTimeStamp

    public static long getSyncTimeStamp(Context context){
        int syncDays = SystemConfig.DEFAULT_SYNC_DAYS;
        SharedPreferences sharedPreferences = getSharedPreferences(context);
        // contains separates an unset value from a stored 0, since getSharedPreferenceIntValue
        // returns 0 for both.
        boolean isHasUserPreferenceValue = sharedPreferences.contains("mail_sync_days");
        if(isHasUserPreferenceValue){
            syncDays = getSharedPreferenceIntValue(context,"mail_sync_days");
        }
        // Starting the product with 1000L keeps it in long arithmetic; 30 days is 2,592,000,000
        // ms, which is above Integer.MAX_VALUE.
        long syncDiff = 1000L * 60 * 60 * 24 * syncDays;
        return System.currentTimeMillis() - syncDiff;
    }

    public static boolean isMultipleRecipients(String recipientSection){
        String[] recipients = recipientSection.split(",");
        if(recipients.length>1){
            return true;
        }else {
            return false;
        }
    }

    public static String extractEmailId(String accountEmailInfo){
        if(!accountEmailInfo.contains("<")){
            return accountEmailInfo;
        }else {
            return accountEmailInfo.substring(accountEmailInfo.indexOf("<")+1, accountEmailInfo.indexOf(">"));
        }
    }//End extractEmailId

    /**
     * Neither input list is modified; copies are filtered, and two elements are equal when the
     * comparator returns 0. The listener is always called twice, first ADD with items only in
     * newList, then DELETE with items only in oldList, even when either result is empty. Example:
     * old [a,b] and new [b,c] give ADD [c], then DELETE [a].
     */
    public static <T> void compareLists(List<T> oldList, List<T> newList, Comparator<T> comparator, compareListsResult<T> resultListener) {
        List<T> onlyInOldList = new ArrayList<>(oldList);
        removeElementsWithCustomComparator(onlyInOldList, newList, comparator);

        List<T> onlyInNewList = new ArrayList<>(newList);
        removeElementsWithCustomComparator(onlyInNewList, oldList, comparator);
        resultListener.onCompareResult(onlyInNewList, compareListsResult.DiffType.ADD);
        resultListener.onCompareResult(onlyInOldList, compareListsResult.DiffType.DELETE);
    }

    private static <T> void removeElementsWithCustomComparator(List<T> list1, List<T> list2, Comparator<T> comparator) {
        // Each element of list1 is checked against every element of list2, so the cost grows as
        // their sizes multiplied; equal duplicates in list1 are all kept or all removed together.
        list1.removeIf(elem1 -> list2.stream().anyMatch(elem2 -> comparator.compare(elem1, elem2) == 0));
    }

    /**
     * Callback for compareLists; DiffType tells whether the delivered list holds added or deleted
     * items.
     */
    public interface compareListsResult<T> {

        enum DiffType {
            ADD, DELETE
        }

        void onCompareResult(List<T> results, DiffType diffType);
    }
}
