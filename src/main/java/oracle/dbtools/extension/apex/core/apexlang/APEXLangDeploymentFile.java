package oracle.dbtools.extension.apex.core.apexlang;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The deployment file of an APEXlang archive ({@value #NAME}): a JSON object whose members give
 * the application's deployment properties ({@code workspace}, {@code applicationId},
 * {@code name}, {@code alias}, {@code buildStatus}, {@code parsingSchema},
 * {@code subscription.mode}, ...) and the metadata version of its sources ({@code mmdVersion}).
 */
public final class APEXLangDeploymentFile {
    private APEXLangDeploymentFile(String fileName, Map<String,String> values) {
        this.fileName = fileName;
        this.values = values;
    }

    /**
     * Reads a deployment file.
     *
     * @throws IOException if it is not a JSON object
     */
    public static APEXLangDeploymentFile read(String fileName, InputStream in) throws IOException {
        Map<String,String> values = new LinkedHashMap<>();

        new ObjectMapper().readTree(in).fields().forEachRemaining(field -> values.put(field.getKey(), field.getValue().isNull() ? null : field.getValue().asText()));

        return new APEXLangDeploymentFile(fileName, values);
    }

    /**
     * @return the value of the property, or null if the file gives none
     */
    public String get(String property) {
        return values.get(property);
    }

    public String getFileName() {
        return fileName;
    }

    @Override
    public String toString() {
        return fileName + " " + values;
    }

    /** The deployment file's name in an archive, in any of its folders. */
    public static final String NAME = "deployment.json";

    private final String fileName;
    private final Map<String,String> values;
}
