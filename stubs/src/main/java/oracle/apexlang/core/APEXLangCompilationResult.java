// Stand-in for the APEXlang compiler's result (oracle.apexlang): the errors and warnings, and the
// application compiled: its properties and its pages.
package oracle.apexlang.core;

import java.util.Map;
import java.util.SortedMap;

public class APEXLangCompilationResult {

    private final APEXLangSyntaxError[] errors;
    private final APEXLangWarning[] warnings;
    private final Map<String, String> properties;
    private final SortedMap<Integer, String> pages;

    public APEXLangCompilationResult(APEXLangSyntaxError[] errors, APEXLangWarning[] warnings,
            Map<String, String> properties, SortedMap<Integer, String> pages) {
        this.errors = errors;
        this.warnings = warnings;
        this.properties = properties;
        this.pages = pages;
    }

    public APEXLangSyntaxError[] getErrors() {
        return errors;
    }

    public APEXLangWarning[] getWarnings() {
        return warnings;
    }

    /** The application's properties (name, alias, buildStatus, parsingSchema, ...) by name. */
    public Map<String, String> getProperties() {
        return properties;
    }

    /** The application's pages: their titles by page number. */
    public SortedMap<Integer, String> getPages() {
        return pages;
    }
}
