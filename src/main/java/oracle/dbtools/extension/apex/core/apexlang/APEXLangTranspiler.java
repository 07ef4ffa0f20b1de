package oracle.dbtools.extension.apex.core.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.apexlang.APEXAppFile;
import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.APEXLangSyntaxError;
import oracle.apexlang.core.APEXLangWarning;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;

/**
 * Compiles APEXlang sources, given as files or as an archive, with the compiler of one metadata
 * version.
 */
public class APEXLangTranspiler {
    /**
     * Compiles for the newest metadata version.
     */
    public APEXLangTranspiler() {
        this(null);
    }

    /**
     * @param mmdVersion the metadata version, null for the newest
     */
    public APEXLangTranspiler(String mmdVersion) {
        this.compiler = APEXLangCompiler.getInstance(mmdVersion);
    }

    /**
     * @param files the sources by file name
     *
     * @param deploymentInfo the deployment values, or null
     */
    public APEXLangCompilationResult transpile(Map<String,APEXAppFile> files, Map<String,DeploymentValue> deploymentInfo) {
        return compiler.compile(files, deploymentInfo);
    }

    /**
     * Compiles the APEXlang sources of a zip archive: its entries that end with the APEXlang
     * extension.
     *
     * @throws IOException if the archive cannot be read
     */
    public APEXLangCompilationResult transpile(InputStream zip, Map<String,DeploymentValue> deploymentInfo) throws IOException {
        Map<String,APEXAppFile> files = new HashMap<>();
        ZipInputStream entries = new ZipInputStream(zip);

        for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
            if (!entry.isDirectory() && entry.getName().endsWith(APEXLangUtils.getAPEXlangExtension())) {
                files.put(entry.getName(), new APEXAppFile(new String(entries.readAllBytes(), StandardCharsets.UTF_8)));
            }
        }

        return transpile(files, deploymentInfo);
    }

    /**
     * @return the warnings, one a line
     */
    public String formatWarnings(APEXLangWarning[] warnings) {
        StringBuilder text = new StringBuilder();

        for (APEXLangWarning warning : warnings) {
            text.append(text.length() == 0 ? "" : "\n").append("Warning: ").append(place(warning.getFileName(), warning.getLine(), 0)).append(warning.getMessage());
        }

        return text.toString();
    }

    /**
     * @return the errors, one a line
     */
    public String formatErrors(APEXLangSyntaxError[] errors) {
        StringBuilder text = new StringBuilder();

        for (APEXLangSyntaxError error : errors) {
            text.append(text.length() == 0 ? "" : "\n").append("Error: ").append(place(error.getFileName(), error.getLine(), error.getColumn())).append(error.getMessage());
        }

        return text.toString();
    }

    static String place(String file, int line, int column) {
        return (file == null ? "" : file + ":") + (line > 0 ? line + ":" : "") + (column > 0 ? column + ":" : "") + (file == null && line <= 0 ? "" : " ");
    }

    private final APEXLangCompiler compiler;
}
