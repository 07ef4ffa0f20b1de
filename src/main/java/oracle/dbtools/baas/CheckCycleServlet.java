/*
 * Accepts a POST body whose data array lists [from, to] string pairs and builds an adjacency list
 * from them. It answers 400 when the resulting directed graph has a cycle and 200 otherwise.
 * Detection is a depth-first search that shares a visited map and a recursion-stack map across all
 * start nodes, so each node is expanded at most once per request. An empty data array yields no
 * edges and a success reply.
 */
package oracle.dbtools.baas;

import jakarta.inject.Inject;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.dbtools.plugin.api.di.annotations.Provides;
import oracle.dbtools.plugin.api.http.annotations.Dispatches;
import oracle.dbtools.plugin.api.http.annotations.EnabledBy;
import oracle.dbtools.plugin.api.http.annotations.PathTemplate;
import oracle.dbtools.plugin.api.logging.Log;
import oracle.dbtools.plugin.api.routes.PathTemplates;
import oracle.dbtools.plugin.api.servlet.HttpServletBase;

@Dispatches(@PathTemplate(name = "resources", value = "/_/baas-panel/project/rel/:project_id/checkcycle"))
@Provides(HttpServletBase.class)
@EnabledBy(BAASSettings.BAAS_FEATURE)
public class CheckCycleServlet extends BAASOperationServlet {
	private static final long serialVersionUID = -7147812646598104541L;

	@Inject
	CheckCycleServlet(Log log, Connection conn, PathTemplates pathTemplates) {
		super(conn, log, pathTemplates);
	}
	
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		log.fine("CheckCycleServlet doPost");
		
		// Adjacency list in which each source name maps to every target listed for it, with
		// duplicates kept.
		Map<String, ArrayList<String>> map = new HashMap<>();
		Map<String, Boolean> visited = new HashMap<>();
		// Marks nodes on the current search path; when a node finishes, its entry is set back to
		// false rather than removed.
		Map<String, Boolean> stack = new HashMap<>();
		JsonObject jsonObject = BAAS.Request.readBody(req.getInputStream());
		
		JsonArray jsonArray = jsonObject.getJsonArray("data");

		log.finer("Received the json, constructing the map");
		for (int i = 0; i < jsonArray.size(); i++) {
			JsonArray nestedArray = jsonArray.getJsonArray(i);
			// Only the first two elements of each pair are read; any extra elements are ignored.
			String key = nestedArray.getString(0);
			String value = nestedArray.getString(1);

			// Check if the key exists in the map, and add the value to its ArrayList
			ArrayList<String> targets = map.getOrDefault(key, new ArrayList<>());
			targets.add(value);
			map.put(key, targets);
		}
		log.fine("Finished map construction, checking cycle");
		boolean isCycle = false;
		try {
			for (Map.Entry<String,ArrayList<String>> entry : map.entrySet()) {
				String key =entry.getKey();
				// Nodes reached from an earlier start are already fully explored, so they are not
				// used as a new start.
				if(visited.containsKey(key)) {
					continue;
				} 
				log.finest("start traversing key::"+key);
				isCycle = isCyclic(visited, map, stack, key);
				if(isCycle) {
					break;
				}
			}
			if (isCycle) {
				BAAS.Response.onError(resp, HttpServletResponse.SC_BAD_REQUEST, "Invalid Mappings, Cycle Exists!");
				return;
			}
		} catch (Exception e) {
			log.warning(e.getMessage());
			BAAS.Response.onError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Something went wrong!");
			return;
		}
		log.fine("CheckCycleServlet finished");

		BAAS.Response.onSuccess(resp, "Success");
	}

	/**
	 * Returns true as soon as any path from node reaches a node still on the current path. For
	 * data [["a","b"],["b","a"]], a is marked and its target b is unvisited, so the search
	 * recurses into b. The target of b is a, which is visited and still on the stack, so true
	 * comes back. A self pair such as ["a","a"] is caught the same way. Nodes that appear only as
	 * targets have no list and return false after being marked.
	 */
	boolean isCyclic(Map<String, Boolean> visited, Map<String, ArrayList<String>> map, Map<String, Boolean> stack, String node) {
		visited.put(node, true);
		stack.put(node, true);
		ArrayList<String> targets = map.get(node);
		if (targets != null) {
			log.finest("Size " + targets.size());
			log.finest("ArrayList " + targets);
			for (int i = 0; i < targets.size(); i++) {
				if(!visited.containsKey(targets.get(i))) {
					if (isCyclic(visited, map, stack, targets.get(i)))
						return true;
				} else if(stack.containsKey(targets.get(i)) && stack.get(targets.get(i))) {
					return true;
				}
				
			}
		}
		
	    // Taking node off the path lets later branches reach it without reporting a cycle.
	    stack.put(node, false);
		return false;
	}

}
