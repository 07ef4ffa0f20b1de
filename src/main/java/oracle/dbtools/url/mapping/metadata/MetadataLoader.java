/*
 * Declares the contract for loading REST service metadata, together with the enums and records
 * that loaders return. Service carries one handler with its routing, source, paging and privilege
 * data. PrivilegeMapping ties a privilege to the URL patterns it protects. OrdsModule groups
 * services with their privilege mappings. DbMetadataLoader fills these from database views, and
 * OrdsMetadataLoader picks which loader to use.
 */
package oracle.dbtools.url.mapping.metadata;

import java.util.List;

import oracle.dbtools.ocs.configuration.ConfigEnums;

public interface MetadataLoader {

	public enum ETagType {HASH, QUERY, NONE}
	
	public enum Method {GET, POST, PUT, DELETE, PATCH}

	public enum ParamSourceType {HEADER, RESPONSE, URI}

	public enum AccessMethod {IN, INOUT, OUT}

	public enum ParamType {BOOLEAN, DOUBLE, INT, LONG, RESULTSET, STRING, TIMESTAMP}

	public record Privilege(
		String name,
		String label,
		String description,
		List<String> roles) {
	}

	/**
	 * The method may be null, and DbMetadataLoader always leaves it null.
	 */
	public record PrivilegeMapping(
		Privilege privilege,
		Method method,
		List<String> patterns) {
	}

	/**
	 * From DbMetadataLoader, source holds at most the first 255 characters of the handler source.
	 * Alias and moduleDetails are null, and privileges is null when the service has no privilege.
	 */
	public record Service(int moduleId, 
						  int templateId,
						  int handlerId,
						  String name,
						  String basePath, 
						  String pattern, 
						  Method method, 
						  String source, 
						  String sourceType, 
						  ConfigEnums.DatabaseObjectType objectType, 
						  String alias, 
						  List<Privilege> privileges, 
						  String preHook,
						  int itemPerPage, 
						  int priority,
						  ModuleDetails moduleDetails) {		
	}

	public record ModuleDetails(
		String description, 
		String handlerDescription, 
		ETagType etagType, 
		String etagQuery,
		List<String> originsAllowed, 
		String mleEnv,
		List<Parameter> parameters) {
	}

	public record Parameter(
		String name, 
		String bindVariable,
		ParamSourceType sourceType, 
		ParamType parameterType, 
		AccessMethod accessMethod,
		String description) {
	}

	/**
	 * Pairs a module's services with the privilege mappings that guard them.
	 */
	public record OrdsModule(
		List<Service> services,
		List<PrivilegeMapping> privilegeMappings) {
	}

	public List<Service> getServices();

	public List<Service> getServices(String path);

	public List<PrivilegeMapping> getPrivilegeForPath(String path);

	public List<String> getPrivilegeRoles(String name);

	public List<PrivilegeMapping> getPrivilegeMappings();

	public OrdsModule getModule(String name);
	
}
