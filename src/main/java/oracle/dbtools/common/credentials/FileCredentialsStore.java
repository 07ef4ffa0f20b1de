/*
 * Keeps users in a text file, one line per user holding a name, an encoded credential hash and a
 * group list, and serves them as a Realm through an in-memory map. Lookups try the map first and
 * reread the whole file on a miss. createUser and removeUser reread the file, change the map, then
 * rewrite every entry from the map. All map and file access locks the class object, so every store
 * instance in the process shares one lock.
 */
package oracle.dbtools.common.credentials;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.dbtools.common.immutables.ImmutableMap;
import oracle.dbtools.common.immutables.Immutables;
import oracle.dbtools.common.util.Files;
import oracle.dbtools.core.secrets.TextSecret;

/**
 * Simple file based Realm for storing User credentials
 *
 */
public class FileCredentialsStore implements Realm {
	/**
	 * Emits name;hash;groups with groups joined by commas, and the second separator is written
	 * even with no groups: bob with hash H and no groups gives 'bob;H;', which read() turns back
	 * into an empty group array because String.split drops trailing empty fields.
	 */
	private void write(OutputStreamWriter writer, FileUser user) throws IOException {
		writer.append(user.getName());
		writer.append(FIELD_SEP);
		writer.append(user.getEncodedHash());
		writer.append(FIELD_SEP);
		String[] groups = user.getGroups();
		if(groups!=null) {
			for(int i=0;i<groups.length;i++) {
				if(i>0) {
					writer.append(GROUP_SEP);
				}
				writer.append(groups[i]);
			}
		}
		writer.append("\n");
	}

	/**
	 * Only the CredentialHash encoding of the secret is kept in the built FileUser.
	 */
	private FileUser user(String name, TextSecret credentials, String... groups) {
		return FileUser.builder().name(name).encodedHash(CredentialHash.encode(credentials)).roles(groups).build();
	}

	@Deprecated // use version with TextSecret
	private FileUser user(String name, char[] credentials, String... groups) {
		return FileUser.builder().name(name).encodedHash(CredentialHash.encode(credentials)).roles(groups).build();
	}

	@Override
	public String name() {
		return name;
	}

	@Override
	public User user(String name) {
		User user = null;
		// A miss forces a full reread so entries written to the file since the last read become
		// visible; a name still absent after that yields null.
		synchronized(FileCredentialsStore.class) {
			user = allUsers.get(name);
			if (user==null) {
				read();
				user = allUsers.get(name);
			}
		}
		return user;
	}

	@Override
	public boolean removeUser(String name) throws IOException {
		// look in memory and if not there read all to stay current
		User user = null;
		synchronized(FileCredentialsStore.class) {
			user = allUsers.get(name);
			if (user==null) {
				read();
				user = allUsers.get(name);
			}
		// The file is rewritten only when the name was found, and then it is replaced wholesale by
		// the remaining map entries, so comment lines in it are not carried over.
		if (user!=null) {
			// in memory so write without it
			user = allUsers.remove(name);
			if (user!=null) {
				try(OutputStream out = new BufferedOutputStream(Files.outputStream(file)); OutputStreamWriter writer = new OutputStreamWriter(out,StandardCharsets.UTF_8)) {
					for (FileUser fileUser : allUsers.values()) {
						write(writer, fileUser);
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
		}
	}

	@Override
	public Map<String, String[]> users() {
		ImmutableMap.Builder<String, String[]> userMap = Immutables.maps().builder();
		synchronized(FileCredentialsStore.class) {
			// The file is reread only when the map is empty; otherwise the cached entries are
			// returned as they are.
			if (allUsers.size()==0) {
				read();
			}
			for(String name:allUsers.keySet()) {
				FileUser user = allUsers.get(name);
				String[]roles = user.getRoles();
				userMap.add(name, roles);
			}
		}
		return userMap.build();
	}

	private void read() {
		if (Files.exists(file)) {
			try (InputStream in = new BufferedInputStream(Files.inputStream(file)); BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				HashMap<String,FileUser> users = new HashMap<>();
				for (String line = reader.readLine(); null != line; line = reader.readLine()) {
					// Lines whose first non-blank character is # are skipped, as are lines with
					// fewer than two fields; 'alice;H;admin,dev' yields name alice, hash H and
					// groups admin and dev, and a later line with the same name replaces an
					// earlier one.
					if (!line.matches(COMMENT)) {
						String[] parts = line.split(FIELD_SEP);
						if (parts.length >= 2) {
							String name = parts[0];
							String encodedHash = parts[1];
							String[] groups = new String[0];
							if (parts.length > 2) {
								groups = parts[2].split(GROUP_SEP);
							}
							users.put(name,FileUser.builder().name(name).encodedHash(encodedHash).roles(groups).build());
						}
					}
				}
				// The map is swapped only after the whole file has parsed; an IOException skips
				// this and leaves the previous entries in place.
				allUsers.clear();
				allUsers.putAll(users);
			} catch (IOException e) {
			}
		}
	}

	private FileCredentialsStore(String name, Path file) {
		this.file = file;
		this.name = name;
	}

	@Override
	@Deprecated
	public void createUser(String name, char[] credentials, String... groups) throws IOException {
		synchronized(FileCredentialsStore.class) {
			// Existing users are loaded first so the rewrite below keeps them; otherwise the
			// parent directories and an empty file are created.
			if (Files.exists(file)) {
				read();
			} else {
				Files.mkdirs(file.toAbsolutePath().getParent());
				Files.createFile(file);
			}
			FileUser user = user(name, credentials, groups);
			// A user with the same name is replaced, so this also updates credentials and groups.
			allUsers.put(name, user);
			try (OutputStream out = new BufferedOutputStream(Files.outputStream(file)); OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
				for (FileUser fileUser : allUsers.values()) {
					write(writer, fileUser);
				}
			}
		}
	}

	@Override
	public void createUser(String name, TextSecret credentials, String... groups) throws IOException {
		synchronized(FileCredentialsStore.class) {
			if (Files.exists(file)) {
				read();
			} else {
				Files.mkdirs(file.toAbsolutePath().getParent());
				Files.createFile(file);
			}
			FileUser user = user(name, credentials, groups);
			allUsers.put(name, user);
			try (OutputStream out = new BufferedOutputStream(Files.outputStream(file)); OutputStreamWriter writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
				for (FileUser fileUser : allUsers.values()) {
					write(writer, fileUser);
				}
			}
		}
	}


	public static Realm realm(String name, Path file) {
		return builder().name(name).path(file).build();
	}


	/**
	 * Cache of the file's users keyed by name, refilled only by read() and changed by createUser
	 * and removeUser.
	 */
	private final ConcurrentHashMap<String, FileUser> allUsers = new ConcurrentHashMap<String, FileUser>();
	private final Path file;
	private final String name;

	private static final String COMMENT = "^\\s*#.*$";
	private static final String FIELD_SEP = ";";
	private static final String GROUP_SEP = ",";

	/**
	 * @return new Builder for FileCredentialsStore
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for FileCredentialsStore
	 *
	 */
	public static class Builder {
		private String name;
		private Path path;

		/**
		 * @return instance of FileCredentialsStore
		 */
		public FileCredentialsStore build() {
			return new FileCredentialsStore(name, path);
		}

		/**
		 * @param name of realm
		 * @return same builder
		 */
		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * @param path to backing file
		 * @return same builder
		 */
		public Builder path(Path path) {
			this.path = path;
			return this;
		}
	}
}
