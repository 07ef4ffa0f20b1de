package oracle.dbtools.plugin.api.pagination;

/**
 * How a template's results are paged.
 */
public enum PaginationStrategy {
    NOT_PAGINATED
}
