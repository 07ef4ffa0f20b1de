package oracle.dbtools.entrypoint;

import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * The JSON mapper that plug-ins are given as {@link ObjectMapper}.
 */
@Provides(ObjectMapper.class)
public class JsonMapper extends ObjectMapper {
    private static final long serialVersionUID = 1L;
}
