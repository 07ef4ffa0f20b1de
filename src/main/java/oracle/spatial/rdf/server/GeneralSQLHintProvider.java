package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Takes any other hint as an optimizer hint passed on to the SQL: a name with its arguments,
 * such as LEADING(t0 t1) or USE_NL(?x ?y). An argument that matches VARIABLE_PATTERN is a
 * variable, any other is static.
 */
public class GeneralSQLHintProvider implements HintProvider
{
  /** A SPARQL variable, ?x or $x. */
  public static final Pattern VARIABLE_PATTERN =
    Pattern.compile("[?$]\\w+", Pattern.UNICODE_CHARACTER_CLASS);

  private static final Pattern NAME_PATTERN = Pattern.compile("[A-Za-z_][A-Za-z0-9_$#]*");

  private static final GeneralSQLHintProvider INSTANCE = new GeneralSQLHintProvider();

  private GeneralSQLHintProvider() {
  }

  public static GeneralSQLHintProvider getInstance() {
    return INSTANCE;
  }

  @Override
  public boolean addHint(HintToken token, HintBuilder builder) {
    if (!NAME_PATTERN.matcher(token.getValue()).matches())
      return false;
    List<Hint.SQLHint.Arg> args = new ArrayList<Hint.SQLHint.Arg>();
    for (HintToken child : token.getChildren()) {
      if (!child.getChildren().isEmpty())
        return false;
      String value = child.getValue();
      if (VARIABLE_PATTERN.matcher(value).matches())
        args.add(Hint.SQLHint.Arg.createVariableArgument(value));
      else
        args.add(Hint.SQLHint.Arg.createStaticArgument(value));
    }
    builder.addSQLHint(Hint.SQLHint.createMultiArgHint(token.getValue(), args));
    return true;
  }
}
