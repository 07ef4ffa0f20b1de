/*
 * Serves console user administration against IDCS for one project path. GET searches users with a
 * filter and optional paging, POST creates a user, PUT updates one and DELETE removes one. Each
 * handler follows the same order: check its inputs, build an IDCSSecretHandlerProvider over the
 * injected connection and a secret-store adapter wrapping the CryptoAgent, take its handler, wrap
 * that in a ConsoleIDCSHelper and make one helper call. The helper's JsonObject goes back through
 * BAAS.Response.onSuccess. An IDCSException keeps its own error code, and any other exception
 * becomes a 500.
 */
package oracle.dbtools.baas.idcs.console;

import jakarta.inject.Inject;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.baas.BAAS;
import oracle.dbtools.baas.BAASOperationServlet;
import oracle.dbtools.baas.crypto.BAASSecretHandlerProvider;
import oracle.dbtools.baas.crypto.CryptoAgent;
import oracle.dbtools.idcs.ConsoleIDCSHelper;
import oracle.dbtools.idcs.IDCSException;
import oracle.dbtools.idcs.IDCSSecretHandler;
import oracle.dbtools.idcs.IDCSSecretHandlerProvider;
import oracle.dbtools.idcs.IDCSSecretStoreAdapter;
import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@EnabledBy(value = "feature.baas.enabled")
@Dispatches({
        @PathTemplate(name = "resources", value = "/_/baas-panel/idcs/:project_id/user")
})
@Provides({HttpServletBase.class})
public class IDCSUsersServlet extends BAASOperationServlet {

    // Injected once and given to a new IDCSSecretStoreAdapter built inside each request handler,
    // so adapter, provider, handler and helper are all per-request locals.
    private final CryptoAgent crypto;

    @Inject
    public IDCSUsersServlet(Connection conn, Log log, PathTemplates pathTemplates, CryptoAgent crypto) {
        super(conn, log, pathTemplates);
        this.crypto = crypto;
    }

    private static final long serialVersionUID = -7147812646598104521L;
    private static final int SUCCESS = 1;

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {
        log.fine("IDCSUsersServlet GET");
        pathTemplates.matchedTemplate(req);
        
        // filter is the only mandatory GET parameter; when it is missing the request ends with 400
        // before any credentials are read.
        String filter = req.getParameter("filter");
        
        String stIndex = req.getParameter("startIndex");
        String stCount = req.getParameter("count");
        
        if(filter == null) {
    		BAAS.Response.onError(response, 400, "Missing required parameter filter");
    		return;
    	}
        // Both paging values stay -1 unless their parameter parses as an int. A missing parameter
        // makes Integer.parseInt(null) throw a NumberFormatException, which is caught like a
        // non-numeric value. For example, "?filter=x&count=abc" searches with startIndex -1 and
        // count -1, and those values are passed to searchUsers unchanged.
        int startIndex = -1;
        int count = -1;
        try {
        	startIndex = Integer.parseInt(stIndex);
        } catch(Exception e) {
        	log.fine("default value startIndex: 1");
        }
        try {
        	count = Integer.parseInt(stCount);
        } catch(Exception e) {
        	log.fine("default value count: 10");
        }
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        BAASSecretHandlerProvider provider;
        IDCSSecretHandler handler;
        // Looks up the stored IDCS admin credentials. If the provider cannot supply a handler, the
        // request ends with the code carried by the GetException and a fixed message, and no IDCS
        // call is made.
        try {
       	 provider = new IDCSSecretHandlerProvider(conn, adapter);
       	 handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
       	 log.warning(e.getMessage());
       	 BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
       	 return;
        }
       
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);
        
        // An IDCSException carries a status chosen by the helper, so IDCS-side errors are passed
        // through with that code. Anything else, including runtime failures, is reported as 500
        // with the exception message.
        try {
        	JsonObject res = helper.searchUsers(startIndex, count, filter);

    		BAAS.Response.onSuccess(response, res);
        } catch(IDCSException e) {
        	BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch(Exception e){
    		BAAS.Response.onError(response, 500, e.getMessage());
        }
    }

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws IOException, javax.servlet.ServletException {
    	log.fine("IDCSUsersServlet POST");
    	pathTemplates.matchedTemplate(request);
        
    	JsonObject userData = BAAS.Request.readBody(request.getInputStream());


    	// checkBody is given the four keys a new user needs; a false result ends the request with
    	// 400 before credentials are fetched.
    	String[] required = new String[]{"first_name", "last_name", "email", "password"};
    	if(!BAAS.Request.checkBody(userData, required )) {
    		BAAS.Response.onError(response, 400, "Invalid Request Body");
    		return;
    	}  
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        BAASSecretHandlerProvider provider;
        IDCSSecretHandler handler;
        try {
        	 provider = new IDCSSecretHandlerProvider(conn, adapter);
        	 handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
        	 log.warning(e.getMessage());
        	 BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
        	 return;
        }
        
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);
        
        try {
			JsonObject responseJson = helper.createUser(userData);
            BAAS.Response.onSuccess(response, responseJson);
            return;
		} catch (IDCSException e) {
			BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
		} catch (Exception e) {
			BAAS.Response.onError(response, 500, e.getMessage());
		} 
    }
    
    
    @Override
    public void doPut(HttpServletRequest request, HttpServletResponse response)
            throws IOException, javax.servlet.ServletException {
    	log.fine("IDCSUsersServlet PUT");
    	pathTemplates.matchedTemplate(request);
        // The user to change is named by the username query parameter, not by the body. Only that
        // parameter is checked; the body is read and forwarded to updateUser as it is.
        String username = request.getParameter("username");
        if(username == null) {
    		BAAS.Response.onError(response, 400, "Missing required parameter username");
    		return;
    	}
        JsonObject userData = BAAS.Request.readBody(request.getInputStream());

        
        IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
        BAASSecretHandlerProvider provider;
        IDCSSecretHandler handler;
        try {
        	 provider = new IDCSSecretHandlerProvider(conn, adapter);
        	 handler = (IDCSSecretHandler) provider.getHandler();
        } catch(BAASSecretHandlerProvider.GetException e) {
        	 log.warning(e.getMessage());
        	 BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
        	 return;
        }
       
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);
        
        try {
			JsonObject res = helper.updateUser(username,userData);

    		BAAS.Response.onSuccess(response, res);
            return;
		} catch(IDCSException e) {
        	BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch(Exception e){
    		BAAS.Response.onError(response, 500, e.getMessage());
        }
    }

    @Override
    public void doDelete(HttpServletRequest request, HttpServletResponse response)
            throws IOException, javax.servlet.ServletException {
    	log.fine("IDCSUsersServlet DELETE");
    	pathTemplates.matchedTemplate(request);
    	 // Delete reads no body; it needs only the username query parameter and answers 400 when
    	 // it is absent.
    	 String username = request.getParameter("username");
         if(username == null) {
     		BAAS.Response.onError(response, 400, "Missing required parameter username");
     		return;
     	}


         IDCSSecretStoreAdapter adapter = new IDCSSecretStoreAdapter(crypto);
		 BAASSecretHandlerProvider provider;
		 IDCSSecretHandler handler;
		try {
			 provider = new IDCSSecretHandlerProvider(conn, adapter);
			 handler = (IDCSSecretHandler) provider.getHandler();
		}
		 catch(BAASSecretHandlerProvider.GetException e){
		 	log.warning(e.getMessage());
			BAAS.Response.onError(response, e.getCode(), "Failed to retrieve IDCS Admin Credentials");
			return;
		}
        ConsoleIDCSHelper helper = new ConsoleIDCSHelper(handler);
        
        try {
        	// The helper's result JSON is returned as it is on success.
        	JsonObject res = helper.deleteUser(username);
       	    BAAS.Response.onSuccess(response, res);
            return;
        } catch(IDCSException e) {
        	BAAS.Response.onError(response, e.getErrorCode(), e.getMessage());
        } catch(Exception e){
    		BAAS.Response.onError(response, 500, e.getMessage());
        }
       
    }

}
