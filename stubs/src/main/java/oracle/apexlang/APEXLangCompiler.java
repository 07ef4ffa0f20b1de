// Stand-in for the APEXlang compiler (oracle.apexlang). Its source language here is a plain one of
// its own: each line of a .apex file is blank, a comment (# or --), or "<property>: <value>", the
// properties being application (its name), alias, buildStatus, parsingSchema, and "page <number>"
// (a page and its title). The files of an application are read in name order; a property given
// twice keeps the later value with a warning. Deployment values override the source's properties;
// one from the deployment file that changes the source's value is reported as a warning.
package oracle.apexlang;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangSyntaxError.ErrorType;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.DeploymentValue;

public final class APEXLangCompiler {

    /** The newest metadata version it compiles for. */
    public static final String CURRENT_VERSION = "26.1";
    private static final List<String> PROPERTIES = List.of("application", "alias", "buildStatus", "parsingSchema");
    private static final List<String> BUILD_STATUSES = List.of("RUN_ONLY", "RUN_AND_BUILD");

    private APEXLangCompiler() {
    }

    /**
     * @param mmdVersion the metadata version to compile for, null for the newest
     * @throws IllegalArgumentException for a version newer than the newest it knows
     */
    public static APEXLangCompiler getInstance(String mmdVersion) {
        String version = mmdVersion == null ? CURRENT_VERSION : mmdVersion.trim();
        if (!version.matches("\\d+(\\.\\d+)*") || compare(version, CURRENT_VERSION) > 0) {
            throw new IllegalArgumentException("APEXlang metadata version " + mmdVersion + " is not supported");
        }
        return new APEXLangCompiler();
    }

    /** The properties a deployment may give the application. */
    public List<String> getDeploymentFileProperties() {
        return List.of("name", "alias", "buildStatus", "parsingSchema", "subscription.mode", "subscription.masterApps");
    }

    /**
     * @param files the sources by file name
     * @param deploymentInfo the deployment's values by property (name, alias, buildStatus,
     *        parsingSchema), or null
     */
    public APEXLangCompilationResult compile(Map<String, APEXAppFile> files, Map<String, DeploymentValue> deploymentInfo) {
        List<APEXLangSyntaxError> errors = new ArrayList<>();
        List<APEXLangWarning> warnings = new ArrayList<>();
        Map<String, String> properties = new LinkedHashMap<>();
        SortedMap<Integer, String> pages = new TreeMap<>();
        for (Map.Entry<String, APEXAppFile> file : new TreeMap<>(files).entrySet()) {
            String[] lines = file.getValue().getSource().split("\\r?\\n", -1);
            int offset = 0;
            for (int i = 0; i < lines.length; offset += lines[i].length() + 1, i++) {
                String line = lines[i];
                String text = line.trim();
                if (text.isEmpty() || text.startsWith("#") || text.startsWith("--")) {
                    continue;
                }
                int colon = line.indexOf(':');
                int start = line.indexOf(text.charAt(0));
                if (colon < 0) {
                    errors.add(error(i, start, "expected <property>: <value>", text, offset, file.getKey(), ErrorType.SYNTAX));
                    continue;
                }
                String key = line.substring(0, colon).trim();
                String value = line.substring(colon + 1).trim();
                if (key.matches("page\\s+\\S+")) {
                    String number = key.substring(4).trim();
                    if (!number.matches("\\d{1,5}")) {
                        errors.add(error(i, line.indexOf(number), "a page number is a whole number", number,
                                offset, file.getKey(), ErrorType.INVALID_VALUE));
                    } else if (pages.put(Integer.valueOf(number), value) != null) {
                        warnings.add(new APEXLangWarning(i + 1, "page " + number + " is given again", file.getKey()));
                    }
                } else if (!PROPERTIES.contains(key)) {
                    errors.add(error(i, start, "unknown property " + key, key, offset, file.getKey(),
                            ErrorType.INVALID_PROPERTY));
                } else if (properties.put(key.equals("application") ? "name" : key, value) != null) {
                    warnings.add(new APEXLangWarning(i + 1, key + " is given again", file.getKey()));
                }
            }
        }
        if (deploymentInfo != null) {
            for (String key : List.of("name", "alias", "buildStatus", "parsingSchema")) {
                DeploymentValue value = deploymentInfo.get(key);
                if (value != null && value.getRawValue() != null) {
                    String given = properties.put(key, value.getRawValue().toString());
                    if (given != null && !given.equals(value.getRawValue().toString())
                            && value.getType() != DeploymentValue.Type.APEX_INTERNAL) {
                        warnings.add(new APEXLangWarning(0, "the deployment sets " + key + " to " + value.getRawValue()
                                + " instead of " + given, null));
                    }
                }
            }
        }
        if (properties.get("buildStatus") != null && !BUILD_STATUSES.contains(properties.get("buildStatus"))) {
            errors.add(error(-1, -1, "buildStatus is one of " + BUILD_STATUSES, properties.get("buildStatus"), 0, null,
                    ErrorType.INVALID_VALUE));
        }
        if (properties.get("name") == null || properties.get("name").isEmpty()) {
            errors.add(error(-1, -1, "the application has no name (application: <name>)", "", 0, null,
                    ErrorType.MISSING_PROPERTY));
        }
        return new APEXLangCompilationResult(errors.toArray(new APEXLangSyntaxError[0]),
                warnings.toArray(new APEXLangWarning[0]), properties, pages);
    }

    private static APEXLangSyntaxError error(int line, int column, String message, String text, int offset, String file,
            ErrorType type) {
        return new APEXLangSyntaxError(line + 1, column + 1, message, text.length(), text, offset + column,
                offset + column + text.length() - 1, file, type, List.of());
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int compared = Long.compare(i < x.length ? Long.parseLong(x[i]) : 0, i < y.length ? Long.parseLong(y[i]) : 0);
            if (compared != 0) {
                return compared;
            }
        }
        return 0;
    }
}
