// Part of the database stand-in (it stands in for the server's own temp-file package in the
// database, where uploads wait for the request that uses them): keeps the files in the table
// TEMP_FILES (FILE_ID, FILE_NAME, MIME_TYPE, DATA), which a seed script or a test fills.
// GET_TEMP_FILE_DATA(file id) gives a file's data, name and MIME type (the OUT binds 2 to 4 of
// the block that reads its record); DELETE_TEMP_FILE (in the nested class, the handler of that
// name) deletes one and gives the number deleted.
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class TempFiles implements PackageHandler {

    @Override
    public String name() {
        return "GET_TEMP_FILE_DATA";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            statement.execute("create table TEMP_FILES (FILE_ID varchar2(128) primary key, FILE_NAME varchar2(4000),"
                    + " MIME_TYPE varchar2(255), DATA blob)");
        }
    }

    /** l_info := get_temp_file_data(?); ? := l_info.data; ? := l_info.file_name; ? := l_info.mime_type */
    @Override
    public void call(Call call) throws SQLException {
        try (PreparedStatement query = call.database().prepareStatement("select DATA, FILE_NAME, MIME_TYPE from TEMP_FILES where FILE_ID = ?")) {
            query.setString(1, call.string(1));
            try (ResultSet file = query.executeQuery()) {
                if (file.next()) {
                    call.out(2, file.getBlob(1));
                    call.out(3, file.getString(2));
                    call.out(4, file.getString(3));
                }
            }
        }
    }

    /** ? := delete_temp_file(?) */
    public static final class Delete implements PackageHandler {

        @Override
        public String name() {
            return "DELETE_TEMP_FILE";
        }

        @Override
        public void call(Call call) throws SQLException {
            try (PreparedStatement delete = call.database().prepareStatement("delete from TEMP_FILES where FILE_ID = ?")) {
                delete.setString(1, call.string(2));
                call.out(1, delete.executeUpdate());
            }
        }
    }
}
