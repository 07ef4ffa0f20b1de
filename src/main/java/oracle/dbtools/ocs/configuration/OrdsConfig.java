package oracle.dbtools.ocs.configuration;

import java.util.List;

/**
 * The configuration document of an instance: its global settings and its pools.
 */
public class OrdsConfig {
    private GlobalConfig global;
    private List<PoolConfig> pools;

    public GlobalConfig getGlobal() {
        return global;
    }

    public List<PoolConfig> getPools() {
        return pools;
    }
}
