/*
 * Stand-in for oracle.json.common.MetricsCollector (outside code): where performance metrics are
 * tracked. The callers only hold it and hand it on.
 */
package oracle.json.common;

public class MetricsCollector {
}
