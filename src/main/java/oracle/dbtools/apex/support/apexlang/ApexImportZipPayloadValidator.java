package oracle.dbtools.apex.support.apexlang;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.buffers.BufferHandle;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.Reason;

/**
 * Refuses an application archive larger than the apex.import.zip.maxSizeMegaByte setting allows,
 * as uploaded or unpacked. The refusal's message names the setting.
 */
public final class ApexImportZipPayloadValidator {

	private ApexImportZipPayloadValidator() {
	}

	/**
	 * @param size the archive's size in bytes, as uploaded
	 */
	public static void validateCompressedPayloadSize(long size, long maxMegabytes, String archiveName) {
		if (size > maxMegabytes * MEGABYTE) {
			throw tooLarge(archiveName, size, maxMegabytes);
		}
	}

	public static void validateCompressedPayloadSize(BufferHandle payload, long maxMegabytes, String archiveName) {
		validateCompressedPayloadSize(payload.size(), maxMegabytes, archiveName);
	}

	/**
	 * Counts the bytes that the archive's entries really unpack to, whatever sizes they declare.
	 */
	public static void validateUncompressedPayloadSize(BufferHandle payload, long maxMegabytes, String archiveName) throws IOException {
		long size = 0;
		byte[] buffer = new byte[8192];
		try (InputStream in = payload.getStream(); ZipInputStream entries = new ZipInputStream(in)) {
			for (ZipEntry entry = entries.getNextEntry(); entry != null; entry = entries.getNextEntry()) {
				for (int read = entries.read(buffer); read >= 0; read = entries.read(buffer)) {
					size += read;
					if (size > maxMegabytes * MEGABYTE) {
						throw tooLarge(archiveName, size, maxMegabytes);
					}
				}
			}
		}
	}

	private static BadRequestException tooLarge(String archiveName, long size, long maxMegabytes) {
		return new BadRequestException(Reason.reason("request", new TranslatableMessage(ApexImportZipPayloadValidator.class,
				"ZipTooLarge", "The archive {0} holds more than {1} MB ({2} bytes read), the most that apex.import.zip.maxSizeMegaByte allows",
				archiveName, String.valueOf(maxMegabytes), String.valueOf(size))));
	}

	private static final long MEGABYTE = 1024L * 1024L;
}
