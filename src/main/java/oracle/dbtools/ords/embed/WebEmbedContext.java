package oracle.dbtools.ords.embed;

import java.util.Properties;

import javax.servlet.ServletContext;

/**
 * A web application that embeds the server: its servlet context and the properties it is
 * started with (such as {@code conf-folder}, see ConfigurationContext).
 */
public final class WebEmbedContext {
    public WebEmbedContext(ServletContext servletContext, Properties properties) {
        this.servletContext = servletContext;
        this.properties = properties;
    }

    public ServletContext servletContext() {
        return servletContext;
    }

    public Properties getProperties() {
        return properties;
    }

    private final ServletContext servletContext;
    private final Properties properties;
}
