// Part of the database stand-in (it stands in for the package PAYROLL of the sample REST module's
// schema, whose table EMP conf/rest.sql seeds): RAISE_SALARY adds an amount to an employee's
// salary and gives the new salary (null for no such employee).
package standin.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public final class Payroll implements PackageHandler {

    @Override
    public String name() {
        return "PAYROLL";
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
