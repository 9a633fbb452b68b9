/*
 * Provides an OpenTelemetry aggregator that keeps raw values instead of a running sum and turns
 * them into summary points. Each handle collects recorded numbers in a list, and at collection
 * that list is handed over and cleared. The lists are then merged per label set, sorted and read
 * at the configured percentiles. Count and sum come from the same sorted list, so they cover
 * exactly the values the percentiles were taken from.
 */
package fleet.util.tracing

import io.opentelemetry.api.common.Attributes
import io.opentelemetry.api.metrics.common.Labels
import io.opentelemetry.sdk.common.InstrumentationLibraryInfo
import io.opentelemetry.sdk.metrics.aggregator.AbstractAggregator
import io.opentelemetry.sdk.metrics.aggregator.Aggregator
import io.opentelemetry.sdk.metrics.aggregator.AggregatorFactory
import io.opentelemetry.sdk.metrics.aggregator.AggregatorHandle
import io.opentelemetry.sdk.metrics.common.InstrumentDescriptor
import io.opentelemetry.sdk.metrics.data.DoubleSummaryData
import io.opentelemetry.sdk.metrics.data.DoubleSummaryPointData
import io.opentelemetry.sdk.metrics.data.MetricData
import io.opentelemetry.sdk.metrics.data.ValueAtPercentile
import io.opentelemetry.sdk.resources.Resource
import kotlin.math.ceil

/**
 * Keeps every value recorded since the last collection and reports the given percentiles
 * (0 to 100, nearest rank) of them as a summary.
 */
class PercentilesAggregatorFactory(private val percentiles: List<Double>) : AggregatorFactory {
  /**
   * The aggregator always works on List<Double>; the cast only satisfies the generic signature the
   * factory has to expose.
   */
  @Suppress("UNCHECKED_CAST")
  override fun <T> create(resource: Resource, info: InstrumentationLibraryInfo, descriptor: InstrumentDescriptor): Aggregator<T> =
    PercentilesAggregator(resource, info, descriptor) as Aggregator<T>

  private inner class PercentilesAggregator(resource: Resource, info: InstrumentationLibraryInfo, descriptor: InstrumentDescriptor) :
    AbstractAggregator<List<Double>>(resource, info, descriptor, false) {

    override fun createHandle(): AggregatorHandle<List<Double>> = object : AggregatorHandle<List<Double>>() {
      private val values = ArrayList<Double>()

      // Every access to values goes through its lock, because recording and collection can run on
      // different threads.
      override fun doRecordDouble(value: Double) = synchronized(values) { values.add(value); Unit }

      // Longs are widened to Double, so both kinds of instrument share one list.
      override fun doRecordLong(value: Long) = doRecordDouble(value.toDouble())

      // The copy and the clear happen under one lock, so a value recorded during collection lands
      // in the next interval and is neither lost nor counted twice.
      override fun doAccumulateThenReset(): List<Double> = synchronized(values) { values.toList().also { values.clear() } }
    }

    override fun accumulateDouble(value: Double) = listOf(value)

    override fun accumulateLong(value: Long) = listOf(value.toDouble())

    // Merging concatenates the lists, keeping every raw value, duplicates included.
    override fun merge(previous: List<Double>, current: List<Double>) = previous + current

    override fun toMetricData(values: Map<Labels, List<Double>>, startEpochNanos: Long, lastCollectionEpoch: Long, epochNanos: Long): MetricData {
      val points = values.map { (labels, recorded) ->
        val sorted = recorded.sorted()
        val attributes = Attributes.builder().apply { labels.forEach { key, value -> put(key, value) } }.build()
        // The point starts at the last collection, so each point covers exactly one interval.
        DoubleSummaryPointData.create(lastCollectionEpoch, epochNanos, attributes, sorted.size.toLong(), sorted.sum(), percentiles.map {
          // Nearest rank uses index ceil(p/100·n)−1, never below 0. With n=4, p=50 reads sorted[1]
          // and p=90 reads sorted[3] (ceil of 3.6 is 4). p=0 would give −1 and is clamped to
          // sorted[0].
          ValueAtPercentile.create(it, sorted[maxOf(0, ceil(it / 100 * sorted.size).toInt() - 1)])
        })
      }
      return MetricData.createDoubleSummary(resource, instrumentationLibraryInfo, instrumentDescriptor.name,
                                            instrumentDescriptor.description, instrumentDescriptor.unit, DoubleSummaryData.create(points))
    }
  }
}
