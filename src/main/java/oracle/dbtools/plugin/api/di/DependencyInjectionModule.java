package oracle.dbtools.plugin.api.di;

import oracle.dbtools.common.di.Services;
import oracle.dbtools.plugin.api.types.TypeReflections;

/**
 * Adds plug-in classes and instances to the application scope.
 */
public interface DependencyInjectionModule {
    /**
     * @return the plug-in classes of the module
     */
    TypeReflections types();

    /**
     * Sets the module's instances in the application scope before it is built.
     *
     * @param scope the application scope
     */
    void configureApplicationScope(Services.Builder scope);
}
