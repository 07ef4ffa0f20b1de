/*
 * Parses CEL rule strings with CelLexer and CelParser, passes the expr tree to FuncReplaceVisitor,
 * and compares the SQL text it returns.
 */
package oracle.dbtools.cel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.jupiter.api.Test;

/**
 * Rule expressions parsed by the generated parser and rewritten as SQL by the visitor.
 */
class FuncReplaceVisitorTest {

    @Test
    void ruleBecomesSql() {
        assertEquals("request.auth.uid = resource.data.owner AND obaas.hasAll_obaas(obaas.index_obaas(to_char(resource.data.tags), 0, 2),'[''a'',''b'']')"
                + " OR NOT (ABS(x) > 3)",
            sql("request.auth.uid == resource.data.owner && resource.data.tags[0:2].hasAll(['a', \"b\"]) || !(math.abs(x) > 3)", false, 1));
    }

    @Test
    void versionsQuotingNullsAndMemberCalls() {
        assertEquals("request.auth IS NOT null AND obaas.add_obaas(to_char(resource.data.n), 1) >= obaas.size_obaas(resource.data.items)",
            sql("request.auth != null && resource.data.n + 1 >= size(resource.data.items)", false, 1));
        // Here the array literal comes out quoted twice over, so each apostrophe in it's appears
        // as eight quotes.
        assertEquals("obaas.in_obaas(resource.id, ''[''''it''''''''s'''']'')", sql("resource.id in [\"it's\"]", true, 2));
        // A method call on a field becomes obaas.get_obj with the call text quoted, while a field
        // read on a call result becomes obaas.get_obj with the bare name.
        assertEquals("NOT (obaas.get_obj(resource.data.m,''keys()'') = 'a' OR obaas.get_obj(obaas.size_obaas(x), y) < 2 * 3 % 4 - 1)",
            sql("!resource.data.m.keys() == 'a' || size(x).y < 2 * 3 % 4 - 1", false, 2));
    }

    private static String sql(String rule, boolean dml, int version) {
        CelParser parser = new CelParser(new CommonTokenStream(new CelLexer(CharStreams.fromString(rule))));
        // dml and version go straight to the visitor, with the middle flag fixed at true. visit
        // returns Object, hence the cast to String.
        return (String) new FuncReplaceVisitor(dml, true, version).visit(parser.expr());
    }
}
