package oracle.dbtools.apex.support.apexlang;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.extension.apex.core.apexlang.APEXLangDeploymentFile;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.apex.utility.ApexUtil;

/**
 * What one pass over an application archive finds: whether it holds APEXlang sources, and its
 * deployment file.
 */
public final class ApexLangArchiveAnalysis {

	private final String archiveName;
	private final boolean apexLangSources;
	private final APEXLangDeploymentFile deploymentFile;

	private ApexLangArchiveAnalysis(String archiveName, boolean apexLangSources, APEXLangDeploymentFile deploymentFile) {
		this.archiveName = archiveName;
		this.apexLangSources = apexLangSources;
		this.deploymentFile = deploymentFile;
	}

	/**
	 * @throws IOException if the archive cannot be read, or its deployment file is not valid
	 */
	public static ApexLangArchiveAnalysis analyze(InputStream archive, String archiveName) throws IOException {
		boolean sources = false;
		APEXLangDeploymentFile deploymentFile = null;
		ZipInputStream entries = new ZipInputStream(archive);
		for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
			String name = entry.getName();
			if (entry.isDirectory()) {
				continue;
			}
			if (name.endsWith(APEXLangUtils.getAPEXlangExtension())) {
				sources = true;
			} else if (deploymentFile == null && (name.equals(APEXLangDeploymentFile.NAME) || name.endsWith("/" + APEXLangDeploymentFile.NAME))) {
				deploymentFile = APEXLangDeploymentFile.read(name, new ByteArrayInputStream(entries.readAllBytes()));
			}
		}
		return new ApexLangArchiveAnalysis(archiveName, sources, deploymentFile);
	}

	public boolean containsApexLangSources() {
		return apexLangSources;
	}

	/**
	 * @return the deployment file, or null if the archive has none
	 */
	public APEXLangDeploymentFile getDeploymentFile() {
		return deploymentFile;
	}

	/**
	 * @return the metadata version of the sources: the deployment file's mmdVersion, else the
	 *         database's APEX release, else null (the newest)
	 */
	public String resolveMmdVersion(Connection conn) {
		if (deploymentFile != null && deploymentFile.get("mmdVersion") != null) {
			return deploymentFile.get("mmdVersion");
		}
		try {
			return ApexUtil.getApexVersion(conn);
		} catch (AppNotInstalledException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		return archiveName + (apexLangSources ? " with APEXlang sources" : "") + (deploymentFile == null ? "" : ", " + deploymentFile);
	}
}
