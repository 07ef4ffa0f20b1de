/*
 * Wraps a MetaDataScore for a matched JDBC resource handler and adds the generator metadata and
 * the dispatch metadata that produced it. Pattern, policy, common metadata and dynamic origin
 * source are passed through to the wrapped score. The handler id is read once from the score's
 * handle in the constructor, and key() uses that handle's module id. handler() dispatches a
 * request again through the stored metadata and either returns the resulting score or throws a
 * method-not-allowed error.
 */
package oracle.dbtools.rest.resource.jdbc;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import oracle.dbtools.common.util.Iterables;
import oracle.dbtools.dispatch.DispatchScore;
import oracle.dbtools.dispatch.DispatchScoreBase;
import oracle.dbtools.dispatch.Dispatchable;
import oracle.dbtools.http.dispatch.CommonMetaData;
import oracle.dbtools.http.dispatch.HasAllowedMethods;
import oracle.dbtools.http.dispatch.HasHandlerIdentity;
import oracle.dbtools.http.dispatch.MetaDataScore;
import oracle.dbtools.http.errors.MethodNotAllowedException;
import oracle.dbtools.http.routes.RoutePattern;
import oracle.dbtools.plugin.api.http.annotations.CrossOriginSharingPolicy;
import oracle.dbtools.rest.resource.cache.CacheableScore;
import oracle.dbtools.rest.resource.generator.ResourceGeneratorMetadata;
import oracle.dbtools.rest.resource.modules.ResourceHandlerScore;

class JDBCResourceHandlerScore extends DispatchScoreBase implements ResourceHandlerScore, CacheableScore,
                                                                     HasHandlerIdentity {
    private final Number handlerId;

    private final ResourceGeneratorMetadata resourceGeneratorMetadata;

    private final JDBCDispatchMetaData metadata;
    private final MetaDataScore score;

    JDBCResourceHandlerScore(ResourceGeneratorMetadata resourceGeneratorMetadata, JDBCDispatchMetaData metadata,
            MetaDataScore score) {
        super(score.type());
        this.resourceGeneratorMetadata = resourceGeneratorMetadata;
        // The wrapped score's handle must be a JDBCChosenResource, or this cast throws
        // ClassCastException during construction.
        this.handlerId = ((JDBCChosenResource)score.handle()).id();
        this.metadata = metadata;
        this.score = score;
    }

    public Iterable<String> allowedOrigins() {
        // Merging into a LinkedHashSet puts generator origins first and the score's origins
        // second, dropping repeats but keeping first-seen order; for example generator {a, b} and
        // score {b, c} give [a, b, c].
        Set<String> allowed = new LinkedHashSet<>();
        Iterables.add(allowed, resourceGeneratorMetadata.allowedOrigins());
        Iterables.add(allowed, score.allowedOrigins());
        return allowed;
    }

    public String dynamicAllowedOriginsSource() {
        return score.dynamicAllowedOriginsSource();
    }

    @Override
    public CommonMetaData common() {
        return score.common();
    }

    @Override
    public int compareTo(DispatchScore o) {
        // The base class decides the order first; the wrapped score only breaks ties.
        int diff = super.compareTo(o);
        if (diff == 0) {
            diff = score.compareTo(o);
        }
        return diff;
    }

    @Override
    public ResourceHandlerScore handler(HttpServletRequest request) throws MethodNotAllowedException {
        // This local score shadows the field: it is the dispatch result for this request, not the
        // wrapped score.
        DispatchScore score = metadata.canDispatch(request);
        // A result that exposes allowed methods becomes a MethodNotAllowedException carrying that
        // list. Any other result is cast to this class, so canDispatch must return one of these
        // two kinds.
        if (score instanceof HasAllowedMethods) {
            throw new MethodNotAllowedException(((HasAllowedMethods)score).allowedMethods());
        }
        JDBCResourceHandlerScore match = (JDBCResourceHandlerScore)score;
        return match;
    }

    @Override
    public Number handlerId() {
        return handlerId;
    }

    @Override
    public boolean isMatch() {
        // Always reports a match, whatever the wrapped score holds.
        return true;
    }

    @Override
    public Object key() {
        // Scores for different handlers in the same module return equal keys, because only the
        // module id is used.
        return chosen().moduleId();
    }

    /**
     * @return the handler chosen
     */
    JDBCChosenResource chosen() {
        return (JDBCChosenResource) score.handle();
    }

    @Override
    public RoutePattern pattern() {
        return score.pattern();
    }

    public CrossOriginSharingPolicy policy() {
        return score.policy();
    }

    @Override
    public ResourceGeneratorMetadata resourceGeneratorMetadata() {
        return resourceGeneratorMetadata;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("JDBCResourceHandlerScore [score=");
        builder.append(score);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public Dispatchable<ServletRequest> value() {
        // The dispatch metadata, not the wrapped score, is exposed as the dispatchable value.
        return metadata;
    }

}
