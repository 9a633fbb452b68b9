/*
 * Pulls metrics from a set of producers and hands them to one exporter, both on a timer and on
 * demand. The Builder collects the interval, the exporter and the producers, and buildAndStart
 * creates the reader and schedules the periodic flush on its single thread. shutdown stops the
 * timer first and then performs one last flush.
 */
package fleet.util.tracing

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.metrics.export.MetricExporter
import io.opentelemetry.sdk.metrics.export.MetricProducer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Exports what the producers collected every interval, and at once on [flushMetrics].
 */
class MyIntervalMetricReader private constructor(
  private val exporter: MetricExporter,
  private val producers: Collection<MetricProducer>,
) {
  /**
   * The thread is a daemon, so a running schedule does not keep the JVM alive.
   */
  private val scheduler = Executors.newSingleThreadScheduledExecutor { Thread(it, "metric-reader").apply { isDaemon = true } }

  /**
   * Synchronized so that a timer flush and a manual flush never collect or export at the same
   * time.
   */
  @Synchronized
  fun flushMetrics(): CompletableResultCode {
    val metrics = producers.flatMap { it.collectAllMetrics() }
    // An empty collection skips the exporter and counts as success.
    return if (metrics.isEmpty()) CompletableResultCode.ofSuccess() else exporter.export(metrics)
  }

  fun shutdown(): CompletableResultCode {
    scheduler.shutdown()
    // The combined result fails if either the last flush or the exporter's own shutdown fails.
    return CompletableResultCode.ofAll(listOf(flushMetrics(), exporter.shutdown()))
  }

  class Builder {
    private var exportIntervalMillis = 60_000L
    private var exporter: MetricExporter? = null
    private var producers: Collection<MetricProducer> = emptyList()

    fun setExportIntervalMillis(millis: Long) = apply { exportIntervalMillis = millis }
    fun setMetricExporter(exporter: MetricExporter) = apply { this.exporter = exporter }
    fun setMetricProducers(producers: Collection<MetricProducer>) = apply { this.producers = producers }

    /**
     * checkNotNull throws IllegalStateException when no exporter was set; the first run comes one
     * full interval after start, which is 60 seconds by default.
     */
    fun buildAndStart(): MyIntervalMetricReader = MyIntervalMetricReader(checkNotNull(exporter), producers).apply {
      scheduler.scheduleAtFixedRate({ flushMetrics() }, exportIntervalMillis, exportIntervalMillis, TimeUnit.MILLISECONDS)
    }
  }

  companion object {
    fun builder() = Builder()
  }
}
