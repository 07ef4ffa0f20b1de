package oracle.spatial.util;

import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;

/**
 * The code pages of DBF text: each with its number, its JVM charset name and the language driver
 * ids (DBF header byte 29) that stand for it.
 */
public enum DBFFileCodePage {
    CP437_IBM437(437, "IBM437", 0x01, 0x09, 0x0B, 0x0D, 0x0F, 0x11, 0x15, 0x18, 0x19, 0x1B),
    CP737_X_IBM737(737, "x-IBM737", 0x6A, 0x86),
    CP850_IBM850(850, "IBM850", 0x02, 0x0A, 0x0E, 0x10, 0x12, 0x14, 0x16, 0x1A, 0x1D, 0x25, 0x37),
    CP852_IBM852(852, "IBM852", 0x1F, 0x22, 0x23, 0x40, 0x64, 0x87),
    CP857_IBM857(857, "IBM857", 0x6B, 0x88),
    CP860_IBM860(860, "IBM860", 0x24),
    CP861_IBM861(861, "IBM861", 0x67),
    CP863_IBM863(863, "IBM863", 0x1C, 0x6C),
    CP865_IBM865(865, "IBM865", 0x08, 0x17, 0x66),
    CP866_IBM866(866, "IBM866", 0x26, 0x65),
    CP874_X_WINDOWS_874(874, "x-windows-874", 0x50, 0x7C),
    CP932_WINDOWS_31J(932, "windows-31j", 0x13, 0x7B),
    CP936_GBK(936, "GBK", 0x4D, 0x7A),
    CP949_X_WINDOWS_949(949, "x-windows-949", 0x4E, 0x79),
    CP950_X_WINDOWS_950(950, "x-windows-950", 0x4F, 0x78),
    CP1250_WINDOWS_1250(1250, "windows-1250", 0xC8),
    CP1251_WINDOWS_1251(1251, "windows-1251", 0xC9),
    CP1252_WINDOWS_1252(1252, "windows-1252", 0x03, 0x57, 0x58, 0x59),
    CP1253_WINDOWS_1253(1253, "windows-1253", 0xCB),
    CP1254_WINDOWS_1254(1254, "windows-1254", 0xCA),
    CP1257_WINDOWS_1257(1257, "windows-1257", 0xCC),
    CP10000_X_MACROMAN(10000, "x-MacRoman", 0x04),
    CP28591_ISO_8859_1(28591, "ISO-8859-1");

    private final int codePage;
    private final String charsetName;
    private final int[] languageDriverIds;

    DBFFileCodePage(int codePage, String charsetName, int... languageDriverIds) {
        this.codePage = codePage;
        this.charsetName = charsetName;
        this.languageDriverIds = languageDriverIds;
    }

    /** @throws UnsupportedCharsetException if this JVM has no such charset */
    public Charset toCharset() {
        return Charset.forName(charsetName);
    }

    /** The JVM charset of that name or alias, or null. */
    public static Charset lookupJVMCharset(String name) {
        try {
            return Charset.forName(name.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The code page whose number is the digits of a .cpg text such as "1252", "ANSI 1252" or
     * "CP__1252"; "88591" stands for ISO 8859-1, code page 28591. Null if none.
     */
    public static DBFFileCodePage fromCharsetName(String name) {
        String digits = name.replaceAll("[^0-9]", "");
        if (digits.startsWith("8859")) {
            digits = "2859" + digits.substring(4);
        }
        for (DBFFileCodePage cp : values()) {
            if (String.valueOf(cp.codePage).equals(digits)) {
                return cp;
            }
        }
        return null;
    }

    /** The code page of a DBF header's language driver id, or null if the id is 0 or unknown. */
    public static DBFFileCodePage fromCodePageMark(byte mark) {
        for (DBFFileCodePage cp : values()) {
            for (int id : cp.languageDriverIds) {
                if (id == (mark & 0xFF)) {
                    return cp;
                }
            }
        }
        return null;
    }
}
