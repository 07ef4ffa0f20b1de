package oracle.dbtools.common.stmt;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Builds SQL statements.
 */
@Provides
public class Statements {
    /**
     * @return a builder of a query's text
     */
    public Builder query() {
        return new Builder();
    }

    /**
     * Builds a statement's text piece by piece.
     */
    public static final class Builder {
        private Builder() {
        }

        public Builder append(String text) {
            this.text.append(text);

            return this;
        }

        public Statement build() {
            return new Statement(text.toString());
        }

        private final StringBuilder text = new StringBuilder();
    }
}
