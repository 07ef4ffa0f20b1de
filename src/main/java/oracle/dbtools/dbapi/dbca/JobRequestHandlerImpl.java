/*
 * Runs DBCA as a background process to create or delete a database, allowing one run at a time per
 * Oracle home job directory through an exclusive OS lock on a lock file there. A submit call takes
 * the lock, creates a job ID and directory, validates the request, saves a status file, starts
 * dbca, records its pid in the lock file and writes the passwords to dbca's standard input. A
 * daemon thread then waits for dbca to exit, writes a dbca.fin marker, stores "done" in the lock
 * file and releases the lock. When the lock is free but the file remains, its text (empty, "done"
 * or a pid) decides whether an earlier dbca is still alive; if none is, jobs left RUNNING are
 * marked finished.
 */
package oracle.dbtools.dbapi.dbca;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import oracle.dbtools.common.SecureEntropy;
import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.environment.OracleBase;
import oracle.dbtools.common.environment.OracleHome;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.ForbiddenException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.ServiceUnavailableException;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.logging.Log;

/**
 * Implementation of the JobRequestHandler interface.
 * Sets up the job and submits the job.
 *  
 * For create or delete DB, only one DBCA command runs at a time; a lock file
 * guards against concurrent DBCA operations.
 */
@Provides
public class JobRequestHandlerImpl implements JobRequestHandler {

	/**
	 * Reads and writes job status files through JobUtils.
	 */
	private final ObjectMapper jsonMapper;
	private final Log log;
	private final OracleBase oracleBase;
	private final JobRequestValidator validator;
	private final SecureEntropy secureEntropy;
	private static final String BIN_DIR= "bin";
	private static final String CREATE_DB_MESSAGE = "Run DBCA to create database";
	private static final String DBCA_CMD = "dbca";
	/**
	 * Lock file text written when a run has ended; readDbcaLockState maps it to DONE, so no
	 * process check is made.
	 */
	private static final String DBCA_DONE_STATE = "done";
	/**
	 * Kept in the Oracle home's job directory. Its OS file lock gives the mutual exclusion, and
	 * its text holds the state.
	 */
	private static final String DBCA_LOCK_FILE= "dbca.lck";
	private static final String DBCA_PROCESS_MONITOR_THREAD = "dbca-process-monitor";
	private static final String DELETE_DB_MESSAGE = "Running DBCA to Delete database";
	/**
	 * Directories at list positions 0 to 9 are kept; with 13 directories, purgeJobDirectories
	 * deletes indices 10, 11 and 12.
	 */
	private static final int MAX_JOB_DIRECTORIES = 10;

	/**
	 *
	 * @param log            logging for class
	 * @param oracleBase     Oracle base object
	 * @param validator      Validates content with provided json objects
	 * @param jsonMapper     Used to map json objects
	 * @param secureEntropy  Creates jobId using secure random
	 */
	@Inject
	protected JobRequestHandlerImpl(Log log, OracleBase oracleBase, JobRequestValidator validator,
			ObjectMapper jsonMapper, SecureEntropy secureEntropy) {
		this.log = log;
		this.oracleBase = oracleBase;
		this.jsonMapper = jsonMapper;
		this.validator = validator;
		this.secureEntropy = secureEntropy;
	}

	@Override
	public String submitCreateDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) {
		// Throws before any job directory exists if another run holds the lock or a live dbca from
		// this home is found.
		DbcaLockHandle dbcaLockHandle= acquireDbcaLock(oracleHome);
		try {
			Path jobPath = jobSetup(oracleHome, jobRequest);
			submitCreateDatabaseJob(oracleHome, jobPath, jobRequest, dbcaLockHandle);
		} catch (RuntimeException e) {
			releaseDbcaLock(dbcaLockHandle);
			throw e;
		}

		// jobSetup set this ID. It is also returned when dbca failed to start with an IOException;
		// the job status then records FAILURE.
		return jobRequest.getJobId();
	}

	@Override
	public String submitDeleteDatabaseJob(OracleHome oracleHome, JobRequest jobRequest) {
		// Same lock ownership rules as the create path.
		DbcaLockHandle dbcaLockHandle= acquireDbcaLock(oracleHome);
		try {
			Path jobPath = jobSetup(oracleHome, jobRequest);
			submitDeleteDatabaseJob(oracleHome, jobPath, jobRequest, dbcaLockHandle);
		} catch (RuntimeException e) {
			releaseDbcaLock(dbcaLockHandle);
			throw e;
		}

		return jobRequest.getJobId();
	}

	@Override
	public void refreshDbcaState(OracleHome oracleHome) {
		// Returning early here means a status refresh creates no directory or lock file for a home
		// that has never run dbca.
		Path dbcaLockFile= JobUtils.jobDirectoryPath(oracleBase, oracleHome).resolve(DBCA_LOCK_FILE);
		if (!Files.exists(dbcaLockFile)) {
			return;
		}
		recoverStaleDbcaState(oracleHome, dbcaLockFile);
	}

	/**
	 * Does nothing if any other holder has the lock. The finally block closes the lock on every
	 * path, including the early return taken while dbca is still running.
	 */
	protected void recoverStaleDbcaState(OracleHome oracleHome, Path dbcaLockFile) {
		DbcaLockHandle dbcaLockHandle= tryAcquireDbcaLock(dbcaLockFile);
		if (dbcaLockHandle == null) {
			return;
		}

		try {
			DbcaLockState dbcaLockState= readDbcaLockState(dbcaLockFile);
			Path oracleHomeDbca= oracleHome.path().resolve(BIN_DIR).resolve(DBCA_CMD);
			if (dbcaProcessStillRunning(dbcaLockState, oracleHomeDbca)) {
				return;
			}

			reconcileStaleDbcaJobs(oracleHome);
			markDbcaDone(dbcaLockHandle);
		} finally {
			closeDbcaLock(dbcaLockHandle);
		}
	}

	protected void clearDbcaLockState(DbcaLockHandle dbcaLockHandle) {
		// Empty text means no pid is known, so dbcaProcessStillRunning scans all processes for
		// this home's dbca. A stop between this write and the pid write still blocks a second run
		// while the first is alive.
		writeDbcaLockState(dbcaLockHandle, "");
	}

	protected void markDbcaDone(DbcaLockHandle dbcaLockHandle) {
		writeDbcaLockState(dbcaLockHandle, DBCA_DONE_STATE);
	}

	protected void recordDbcaProcessId(DbcaLockHandle dbcaLockHandle, Process process) {
		// Stores the decimal pid so a later check can test that exact process through
		// ProcessHandle.of.
		writeDbcaLockState(dbcaLockHandle, Long.toString(process.pid()));
	}

	/**
	 * Errors are logged at fine level only, so a failed write leaves the previous content in
	 * place.
	 */
	protected void writeDbcaLockState(DbcaLockHandle dbcaLockHandle, String state) {
		try {
			if (dbcaLockHandle.channel != null) {
				byte[] stateBytes= state.getBytes(StandardCharsets.US_ASCII);
				// Truncating and rewinding the locked channel, instead of reopening the file,
				// keeps the lock held during the write. Without the truncate, writing 987 over
				// 12345 would leave 98745.
				dbcaLockHandle.channel.truncate(0);
				dbcaLockHandle.channel.position(0);
				// An empty state leaves the file at zero length.
				if (stateBytes.length > 0) {
					dbcaLockHandle.channel.write(ByteBuffer.wrap(stateBytes));
				}
				// force(true) pushes both content and metadata to storage before returning.
				dbcaLockHandle.channel.force(true);
			} else {
				// Path-based fallback for a handle that has no channel.
				Files.writeString(dbcaLockHandle.lockFile(), state, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
			}
		} catch (IOException e) {
			log.fine(e);
		}
	}

	/**
	 * Returns null instead of throwing in three cases: another process holds the lock (tryLock
	 * gives null), this JVM already holds an overlapping lock, or an I/O error occurs. The channel
	 * stays open inside the returned handle, because closing it releases the lock.
	 */
	protected DbcaLockHandle tryAcquireDbcaLock(Path dbcaLockFile) {
		try {
			// Creates the job directory if needed, so the lock file can be created inside it.
			Files.createDirectories(dbcaLockFile.getParent());
			createDbcaLockFileIfRequired(dbcaLockFile);
			FileChannel channel= FileChannel.open(dbcaLockFile, StandardOpenOption.READ, StandardOpenOption.WRITE);
			try {
				FileLock fileLock= channel.tryLock();
				if (fileLock == null) {
					// Closes the unused channel so a rejected attempt does not keep a descriptor
					// open.
					channel.close();
					return null;
				}
				return new DbcaLockHandle(dbcaLockFile, channel, fileLock);
			} catch (OverlappingFileLockException e) {
				channel.close();
				log.fine(e);
				return null;
			}
		} catch (IOException e) {
			log.severe(e);
			return null;
		}
	}

	/**
	 * The exists check is only a shortcut. Two callers can both pass it, so the second one's
	 * FileAlreadyExistsException counts as success.
	 */
	protected void createDbcaLockFileIfRequired(Path dbcaLockFile) throws IOException {
		if (Files.exists(dbcaLockFile)) {
			return;
		}
		// Owner read/write, group read, others nothing; set at creation, where the process umask
		// can narrow it further.
		Set<PosixFilePermission> defaultFilePermissions= PosixFilePermissions.fromString("rw-r-----");
		try {
			Files.createFile(dbcaLockFile, PosixFilePermissions.asFileAttribute(defaultFilePermissions));
		} catch (FileAlreadyExistsException e) {
			log.fine(e);
		}
	}

	/**
	 * Maps the trimmed text to a state: "" gives EMPTY, "done" gives DONE, and "4242\n" gives PID
	 * 4242. A read error or non-numeric text such as "abc" falls back to EMPTY, so the caller
	 * scans all processes rather than assuming none runs.
	 */
	protected DbcaLockState readDbcaLockState(Path dbcaLockFile) {
		try {
			String dbcaLockState= Files.readString(dbcaLockFile).trim();
			if (dbcaLockState.isEmpty()) {
				return DbcaLockState.empty();
			}
			if (DBCA_DONE_STATE.equals(dbcaLockState)) {
				return DbcaLockState.done();
			}
			return DbcaLockState.processId(Long.valueOf(dbcaLockState));
		} catch (IOException | NumberFormatException e) {
			log.fine(e);
			return DbcaLockState.empty();
		}
	}

	/**
	 * PID checks the one recorded process, EMPTY checks every process, and DONE checks nothing.
	 */
	protected boolean dbcaProcessStillRunning(DbcaLockState dbcaLockState, Path oracleHomeDbca) {
		return switch (dbcaLockState.type()) {
			// A recorded pid counts only if that process is alive and looks like this home's dbca,
			// so a pid reused by another program does not block new jobs.
			case PID -> matchesExpectedDbcaProcess(ProcessHandle.of(dbcaLockState.processId()), oracleHomeDbca);
			case EMPTY -> hasAnyRunningDbcaProcess(oracleHomeDbca);
			case DONE -> false;
		};
	}

	protected boolean hasAnyRunningDbcaProcess(Path oracleHomeDbca) {
		// Scans every process visible to the JVM; any live match blocks.
		return ProcessHandle.allProcesses().anyMatch((processHandle) -> matchesExpectedDbcaProcess(Optional.of(processHandle), oracleHomeDbca));
	}

	/**
	 * An absent handle (pid not found) or a dead process gives false.
	 */
	protected boolean matchesExpectedDbcaProcess(Optional<ProcessHandle> processHandle, Path oracleHomeDbca) {
		String expectedCommand= oracleHomeDbca.toString();
		return processHandle
			.filter(ProcessHandle::isAlive)
			.map(ProcessHandle::info)
			.map((processInfo) -> matchesExpectedDbcaProcessInfo(processInfo, expectedCommand))
			.orElse(false);
	}

	/**
	 * Three checks run in order, and each is false when the OS gives no such info: the executable
	 * equals the dbca path, any argument equals it, or the command line starts with it or runs it
	 * through a shell. All comparisons need exact string equality with the path built from the
	 * Oracle home.
	 */
	protected boolean matchesExpectedDbcaProcessInfo(ProcessHandle.Info processInfo, String expectedCommand) {
		if (processInfo.command().map(expectedCommand::equals).orElse(false)) {
			return true;
		}
		if (processInfo.arguments().map((arguments) -> matchesExpectedDbcaArgument(arguments, expectedCommand)).orElse(false)) {
			return true;
		}
		return processInfo.commandLine().map((commandLine) -> matchesExpectedDbcaCommandLine(commandLine, expectedCommand)).orElse(false);
	}

	protected boolean matchesExpectedDbcaCommandLine(String commandLine, String expectedCommand) {
		String trimmedCommandLine= commandLine.trim();
		if (trimmedCommandLine.isEmpty()) {
			return false;
		}

		// After splitting on runs of whitespace, index 0 is the program and index 1 its first
		// argument.
		String[] commandParts= trimmedCommandLine.split("\\s+");
		if (expectedCommand.equals(commandParts[0])) {
			return true;
		}

		// Matches a script run as "/bin/sh /opt/oh/bin/dbca -silent"; the length check guards
		// index 1.
		return commandParts.length > 1 && isInterpreterCommand(commandParts[0]) && expectedCommand.equals(commandParts[1]);
	}

	/**
	 * Each element must equal the path exactly; substrings do not match.
	 */
	protected boolean matchesExpectedDbcaArgument(String[] arguments, String expectedCommand) {
		for (String argument : arguments) {
			if (expectedCommand.equals(argument)) {
				return true;
			}
		}
		return false;
	}

	private boolean isInterpreterCommand(String command) {
		// Compares only the last path element, so "/usr/bin/bash" and "bash" both count.
		int pathSeparatorIndex= command.lastIndexOf('/');
		String commandName= pathSeparatorIndex >= 0 ? command.substring(pathSeparatorIndex + 1) : command;
		return "bash".equals(commandName) || "dash".equals(commandName) || "ksh".equals(commandName) || "sh".equals(commandName) || "zsh".equals(commandName);
	}

	/**
	 * Creates the process builder for dbca. Redirects the output to dbca.out,
	 * in the job directory.
	 * 
	 * @param dbcaCommandLine dbca command followed by its command line arguments
	 * @param jobPath         Used to set location of file for output redirect
	 * @return ProcessBuilder  for dbca operation
	 */
	protected ProcessBuilder processBuilder(List<String> dbcaCommandLine, Path jobPath) {
		ProcessBuilder dbcaProcessBuilder= new ProcessBuilder(dbcaCommandLine);
		dbcaProcessBuilder.redirectErrorStream(true);

		// redirect to job path, dbca.out file
		Path dbcaOutput= jobPath.resolve("dbca.out");
		// Creating the file first sets its permissions. An existing file keeps its own permissions
		// and is truncated when the process starts.
		try {
			Set<PosixFilePermission> defaultFilePermissions= PosixFilePermissions.fromString("rw-r-----");
			Files.createFile(dbcaOutput, PosixFilePermissions.asFileAttribute(defaultFilePermissions));
		} catch (IOException dbcaOutputException) {
			// Exception is OK, the file may already exist and we are just overwriting it.
			log.severe(dbcaOutputException);
		}
		
		// Standard output and, through redirectErrorStream, standard error both go to dbca.out.
		dbcaProcessBuilder.redirectOutput(dbcaOutput.toFile());
		dbcaProcessBuilder.redirectErrorStream(true);
		return dbcaProcessBuilder;
	}

	/**
	 * Writes the password arguments to dbca.
	 *
	 * @param jobRequest Contains the password arguments to be set
	 * @param process    For the interactive dbca process
	 * @throws IOException if writing to the dbca process fails
	 */
	protected void submitPasswordArguments(JobRequest jobRequest, Process process) throws IOException {
		// Closing the writer at the end of the try closes dbca's standard input, so dbca reaches
		// end of input after the last password.
		try (BufferedWriter writer= new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))) {
			// write the passwords
			for (String passParam : jobRequest.passwordArguments()) {
				// Only a masked marker is logged; the password text is not passed to the log.
				log.fine("JobRequestHandlerImpl submitPasswordArguments dbca password argument ********");
				writer.write(passParam);
				writer.newLine();
				// Flushing after each line sends every answer to dbca as soon as it is written.
				writer.flush();
			}
		}
	}

	/**
	 * After dbca process is started.
	 *
	 * @param jobPath           Contains the job request for the dbca operation to be performed
	 * @param dbcaLockHandle	DBCA lock handle, released when dbca operation completes
	 * @param process			DBCA process created
	 */
	protected void handleStartedProcess(Path jobPath, DbcaLockHandle dbcaLockHandle, Process process) {
		// Set up a thread to wait for the process and once the process completes
		// mark the job finished and release the DBCA lock.
		// For processes that are run in the "background" like create or delete
		// database, waitFor must be called or the process could exist as a defunct
		// process on linux.
		Thread processMonitor= new Thread(() -> {
			try {
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				log.fine(e);
			} finally {
				markDbcaFinished(jobPath);
				markDbcaDone(dbcaLockHandle);
				releaseDbcaLock(dbcaLockHandle);
			}
		}, DBCA_PROCESS_MONITOR_THREAD);
		// As a daemon, this thread does not keep the JVM alive; if the JVM exits first, the
		// recorded pid lets the next check find the running dbca.
		processMonitor.setDaemon(true);
		processMonitor.start();
	}

	/**
	 * reconcileStaleDbcaJobs treats a present dbca.fin as meaning the job has ended.
	 */
	protected void markDbcaFinished(Path jobPath) {
		try {
			touch(jobPath.resolve("dbca.fin"));
		} catch (IOException e) {
			log.severe(e);
		}
	}

	/**
	 * Accepts null and logs close failures instead of throwing, so callers in finally blocks and
	 * catch handlers keep their original outcome.
	 */
	protected void closeDbcaLock(DbcaLockHandle dbcaLockHandle) {
		if (dbcaLockHandle == null) {
			return;
		}

		try {
			dbcaLockHandle.close();
		} catch (IOException e) {
			log.severe(e);
		}
	}

	/**
	 * Called wherever lock ownership ends.
	 */
	protected void releaseDbcaLock(DbcaLockHandle dbcaLockHandle) {
		if (dbcaLockHandle == null) {
			return;
		}

		closeDbcaLock(dbcaLockHandle);
	}

	/**
	 * Deleting first gives an empty file with fresh rw-r----- permissions. If creation then fails,
	 * the file is gone.
	 */
	protected void touch(Path path) throws IOException {
		Set<PosixFilePermission> defaultFilePermissions= PosixFilePermissions.fromString("rw-r-----");
		Files.deleteIfExists(path);
		Files.createFile(path, PosixFilePermissions.asFileAttribute(defaultFilePermissions));
	}
	
	/**
	 * Existence is checked before tryAcquireDbcaLock, because that call creates the file, and a
	 * new file has no earlier run to check. With an existing file, holding the lock is not enough,
	 * because a dbca whose monitoring JVM stopped may still be alive.
	 */
	private DbcaLockHandle acquireDbcaLock(OracleHome oracleHome) {
		Path dbcaLockFile= JobUtils.jobDirectoryPath(oracleBase, oracleHome).resolve(DBCA_LOCK_FILE);
		boolean lockFileExists= Files.exists(dbcaLockFile);
		DbcaLockHandle dbcaLockHandle= tryAcquireDbcaLock(dbcaLockFile);
		if (dbcaLockHandle == null) {
			throw dbcaAlreadyRunning();
		}

		if (lockFileExists) {
			DbcaLockState dbcaLockState= readDbcaLockState(dbcaLockFile);
			Path oracleHomeDbca= oracleHome.path().resolve(BIN_DIR).resolve(DBCA_CMD);
			if (dbcaProcessStillRunning(dbcaLockState, oracleHomeDbca)) {
				// A live dbca was found, so the just-taken lock is dropped before the request is
				// rejected.
				closeDbcaLock(dbcaLockHandle);
				throw dbcaAlreadyRunning();
			}

			// No dbca is alive, so jobs left RUNNING by an earlier run are marked finished before
			// the new job starts.
			reconcileStaleDbcaJobs(oracleHome);
		}

		return dbcaLockHandle;
	}

	private void reconcileStaleDbcaJobs(OracleHome oracleHome) {
		Path oracleHomeJobPath= JobUtils.jobDirectoryPath(oracleBase, oracleHome);
		for (Path jobDirectory : JobUtils.jobDirectories(oracleHomeJobPath, log)) {
			JobStatus jobStatus= JobUtils.getJobStatus(jobDirectory, jsonMapper);
			// Only RUNNING jobs without dbca.fin are touched; the status is read again after the
			// marker is written.
			if (JobStatus.Status.RUNNING.equals(jobStatus.getStatus())
			&& !Files.exists(jobDirectory.resolve("dbca.fin"))) {
				markDbcaFinished(jobDirectory);
				JobUtils.getJobStatus(jobDirectory, jsonMapper);
			}
		}
	}

	/**
	 * Both the held-lock case and the live-dbca case give this same error.
	 */
	private ServiceUnavailableException dbcaAlreadyRunning() {
		return new ServiceUnavailableException(new Reason[] {Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "DBCAlreadyRunning", "Invalid request parameters"))});
	}

	/**
	 * The request's Oracle home and job ID are set here; submitCommand and the callers read them
	 * later.
	 */
	private Path jobSetup(OracleHome oracleHome, JobRequest jobRequest) {
		// create unique ID for job
		String jobId= secureEntropy.randomIdentifier();
		Path jobPath= JobUtils.jobPath(oracleBase, oracleHome, jobId, true);
		jobRequest.setOracleHome(oracleHome);
		jobRequest.setJobId(jobId);
		return jobPath;
	}

	private void purgeJobDirectories(Path oracleHomeJobPath) {
		List<Path> jobDirectories= JobUtils.jobDirectories(oracleHomeJobPath, log);
		// Which directories sit at index 10 and later depends on the order JobUtils.jobDirectories
		// returns. Delete failures are logged and the loop continues.
		if (jobDirectories.size() > MAX_JOB_DIRECTORIES) {
			log.fine("JobServlet purgeJobDirectories - Oracle Home job directory path " + oracleHomeJobPath
					+ " has more than the max number of directories: " + jobDirectories.size());
			for (int i = MAX_JOB_DIRECTORIES; i < jobDirectories.size(); i++) {
				try {
					JobUtils.deleteJobDirectory(jobDirectories.get(i), log);
				} catch (IOException e) {
					log.fine("JobServlet purgeJobDirectories IOException " + e.getMessage());
				}
			}
		}
	}

	//
	// Submit dbca command line.
	// 
	// The DBCA Lock is released by handleStartedProcess
	//  once the dbca process completes.
	private void submitCommand(Path jobPath, JobRequest jobRequest, DbcaLockHandle dbcaLockHandle) {
		// check bin directory
		Path oracleHomeBinDir= jobRequest.getOracleHome().path().resolve(BIN_DIR);
		// Both checks give the same NoDBCAExecutable error, thrown before anything starts, so the
		// public submit method releases the lock.
		if (!Files.exists(oracleHomeBinDir) || !Files.isDirectory(oracleHomeBinDir)) {
			throw new ForbiddenException(new Reason[] {Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters"))});
		}
		// check dbca
		Path oracleHomeDbca= oracleHomeBinDir.resolve(DBCA_CMD);
		if (!Files.exists(oracleHomeDbca) || !Files.isExecutable(oracleHomeDbca)) {
			throw new ForbiddenException(new Reason[] {Reason.reason("request", new TranslatableMessage(DBAPIMessages.class, "NoDBCAExecutable", "Invalid request parameters"))});
		}
		
		// build command list
		List<String> commands= new ArrayList<>();
		// The absolute dbca path is argument zero. It is also the string that the later process
		// checks compare against.
		commands.add(oracleHomeDbca.toString());
		commands.addAll(jobRequest.dbcaCommandLineArguments());
		ProcessBuilder dbcaProcessBuilder= processBuilder(commands, jobPath);
		log.fine("JobRequestHandlerImpl submitCommand dbca commands " + commands);
		try {
			// Clearing before start keeps a pid from an earlier run from being taken for this one.
			clearDbcaLockState(dbcaLockHandle);
			Process process= dbcaProcessBuilder.start();
			recordDbcaProcessId(dbcaLockHandle, process);
			log.fine("JobRequestHandlerImpl submitCommand dbca process started.");

			// Set status to running before starting thread. Prevents racing condition where
			// dbca process finishes and calls getJobStatus before the job status is updated
			// here to be running.
			JobStatus jobStatus= JobUtils.getJobStatus(jobPath, jsonMapper);
			jobStatus.setStatus(JobStatus.Status.RUNNING);
			JobUtils.saveJobStatus(jobStatus, jobPath, jsonMapper);

			// Passwords are sent only after the RUNNING status is saved.
			submitPasswordArguments(jobRequest, process);
			handleStartedProcess(jobPath, dbcaLockHandle, process);
			log.fine("Does " + dbcaLockHandle.lockFile() + " exist? " + Files.exists(dbcaLockHandle.lockFile()));
		} catch (IOException e) {
			//  If the start process fails we need to set to failure here.
			// After proc is started release is done in the async callback.
			markDbcaDone(dbcaLockHandle);
			releaseDbcaLock(dbcaLockHandle);

			// Appends the start error to the saved description, e.g. "Run DBCA to create database
			// Cannot run program ...".
			JobStatus jobStatus= JobUtils.getJobStatus(jobPath, jsonMapper);
			jobStatus.setStatus(JobStatus.Status.FAILURE);
			jobStatus.setDescription(jobStatus.getDescription() + " " + e.getMessage());
			JobUtils.saveJobStatus(jobStatus, jobPath, jsonMapper);
			log.severe(e);
		}
	}

	//
	// Submit dbca command line to create database.
	//
	private void submitCreateDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest, DbcaLockHandle dbcaLockHandle) {
		// The operation is set before validation, so the validator knows which kind of request it
		// checks.
		jobRequest.setOperation(JobRequest.Operation.CREATE);

		validator.validate(jobRequest);
		// use default detail
		JobStatus outputWrapper= new JobStatus(CREATE_DB_MESSAGE, jobRequest, Instant.now().toString(), null);
		JobUtils.saveJobStatus(outputWrapper, jobPath, jsonMapper);

		// Returns normally when dbca fails to start, because the FAILURE status is already saved.
		submitCommand(jobPath, jobRequest, dbcaLockHandle);
		
		// remove oldest job directories
		purgeJobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome));
	}

	//
	// Submit dbca command line to delete database.
	//
	private void submitDeleteDatabaseJob(OracleHome oracleHome, Path jobPath, JobRequest jobRequest, DbcaLockHandle dbcaLockHandle) {
		// Set before validation, as on the create path.
		jobRequest.setOperation(JobRequest.Operation.DELETE);

		validator.validate(jobRequest);

		// use default detail
		JobStatus outputWrapper= new JobStatus(DELETE_DB_MESSAGE, jobRequest, Instant.now().toString(), null);
		JobUtils.saveJobStatus(outputWrapper, jobPath, jsonMapper);

		// Same start and failure handling as create.
		submitCommand(jobPath, jobRequest, dbcaLockHandle);
		
		// remove oldest job directories
		purgeJobDirectories(JobUtils.jobDirectoryPath(oracleBase, oracleHome));
	}

	/**
	 * Holds the channel and its lock together; the lock lasts while the channel is open, so state
	 * writes go through this channel.
	 */
	protected static class DbcaLockHandle implements AutoCloseable {

		private final Path lockFile;
		private final FileChannel channel;
		private final FileLock fileLock;

		protected DbcaLockHandle(Path lockFile, FileChannel channel, FileLock fileLock) {
			this.lockFile= lockFile;
			this.channel= channel;
			this.fileLock= fileLock;
		}

		protected Path lockFile() {
			return lockFile;
		}

		@Override
		public void close() throws IOException {
			// The validity and open checks let a second close do nothing.
			if (fileLock != null && fileLock.isValid()) {
				fileLock.release();
			}
			if (channel != null && channel.isOpen()) {
				channel.close();
			}
		}
	}

	/**
	 * Immutable; processId is non-null only for PID.
	 */
	protected static class DbcaLockState {

		private final Long processId;
		private final DbcaLockStateType type;

		protected static DbcaLockState done() {
			return new DbcaLockState(DbcaLockStateType.DONE, null);
		}

		protected static DbcaLockState empty() {
			return new DbcaLockState(DbcaLockStateType.EMPTY, null);
		}

		protected static DbcaLockState processId(Long processId) {
			return new DbcaLockState(DbcaLockStateType.PID, processId);
		}

		protected Long processId() {
			return processId;
		}

		protected DbcaLockStateType type() {
			return type;
		}

		private DbcaLockState(DbcaLockStateType type, Long processId) {
			this.type= type;
			this.processId= processId;
		}
	}

	protected enum DbcaLockStateType {
		DONE,
		EMPTY,
		PID;
	}


}
