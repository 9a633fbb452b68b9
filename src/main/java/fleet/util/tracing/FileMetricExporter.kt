/*
 * Writes OpenTelemetry metrics to a file as plain text lines. On every export it picks the folder
 * from metricsSubdir, creates that folder, and appends all points of the batch in a single write.
 * Each point becomes one line holding the metric name, its attributes and a value text that
 * depends on the point type. Nothing stays open between calls, so flush and shutdown have no work
 * to do.
 */
package fleet.util.tracing

import io.opentelemetry.sdk.common.CompletableResultCode
import io.opentelemetry.sdk.metrics.data.DoubleHistogramPointData
import io.opentelemetry.sdk.metrics.data.DoublePointData
import io.opentelemetry.sdk.metrics.data.DoubleSummaryPointData
import io.opentelemetry.sdk.metrics.data.LongPointData
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.data.MetricDataType
import io.opentelemetry.sdk.metrics.data.PointData
import io.opentelemetry.sdk.metrics.export.MetricExporter
import java.io.File
import java.io.IOException

/**
 * Appends one line per metric point to metrics.log in [dir], or in its [metricsSubdir] while a
 * separateMetrics section runs.
 */
class FileMetricExporter(private val dir: String) : MetricExporter {
  override fun export(metrics: Collection<MetricData>): CompletableResultCode {
    // With no subdirectory set, the empty child leaves the target at dir itself.
    val target = File(dir, metricsSubdir.get() ?: "")
    return try {
      // mkdirs answers false when the folder already exists; that result is ignored, and a real
      // failure surfaces as the IOException from the append.
      target.mkdirs()
      // The whole batch is joined first and then appended in one call that opens and closes the
      // file; for example, a long sum point of 5 ends its line with value=5.
      File(target, "metrics.log").appendText(metrics.flatMap { metric -> metric.points().map { "${metric.name} ${it.attributes} ${format(it)}\n" } }.joinToString(""))
      CompletableResultCode.ofSuccess()
    }
    catch (e: IOException) {
      CompletableResultCode.ofFailure()
    }
  }

  /**
   * Each metric type keeps its points under its own accessor, so the type decides which accessor
   * to read.
   */
  private fun MetricData.points(): Collection<PointData> = when (type) {
    MetricDataType.LONG_GAUGE -> longGaugeData.points
    MetricDataType.DOUBLE_GAUGE -> doubleGaugeData.points
    MetricDataType.LONG_SUM -> longSumData.points
    MetricDataType.DOUBLE_SUM -> doubleSumData.points
    MetricDataType.SUMMARY -> doubleSummaryData.points
    MetricDataType.HISTOGRAM -> doubleHistogramData.points
  }

  /**
   * Summary percentiles print as p followed by the Double, so percentile 50 gives p50.0; point
   * types not listed fall back to the point's toString.
   */
  private fun format(point: PointData): String = when (point) {
    is LongPointData -> "value=${point.value}"
    is DoublePointData -> "value=${point.value}"
    is DoubleSummaryPointData -> "count=${point.count} sum=${point.sum} " + point.percentileValues.joinToString(" ") { "p${it.percentile}=${it.value}" }
    is DoubleHistogramPointData -> "count=${point.count} sum=${point.sum} boundaries=${point.boundaries} counts=${point.counts}"
    else -> point.toString()
  }

  override fun flush(): CompletableResultCode = CompletableResultCode.ofSuccess()

  override fun shutdown(): CompletableResultCode = CompletableResultCode.ofSuccess()
}
