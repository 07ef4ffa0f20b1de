package oracle.dbtools.plugin.api.http.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import oracle.dbtools.plugin.api.pagination.PaginationStrategy;

/**
 * One route: a path below the schema alias whose {@code :name} segments match any one segment. A
 * trailing slash is significant. No methods means every method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface PathTemplate {
    String name() default "";

    String value();

    String[] methods() default {};

    PaginationStrategy pagination() default PaginationStrategy.NOT_PAGINATED;

    String requiresPrivilege() default "";

    HTTPAuthenticationScheme[] authSchemes() default {};
}
