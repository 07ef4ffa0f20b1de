/*
 * Checks, analyzes and transpiles an APEXLang zip archive held in a buffer, preparing the database
 * session and deployment values first. compile drives the flow: it checks payload size, reuses or
 * computes an archive analysis, resolves the metadata version through the connection, and sets the
 * session workspace and application id. It then fills a deployment-info map from the compiler's
 * deployment file properties, optionally retags caller-supplied overrides, and transpiles a fresh
 * read of the buffer. The analysis, transpiler and result are returned together.
 */
package oracle.dbtools.apex.support.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.apexlang.APEXLangCompiler;
import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.apexlang.core.DeploymentValue;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.core.apexlang.APEXSessionProperty;
import oracle.dbtools.extension.apex.exceptions.ApexQueryException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;

public final class ApexLangZipCompilationSupport {

	/**
	 * Only static members exist, so instances are never created.
	 */
	private ApexLangZipCompilationSupport() {
	}

	public static CompilationOutcome compile(BufferHandle zipPayload, String archiveName, Connection conn,
			ApexLangArchiveAnalysis archiveAnalysis, BigDecimal workspaceId, BigDecimal applicationId,
			long maxPayloadMegabytes, Function<APEXSessionProperty, Object> propertyOverrideProvider,
			boolean markProvidedOverridesInternal,
			Consumer<APEXLangUtils.SetApexSessionPropertyResult> propertyResultConsumer) throws Exception {
		Objects.requireNonNull(zipPayload, "zipPayload");
		Objects.requireNonNull(archiveName, "archiveName");
		// Both size checks run before conn and workspaceId are null-checked, so an oversized
		// archive is rejected even when those arguments are null.
		ApexImportZipPayloadValidator.validateCompressedPayloadSize(zipPayload, maxPayloadMegabytes, archiveName);
		ApexImportZipPayloadValidator.validateUncompressedPayloadSize(zipPayload, maxPayloadMegabytes, archiveName);
		Objects.requireNonNull(conn, "conn");
		Objects.requireNonNull(workspaceId, "workspaceId");

		// A caller that already analyzed the archive can pass that analysis to skip a second read
		// of the payload.
		ApexLangArchiveAnalysis resolvedArchiveAnalysis = resolveArchiveAnalysis(zipPayload, archiveName, archiveAnalysis);
		APEXLangDeploymentFile deploymentFile = resolvedArchiveAnalysis.getDeploymentFile();
		// The same version string selects the compiler whose deployment file properties are read
		// and builds the transpiler, so both agree.
		String mmdVersion = resolvedArchiveAnalysis.resolveMmdVersion(conn);
		Map<String, DeploymentValue> deploymentInfo = buildDeploymentInfo(conn, workspaceId, applicationId, deploymentFile,
				mmdVersion, propertyOverrideProvider, markProvidedOverridesInternal, propertyResultConsumer);
		APEXLangTranspiler transpiler = new APEXLangTranspiler(mmdVersion);
		APEXLangCompilationResult compilationResult;
		// When the analysis was computed here, this is the buffer's second getStream call, so the
		// handle must support repeated reads.
		try (InputStream replayStream = zipPayload.getStream()) {
			compilationResult = transpiler.transpile(replayStream, deploymentInfo);
		}
		return new CompilationOutcome(resolvedArchiveAnalysis, transpiler, compilationResult);
	}

	/**
	 * Immutable result bundle; its private constructor means only compile creates it.
	 */
	public static final class CompilationOutcome {
		private final ApexLangArchiveAnalysis archiveAnalysis;
		private final APEXLangTranspiler transpiler;
		private final APEXLangCompilationResult compilationResult;

		private CompilationOutcome(ApexLangArchiveAnalysis archiveAnalysis, APEXLangTranspiler transpiler,
				APEXLangCompilationResult compilationResult) {
			this.archiveAnalysis = archiveAnalysis;
			this.transpiler = transpiler;
			this.compilationResult = compilationResult;
		}

		public ApexLangArchiveAnalysis getArchiveAnalysis() {
			return archiveAnalysis;
		}

		public APEXLangTranspiler getTranspiler() {
			return transpiler;
		}

		public APEXLangCompilationResult getCompilationResult() {
			return compilationResult;
		}
	}

	/**
	 * A supplied analysis is returned unchanged; otherwise the archive is read once and the stream
	 * closed before returning.
	 */
	private static ApexLangArchiveAnalysis resolveArchiveAnalysis(BufferHandle zipPayload, String archiveName,
			ApexLangArchiveAnalysis archiveAnalysis) throws IOException {
		if (archiveAnalysis != null) {
			return archiveAnalysis;
		}

		try (InputStream archiveStream = zipPayload.getStream()) {
			return ApexLangArchiveAnalysis.analyze(archiveStream, archiveName);
		}
	}

	/**
	 * Results reach the consumer in this order: workspace setting, application id setting, then
	 * any reported while populating the map.
	 */
	private static Map<String, DeploymentValue> buildDeploymentInfo(Connection conn, BigDecimal workspaceId,
			BigDecimal applicationId, APEXLangDeploymentFile deploymentFile, String mmdVersion,
			Function<APEXSessionProperty, Object> propertyOverrideProvider, boolean markProvidedOverridesInternal,
			Consumer<APEXLangUtils.SetApexSessionPropertyResult> propertyResultConsumer)
			throws SQLException, ApexQueryException, InvalidParameterException {
		// A null consumer becomes a no-op and a null provider returns null for every property,
		// which counts as no override.
		Consumer<APEXLangUtils.SetApexSessionPropertyResult> resultConsumer = propertyResultConsumer != null
				? propertyResultConsumer
				: propResult -> {
				};
		Function<APEXSessionProperty, Object> overrideProvider = propertyOverrideProvider != null ? propertyOverrideProvider
				: property -> null;

		APEXLangUtils.SetApexSessionPropertyResult setWorkspaceResult = APEXLangUtils.setApexSessionWorkspace(conn,
				workspaceId, null, deploymentFile);
		resultConsumer.accept(setWorkspaceResult);

		APEXLangUtils.SetApexSessionPropertyResult setAppIdResult = APEXLangUtils.setApexSessionApplicationId(deploymentFile,
				conn, applicationId);
		resultConsumer.accept(setAppIdResult);

		Map<String, DeploymentValue> deploymentInfo = new HashMap<>();
		// Without marking, an immutable empty set is safe because the lambda adds keys only when
		// the same flag is true.
		Set<String> requestProvidedKeys = markProvidedOverridesInternal ? new HashSet<>() : Collections.emptySet();

		// remember which keys were supplied by the caller so they can be retagged afterwards
		APEXLangUtils.populateDeploymentInfo(deploymentInfo, SPECIAL_DEPLOYMENT_FILE_PROPS,
				APEXSessionProperty.getAPEXSessionProperties(
						APEXLangCompiler.getInstance(mmdVersion).getDeploymentFileProperties()),
				deploymentFile, conn, property -> {
					Object propertyInput = overrideProvider.apply(property);
					// A key is recorded only for a non-null override whose property has a non-null
					// map key; for example, an override of null for a property leaves it
					// unrecorded.
					if (markProvidedOverridesInternal && propertyInput != null) {
						String key = property.getDeploymentInfoMapKey();
						if (key != null) {
							requestProvidedKeys.add(key);
						}
					}
					return propertyInput;
				}, resultConsumer);

		if (markProvidedOverridesInternal) {
			retagProvidedOverrides(deploymentInfo, requestProvidedKeys);
		}

		return deploymentInfo;
	}

	/**
	 * Each recorded key keeps its raw value but its type becomes APEX_INTERNAL; a recorded key
	 * with no map entry is skipped rather than added.
	 */
	private static void retagProvidedOverrides(Map<String, DeploymentValue> deploymentInfo,
			Set<String> requestProvidedKeys) {
		for (String key : requestProvidedKeys) {
			DeploymentValue existing = deploymentInfo.get(key);
			if (existing == null) {
				continue;
			}
			deploymentInfo.put(key, new DeploymentValue(existing.getRawValue(), DeploymentValue.Type.APEX_INTERNAL));
		}
	}

	/**
	 * These two names are passed to populateDeploymentInfo separately from the compiler's
	 * deployment file properties, which decides how they are handled.
	 */
	private static final List<String> SPECIAL_DEPLOYMENT_FILE_PROPS = java.util.List.of("subscription.masterApps",
			"subscription.mode");
}
