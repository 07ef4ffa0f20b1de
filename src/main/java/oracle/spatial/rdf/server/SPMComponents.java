package oracle.spatial.rdf.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The subject-property matrix tables that would serve a query: clusters of predicates that share
 * a subject (SVP) and chains of predicates (PCN), each as a list of predicate IRIs.
 */
public class SPMComponents {

  public final List<List<String>> svpClusters = new ArrayList<List<String>>();
  public final List<List<String>> pcnSequences = new ArrayList<List<String>>();

  public void addSvpCluster(List<String> predicates) {
    svpClusters.add(predicates);
  }

  public void addPcnSequence(List<String> predicates) {
    pcnSequences.add(predicates);
  }

  public void addAllSPMComponents(SPMComponents other) {
    svpClusters.addAll(other.svpClusters);
    pcnSequences.addAll(other.pcnSequences);
  }
}
