/*
 * Exposes Oracle Data Pump export and import as REST endpoints under a base path, using one JDBC
 * connection chosen at construction: the default connection when it is injected, otherwise the
 * admin one. service checks the SQL Administrator role when only the admin connection is present,
 * hands GET requests to a resource module and sends everything else through HttpServlet dispatch
 * to doPost. doPost parses the JSON body into a DataPumpRequest and routes it to export or import,
 * where the review methods validate and rewrite the request in a fixed order. The request then
 * renders a tash script, the script runs on the connection, and the reply is a 201 with a forward
 * header naming the new job's URI.
 */
package oracle.dbtools.dbapi.datapump;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.common.TranslatableMessage;
import oracle.dbtools.common.di.DependencyNotAvailableException;
import oracle.dbtools.common.headers.InternalHeaders;
import oracle.dbtools.common.reflect.ClassLoaderResources;
import oracle.dbtools.common.resources.Resource;
import oracle.dbtools.common.tash.TashTemplate;
import oracle.dbtools.common.tash.TashTemplates;
import oracle.dbtools.common.util.Pair;
import oracle.dbtools.common.util.SQLScripts;
import oracle.dbtools.dbapi.DBAPIMessages;
import oracle.dbtools.http.errors.BadRequestException;
import oracle.dbtools.http.errors.InternalServerException;
import oracle.dbtools.http.errors.Reason;
import oracle.dbtools.http.errors.UnauthorizedException;
import oracle.dbtools.http.servlet.UriRequest;
import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.BelongsTo;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.IntroducedSince;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.io.IOStreams;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.pagination.PaginationStrategy;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegate;
import oracle.dbtools.rest.resource.modules.ResourceModuleDelegates;

/**
 * Route table: the jobs collection and single-job GETs are served by the resource module, POST to
 * export or import fixes the operation, and POST to the jobs collection takes the operation from
 * the request body.
 */
@Provides
@Dispatches({
		@PathTemplate(name="datapumpJobs", value = DataPumpServlet.URI + "jobs/",methods={"GET","POST"}),
		@PathTemplate(name="datapumpJob", value = DataPumpServlet.URI + "jobs/:job/",methods="GET"),
		@PathTemplate(name="datapumpExport", value = DataPumpServlet.URI + "export", pagination = PaginationStrategy.NOT_PAGINATED,methods="POST"),
		@PathTemplate(name="datapumpImport", value = DataPumpServlet.URI + "import", pagination = PaginationStrategy.NOT_PAGINATED,methods="POST")
	})
@BelongsTo("ords-db-api")
@IntroducedSince("19.2.0")
@EnabledBy("database.api.enabled")
public class DataPumpServlet extends HttpServlet {
    // The one connection used for script execution, credential and directory lookups, job lookup
    // and the schema part of the job URI.
    private final Connection conn;
    // True only when the admin connection was the sole one injected; service then demands the SQL
    // Administrator role on every request.
    private final boolean isAdminConnection;

    // Fails at injection time if neither connection is available. An IOException while loading the
    // resource module becomes an InternalServerException. The export and import template resources
    // are looked up once and reused for all requests.
    @Inject
    public DataPumpServlet(PathTemplates pathTemplates, @Optional Connection defaultConnection, @Optional @Named("admin") Connection adminConnection, Log log, ResourceModuleDelegates resourceModules, TashTemplates tashTemplates, IOStreams streams, ClassLoaderResources classLoaderResources, ObjectMapper jsonMapper) {
        if(defaultConnection == null && adminConnection == null){
            throw DependencyNotAvailableException.notAvailable(DataPumpServlet.class);
        }
        this.conn = defaultConnection == null ? adminConnection : defaultConnection;
        this.isAdminConnection = adminConnection != null && defaultConnection == null;
    	this.pathTemplates = pathTemplates;
        this.log = log;
        this.tashTemplates = tashTemplates;
        this.jsonMapper = jsonMapper;
        try {
            delegate = resourceModules.using(DATA_PUMP_XML_RESOURCE_MODULE);
        } catch (IOException e) {
            throw new InternalServerException(e, new Reason[0]);
        }

        exportTashResource = classLoaderResources.get(DATA_PUMP_EXPORT_TASH);
        importTashResource = classLoaderResources.get(DATA_PUMP_IMPORT_TASH);
        this.streams = streams;
    }

    // The role check runs before any dispatch, so an unauthorised caller is rejected before the
    // resource module or doPost is reached.
    @Override
    public void service(ServletRequest req, ServletResponse resp) throws ServletException, IOException {
	    if(!(req instanceof HttpServletRequest)){
	        throw new ServletException("non-HTTP request or response");
	    }
	    
        HttpServletRequest request = (HttpServletRequest) req;

        // Requests on the default connection skip this check; the role is only required when the
        // admin connection is in use.
        if (isAdminConnection && !request.isUserInRole("SQL Administrator")) {
        	log.fine(request.getRemoteUser() + " does not have SQL administrator role");
            throw new UnauthorizedException(null, null, new Reason[0]);
        }
        
        // The && short-circuits, so the delegate is called only for GET. If it reports that it did
        // not handle the request, or the method is not GET, HttpServlet's normal dispatch runs and
        // a POST reaches doPost.
        boolean isDelegatedToResourceModule = request.getMethod().equals("GET") && delegate.service(req, resp);
        if(!isDelegatedToResourceModule) {
            super.service(req, resp);
        }
    }

    // The body is parsed before routing, so a malformed body is rejected on every POST path.
    // Export and import overwrite any operation given in the body, while other templates keep the
    // body's operation for doOperation to check.
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        PathTemplateMatch uriTemplate = matchedTemplate(req);
        final UriRequest uri = UriRequest.uriRequest(req);

        // This initial instance is replaced by the parsed one on success; any parse failure
        // throws, so it is never used.
        DataPumpRequest dataPumpRequest= new DataPumpRequest();
    	try {
			dataPumpRequest= jsonMapper.readValue(req.getInputStream(), DataPumpRequest.class);
		} 	catch (InvalidFormatException e) {
    			// InvalidFormatException is a JsonMappingException, so it has to be caught first.
    			// All three catches give the same 400 reason.
    			log.finest(e);
    			throw new BadRequestException(e, 
    					new Reason[] {
	    					Reason.reason( "request",
	    					new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")) 
	    	     });		
		} catch (JsonMappingException e) {
				log.finest(e);
    			throw new BadRequestException(e,
						new Reason[] {
	    					Reason.reason( "request",
	    					new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")) 
	    	     });		
		} catch (IOException e) {
				log.finest(e);
    			throw new BadRequestException(e,
						new Reason[] {
	    					Reason.reason( "request",
	    					new TranslatableMessage(DBAPIMessages.class, "InvalidFormatException", "Invalid request parameters")) 
	    	     });
		}
    	
        // uriTemplate is dereferenced without a null check, so this assumes a route from the
        // Dispatches table matched.
        log.fine("DataPumpServlet pathTemplate: "+ uriTemplate.name());
        switch (uriTemplate.name()) {
        case "datapumpExport":
        	dataPumpRequest.setOperation(EXPORT_OPERATION);
            doExport(req, resp, uri, dataPumpRequest, uriTemplate);
            break;
        case "datapumpImport":
        	dataPumpRequest.setOperation(IMPORT_OPERATION);
            doImport(req, resp, uri, dataPumpRequest, uriTemplate);
            break;
        default:
            // Any template other than export or import, such as a POST to the jobs collection, is
            // routed by the operation field in the body.
            doOperation(req, resp, uri, dataPumpRequest, uriTemplate);
        	break;
        }
    }

    // Reads the template text, renders it with the reviewed request as its model, and runs the
    // resulting script. Both the request's job name and its escaped values must be set before this
    // call. An IOException becomes a 500; a failed script becomes a 400 unless the
    // success-with-info case below applies.
    protected void doScript(Resource resource, DataPumpRequest dataPumpRequest) {
        try {
        	String scriptTash = streams.asString(resource.inputStream());       
        	TashTemplate template = tashTemplates.template(scriptTash, null);
        	String script = template.render(dataPumpRequest);

        	log.finer("DataPumpServlet script to run..."+System.lineSeparator()+script);

            // Execute the resulting script
            Pair<Boolean, String> result = executeScript(script);
            // A false first element means the script did not succeed, and the second element
            // carries its output.
            if (result.first()== false) {
            	   String output = result.second();
            	   // The failure is tolerated only when the output contains ORA-31627 and a job
            	   // with the generated name is visible to the user, so the job exists even though
            	   // the script reported an error.
            	   if ((isSuccessWithInfo(output)) && (userJobExists(dataPumpRequest.getJobName()))) {
            		   // ORA-31627 reports completion with info; accepted as long as the job exists.
            	   }
            	   else {
            		   log.finer("DataPumpServlet script was not successful..."+System.lineSeparator()+output);
            		   throw new BadRequestException(
                           Reason.reason( "request",
                           new TranslatableMessage(DBAPIMessages.class, "DataPumpJobInvalidDefinition", "Invalid request parameters")) 
            	     );
            	   }
            	}
        }catch (IOException e1) {
            throw new InternalServerException(e1, new Reason[0]);
        }
    }

    // Protected so that script execution can be replaced, for example in tests, without changing
    // doScript.
    protected Pair<Boolean, String> executeScript(String script) throws IOException {
        return SQLScripts.executeWithResponse(conn, script);
    }

    // A null output never counts as success with info.
    protected boolean isSuccessWithInfo(String output) {
        return output != null && output.contains("ORA-31627"); 
    }

    // The named placeholder is bound by position 1. Any SQLException is logged and treated as "no
    // such job", which makes doScript report the failed script as a bad request.
    protected boolean userJobExists(String jobName) {
        String verifyStmt =  "select 1 from user_datapump_jobs WHERE job_name = :job_name";  
        try (		PreparedStatement ps = conn.prepareStatement(verifyStmt); 
        		){
        	ps.setString(1, jobName);
        	ResultSet rs = ps.executeQuery();
        	if (rs.next()) {
        		return true;
        	}
        }catch(SQLException e) {
        	log.finer(e);
        }
    	return false;
    }
    
    // Protected so that route matching can be overridden separately from request handling.
    protected PathTemplateMatch matchedTemplate(HttpServletRequest httpReq) {
    	return pathTemplates.matchedTemplate(httpReq);
    }

    // Sets 201 Created and puts the job URI in the internal forward header rather than writing a
    // body. A SQLException from reading the schema becomes a 500.
    protected void sendResponse(HttpServletResponse resp, UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {	
    	try {
			final URI jobItemURI= dataPumpJobItemURI(uri,dataPumpRequest,uriTemplate);
	        resp.setStatus(HttpServletResponse.SC_CREATED);
	        InternalHeaders.FORWARD.set(resp, jobItemURI.toString());
		} catch (SQLException e) {
			throw new InternalServerException(e, new Reason[0]);
		}
    }

	// Builds the job item URI from the collection URI, the connection's current schema and the job
	// name. From .../datapump/export, resolving "./jobs/" replaces the last segment to give
	// .../datapump/jobs/. With schema HR and job name J1 the result is .../datapump/jobs/HR,J1/.
	// For the jobs collection, the request URI already ends in jobs/ and is used as it is.
	private URI dataPumpJobItemURI(UriRequest uri, DataPumpRequest dataPumpRequest,
			PathTemplateMatch uriTemplate) throws SQLException {
		URI jobCollectionsURI= null;
		switch (uriTemplate.name()) { 
		case "datapumpExport":
			jobCollectionsURI= uri.getURI().resolve("./jobs/");
			break;
		case "datapumpImport":
			jobCollectionsURI= uri.getURI().resolve("./jobs/");
			break;
		default:
			jobCollectionsURI= uri.getURI();
			break;
		}
		// Neither the schema nor the job name is URI-encoded here; resolve parses them as a
		// relative reference.
		return jobCollectionsURI.resolve(conn.getSchema() + "," + dataPumpRequest.getJobName() + "/");
	}
    
    
	// Validation runs first, so a bad request throws before any script runs. The response is sent
	// only if doScript returns without throwing.
	private void doExport(final HttpServletRequest req, final HttpServletResponse resp, final UriRequest uri,
			DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
        log.fine("DataPumpServlet doExport: "+ dataPumpRequest);
        reviewExportRequest(dataPumpRequest);
        doScript(exportTashResource,  dataPumpRequest);
        sendResponse(resp, uri, dataPumpRequest, uriTemplate);
	}

	// Same order as doExport, using the import review steps and template.
	private void doImport(final HttpServletRequest req, final HttpServletResponse resp, final UriRequest uri,
			DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
        log.fine("DataPumpServlet doImport: "+ dataPumpRequest);
        reviewImportRequest(dataPumpRequest);
        doScript(importTashResource,  dataPumpRequest);
        sendResponse(resp, uri, dataPumpRequest, uriTemplate);
	}
	
    // The switch is case-sensitive, so only exactly EXPORT or IMPORT are accepted. A missing
    // operation and an unknown one give different 400 reasons.
    private void doOperation(final HttpServletRequest req, final HttpServletResponse resp,
    		final UriRequest uri, DataPumpRequest dataPumpRequest, PathTemplateMatch uriTemplate) {
    	
         if (dataPumpRequest.operation== null ) {
    			throw new BadRequestException(
                    Reason.reason( "request",
                    new TranslatableMessage(DBAPIMessages.class, "OperationParameterRequired", "Invalid request parameters")) 
             );                
         } else {
        	 	switch (dataPumpRequest.operation) {
        	 	case EXPORT_OPERATION:
        	 		doExport(req, resp, uri, dataPumpRequest, uriTemplate);
        	 		break;
        	 	case IMPORT_OPERATION:
        	 		doImport(req, resp, uri, dataPumpRequest, uriTemplate);
        	 		break;
        	 	default:
        	 		throw new BadRequestException(
                            Reason.reason( "request",
                            new TranslatableMessage(DBAPIMessages.class, "OperationParameterInvalid", "Invalid request parameters")) 
                     );         
        	 	}
        	 }
    }
    
    // Runs only when a credential name is given. It must name an enabled row in user_credentials,
    // and dbms_assert rejects names that are not simple SQL names with a SQLException, which also
    // becomes a 400. On success the credential becomes the add-file location with type "5".
    // Because this runs after reviewDataPumpDir, it overwrites a directory's add-file settings
    // when both are supplied.
    private void reviewCredentialName(DataPumpRequest dataPumpRequest) {
        if (dataPumpRequest.getCredentialName() != null ) {
        	String verifyStmt= "select 1 from user_credentials where credential_name = sys.dbms_assert.simple_sql_name(:credential_name) and upper(enabled) = 'TRUE'";
        	
            	try (	PreparedStatement ps = conn.prepareStatement(verifyStmt);           	
	            		){
                	ps.setString(1, dataPumpRequest.getCredentialName());
                	try (ResultSet rs= ps.executeQuery()){
                		if (rs.next() == true) {
    	        			dataPumpRequest.setAddFileDir(dataPumpRequest.getCredentialName());
    	        			dataPumpRequest.setAddFileType("5");
                		} else {
                			throw new BadRequestException(
        	        	            Reason.reason( "request",
        	        	            new TranslatableMessage(DBAPIMessages.class, "DataPumpCredentialsParameterInvalid", "Invalid request parameters")) 
        	        	     ); 
                		}
		        	}
                } catch (SQLException e) {
	        	log.finer(e);
				throw new BadRequestException(
		                Reason.reason( "request",
		                new TranslatableMessage(DBAPIMessages.class, "DataPumpCredentialsParameterInvalid", "Invalid request parameters")) 
		         ); 
				}   
        } 	
    }
    
    // Runs only when a directory is given. The directory must appear in all_directories under a
    // simple SQL name; on success it becomes the add-file location with type "1". A missing row
    // and a SQL error both give the same 400.
    private void reviewDataPumpDir( DataPumpRequest dataPumpRequest) {
    	if (dataPumpRequest.getDataPumpDir() != null ) {
        	String verifyStmt= "select 1 from all_directories where directory_name = sys.dbms_assert.simple_sql_name(:datapump_dir)";
        	try (	PreparedStatement ps = conn.prepareStatement(verifyStmt);          	
	            	){
            	ps.setString(1, dataPumpRequest.getDataPumpDir());
            	try (ResultSet rs= ps.executeQuery()){
	            	if (rs.next()== true) {
	        			dataPumpRequest.setAddFileDir(dataPumpRequest.getDataPumpDir());
	        			dataPumpRequest.setAddFileType("1");
	            	} else
	        			throw new BadRequestException(
	                            Reason.reason( "request",
	                            new TranslatableMessage(DBAPIMessages.class, "DataPumpDirectoryParameterInvalid", "Invalid request parameters")) 
	                     ); 
	            	
	            }
            }catch (SQLException e) {
            	log.finer(e);
            	throw new BadRequestException(
                        Reason.reason( "request",
                        new TranslatableMessage(DBAPIMessages.class, "DataPumpDirectoryParameterInvalid", "Invalid request parameters")) 
                 );    	
            }
        }
    }
    
    // The order matters. reviewJobMode must pass before reviewFilter calls valueOf.
    // reviewExpressions escapes user expressions before reviewFilter appends its own
    // already-escaped ones. The job name must be set before doScript and sendResponse use it.
    private void reviewExportRequest(DataPumpRequest dataPumpRequest) {

    	reviewDataPumpDir(dataPumpRequest);
    	reviewJobMode(dataPumpRequest);
        reviewThreads(dataPumpRequest);
        reviewExpressions(dataPumpRequest);
        reviewCredentialName(dataPumpRequest);
        reviewKeepMaster(dataPumpRequest);
    	// The pattern gives a 14-digit, one-second timestamp, so two exports started in the same
    	// second get the same job name.
    	String jobNameTimestamp= LocalDateTime.now().format(jobNameDateTimeFormatter);
    	dataPumpRequest.setJobName("DATAPUMP_REST_EXPORT_"+jobNameTimestamp);
    	// This is a second call to now(), so the file timestamp can differ slightly from the
    	// job-name timestamp.
    	String fileNameTimestamp= LocalDateTime.now().format(fileNameDateTimeFormatter);
    	reviewFileName(dataPumpRequest,fileNameTimestamp);
    	// The log file name always uses the generated timestamp; no request value is consulted.
    	dataPumpRequest.setLogFileName("EXPDAT-"+fileNameTimestamp+".LOG");
    	reviewFilter(dataPumpRequest);
    }
    
    // Rewrites every name, schema and tablespace expression in place with quote escaping. A null
    // entry or a null expression in any list causes a 400 naming "expression".
    private void reviewExpressions(DataPumpRequest dataPumpRequest) {
    		for (MetadataFilterExpression filter : dataPumpRequest.nameExpressions) {
    			filter.setExpression(escapeExpression(filter));
    		}
    		for (MetadataFilterExpression filter : dataPumpRequest.schemaExpressions) {
    			filter.setExpression(escapeExpression(filter));
    		}
    		for (MetadataFilterExpression filter : dataPumpRequest.tablespaceExpressions) {
    			filter.setExpression(escapeExpression(filter));
    		}
    }
	// Import only. Each mapping needs a non-null entry and non-null source and target, and both
	// values are quote-escaped in place.
	private void reviewRemapSchemas(DataPumpRequest dataPumpRequest) {
		for (RemapSchema remapSchema : dataPumpRequest.remapSchemas) {
			if (remapSchema == null) {
    	           throw new BadRequestException(
	                    Reason.reason("request",
	                    new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters","remap_schemas")));
			}
			remapSchema.setSource(escapeRequiredValue(remapSchema.source, "source"));
			remapSchema.setTarget(escapeRequiredValue(remapSchema.target, "target"));
		}
	}
	// Null-checks the filter and its expression before escaping, so a missing expression becomes a
	// 400 instead of a NullPointerException.
	private String escapeExpression(MetadataFilterExpression filter) {
		if (filter == null || filter.expression== null ) {
	           throw new BadRequestException(
                    Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters","expression")));
		}
		return escapeExpression(filter.expression);
	}
	
	// The first pass collapses doubled quotes to single ones, and the second doubles every quote.
	// So O'Brien and O''Brien both become O''Brien, and running it again does not change the
	// result.
	private String escapeExpression(String expression) {
    	// if expression starts with a '"' no escaping handles this. 
        return expression.replaceAll("''", "'").replaceAll("'", "''");
	}

	// A null value gives a 400 that names the given parameter; otherwise the value gets the same
	// quote escaping as expressions.
	private String escapeRequiredValue(String value, String parameterName) {
		if (value == null ) {
			throw new BadRequestException(
                    Reason.reason("request",
                    new TranslatableMessage(DBAPIMessages.class, "MISSING_REQUIRED_PARAMETER", "Invalid request parameters", parameterName)));
		}
		return escapeExpression(value);
	}
    
	private void reviewFileName(DataPumpRequest dataPumpRequest, String fileNameTimestamp) {
		if (dataPumpRequest.getOperation().equals(IMPORT_OPERATION) && dataPumpRequest.getFileName() == null) {
			throw new BadRequestException(
	                Reason.reason( "request",
	                new TranslatableMessage(DBAPIMessages.class, "DataPumpImportFileNameParameterRequired", "Invalid request parameters")) 
	           );    	
		}
		if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION) && 
			dataPumpRequest.getCredentialName()!= null && 
			dataPumpRequest.getFileName() == null) {
			throw new BadRequestException(
	                Reason.reason( "request",
	                new TranslatableMessage(DBAPIMessages.class, "DataPumpExportWithCredentialsFileNameParameterRequired", "Invalid request parameters")) 
	           );    		
		}
	    if (dataPumpRequest.getCredentialName()!= null) {
	        // toLowerCase only affects the prefix test; the original file name is what gets parsed
	        // and kept.
	        if (dataPumpRequest.getFileName().toLowerCase().startsWith("https://") ) {
		        	try {
						new URL(dataPumpRequest.getFileName());
					} catch (MalformedURLException e) {
						throw new BadRequestException(
				                Reason.reason( "request",
				                new TranslatableMessage(DBAPIMessages.class, "DataPumpExportWithCredentialsFileNameInvalid", "Invalid request parameters")) 
				           );    	
					}
	        } else {
	    		throw new BadRequestException(
		                Reason.reason( "request",
		                new TranslatableMessage(DBAPIMessages.class, "DataPumpExportWithCredentialsFileNameInvalid", "Invalid request parameters")) 
		           ); 
	        }	        
	    }
		
		if (dataPumpRequest.getOperation().equals(EXPORT_OPERATION) && dataPumpRequest.getFileName() == null) { 
			// The generated name is EXPDAT%U- followed by the file timestamp and .DMP; %U stays in
			// the name for the script to use.
			dataPumpRequest.setFileName("EXPDAT%U-"+fileNameTimestamp+".DMP");
		}

		if (dataPumpRequest.getFileName() != null) {
			// Unlike escapeExpression, this only doubles quotes, so a name holding a'b becomes
			// a''b and one holding a''b becomes a''''b.
			dataPumpRequest.setFileName(escapeSqlLiteral(dataPumpRequest.getFileName()));
		}

	}

	private String escapeSqlLiteral(String value) {
		return value.replace("'", "''");
	}

    private void reviewFilter(DataPumpRequest dataPumpRequest) {
    	// The job mode was already checked by reviewJobMode when it was present.
    	DataPumpJobMode jobMode= DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
    	// FULL mode accepts no filter and needs no expressions. Every other mode needs either a
    	// filter or at least one name, schema or tablespace expression.
    	if (jobMode== DataPumpJobMode.FULL && dataPumpRequest.filter != null) {
			throw new BadRequestException(
                Reason.reason( "request",
                new TranslatableMessage(DBAPIMessages.class, "DataPumpFilterParameterInvalid", "Invalid request parameters")) 
            ); 
    	}else
    	if (jobMode== DataPumpJobMode.FULL) {
    		return;
    	} else {
	    	if (dataPumpRequest.filter == null && 
		    	dataPumpRequest.nameExpressions.isEmpty() && 
		    	dataPumpRequest.schemaExpressions.isEmpty() &&
		    	dataPumpRequest.tablespaceExpressions.isEmpty()
		    	) {
				throw new BadRequestException(
	                Reason.reason( "request",
	                new TranslatableMessage(DBAPIMessages.class, "DataPumpFilterParameterInvalid", "Invalid request parameters")) 
	            ); 
	    	}
			// Take care of representing a comma separated value the way the Metadata API expects.
			if (dataPumpRequest.filter != null) {		
				// StringTokenizer skips empty tokens, so a filter of only commas yields no tokens
				// and is rejected below.
				StringTokenizer tokenizer= new StringTokenizer(dataPumpRequest.filter, ",");
				if (tokenizer.hasMoreTokens()== false) {
					throw new BadRequestException(
		                Reason.reason( "request",
		                new TranslatableMessage(DBAPIMessages.class, "DataPumpFilterParameterInvalid", "Invalid request parameters")) 
		            ); 
				}
				StringBuffer metadataExpr= new StringBuffer();
				metadataExpr.append("IN(");
				int fieldsCounter= 0;
				while (tokenizer.hasMoreTokens()) {
					if (fieldsCounter > 0) {
						metadataExpr.append(",");
					}
					// Each trimmed token is wrapped in doubled quotes. The filter "EMP, DEPT"
					// becomes IN(''EMP'',''DEPT''). escapeExpression below collapses and
					// re-doubles the quotes, so the stored expression stays IN(''EMP'',''DEPT'').
					metadataExpr.append("''");
					metadataExpr.append(tokenizer.nextToken().trim());
					metadataExpr.append("''");
					fieldsCounter++;
				}
				metadataExpr.append(")");
				// The generated IN list goes to the expression list that matches the mode: schema,
				// table name or tablespace.
				if (jobMode == DataPumpJobMode.SCHEMA) {
		    		MetadataFilterExpression mfe= new MetadataFilterExpression();
		    		mfe.expression= escapeExpression(metadataExpr.toString());
		    		dataPumpRequest.getSchemaExpressions().add(mfe);
				}
				if (jobMode == DataPumpJobMode.TABLE) {
		    		MetadataFilterExpression mfe= new MetadataFilterExpression();
		    		mfe.expression= escapeExpression(metadataExpr.toString());
		    		dataPumpRequest.getNameExpressions().add(mfe);
				}
				if (jobMode == DataPumpJobMode.TABLESPACE) {
		    		MetadataFilterExpression mfe= new MetadataFilterExpression();
		    		mfe.expression= escapeExpression(metadataExpr.toString());
		    		dataPumpRequest.getTablespaceExpressions().add(mfe);
				}
			}
    	}
    }
    
	// Mirrors reviewExportRequest but also checks remap schemas, uses the IMPORT job and log
	// prefixes and never calls reviewFilter. An import's filter is therefore not converted into an
	// expression here.
	private void reviewImportRequest(DataPumpRequest dataPumpRequest) {

       	reviewDataPumpDir(dataPumpRequest);
    	reviewJobMode(dataPumpRequest);
        reviewThreads(dataPumpRequest);
        reviewExpressions(dataPumpRequest);
        reviewRemapSchemas(dataPumpRequest);
        reviewCredentialName(dataPumpRequest);
        reviewKeepMaster(dataPumpRequest);
    	String jobNameTimestamp= LocalDateTime.now().format(jobNameDateTimeFormatter);
    	dataPumpRequest.setJobName("DATAPUMP_REST_IMPORT_"+jobNameTimestamp);     
    	String fileNameTimestamp= LocalDateTime.now().format(fileNameDateTimeFormatter);
    	reviewFileName(dataPumpRequest,fileNameTimestamp);
    	dataPumpRequest.setLogFileName("IMPDAT-"+fileNameTimestamp+".LOG");
	}

	// A null job mode is allowed. A given one must exactly match a DataPumpJobMode constant name,
	// in matching case, or the request gets a 400.
	private void reviewJobMode(DataPumpRequest dataPumpRequest) {
		if (dataPumpRequest.getJobMode() != null) {
    		try {
    			DataPumpJobMode.valueOf(dataPumpRequest.getJobMode());
			} catch (IllegalArgumentException e) {
    			throw new BadRequestException(
                        Reason.reason( "request",
                        new TranslatableMessage(DBAPIMessages.class, "DataPumpJobModeParameterInvalid", "Invalid request parameters")) 
                 ); 
    		}
		}
	}

	// When threads is given it must be at least 1, so 0 and negative values get a 400.
	private void reviewThreads(DataPumpRequest dataPumpRequest) {
		if (dataPumpRequest.threads != null && dataPumpRequest.threads < 1) {
            throw new BadRequestException(
                    Reason.reason( "request",
                    new TranslatableMessage(DBAPIMessages.class, "DataPumpThreadsParameterInvalid", "Invalid request parameters")) 
             ); 
		}
	}
	
	// When keepMaster is given it must be 0 or 1; any other value gets a 400.
	private void reviewKeepMaster(DataPumpRequest dataPumpRequest) {
		if (dataPumpRequest.keepMaster != null) {
            if (dataPumpRequest.keepMaster > 1 || dataPumpRequest.keepMaster < 0) {
                throw new BadRequestException(
                        Reason.reason( "request",
                        new TranslatableMessage(DBAPIMessages.class, "DataPumpKeepMasterParameterInvalid", "Invalid request parameters")) 
                 ); 
            }
		}
	}
	
    
    // Used in generated dump and log file names; the hyphens and underscores keep colons out of
    // file names.
    private final DateTimeFormatter fileNameDateTimeFormatter= DateTimeFormatter.ofPattern("yyyy-MM-dd-HH_mm_ss");
    private final Resource importTashResource;
    private final DateTimeFormatter jobNameDateTimeFormatter= DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    private final ObjectMapper jsonMapper;
    private final Log log;

    private final PathTemplates pathTemplates;
    private final IOStreams streams;
    private final TashTemplates tashTemplates;

    private final ResourceModuleDelegate delegate;
    private final Resource exportTashResource;
    
    // Classpath locations of the script templates that doScript renders for export and import.
    private static final String DATA_PUMP_EXPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_export.tash";
    private static final String DATA_PUMP_IMPORT_TASH = "oracle/dbtools/dbapi/datapump/datapump_import.tash";
    // Resource module definition that serves the GET routes in service.
    private static final String DATA_PUMP_XML_RESOURCE_MODULE= "META-INF/modules/dbapi/sections/datapump/datapump.xml";
    // Matched exactly against the request's operation field in doOperation and reviewFileName.
    private static final String EXPORT_OPERATION= "EXPORT";
    private static final String IMPORT_OPERATION= "IMPORT";

    private static final long serialVersionUID= 4091003572675629012L;
    // Base path shared by every PathTemplate in the Dispatches annotation.
    public static final String URI= "/database/datapump/";
	
}
