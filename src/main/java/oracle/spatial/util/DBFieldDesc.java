package oracle.spatial.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** DBF field descriptor.
 * DBF field structure is defined in the DBF file's ESRI specification document.
 */
public class DBFieldDesc {
    /** field name: */
    byte[] name = new byte[11];

    /** field type: */
    byte field_type;

    /** a 32-bit address of the field in memory: */
    int field_offset;

    /** length of the field: */
    short field_len;

    /** optional number of decimal digits: */
    byte decimal_cnt;

    byte[] unused1;

    byte work_area_id;

    byte[] unused2;

    byte set_field_flag;

    /** remaining 7 bytes: */
    byte[] unused3;

    byte index_flag; // bit 1 : .mdx file flag


    /** Size of a field descriptor. */
    static final int size = 32;

    /** Set this field's data from the buffer read from the file.
     * @param buffer
     * @throws java.io.IOException */
    public void fromBuffer(byte [] buffer) throws IOException {

        try (ByteArrayInputStream bais = new ByteArrayInputStream(buffer);
            DataInputStream ds = new DataInputStream(bais);
        ) {
            // field_offset is stored little-endian, while DataInputStream reads big-endian. The
            // bytes are swapped in the caller's array, which the stream reads lazily.
            ShapefileReaderJGeom.swapBytes(buffer, 12, 4);

            for (int i = 0; i < 11; i++) {
                name[i] = ds.readByte();
            }

            field_type = ds.readByte();
            field_offset = ds.readInt();
            field_len = ds.readByte();
            // The length byte is unsigned, so values run from 0 to 255 instead of going negative
            // above 127.
            field_len = (short) (0x00FF & field_len);
            decimal_cnt = ds.readByte();

            for (int i = 0; i < 2; i++) {
                ds.readByte();
            }

            work_area_id = ds.readByte();

            for (int i = 0; i < 2; i++) {
                ds.readByte();
            }

            set_field_flag = ds.readByte();
            // 11+1+4+1+1+2+1+2+1+7+1 = 32 bytes, matching size.
            for (int i = 0; i < 7; i++) {
                ds.readByte();
            }

            index_flag = ds.readByte();
        }

    }
    /** Get field name.
     * @return field name as 11 characters string. Returned value might have padding \0.
     */
    public byte[] getName() {
        return name;
    }

    /**Get field type.
     * @return the field type as a 8bit char.
     */
    public byte getFieldType() {
        return field_type;
    }

    /**Get field offset.
     * @return the field data offset in the record.
     */
    public int getFieldOffset() {
        return field_offset;
    }

    /**Get field length.
     * @return field length in number of bytes.
     */
    public short getFieldLength() {
        return field_len;
    }

}
