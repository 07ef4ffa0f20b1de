/*
 * Formats and validates SQL identifiers that may be qualified with dots. A name is split into
 * components at dots outside double quotes. Each component is then kept as an existing quoted
 * identifier, written bare as a simple name, or wrapped in quotes, as the instance's
 * IdentifierPolicy decides. Subclasses set the dialect through the protected hooks, chiefly
 * simpleIdentifierPattern, reservedWords and validateQuotedComponent. Each instance fixes its
 * policy at construction and holds no other state.
 */
package oracle.dbtools.common.sql;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.dbtools.common.CommonMessages;

public class SQLIdentifiers {
    protected static final char DOUBLE_QUOTE = '"';
    protected static final char QUALIFIER_SEPARATOR = '.';

    public static enum QuotePolicy {
        ALWAYS,
        WHEN_NECESSARY,
        WHEN_NECESSARY_OR_RESERVED_WORD;
    }

    public static enum CasePolicy {
        PRESERVE,
        UPPERCASE;
    }

    /**
     * Immutable pair of when to quote and how to case a simple unquoted name; the constants cover
     * ALWAYS or WHEN_NECESSARY combined with PRESERVE or UPPERCASE, plus MAXIMAL, which also
     * quotes reserved words.
     */
    public static final class IdentifierPolicy {
        private static final IdentifierPolicy DEFAULT_POLICY = new IdentifierPolicy(QuotePolicy.WHEN_NECESSARY, CasePolicy.UPPERCASE);
        public static final IdentifierPolicy MAXIMAL_POLICY;
        public static final IdentifierPolicy MINIMAL_POLICY;
        public static final IdentifierPolicy EXACT_POLICY;
        public static final IdentifierPolicy STRICT_POLICY;
        private final QuotePolicy quotePolicy;
        private final CasePolicy simpleCasePolicy;

        private IdentifierPolicy(QuotePolicy quotePolicy, CasePolicy simpleCasePolicy) {
            this.quotePolicy = Objects.requireNonNull(quotePolicy);
            this.simpleCasePolicy = Objects.requireNonNull(simpleCasePolicy);
        }

        public static IdentifierPolicy defaultPolicy() {
            return DEFAULT_POLICY;
        }

        public static IdentifierPolicy maximalPolicy() {
            return MAXIMAL_POLICY;
        }

        public static IdentifierPolicy minimalPolicy() {
            return MINIMAL_POLICY;
        }

        public static IdentifierPolicy exactPolicy() {
            return EXACT_POLICY;
        }

        public static IdentifierPolicy strictPolicy() {
            return STRICT_POLICY;
        }

        public static IdentifierPolicy of(QuotePolicy quotePolicy, CasePolicy simpleCasePolicy) {
            return new IdentifierPolicy(quotePolicy, simpleCasePolicy);
        }

        public static IdentifierPolicy of(QuotePolicy quotePolicy) {
            return new IdentifierPolicy(quotePolicy, deriveCasePolicy(quotePolicy));
        }

        /**
         * ALWAYS keeps the given case, so of(ALWAYS) matches EXACT_POLICY's settings, while both
         * other quote policies uppercase simple names.
         */
        private static CasePolicy deriveCasePolicy(QuotePolicy quotePolicy) {
            Objects.requireNonNull(quotePolicy);
            switch (quotePolicy) {
                case ALWAYS:
                    return CasePolicy.PRESERVE;
                case WHEN_NECESSARY:
                    return CasePolicy.UPPERCASE;
                case WHEN_NECESSARY_OR_RESERVED_WORD:
                    return CasePolicy.UPPERCASE;
                default:
                    throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.0", new Object[]{quotePolicy}));
            }
        }

        public QuotePolicy getQuotePolicy() {
            return this.quotePolicy;
        }

        public CasePolicy getSimpleCasePolicy() {
            return this.simpleCasePolicy;
        }

        static {
            MAXIMAL_POLICY = new IdentifierPolicy(QuotePolicy.WHEN_NECESSARY_OR_RESERVED_WORD, CasePolicy.UPPERCASE);
            MINIMAL_POLICY = new IdentifierPolicy(QuotePolicy.WHEN_NECESSARY, CasePolicy.PRESERVE);
            EXACT_POLICY = new IdentifierPolicy(QuotePolicy.ALWAYS, CasePolicy.PRESERVE);
            STRICT_POLICY = new IdentifierPolicy(QuotePolicy.ALWAYS, CasePolicy.UPPERCASE);
        }
    }
    
    private static final Pattern ANSI_SIMPLE_IDENTIFIER = Pattern.compile("[\\p{Alpha}_][\\p{Alnum}_]*");
    private static final Set<String> ANSI_RESERVED_WORDS = reservedWords("ALL", "ALTER", "AND", "ANY", "AS", "ASC", "BETWEEN", "BY", "CHECK", "CREATE", "DELETE", "DESC", "DISTINCT", "DROP", "EXISTS", "FROM", "GROUP", "HAVING", "IN", "INSERT", "INTO", "IS", "JOIN", "LIKE", "NOT", "NULL", "ON", "OR", "ORDER", "PRIMARY", "SELECT", "SET", "TABLE", "UNION", "UNIQUE", "UPDATE", "VALUES", "VIEW", "WHERE");
    private static final SQLIdentifiers INSTANCE = new SQLIdentifiers(IdentifierPolicy.defaultPolicy());
    /**
     * Fixed at construction; every public formatting and validation method reads its quote and
     * case settings from here.
     */
    private final IdentifierPolicy defaultPolicy;

    public static SQLIdentifiers getInstance() {
        return INSTANCE;
    }

    public static SQLIdentifiers of(IdentifierPolicy identifierPolicy) {
        return new SQLIdentifiers(identifierPolicy);
    }

    protected SQLIdentifiers() {
        this(IdentifierPolicy.defaultPolicy());
    }

    protected SQLIdentifiers(IdentifierPolicy identifierPolicy) {
        this.defaultPolicy = Objects.requireNonNull(identifierPolicy);
    }

    /**
     * Matches the whole string against the dialect pattern; with the ANSI pattern emp_1 and _x are
     * simple, while 1x, my col and "emp" are not.
     */
    public boolean isSimpleName(String name) {
        return name != null && !name.isEmpty() && this.simpleIdentifierPattern().matcher(name).matches();
    }

    public String requireSimpleName(String name) {
        if (!this.isSimpleName(name)) {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.1", new Object[]{name}));
        } else {
            return name;
        }
    }

    public boolean isReservedWord(String identifier) {
        // Quotes are stripped and the text uppercased before lookup, so select and "select" both
        // count as reserved.
        return identifier != null && !identifier.isEmpty() && this.reservedWords().contains(this.normalizeReservedWordLookup(identifier));
    }

    /**
     * Treats the whole name as one component without splitting at dots: with the default policy
     * a.b is not simple and becomes "a.b" with its case kept; null and empty are returned as
     * given.
     */
    public String enquoteUnqualifiedName(String name) {
        if (name != null && !name.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            this.appendUnqualifiedName(sb, name);
            return sb.toString();
        } else {
            return name;
        }
    }

    public void appendUnqualifiedName(StringBuilder sb, String name) {
        Objects.requireNonNull(sb);
        if (name != null && !name.isEmpty()) {
            this.appendUnqualifiedName(sb, name, this.defaultPolicy.getQuotePolicy(), this.defaultPolicy.getSimpleCasePolicy());
        }
    }

    /**
     * Splits at dots first: under the default policy scott.emp becomes SCOTT.EMP and my tab.x
     * becomes "my tab".X.
     */
    public String enquoteName(String name) {
        if (name != null && !name.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            this.appendName(sb, name);
            return sb.toString();
        } else {
            return name;
        }
    }

    public void appendName(StringBuilder sb, String name) {
        Objects.requireNonNull(sb);
        if (name != null && !name.isEmpty()) {
            this.appendName(sb, name, this.defaultPolicy.getQuotePolicy(), this.defaultPolicy.getSimpleCasePolicy());
        } 
    }

    /**
     * Validates each component against the default quote policy without rewriting it and returns
     * an unmodifiable list: scott."Emp" yields scott and "Emp" unchanged, while a..b fails on its
     * empty middle component; null or empty input throws.
     */
    public List<String> getQualifiedComponents(String name) {
        if (name != null && !name.isEmpty()) {
            List<String> components = this.splitQualifiedName(name);
            Iterator<String> i = components.iterator();

            while(i.hasNext()) {
                String component = i.next();
                this.validateExistingComponent(component, this.defaultPolicy.getQuotePolicy());
            }

            return List.copyOf(components);
        } else {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.1", new Object[]{name}));
        }
    }

    private void appendUnqualifiedName(StringBuilder sb, String name, QuotePolicy quotePolicy, CasePolicy simpleCasePolicy) {
        this.appendComponent(sb, name, quotePolicy, simpleCasePolicy);
    }

    /**
     * Components are appended in order with a dot between them, so sb already holds the earlier
     * components when a later one throws.
     */
    private void appendName(StringBuilder sb, String name, QuotePolicy quotePolicy, CasePolicy simpleCasePolicy) {
        List<String> components = this.splitQualifiedName(name);
        int index = 0;

        while(true) {
            while(index < components.size()) {
                if (index > 0) {
                    sb.append('.');
                }

                this.appendComponent(sb, components.get(index), quotePolicy, simpleCasePolicy);
                ++index;
            }

            return;
        }
    }

    protected Pattern simpleIdentifierPattern() {
        return ANSI_SIMPLE_IDENTIFIER;
    }

    protected Set<String> reservedWords() {
        return ANSI_RESERVED_WORDS;
    }

    /**
     * Strips only the outer pair of quotes, leaving doubled quotes inside, and uppercases with
     * Locale.ROOT to match the entries built by reservedWords(String...).
     */
    protected String normalizeReservedWordLookup(String identifier) {
        return this.isQuoted(identifier) ? identifier.substring(1, identifier.length() - 1).toUpperCase(Locale.ROOT) : identifier.toUpperCase(Locale.ROOT);
    }

    /**
     * Only simple names are uppercased; a component that must be quoted, such as my col, keeps its
     * case inside the quotes.
     */
    protected String normalizeUnquotedComponent(String component, CasePolicy simpleCasePolicy) {
        return simpleCasePolicy == CasePolicy.UPPERCASE && this.isSimpleName(component) ? component.toUpperCase(Locale.ROOT) : component;
    }

    /**
     * Under WHEN_NECESSARY_OR_RESERVED_WORD a simple name such as select is still quoted, written
     * "SELECT" by the maximal policy; isReservedWord is called through this, so subclass word
     * lists apply.
     */
    protected boolean shouldQuoteComponent(String component, QuotePolicy quotePolicy) {
        Objects.requireNonNull(quotePolicy);
        switch (quotePolicy) {
            case ALWAYS:
                return true;
            case WHEN_NECESSARY:
                return !this.isSimpleName(component);
            case WHEN_NECESSARY_OR_RESERVED_WORD:
                return !this.isSimpleName(component) || this.isReservedWord(component);
            default:
                throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.0", new Object[]{quotePolicy}));
        }
    }

    /**
     * Needs at least two characters, so a lone " is not quoted, while "" is, and
     * validateQuotedComponent later rejects it as empty.
     */
    protected boolean isQuoted(String identifier) {
        return identifier != null && identifier.length() > 1 && identifier.charAt(0) == '"' && identifier.charAt(identifier.length() - 1) == '"';
    }

    /**
     * One flag tracks state: a quote outside quoted content opens it, a doubled quote inside is an
     * escaped quote and both characters are skipped, and a single quote inside closes it. Text
     * that ends still open, such as "abc or "a"", throws with the text as message.
     */
    protected void validateQuotePairs(String text) {
        boolean inQuotedContent = false;

        for(int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '"') {
                if (inQuotedContent) {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        ++i;
                    } else {
                        inQuotedContent = false;
                    }
                } else {
                    inQuotedContent = true;
                }
            }
        }

        if (inQuotedContent) {
            throw new IllegalArgumentException(text);
        }
    }

    /**
     * Runs validateQuotePairs first, so an unbalanced name fails before splitting, then uses the
     * same quote states: "a.b".c gives "a.b" and c. The last piece is always added, so a trailing
     * dot yields an empty component that callers reject.
     */
    protected List<String> splitQualifiedName(String name) {
        Objects.requireNonNull(name);
        this.validateQuotePairs(name);
        List<String> components = new ArrayList();
        boolean inQuotedContent = false;
        int start = 0;

        for(int i = 0; i < name.length(); ++i) {
            char current = name.charAt(i);
            if (current == '"') {
                if (inQuotedContent && i + 1 < name.length() && name.charAt(i + 1) == '"') {
                    ++i;
                } else {
                    inQuotedContent = !inQuotedContent;
                }
            } else if (current == '.' && !inQuotedContent) {
                components.add(name.substring(start, i));
                start = i + 1;
            }
        }

        components.add(name.substring(start));
        return components;
    }

    /**
     * A quoted component is appended verbatim without case change; otherwise it is wrapped without
     * escaping, since appendComponent has already rejected unquoted text that contains a quote.
     */
    protected void appendQuotedComponent(StringBuilder sb, String component, CasePolicy simpleCasePolicy) {
        Objects.requireNonNull(sb);
        Objects.requireNonNull(simpleCasePolicy);
        if (this.isQuoted(component)) {
            sb.append(component);
        } else {
            sb.append('"');
            sb.append(this.normalizeUnquotedComponent(component, simpleCasePolicy));
            sb.append('"');
        }
    }

    /**
     * Expects a component that passed isQuoted, so it is at least two characters long. After
     * doubled quotes are removed, no quote may remain: "a""b" passes, while content a"b throws
     * with the bare content as message.
     */
    protected void validateQuotedComponent(String component) {
        String unquoted = component.substring(1, component.length() - 1);
        if (unquoted.isEmpty()) {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.2", new Object[]{component}));
        } else {
            if (unquoted.replace("\"\"", "").indexOf('"') != -1) {
                throw new IllegalArgumentException(unquoted);
            }
        }
    }

    /**
     * Checks run in order: emptiness, then existing quotes, then a stray quote, and only then the
     * policy. So shouldQuoteComponent and appendQuotedComponent see only quote-free text, and a
     * quoted component is copied as-is under any policy.
     */
    private void appendComponent(StringBuilder sb, String component, QuotePolicy quotePolicy, CasePolicy simpleCasePolicy) {
        if (component.isEmpty()) {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.3", new Object[]{component}));
        } else {
            if (this.isQuoted(component)) {
                this.validateQuotedComponent(component);
                sb.append(component);
            } else if (component.indexOf(DOUBLE_QUOTE) != -1) {
                throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.4", new Object[]{component}));
            } else {
                if (this.shouldQuoteComponent(component, quotePolicy)) {
                    this.appendQuotedComponent(sb, component, simpleCasePolicy);
                } else if (this.isSimpleName(component)) {
                    sb.append(this.normalizeUnquotedComponent(component, simpleCasePolicy));
                } else {
                    throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.5", new Object[]{component}));
                }
            }
        }
    }

    /**
     * Follows the same checks as appendComponent but only validates: an unquoted component passes
     * only if the policy would leave it bare. So ALWAYS rejects every unquoted component, and
     * WHEN_NECESSARY_OR_RESERVED_WORD also rejects an unquoted select.
     */
    private void validateExistingComponent(String component, QuotePolicy quotePolicy) {
        if (component.isEmpty()) {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.3", new Object[]{component}));
        } else if (this.isQuoted(component)) {
            this.validateQuotedComponent(component);
        } else if (component.indexOf(DOUBLE_QUOTE) != -1) {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.4", new Object[]{component}));
        } else if (quotePolicy != QuotePolicy.ALWAYS && !this.shouldQuoteComponent(component, quotePolicy)) {
            if (!this.isSimpleName(component)) {
                throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.1", new Object[]{component}));
            }
        } else {
            throw new IllegalArgumentException(CommonMessages.format("SQLIdentifiers.5", new Object[]{component}));
        }
    }

    /**
     * Uppercases each word with Locale.ROOT so lookups normalized the same way match regardless of
     * case; duplicates collapse into one entry and the returned set cannot be modified.
     */
    protected static Set<String> reservedWords(String... words) {
        Set<String> result = new LinkedHashSet();
        int count = words.length;

        int index;
        for(index = 0; index < count; ++index) {
            String word = words[index];
            result.add(word.toUpperCase(Locale.ROOT));
        }

        return Set.copyOf(result);
    }
}
