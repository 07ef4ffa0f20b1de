package oracle.dbtools.common.resources;

import oracle.dbtools.common.reflect.ClassLoaderResources;

/**
 * The resources under one folder of the class path.
 */
public final class ResourcesContainer {
    private final ClassLoaderResources resources;
    private final String base;

    private ResourcesContainer(ClassLoaderResources resources, String base) {
        this.resources = resources;
        this.base = base;
    }

    public static Builder builder(ClassLoaderResources resources) {
        return new Builder(resources);
    }

    /**
     * @param name the resource's path relative to the folder
     */
    public Resource get(String name) {
        return resources.get(base + name);
    }

    public static final class Builder {
        private final ClassLoaderResources resources;
        private String base = "";

        private Builder(ClassLoaderResources resources) {
            this.resources = resources;
        }

        /**
         * @param base the folder, ending with '/'
         */
        public Builder base(String base) {
            this.base = base;
            return this;
        }

        public ResourcesContainer build() {
            return new ResourcesContainer(resources, base);
        }
    }
}
