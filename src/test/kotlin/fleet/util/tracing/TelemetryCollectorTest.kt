/*
 * Enables tracing and metrics with an api key but no log dir, then sends one span and one metric
 * through setupTelemetry. It checks that both names reach a local OTLP collector, polling every
 * 200 ms for up to 30 s.
 */
package fleet.util.tracing

import kotlin.test.Test
import kotlin.test.assertTrue
import standin.OtlpCollector

class TelemetryCollectorTest {
  @Test
  fun `traces and metrics without a log dir go to the collector`() {
    val collector = OtlpCollector.start()
    try {
      System.setProperty("fleet.newrelic.enabled", "true")
      System.setProperty("fleet.metric.enabled", "true")
      System.setProperty("fleet.newrelic.api", "KEY")
      setupTelemetry()
      tracer.spanBuilder("job.span").startSpan().end()
      meter.doubleValueRecorderBuilder("job.latency").build().record(5.0)
      val deadline = System.currentTimeMillis() + 30_000
      while (("job.span" !in OtlpCollector.spans || "job.latency" !in OtlpCollector.metrics) && System.currentTimeMillis() < deadline) {
        Thread.sleep(200)
      }
      assertTrue("job.span" in OtlpCollector.spans, "spans: ${OtlpCollector.spans}")
      assertTrue("job.latency" in OtlpCollector.metrics, "metrics: ${OtlpCollector.metrics}")
    }
    finally {
      // Runs even when an assertion fails, so the collector's port is freed.
      collector.shutdownNow()
    }
  }
}
