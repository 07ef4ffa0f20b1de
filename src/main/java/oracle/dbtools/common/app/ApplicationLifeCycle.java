package oracle.dbtools.common.app;

/**
 * A plug-in that the {@link ApplicationContext} starts once built and shuts down when closed.
 */
public interface ApplicationLifeCycle {
    void startup(ApplicationContext context);

    void shutdown(ApplicationContext context);
}
