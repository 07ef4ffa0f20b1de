/*
 * Holds one user of the file based store as a name, an encoded credential hash and a group array,
 * made through its Builder. Credential checks pass the stored hash to CredentialHash.verify, and
 * the groups serve as roles for isInRole and getRoles.
 */
package oracle.dbtools.common.credentials;

import java.io.Serializable;
import java.security.Principal;
import java.util.Arrays;

import oracle.dbtools.core.secrets.TextSecret;

/**
 * Class for users defined in file based credentials store
 *
 */
public class FileUser implements Principal, User, Serializable {
	/**
	 * Equality and hashCode both use group contents, the encoded hash and the name, so two users
	 * with the same name but different hashes or groups are unequal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FileUser other = (FileUser) obj;
		if (!Arrays.equals(groups, other.groups))
			return false;
		if (encodedHash == null) {
			if (other.encodedHash != null)
				return false;
		} else if (!encodedHash.equals(other.encodedHash))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(groups);
		result = prime * result + ((encodedHash == null) ? 0 : encodedHash.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean isInRole(String role) {
		boolean result = false;
		// A user built without roles has null groups and belongs to no role; matching is exact and
		// case-sensitive.
		if (groups == null) {
			return false;
		}
		for(String group:groups) {
			if (group.equals(role)) {
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public boolean validate(TextSecret credentials) {
		// The secret is checked against the stored hash only, so no plaintext credential is held
		// by this object.
		return CredentialHash.verify(encodedHash, credentials);
	}

	private FileUser(String name, String encodedHash, String... groups) {
		this.name = name;
		this.encodedHash = encodedHash;
		// The array is stored as given, without copying, so the caller's array and getRoles return
		// the same instance.
		this.groups = groups;
	}

	@Override
	public String[] getRoles() {
		return getGroups();
	}

	String[] getGroups() {
		return groups;
	}

	String getEncodedHash() {
		return encodedHash;
	}

	private final String[] groups;
	private final String encodedHash;
	private final String name;
	private static final long serialVersionUID = -5857954926615464169L;

	/**
	 * @return instance of Builder
	 */
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Builder for FileUser
	 *
	 */
	public static class Builder {
		private String name;
		private String[] roles;
		private String encodedHash;

		/**
		 * @return instance of FileUser
		 */
		public FileUser build() {
			return new FileUser(name, encodedHash, roles);
		}

		/**
		 * @param name of user
		 * @return same builder
		 */
		public Builder name(String name) {
			this.name = name;
			return this;
		}

		/**
		 * @param encodedHash of credentials
		 * @return same builder
		 */
		public Builder encodedHash(String encodedHash) {
			this.encodedHash = encodedHash;
			return this;
		}

		/**
		 * @param roles for this user
		 * @return same builder
		 */
		public Builder roles(String[] roles) {
			// Left unset, roles stays null and the built user has null groups, which
			// FileCredentialsStore.write and isInRole both handle.
			this.roles = roles;
			return this;
		}
	}
}
