package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** DBF file header.
 *  Some of the fields are left undefined (unused).
 */
public class DBFileHdr {
    /*
          0    -    1      signature field(always 0x03)
          1    -    4      date of last update
          4    -    8      number of records in the data file (filled by
                              application builder
          8    -   10      length of the header structure(filled by application
                              builder)
          10   -   12      length of the record(filled by application builder)
          12   -   14      reserved
          14   -   15      dBASE V incomplete transaction flag
          15   -   16      encryption flag
          16   -   28      reserved for multi-user processing
          28   -   29      mdx flag [clipper]
          29   -   30      Filed by dbase language driver [xdbase ID]
          30   -   32      reserved
        > 32   -   n       field names
          n    -   n+1     0x0D - terminator
        > n+1  -   m       process info;
                          specified form here starts from 0x33 and gives
                          records data base
          ...             record 1
          ...             record 2
          ...             record
          ...             EOF
    */


    /** Signature field describes type of file (terrain or data file). */
    byte version; // signature field(always 0x03)

    /** date of last update: */
    byte [] last_update = new byte [3];

    /** number of records in the data file (filled by application builder): */
    int n_records;

    /** length of the header structure(filled by application builder): */
    short header_sz;

    /** length of the record(filled by application builder): */
    short record_sz;

    byte [] unused1;

    /** dBASE V incomplete transaction flag: */
    byte xct_flag;

    /** encryption flag: */
    byte encrypt_flag;

    /** reserved for multi-user processing. */
    byte [] unused2;

    /**mdx flag - clipper */
    byte mdx_flag;

    /** defined by dbase language driver [xdbase ID] */
    byte lang_drv_id;

    /** reserved */
    byte [] unused3;

    /** 8-bit number as Code Page indicator. */
    byte codePageMark; //offset 29=

    /* the actual # fields is detected from <header_sz> :
        (header_sz-<this header size>-1)/32
    */
    /** Size of a header. */
    static final int size = 32;

    /**
     * A one-element array, so a null lookup result is cached as well and fromCodePageMark() runs
     * only once.
     */
    DBFFileCodePage [] lazyCodePage;

    /**
     * Set header info from a buffer.
     *
     * @param buffer unprocessed header fields.
     */
    public void fromBuffer(byte [] buffer) throws IOException {
        try(
            ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream ds = new DataInputStream(bais)){

            // The record count and both sizes are stored little-endian. They are swapped in the
            // caller's buffer so the big-endian DataInputStream reads them correctly.
            ShapefileReaderJGeom.swapBytes(buffer, 4, 4);
            ShapefileReaderJGeom.swapBytes(buffer, 8, 2);
            ShapefileReaderJGeom.swapBytes(buffer, 10, 2);
            version = ds.readByte();

            for (int i = 0; i < 3; i++) {
                last_update[i] = ds.readByte();
            }
            n_records = ds.readInt();
            // Both sizes are read as signed shorts; callers mask them with 0xFFFF to get values
            // from 0 to 65535.
            header_sz = ds.readShort();
            record_sz = ds.readShort();

            // skip reserved 17 bytes
            ds.skipBytes(17);
            codePageMark = ds.readByte();
        }
    }

    /** Get the version of the dBASE table for this file. */
    public byte getVersion() {
        return version;
    }

    /**
     * Get the number of records in the data file. Value is set by application
     * builder.
     */
    public int getNumberOfRecords() {
        return n_records;
    }

    /**
     * Get the length of the header structure, including terminator 0x0D byte.
     */
    public short getHeaderSize() {
        return header_sz;
    }

    /** Get the length of a record. */
    public short getRecordSize() {
        return record_sz;
    }

    /**
     * Get an 8-bit number as Code Page indicator. Will only be supported if
     * this is a dBaseIV file.
     */
    public byte getCodePageMark() {
        return codePageMark;
    }

    /**
     * Get code page descriptor reading the 29th byte of Shapefile DBF file
     * header.
     *
     * @return
     */
    public DBFFileCodePage getCodePage() {
        if (lazyCodePage == null) {
            // Derived from codePageMark on first use only; a later change to codePageMark is not
            // reflected.
            lazyCodePage = new DBFFileCodePage[]{DBFFileCodePage.fromCodePageMark(getCodePageMark())};
        }
        return lazyCodePage[0];
    }

}
