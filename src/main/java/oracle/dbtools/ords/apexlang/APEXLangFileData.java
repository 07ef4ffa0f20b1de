package oracle.dbtools.ords.apexlang;

import java.sql.Blob;

/**
 * Holds data for an APEXLang file.
 */
public class APEXLangFileData {
    /**
     * APEXLang file
     */
    private final Blob blob;

    /**
     * Extracted MIME type of file
     */
    private final String mimeType;

    /**
     * Name of file.
     */
    private final String fileName;

    /**
     * Creates an instance of {@code APEXLangFileData}.
     * @param blob APEXLang file.
     * @param fileName Name of file.
     * @param mimeType Extracted MIME type.
     */
    public APEXLangFileData(Blob blob, String fileName, String mimeType) {
        // Stores the arguments as given, with no null checks. Note that fileName comes before
        // mimeType in the parameter list but not in the field order.
        super();
        this.blob = blob;
        this.fileName = fileName;
        this.mimeType = mimeType;
    }

    public Blob getBlob() {
        return blob;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getFileName() {
        return fileName;
    }
}
