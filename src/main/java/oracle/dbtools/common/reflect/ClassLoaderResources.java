package oracle.dbtools.common.reflect;

import java.io.FileNotFoundException;
import java.io.InputStream;

import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The program's resources on the class path.
 */
@Provides
public class ClassLoaderResources {
    /**
     * @param path the resource's path on the class path, without a leading '/'
     *
     * @return the resource; reading it fails with {@link FileNotFoundException} if it does not exist
     */
    public Resource get(String path) {
        return () -> {
            InputStream in = ClassLoaderResources.class.getClassLoader().getResourceAsStream(path);
            if (in == null) {
                throw new FileNotFoundException(path);
            }
            return in;
        };
    }
}
