package oracle.dbtools.common.tash;

import com.samskivert.mustache.Mustache;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Compiles script templates. A template is Mustache text, rendered as it is (nothing is escaped):
 * {@code {{name}}} is a property of the model, null as nothing; {@code {{#name}}...{{/name}}} is
 * rendered for a true or non-empty property, once for each element of a list, and
 * {@code {{^name}}...{{/name}}} where it is not.
 */
@Provides
public class TashTemplates {
    /**
     * @param source the template's text
     *
     * @param name the template's name, or null
     *
     * @throws com.samskivert.mustache.MustacheException if the text is not a valid template
     */
    public TashTemplate template(String source, String name) {
        com.samskivert.mustache.Template template = COMPILER.compile(source);

        return template::execute;
    }

    private static final Mustache.Compiler COMPILER = Mustache.compiler().escapeHTML(false).nullValue("");
}
