package com.zendavel.helpdesk.util;

import android.content.Context;

import com.lanmetro.customerportallibrary.dataStruct.QCP_DataObject;

import java.util.ArrayList;
import java.util.Locale;

public class QHL_HelperdeskUtil {
    /** Languages the support team answers in (language tags as the portal takes them). */
    private static final String[] SUPPORT_LANGUAGES = {"en", "zh-TW", "zh-CN", "ja", "ko", "de", "fr",
            "es", "it", "nl", "pt", "ru", "pl", "tr", "th"};

    /** The support languages: key = language tag, value = the language's name in itself. */
    public static ArrayList<QCP_DataObject> getLanguageList(Context context) {
        ArrayList<QCP_DataObject> languageList = new ArrayList<>();
        for (String tag : SUPPORT_LANGUAGES) {
            Locale locale = Locale.forLanguageTag(tag);
            languageList.add(new QCP_DataObject(tag, locale.getDisplayName(locale)));
        }
        return languageList;
    }
}
