package oracle.ml;

/**
 * How MongoSodaFilter rewrites a filter: whether an _id equality becomes a key lookup, whether
 * the collection is a duality view, the database's major and compatible versions (0 when not
 * known), and the request log that records the rewrites done.
 */
public class FilterRewriteOptions {
    final boolean idRewrite;
    final boolean dualityView;
    final int dbMajorVersion;
    final int compatible;
    final MongoAccessLog.RequestLog writer;

    private FilterRewriteOptions(Builder builder) {
        idRewrite = builder.idRewrite;
        dualityView = builder.dualityView;
        dbMajorVersion = builder.dbMajorVersion;
        compatible = builder.compatible;
        writer = builder.writer;
    }

    public static class Builder {
        private boolean idRewrite;
        private boolean dualityView;
        private int dbMajorVersion;
        private int compatible;
        private MongoAccessLog.RequestLog writer;

        public Builder idRewrite(boolean idRewrite) {
            this.idRewrite = idRewrite;
            return this;
        }

        public Builder isDualityView(boolean dualityView) {
            this.dualityView = dualityView;
            return this;
        }

        public Builder dbMajorVersion(int dbMajorVersion) {
            this.dbMajorVersion = dbMajorVersion;
            return this;
        }

        public Builder compatible(int compatible) {
            this.compatible = compatible;
            return this;
        }

        public Builder writer(MongoAccessLog.RequestLog writer) {
            this.writer = writer;
            return this;
        }

        public FilterRewriteOptions build() {
            return new FilterRewriteOptions(this);
        }
    }
}
