/*
 * Base for project-scoped endpoints. service reads the project_id parameter of the matched path
 * template and builds a BAAS.Project from it, then answers 404 when that project's access check
 * fails. Next it runs each registered verifier in the order added, and only then hands off to the
 * normal method dispatch. The resolved project is kept in the project field, which subclass
 * handlers read. The first verifier that throws ends the request, using the exception's status
 * code and message.
 */
package oracle.dbtools.baas;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplateMatch;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

public abstract class BAASOperationServlet extends HttpServletBase {

	protected final Connection conn;
	protected final PathTemplates pathTemplates;
	protected final Log log;
	protected final ArrayList<BAASVerifier> attributeVerifier;

	protected BAAS.Project project;

	protected BAASOperationServlet(Connection conn, Log log, PathTemplates pathTemplates) {
		this.conn = conn;
		this.log = log;
		this.pathTemplates = pathTemplates;
		this.attributeVerifier = new ArrayList<BAASVerifier>();
		this.log.info("BAASConsole Operation::");
	}

	@Override
	protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		PathTemplateMatch matched = this.pathTemplates.matchedTemplate(req);
		String projectId = matched.parameters().get("project_id");
		// Assigned before dispatch so that doGet and doPost in subclasses see the project for this
		// request.
		this.project = new BAAS.Project(this.conn, this.log, projectId);
		// check if project access is allowed
		if (!this.project.checkAccess()) {
			BAAS.Response.onError(resp, HttpServletResponse.SC_NOT_FOUND, "ProjectId: %s not found".formatted(projectId));
			return;
		}
		try {
			assertVerifiers(req);
		} catch (BAASVerifier.Exception e) {
			BAAS.Response.onError(resp, e.statusCode, e.getMessage());
			return;
		}
		// Reached only after the project check and every verifier have passed.
		super.service(req, resp);
	}

	private void assertVerifiers(HttpServletRequest req) throws BAASVerifier.Exception {
		if (this.attributeVerifier == null)
			return;

		for (var attrVerifier : this.attributeVerifier)
			attrVerifier.verify(req);
	}

	public void addVerifier(BAASVerifier verifier) {
		this.attributeVerifier.add(verifier);
	}
}
