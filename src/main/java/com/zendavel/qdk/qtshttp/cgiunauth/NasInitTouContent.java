package com.zendavel.qdk.qtshttp.cgiunauth;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Helpers to decide whether NAS init Terms of Use response body is usable or should fall back.
 * <p/>
 * A JSON response where HTML is expected is treated as unusable.
 */
final class NasInitTouContent {

    /**
     * Only used to check whether a body parses as JSON; the parsed tree is thrown away.
     */
    private static final ObjectMapper JSON_READER = new ObjectMapper();

    /**
     * CGI {@code lang=} query values (lowercase) → legacy uppercase codes used to pick the static
     * {@code /v3_menu/statement/tou/<code>.html} file.
     * {@code pot} is treated the same as {@code por}.
     */
    private static final Map<String, String> LEGACY_BY_CGI_LANG;
    static {
        // Keys must be lowercase because lookups lowercase the input first. Add new languages
        // here, or they fall back to ENG.
        Map<String, String> m = new HashMap<>();
        m.put("eng", "ENG");
        m.put("cht", "TCH");
        m.put("chs", "SCH");
        m.put("jpn", "JPN");
        m.put("kor", "KOR");
        m.put("ger", "GER");
        m.put("fre", "FRE");
        m.put("ita", "ITA");
        m.put("spa", "SPA");
        m.put("por", "POR");
        m.put("pol", "POL");
        m.put("rus", "RUS");
        m.put("dan", "DAN");
        m.put("dut", "DUT");
        m.put("nor", "NOR");
        m.put("swe", "SWE");
        m.put("fin", "FIN");
        m.put("cze", "CZE");
        m.put("hun", "HUN");
        m.put("tur", "TUR");
        m.put("tha", "THA");
        m.put("rom", "ROM");
        m.put("grk", "GRK");
        // Second key for the same file as por.
        m.put("pot", "POR");
        LEGACY_BY_CGI_LANG = Collections.unmodifiableMap(m);
    }

    /**
     * Also returned for null or unknown codes, so the static page URL is always complete.
     */
    static final String DEFAULT_LEGACY_LANG = "ENG";

    private NasInitTouContent() {
    }

    /**
     * Returns true when the string must not be shown to the user and the static FW HTML page should be used instead.
     */
    static boolean isUnusable(String raw) {
        // A null body counts as unusable, so the caller falls back to the static page.
        if (raw == null) {
            return true;
        }
        String t = raw.trim();
        if (t.isEmpty()) {
            return true;
        }
        // Only text starting with { or [ can be JSON. Any other text is taken as HTML and returned
        // as usable without parsing.
        char first = t.charAt(0);
        if (first != '{' && first != '[') {
            return false;
        }
        try {
            // Parses the whole body. A JSON object or array in place of HTML is unusable.
            JSON_READER.readTree(t);
            return true;
        } catch (Exception e) {
            // Starts like JSON but does not parse, so it is kept as displayable content.
            return false;
        }
    }

    /**
     * Maps {@code lang} query param to legacy uppercase code for the static FW HTML ({@value #DEFAULT_LEGACY_LANG} if unknown).
     */
    static String legacyLangCode(String cgiLang) {
        if (cgiLang == null) {
            return DEFAULT_LEGACY_LANG;
        }
        // Locale.US keeps lowercasing fixed; under a Turkish default locale, "I" would not become
        // "i". For example " ENG " becomes "eng", which maps to ENG.
        String key = cgiLang.trim().toLowerCase(Locale.US);
        String mapped = LEGACY_BY_CGI_LANG.get(key);
        return mapped != null ? mapped : DEFAULT_LEGACY_LANG;
    }

    /**
     * Extracts inner HTML body from a full HTML document. Returns the string unchanged when no body tag is found.
     */
    static String extractBody(String html) {
        if (html == null) {
            return "";
        }
        // Only the positions are taken from the lowercased copy; the cut is made from the
        // original, so the case of the content is kept. This works because the lowercased copy has
        // the same length as the original.
        String lower = lowerSameLength(html);
        int bodyStart = lower.indexOf("<body");
        if (bodyStart < 0) {
            return html;
        }
        // Skips the attributes of the body tag. For example, in "<body class=x>hi</body>" the
        // content starts after the '>' and is "hi".
        int gt = lower.indexOf('>', bodyStart);
        if (gt < 0) {
            return html;
        }
        int bodyEnd = lower.indexOf("</body", gt);
        if (bodyEnd < 0) {
            // With no closing tag, everything after the opening tag is returned.
            return html.substring(gt + 1);
        }
        return html.substring(gt + 1, bodyEnd);
    }

    /**
     * Lowercases each char on its own, so the result always has the same length as the input.
     */
    private static String lowerSameLength(String s) {
        char[] c = s.toCharArray();
        for (int i = 0; i < c.length; i++) {
            c[i] = Character.toLowerCase(c[i]);
        }
        return new String(c);
    }
}
