/*
 * Applies the Oracle dialect to the identifier handling in SQLIdentifiers. It uses a stricter
 * pattern for simple names, adds an Oracle reserved-word list to the ANSI one, and forbids any
 * double quote inside a quoted component. The base class still splits, quotes and validates names,
 * and these overrides act through its hook methods. So a reserved-word check under
 * WHEN_NECESSARY_OR_RESERVED_WORD covers both word lists.
 */
package oracle.dbtools.common.sql;

import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.common.CommonMessages;

public final class OracleIdentifiers extends SQLIdentifiers {
    /**
     * Unlike the ANSI pattern, this one requires a letter first, so _X is not simple and gets
     * quoted under WHEN_NECESSARY; #, $ and _ are allowed only after the first character.
     */
    private static final Pattern ORACLE_SIMPLE_IDENTIFIER = Pattern.compile("\\p{Alpha}[\\p{Alnum}#$_]*");
    private static final Set<String> ORACLE_RESERVED_WORDS = reservedWords("ACCESS", "AUDIT", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "EXCLUSIVE", "FILE", "IDENTIFIED", "INDEX", "INITIAL", "LOCK", "LONG", "MAXEXTENTS", "MINUS", "MODE", "NOAUDIT", "NOCOMPRESS", "NOWAIT", "NUMBER", "OFFLINE", "ONLINE", "PCTFREE", "PRIOR", "RAW", "RENAME", "RESOURCE", "ROW", "ROWID", "ROWLABEL", "ROWNUM", "SESSION", "SHARE", "SIZE", "START", "SUCCESSFUL", "SYNONYM", "UID", "VALIDATE");
    private static final OracleIdentifiers INSTANCE = new OracleIdentifiers(IdentifierPolicy.defaultPolicy());

    public static OracleIdentifiers getInstance() {
        return INSTANCE;
    }

    public static OracleIdentifiers of(IdentifierPolicy identifierPolicy) {
        return new OracleIdentifiers(identifierPolicy);
    }

    private OracleIdentifiers() {
        this(IdentifierPolicy.defaultPolicy());
    }

    private OracleIdentifiers(IdentifierPolicy identifierPolicy) {
        super(identifierPolicy);
    }

    public boolean isReservedWord(String identifier) {
        // The base check uses reservedWords(), which this class leaves as the ANSI set, so the
        // Oracle list is checked separately here.
        return super.isReservedWord(identifier) || this.isOracleReservedWord(identifier);
    }

    public boolean isOracleReservedWord(String identifier) {
        return identifier != null && !identifier.isEmpty() && ORACLE_RESERVED_WORDS.contains(this.normalizeReservedWordLookup(identifier));
    }

    protected Pattern simpleIdentifierPattern() {
        return ORACLE_SIMPLE_IDENTIFIER;
    }

    /**
     * Runs the base checks first (non-empty content, no lone quote), then also rejects doubled
     * quotes: "A""B" passes the base class but fails here.
     */
    protected void validateQuotedComponent(String component) {
        super.validateQuotedComponent(component);
        String unquoted = component.substring(1, component.length() - 1);
        if (unquoted.indexOf(DOUBLE_QUOTE) != -1) {
            throw new IllegalArgumentException(CommonMessages.format("OracleIdentifiers.2", component));
        }
    }
}
