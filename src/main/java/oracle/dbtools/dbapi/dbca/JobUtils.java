package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Where DBCA jobs keep their files: a folder for each Oracle home under the Oracle base's
 * {@code dbca-jobs}, and in it a folder for each job with its status ({@value #STATUS}), DBCA's
 * output ({@code dbca.out}) and, once DBCA ended, {@code dbca.fin}.
 */
public final class JobUtils {
    private JobUtils() {
    }

    public static Path jobDirectoryPath(OracleBase oracleBase, OracleHome oracleHome) {
        return oracleBase.path().resolve("dbca-jobs").resolve(Integer.toHexString(oracleHome.path().toString().hashCode()));
    }

    /**
     * @param create whether to create the folder
     */
    public static Path jobPath(OracleBase oracleBase, OracleHome oracleHome, String jobId, boolean create) {
        Path job = jobDirectoryPath(oracleBase, oracleHome).resolve(jobId);

        try {
            return create ? Files.createDirectories(job) : job;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * @return the folders of the jobs that were submitted (that have a status), newest first
     */
    public static List<Path> jobDirectories(Path jobDirectoryPath, Log log) {
        if (!Files.isDirectory(jobDirectoryPath)) {
            return List.of();
        }
        try (Stream<Path> jobs = Files.list(jobDirectoryPath)) {
            // each status is read once, not again for every comparison of the sort
            Map<Path, Instant> submitted = jobs.filter(job -> Files.exists(job.resolve(STATUS))).collect(Collectors.toMap(job -> job, JobUtils::submittedTime));

            return submitted.keySet().stream().sorted(Comparator.comparing(submitted::get).reversed()).collect(Collectors.toList());
        }
        catch (IOException e) {
            log.fine(e);
            return List.of();
        }
    }

    /**
     * Reads the job's status; a running job whose DBCA ended is finished first: succeeded if
     * DBCA's output reports 100% complete, else failed.
     */
    public static JobStatus getJobStatus(Path jobPath, ObjectMapper mapper) {
        try {
            JobStatus status = mapper.readValue(jobPath.resolve(STATUS).toFile(), JobStatus.class);

            if (status.getStatus() == JobStatus.Status.RUNNING && Files.exists(jobPath.resolve("dbca.fin"))) {
                Path output = jobPath.resolve("dbca.out");
                boolean complete = Files.exists(output) && Files.readString(output).contains("100% complete");

                status.setStatus(complete ? JobStatus.Status.SUCCEEDED : JobStatus.Status.FAILURE);
                status.completedTime = Instant.now().toString();
                saveJobStatus(status, jobPath, mapper);
            }

            return status;
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void saveJobStatus(JobStatus status, Path jobPath, ObjectMapper mapper) {
        try {
            mapper.writeValue(jobPath.resolve(STATUS).toFile(), status);
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void deleteJobDirectory(Path jobPath, Log log) throws IOException {
        try (Stream<Path> files = Files.walk(jobPath)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
                Files.delete(file);
            }
        }
        log.fine("Deleted the DBCA job folder " + jobPath);
    }

    /**
     * The job's submission time, as its status keeps it ({@code created_time}); the epoch for a
     * status that can't be read.
     */
    private static Instant submittedTime(Path job) {
        try {
            return Instant.parse(MAPPER.readTree(job.resolve(STATUS).toFile()).path("created_time").asText());
        }
        catch (IOException | DateTimeParseException e) {
            return Instant.EPOCH;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final String STATUS = "status.json";
}
