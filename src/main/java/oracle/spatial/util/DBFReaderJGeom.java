package oracle.spatial.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Vector;

/**
 * Reads a dBASE (.dbf) table, with an optional .cpg file naming its charset. The charset is fixed
 * at construction, and close() releases the underlying file.
 */
public class DBFReaderJGeom implements AutoCloseable {

    private static final Logger LOGGER = Logger.getLogger(DBFReaderJGeom.class.getName());

    /**
     * if no information can be extracted from DBF or CPG file we use this
     * default code page and it's charset.
     */
    final static DBFFileCodePage DEFAULT_CODE_PAGE = DBFFileCodePage.CP28591_ISO_8859_1;

    static final private byte TERMINATOR = (byte) 0x0D;
    private static final byte DELETED = (byte) 0x2A;

    /** DBF file descriptor: */
    BufferedRandomAccessFile mainBIS;

    /** DBF fields: */
    DBFieldDesc fields[];

    /** DBF file header: */
    DBFileHdr file_hdr;

    /** number of fields in the DBF file: */
    int n_fields;

    /** number of records in the DBF file: */
    int n_records;

    /** size of the buffer to hold a record: */
    int record_sz;

    /** Endiannesss for short and int type. */
    boolean big_endian;

    /** a buffer to hold a record: */
    byte [] recordBuffer;

    /** name prefix for file. */
    String namePrefix;

    /**
     * content of Shapefile CPG which is a .cpg file in mostly could be a codepage number or
     * java charset name. That is could be "CP__1234" or e.g., ISO-8859-1
     */
    String codePage;

    /**
     * charset which is parsed from Shapefile CPG file or Shapefile DBF file
     * header.
     */
    final Charset charsetFound;

    /**
     * Built lazily by ensureFieldsCache(); the two arrays are always assigned together, so a
     * non-null pair is complete.
     */
    String fieldNamesLowerCache []; // In lower-case
    byte fieldTypesCache [];

    /**
     * Resets all state before a file is read; codePage must start null because deriveCharset()
     * treats null as "no CPG content".
     */
    void init() {
        record_sz = 0;
        n_records = 0;
        n_fields = 0;
        fields = null;
        recordBuffer = null;
        file_hdr = new DBFileHdr();
        big_endian = true;
        codePage = null;
    }

    /** Blank constructor. */
    public DBFReaderJGeom() {
        init();
        // No file is opened here, so mainBIS stays null and ensureFieldsCache() will throw; the
        // charset is always the default code page.
        this.charsetFound = DEFAULT_CODE_PAGE.toCharset();
    }

    /** Constructor.
     * @param fileName name for the DBF or CPG file
     * @throws java.io.IOException
     * @see #openDBF
     */
    public DBFReaderJGeom(String fileName) throws IOException {
        this(fileName, null);
    }

    /**
     * Constructor.
     *
     * @param fileName
     *            name for the DBF or CPG file
     * @param charset
     *            character decoder for string values of character fields or
     *            null to derive it from the CPG file, the DBF header code
     *            page or the default code page (in that order).
     * @throws java.io.IOException
     */
    public DBFReaderJGeom(String fileName, Charset charset) throws IOException {
        // Order matters: readCodePage() sets codePage and openDBF() fills file_hdr, and
        // deriveCharset() reads both. If either step throws, no instance is created.
        init();
        readCodePage(fileName);
        try {
            openDBF(fileName);
        } catch (IOException e) {
            closeDBF();
            throw e;
        }
        this.charsetFound = deriveCharset(charset);
    }

    /**
     * A charset is determined according to following information, in order:</p>
     * <ol>
     * <li>Charset for constructor parameter charset. If param is null go to
     * next step</li>
     * <li>JVM supported charset from Shapefile CPG file. If there is no CPG
     * file or there is no charset in it, go to next step</li>
     * <li>Shapefile header codepage. If not found go to next step</li>
     * <li>Use default code page. Currently ISO-8859-1</li>
     * </ol>
     *
     * @param charset
     *            JVM Charset reference.
     * @return JVM Charset reference.
     */
    private Charset deriveCharset(final Charset charset) {
        /* Step 1 */
        if (charset != null) {
            LOGGER.finest("Charset " + charset.name()
                + " was specified in the constructor.");
            // An explicit charset wins even if the CPG file or header names another one.
            return charset;
        }

        /* Step 2 */
        if (codePage != null) {
            /* Step 2.1 */
            final Charset jvmCharSet = DBFFileCodePage.lookupJVMCharset(codePage);
            if (jvmCharSet != null) {
                LOGGER.finest("Charset " + jvmCharSet.name()
                    + " was extracted from Shapefile .cpg file.");
                return jvmCharSet;
            }
            /* Step 2.2 */
            final DBFFileCodePage dbfFileCodePage = DBFFileCodePage
                .fromCharsetName(codePage);
            if (dbfFileCodePage != null) {
                try {
                    Charset ret = dbfFileCodePage.toCharset();
                    LOGGER.finest(
                        "DBFFileCodePage found. Charset " + dbfFileCodePage.name()
                            + " was extracted from Shapefile .cpg file.");
                    // A charset the JVM cannot supply falls through to the header code page mark.
                    return ret;
                } catch (UnsupportedCharsetException e) {
                    LOGGER.finest(
                        "Could not find any Charset match for the Code page"
                            + " extracted from Shapefile .cpg file");
                }
            }
        }

        /* Step 3 */
        final DBFFileCodePage codePageMark = file_hdr.getCodePage();
        if (codePageMark != null) {
            try {
                Charset ret = codePageMark.toCharset();
                LOGGER.finest(
                    "DBFFileCodePage found. Charset " + ret.name() + " was"
                        +
                        " extracted from Shapefile DBF file header."
                );
                // An unsupported header code page falls through to the default.
                return ret;
            } catch (UnsupportedCharsetException e) {
                LOGGER.finest(
                    "Could not find any Charset match for the Code Page Mark"
                        + " extracted from Shapefile .dbf file header."
                );
            }
        }

        /* Step 4 */
        LOGGER.finest("No charset found. Using default "
            + DEFAULT_CODE_PAGE.toCharset().name());
        return DEFAULT_CODE_PAGE.toCharset();
    }

    /**
     * Normalizes a shape file name.</p>
     * If file name ends with ".dbf" (case insensitive) following values will be
     * returned:</p>
     * <ul>
     * <li>Name prefix without ".dbf" (returnedValue[0])</li>
     * <li>File name as provided (returnedValue[1])</li>
     * </ul>
     * <p>
     * If file name does not end with ".dbf", following values will be returned:
     * <ul>
     * <li>File name as provided (returnedValue[0])</li>
     * <li>File name plus dbf extension (returnedValue[1]))</li>
     * </ul>
     *
     * @param fileName
     *            shape file name as provided.
     * @return a two element array each one containing normalized file name as
     *         described in this method documentation.
     */
    static String[] normalizeFileName(final String fileName) {
        String dbfFile;
        String dbfPrefix;
        // Input is trimmed first, so " roads.dbf " and "roads.dbf" normalize alike. A null name
        // throws NullPointerException.
        String f = fileName.trim();
        // dbfPos > 0 requires at least one character before ".dbf", so ".dbf" alone is treated as
        // a prefix and becomes ".dbf.dbf".
        int dbfPos = f.length() - 4;
        if (dbfPos > 0
            && (f.toLowerCase(Locale.ENGLISH).lastIndexOf(".dbf") == dbfPos)) {
            dbfFile = f;
            dbfPrefix = f.substring(0, dbfPos);
        } else {
            dbfFile = f + ".dbf";
            dbfPrefix = f;
        }
        return new String[] { dbfPrefix, dbfFile };
    }

    /**
     * Read .cpg file and set codePage property
     *
     * @param fileName
     *            shape file name
     */
    private void readCodePage(String fileName) {
        String[] normalizedNames = normalizeFileName(fileName);
        String cpgName = normalizedNames[0];
        String dbfName = normalizedNames[1];
        // assume null
        this.codePage = null;

        // The CPG file is only looked for when the DBF exists. Otherwise codePage stays null and
        // the charset falls back to later steps.
        if (!new File(dbfName).isFile()) {
            return;
        }
        // The CPG name comes from the prefix, so "roads.DBF" looks for "roads.cpg".
        cpgName += ".cpg";
        try (FileReader fr = new FileReader(cpgName);
            BufferedReader buffReader = new BufferedReader(fr)) {
            // Only the first line counts, and a blank or whitespace-only line leaves codePage
            // null.
            String line = buffReader.readLine();
            if (line != null) {
                line = line.trim();
                if (line.isEmpty() == false) {
                    // only if line has content
                    this.codePage = line;
                }
            }
        } catch (FileNotFoundException e) {
            // A missing CPG file is normal and is only logged at finest level; other read errors
            // leave codePage null.
            LOGGER.finest(e);
        } catch (IOException e) {
            LOGGER.warn(e);
        }
    }

    /**
     * Opens the DBF file.
     * <p>
     * Note that contents of fileName are automatically trimmed as done by
     * {@link #normalizeFileName(String)}.
     *
     * @param dbfFileName
     *            name of the .DBF file (ESRI dBASE database file)
     * @throws java.io.IOException
     */
    public void openDBF(String dbfFileName) throws IOException{

        String[] normalizedNames = normalizeFileName(dbfFileName);
        this.namePrefix = normalizedNames[0];
        String fileName = normalizedNames[1];

        // Opens with the default buffer size; the file is reopened below if a record would not
        // fit.
        closeDBF();
        fieldNamesLowerCache = null;
        fieldTypesCache = null;
        mainBIS = new BufferedRandomAccessFile(fileName);

        byte[] buffer = new byte[DBFileHdr.size];
        mainBIS.read(buffer, 0, DBFileHdr.size);

        // parsing the file header:

        file_hdr.fromBuffer(buffer);
        n_records = file_hdr.n_records;
        // header and record sizes are stored as unsigned 16-bit values
        record_sz = file_hdr.record_sz & 0xFFFF;
        int headerSize = file_hdr.header_sz & 0xFFFF;

        // header holds the file header, the field descriptors and a terminator byte:

        n_fields = (headerSize - 1 - DBFileHdr.size)
            / DBFieldDesc.size;
        // Only a headerSize below 33 makes this negative.
        if (n_fields < 0) {
            throw new IOException("Invalid DBF header size: " + headerSize);
        }

        recordBuffer = new byte[record_sz];
        // if the data buffer is too long, recreate the large buffer
        if (record_sz > mainBIS.bufferSize()) {
            long pointer = mainBIS.getFilePointer();
            closeDBF();
            mainBIS = new BufferedRandomAccessFile(fileName, record_sz);
            mainBIS.read(recordBuffer, 0, (int) pointer);
        }
        // alloc space for all the fields we're gonna need:
        buffer = new byte[n_fields * DBFieldDesc.size];

        // All descriptors are read in one block that starts right after the 32-byte file header.
        mainBIS.read(buffer, 0, buffer.length);

        fields = new DBFieldDesc[n_fields];
        DBFieldDesc fld;

        // parsing the DBF file fields into DBFieldDesc[]:

        for (int i = 0; i < n_fields; i++) {
            fld = new DBFieldDesc();
            // fromBuffer() always parses from index 0 and swaps bytes in the buffer in place, so
            // each descriptor must be at the front exactly once.
            fld.fromBuffer(buffer);
            fields[i] = fld;

            // shift the remaining descriptors to the start of the buffer:
            System.arraycopy(buffer, DBFieldDesc.size, buffer, 0,
                (n_fields - i - 1) * DBFieldDesc.size);
        }

        // a record holds the deletion flag followed by all field values:
        long dataLength = 1;
        for (int i = 0; i < n_fields; i++) {
            dataLength += fields[i].field_len;
        }
        // getFieldData() computes offsets from field lengths, so the deletion flag plus all field
        // lengths must fit in record_sz. A larger record_sz is accepted.
        if (dataLength > record_sz) {
            throw new IOException("Invalid DBF record size: " + record_sz);
        }

    }

    /**
     * Closes the DBF file that was just used. */
    public void closeDBF() throws IOException {
        // if file is already open, close it first:
        if (mainBIS != null) {
            // mainBIS is not reset here, so a later call closes it again.
            mainBIS.close();
        }
    }

    /**
     * Closes DBF file.
     *
     * @see #closeDBF()
     */
    @Override
    public void close() throws Exception {
        closeDBF();
    }

    /**
     * Number of records contained in this DBF file.
     * <p>
     * Possibly deleted records are included in this count so this might overstate number of actual records.
     * <p>
     * Upon file contents update, value must be refreshed by closing opening the file.
     */
    public int numRecords() {
        // Taken from the header; it is not checked against the actual file length.
        return n_records;
    }
    /** Number of fields in the DBF file: */
    public int numFields() {
        return n_fields;
    }
    /** Size of a record of the DBF file: */
    public int recordSize() {
        return record_sz;
    }
    /** Get DBF record.
     * @return array containing record data or null if the record has been deleted or on IO error.
     */
    public byte[] getRecord(int recNo) {
        // Records start at the header size stored in the file header. Example: header size 129,
        // record_sz 50, recNo 2 gives 129 + 100 = 229.
        int offset = file_hdr.header_sz & 0xFFFF;

        offset += recNo * record_sz;

        // read the record from the data file into the rec_buf[]:
        try {
            mainBIS.seek(offset);
            // recordBuffer already contains space
            if (mainBIS.read(recordBuffer, 0, record_sz) == -1) {
                return null;
            }
        } catch (IOException ex) {
            System.out.println("read error: bad record");
            return null;
        }
        // check if deleted
        if (recordBuffer[0] == DELETED) {
            System.err.println("Record " + recNo + " has been deleted.");
            return null;
        }
        // The same buffer is returned on every call, so the next getRecord() overwrites the data
        // of this one.
        return recordBuffer;
    }

    /** Get field data from a DBF record
     * @param field_no index of the filed
     * @param recData data record (returned by getRecord())
     * @return string field data or null on error.
     */
    public String getFieldData(int field_no, byte[] recData) {
        int offset;
        if ((field_no < 0) || (field_no >= n_fields)) {
            System.err.println("invalid field index");
            return null;
        }
        if (recData == null) {
            return null;
        }

        // because the record is in ASCII, it is assumed that the first field
        // always starts right after the "active record"
        offset = 1;
        for (int i = 0; i < field_no; i++) {
            offset += fields[i].field_len;
        }

        try {
            int len = fields[field_no].field_len;
            // trim() drops the space padding of fixed-width values.
            return new String(recData, offset, len, charsetFound).trim();
        } catch (Exception ex) {
            // If decoding with the derived charset throws, this retries with the platform default
            // charset.
            return (new String(recData, offset,
                fields[field_no].field_len)).trim();
        }
    }

    /**
     * Get filed description for specified field index or null if index is
     * invalid.
     */
    DBFieldDesc getFieldDesc(int field) {
        if ((field < 0) || (field >= n_fields)) {
            return null;
        }
        return fields[field];
    }

    /** Get the LENGTH of a certain field in the DBF file.
     * @param field_no index of the field
     * @return the field's length or -1 in case of invalid index.
     */
    public int getFieldLength(int field_no) {
        if ((field_no < 0) || (field_no >= n_fields)) {
            return -1;
        }
        return fields[field_no].field_len;
    }

    /** Get the NAME of a certain field in the DBF file.
     * @param field_no index of the field.
     * @return the field's name or null in case of invalid index.
     */
    public String getFieldName(int field_no) {
        if ((field_no < 0) || (field_no >= n_fields)) {
            System.err.println("invalid field index !");
            return null;
        }

        // Decoded with the platform default charset; the name ends at the first NUL byte.
        String name = new String(fields[field_no].name);

        int index = name.indexOf((char) 0);
        return name.substring(0, index);
    }

    private void ensureFieldsCache() {
        // The cache is filled once; later calls reuse it until another file is opened.
        if (fieldNamesLowerCache != null && fieldTypesCache != null) {
            return;
        }

        if (mainBIS == null) {
            throw new IllegalStateException("DBF is not opened yet.");
        }

        String namesLowerCache[] = new String[n_fields];
        byte typesCache[] = new byte[n_fields];

        for (int i = 0; i < n_fields; ++i) {
            // Lower-cased with the default locale.
            namesLowerCache[i] = getFieldName(i).toLowerCase();
            typesCache[i] = getFieldType(i);
        }

        // Assigned only after both arrays are complete, so a failure above leaves no half-filled
        // cache.
        this.fieldNamesLowerCache = namesLowerCache;
        this.fieldTypesCache = typesCache;
    }

    public String[] getFieldNames() {
        ensureFieldsCache();
        // Returns a copy so callers cannot change the cache.
        return Arrays.copyOf(fieldNamesLowerCache, fieldNamesLowerCache.length);
    }

    public byte[] getFieldTypes() {
        ensureFieldsCache();
        return Arrays.copyOf(fieldTypesCache, fieldTypesCache.length);
    }

    /** Get the TYPE of a certain field in the DBF file.
     * @param field_no index of the field.
     * @return the field's type or 0 in case of invalid index.
     */
    public byte getFieldType(int field_no) {
        if ((field_no < 0) || (field_no >= n_fields)) {
            System.err.println("invalid field index !");
            return 0;
        }
        byte field_type = fields[field_no].field_type;

        // numeric fields without decimals are reported as integers
        if (field_type == 'N' && fields[field_no].decimal_cnt == 0) {
            field_type = 'I';
        }

        return field_type;
    }

    public void print() {
        int i, co=0;
        System.out.println("\nDBF attributes: ");
        for (i = 0; i < n_fields; i++) {
            System.out.print(new String(fields[i].name) + " [" + (char) fields[i].field_type +
                "," + fields[i].field_len + "], ");
            if (co == 4) {
                co = 0;
                System.out.print("\n");
            }
            co++;
        }
        System.out.print("\n");
        System.out.println("record_sz=" + record_sz + ", #records=" + n_records + ", #fields=" + n_fields);

    }

    /**
     * Get an 8-bit number as Code Page indicator. Will only be supported if this is a dBaseIV file.
     */
    public byte getCodePageMark() {
        if (file_hdr != null) {
            // file_hdr is always created by init(), so 0 is returned only when file_hdr has been
            // set to null.
            return file_hdr.codePageMark;
        }
        return 0;
    }

    /**
     * Get character set use to produce this DBF file.
     */
    public Charset getCharset() {
        return this.charsetFound;
    }

    /**
     * Get code page content read from the CPG file.
     *
     * @return the codePage
     */
    public String getCodePage() {
        return codePage;
    }

    public abstract static class RecordColumn {
        protected byte[] columnName;
        protected Vector values;

        /**
         * Base class for columns with an 11-byte name and byte values padded to getLength().
         */
        public RecordColumn(byte[] name) {
            // names are stored as 11 bytes: up to 10 characters
            // and a trailing NUL (zero)
            if (name.length == 11) {
                columnName = name;
            } else {
                columnName = new byte[11];
                int j;
                for (j = 0; j < name.length && j < 10; j++) {
                    columnName[j] = name[j];
                }
                for (; j < 11; j++) {
                    columnName[j] = (byte) 0;
                }
            }
            values = new Vector();
        }

        public void addValue(byte[] value) {
            // pad values shorter than the column length, cut longer ones to it
            if (value.length == getLength()) {
                values.addElement(value);
            } else {
                byte[] vi = new byte[getLength()];
                int j;
                for (j = 0; j < value.length && j < getLength(); j++) {
                    vi[j] = value[j];
                }
                for (; j < getLength(); j++) {
                    vi[j] = 0x20; // fill with space
                }
                values.addElement(vi);
            }
        }

        public byte[] getValue(int row) {
            // Throws ArrayIndexOutOfBoundsException when row is outside 0..getNumValues()-1.
            return (byte[]) values.elementAt(row);
        }

        public byte[] getName() {
            return columnName;
        }

        public int getNumValues() {
            return values.size();
        }

        /**
         * Subclasses override this with the dBASE type letter.
         */
        public byte getType() {
            return (byte) 0x20;
        }

        /**
         * Length 0 in the base class; subclasses supply the real width used by addValue().
         */
        public int getLength() {
            return 0;
        }

        public int getDecimalDigits() {
            return 0;
        }
    }

    public static class CharacterColumn extends RecordColumn {
        protected int columnLength;

        public CharacterColumn(byte[] name, int length) {
            super(name);
            columnLength = length;
        }

        public byte getType() {
            return 'C';
        }

        public int getLength() {
            return columnLength;
        }
    }

    public static class NumericColumn extends RecordColumn {
        protected int columnLength;
        protected int columnDecimalDigits;

        public NumericColumn(byte[] name, int length, int decimalDigits) {
            super(name);
            columnLength = length;
            columnDecimalDigits = decimalDigits;
        }

        public int getDecimalDigits() {
            return columnDecimalDigits;
        }

        public byte getType() {
            return 'N';
        }

        public int getLength() {
            return columnLength;
        }

    }

    public static class LogicalColumn extends RecordColumn {
        public LogicalColumn(byte[] name) {
            super(name);
        }

        public byte getType() {
            return 'L';
        }

        /**
         * A logical value always takes one byte.
         */
        public int getLength() {
            return 1;
        }
    }

    public static class DateColumn extends RecordColumn {
        public DateColumn(byte[] name) {
            super(name);
        }

        public byte getType() {
            return 'D';
        }

        /**
         * A date value always takes 8 bytes.
         */
        public int getLength() {
            return 8;
        }
    }

}
