package oracle.spatial.rdf.server;

import java.util.Collections;
import java.util.Set;

/**
 * A BGP over an in-memory virtual model (bit 8 of ctx.contextFlags): the triples are read as for
 * any model, from the virtual model's views (ctx.vmDefault, ctx.vmNamed) when ctx.vmViewName is
 * set, but the values are held in memory as VARCHAR2 only: no variable has a CLOB value, so no
 * long literal is ever looked up.
 */
public class InmemoryVMBGP extends SimpleBGP {

  public InmemoryVMBGP(int id, SQLGenContext ctx) {
    super(id, ctx, false);
  }

  @Override
  public Set<String> getLobVars() {
    return Collections.emptySet();
  }

  @Override
  public Set<String> getVcVars() {
    return getBGPVars();
  }

  @Override
  public String buildSubQForCLOB(String var, String innerAlias, String outerAlias,
                                 Set<String> clobVars) {
    return RDFConstants.NULL_CLOB;
  }
}
