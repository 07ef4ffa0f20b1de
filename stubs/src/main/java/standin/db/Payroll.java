// Part of the database stand-in (it stands in for the package PAYROLL of the sample REST module's
// schema, whose table EMP conf/rest.sql seeds, and for the dictionary views that describe it,
// USER_PROCEDURES and USER_ARGUMENTS): RAISE_SALARY adds an amount to an employee's salary and
// gives the new salary (null for no such employee).
package standin.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public final class Payroll implements PackageHandler {

    @Override
    public String name() {
        return "PAYROLL";
    }

    @Override
    public void open(Connection database) throws SQLException {
        try (Statement statement = database.createStatement()) {
            statement.execute("create table USER_PROCEDURES (OBJECT_NAME varchar2(128), PROCEDURE_NAME varchar2(128),"
                    + " OBJECT_TYPE varchar2(23), OVERLOAD varchar2(40))");
            statement.execute("create table USER_ARGUMENTS (PACKAGE_NAME varchar2(128), OBJECT_NAME varchar2(128),"
                    + " ARGUMENT_NAME varchar2(128), POSITION number, IN_OUT varchar2(9))");
            statement.execute("insert into USER_PROCEDURES values ('PAYROLL', null, 'PACKAGE', null),"
                    + " ('PAYROLL', 'RAISE_SALARY', 'PACKAGE', null)");
            statement.execute("insert into USER_ARGUMENTS values ('PAYROLL', 'RAISE_SALARY', 'P_EMPNO', 1, 'IN'),"
                    + " ('PAYROLL', 'RAISE_SALARY', 'P_AMOUNT', 2, 'IN'), ('PAYROLL', 'RAISE_SALARY', 'P_SAL', 3, 'OUT')");
        }
    }

    /** RAISE_SALARY(p_empno => ?, p_amount => ?, p_sal => ?), p_sal an OUT bind. */
    @Override
    public void call(Call call) throws SQLException {
        if (!call.procedure().equals("RAISE_SALARY")) {
            throw call.unanswered();
        }
        try (PreparedStatement raise = call.database().prepareStatement("update EMP set SAL = SAL + ? where EMPNO = ?");
                PreparedStatement salary = call.database().prepareStatement("select SAL from EMP where EMPNO = ?")) {
            raise.setObject(1, call.in(2));
            raise.setObject(2, call.in(1));
            raise.executeUpdate();
            salary.setObject(1, call.in(1));
            try (ResultSet found = salary.executeQuery()) {
                call.out(3, found.next() ? found.getBigDecimal(1) : null);
            }
        }
    }
}
