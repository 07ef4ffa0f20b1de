package oracle.ml.agg;

/**
 * This class represents the output option for Mongo aggregation pipeline building.
 */
public class OutputOptions {

  /**
   * Null when the pipeline has no output stage; every getter below then returns null.
   */
  PipelineStage output;
  private String temporaryOutputCollection;

  /**
   * Constructor without an output stage.
   */
  OutputOptions() {
  }
  
  /**
   * Constructor that wraps an output stage.
   * @param output $out or $merge stage.
   */
  OutputOptions(PipelineStage output) {
    this.output = output;
  }

  /**
   * Constructor that wraps an output stage with a temporary output collection.
   * @param output $out or $merge stage.
   * @param temporaryOutputCollection a temporary output collection.
   */
  OutputOptions(PipelineStage output, String temporaryOutputCollection) {
    this.output = output;
    this.temporaryOutputCollection = temporaryOutputCollection;
  }

  /**
   * Return the collection name to merge results from the aggregation pipeline.
   * @return target merge collection.
   */
  public String getMergeCollection() {
    // Null unless the output stage is $merge.
    if (!(output instanceof MongoStageMerge)) {
      return null;
    }
    return ((MongoStageMerge)output).getCollection();
  }
  
  /**
   * Return the whenMatched option of the $merge stage, or null if there is none.
   */
  public MongoStageMerge.WhenMatchType getWhenMatchedMergeOption() {
    if (!(output instanceof MongoStageMerge)) {
      return null;
    }
    return ((MongoStageMerge)output).getWhenMatched();
  }

  /**
   * Return the whenNotMatched option of the $merge stage, or null if there is none.
   */
  public MongoStageMerge.WhenNotMatchType getWhenNotMatchedMergeOption() {
    if (!(output instanceof MongoStageMerge)) {
      return null;
    }
    return ((MongoStageMerge)output).getWhenNotMatched();
  }

  /**
   * Return the collection name to output results from the aggregation pipeline.
   * @return target output collection, or null if the output is not an $out stage.
   */
  public String getOutputCollection() {
    if (!(output instanceof MongoStageOut)) {
      return null;
    }
    return ((MongoStageOut)output).getCollection();
  }
  
  public String getTemporaryOutputCollection() {
    // The temporary collection is reported only for a $out stage; with $merge the stored value is
    // ignored.
    if (!(output instanceof MongoStageOut)) {
      return null;
    }
    return this.temporaryOutputCollection;
  }
}
