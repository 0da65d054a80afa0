package net.galteza.table;

/**
 * The charset names offered by the Charset box. The panel selects index 1 at start, which must be
 * "UTF-8", the charset used until Change is first pressed.
 */
public final class Charsets {
    
    private static final String[] CHARSETS = new String[] {
        "US-ASCII", "UTF-8", "UTF-16", "ISO-8859-1", "ISO-8859-2", "ISO-8859-5", "ISO-8859-7",
        "ISO-8859-9", "windows-1250", "windows-1251", "windows-1252", "windows-1254", "KOI8-R",
        "Big5", "GB2312", "EUC-KR", "EUC-JP", "Shift_JIS", "ISO-2022-JP"
    };
    
    private Charsets() {
    }
    
    /**
     * Returns a new copy each time, so a caller may keep and replace its own.
     */
    public static String[] getCharsets() {
        return CHARSETS.clone();
    }
}
