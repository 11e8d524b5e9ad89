package com.lanmetro.common.library.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * One shared Jackson mapper; keys the POJOs do not declare are skipped.
 */
public class QCL_JacksonUtil {

    private static ObjectMapper sJsonMapper = null;

    public static synchronized ObjectMapper getJsonMapper() {
        if (sJsonMapper == null) {
            sJsonMapper = new ObjectMapper();
            sJsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        }
        return sJsonMapper;
    }
}
