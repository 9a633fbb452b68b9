/*
 * Sets up OpenTelemetry tracing and metrics from system properties, and exposes a tracer, meter
 * and propagator that are created lazily on first use. setupTelemetry moves a three-state flag
 * from 0 to 1 and then, in finally, to 2. waitForTelemetrySetup blocks only while that flag is 1.
 * Metrics are written by a file exporter when a log directory is given, and otherwise go over OTLP
 * gRPC with an api-key header. separateMetrics flushes, sets metricsSubdir for the length of its
 * action, then flushes and clears it, so nested separation fails.
 */
package fleet.util.tracing

import io.opentelemetry.api.OpenTelemetry
import io.opentelemetry.api.metrics.GlobalMeterProvider
import io.opentelemetry.api.metrics.Meter
import io.opentelemetry.api.trace.Tracer
import io.opentelemetry.api.trace.propagation.W3CTraceContextPropagator
import io.opentelemetry.context.propagation.ContextPropagators
import io.opentelemetry.context.propagation.TextMapPropagator
import io.opentelemetry.exporter.otlp.metrics.OtlpGrpcMetricExporter
import io.opentelemetry.exporter.otlp.trace.OtlpGrpcSpanExporter
import io.opentelemetry.sdk.OpenTelemetrySdk
import io.opentelemetry.sdk.metrics.SdkMeterProvider
import io.opentelemetry.sdk.metrics.aggregator.AggregatorFactory
import io.opentelemetry.sdk.metrics.common.InstrumentType
import io.opentelemetry.sdk.metrics.data.AggregationTemporality
import io.opentelemetry.sdk.metrics.export.MetricExporter
import io.opentelemetry.sdk.metrics.view.InstrumentSelector
import io.opentelemetry.sdk.metrics.view.View
import io.opentelemetry.sdk.trace.SdkTracerProvider
import io.opentelemetry.sdk.trace.export.BatchSpanProcessor

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first

/**
 * Read once, on first access; any value other than "true" (case-insensitive) counts as disabled.
 */
val isTracingEnabled by lazy { System.getProperty("fleet.newrelic.enabled", "false").toBoolean() }

val isMetricEnabled by lazy { System.getProperty("fleet.metric.enabled", "false").toBoolean() }

private const val INSTRUMENTER_NAME = "test.instrumenter.whatever"

private lateinit var openTelemetry: OpenTelemetry

/**
 * openTelemetry must already be assigned by setupTelemetry when this is first read.
 */
val tracer: Tracer by lazy { openTelemetry.getTracer(INSTRUMENTER_NAME) }

/**
 * Comes from the global meter provider, which setupTelemetry replaces through
 * buildAndRegisterGlobal when metrics are enabled.
 */
val meter: Meter by lazy { GlobalMeterProvider.get().meterBuilder(INSTRUMENTER_NAME).build() }

val contextPropagator: TextMapPropagator by lazy { openTelemetry.propagators.textMapPropagator }

private lateinit var intervalMetricReader: MyIntervalMetricReader

/**
 * Non-null only between enableSeparateSaveInlineFix and revertToGlobalSaveInlineFix; null means no
 * subdirectory is active.
 */
val metricsSubdir = AtomicReference<String?>()

/**
 * Because the revert runs in finally, the subdirectory is cleared even if action throws.
 */
inline fun separateMetrics(subdir: String, action: () -> Unit) {
  if (!isMetricEnabled) {
    action()
    return
  }
  enableSeparateSaveInlineFix(subdir)
  try {
    action()
  }
  finally {
    revertToGlobalSaveInlineFix()
  }
}

fun revertToGlobalSaveInlineFix() {
  if (!::intervalMetricReader.isInitialized) return
  try {
    // The flush waits at most one second, so metrics recorded under the subdirectory get their
    // export attempt before it is cleared.
    intervalMetricReader.flushMetrics().join(1, TimeUnit.SECONDS)
  }
  finally {
    metricsSubdir.set(null)
  }
}

fun enableSeparateSaveInlineFix(subdir: String) {
  waitForTelemetrySetup()
  // Without a metric reader (setup returned early or never ran) there is nothing to separate.
  if (!::intervalMetricReader.isInitialized) return
  // A nested or overlapping separation fails here with IllegalArgumentException.
  require(metricsSubdir.get() == null)
  // Flushing before switching keeps earlier metrics out of the new subdirectory.
  intervalMetricReader.flushMetrics().join(1, TimeUnit.SECONDS)
  metricsSubdir.set(subdir)
}

// 0 - setup not started, 1 - setup in progress, 2 - setup finished
private val isTelemetrySet = MutableStateFlow(0)

internal fun waitForTelemetrySetup() {
  runBlocking {
    // Returns at once when setup has not started (0) or has finished (2), and suspends only while
    // it is in progress (1).
    isTelemetrySet.first { it != 1 }
  }
}

fun setupTelemetry(apiKey: String? = System.getProperty("fleet.newrelic.api", null),
                   metricsLogDir: String? = System.getProperty("fleet.metric.log", null)) {
  // On either early return the flag stays 0, so waiters never block and the lateinit fields stay
  // unset.
  if (!isTracingEnabled && !isMetricEnabled) {
    return
  }
  if (apiKey == null && metricsLogDir == null) {
    println("WARNING: tracing = $isTracingEnabled, metrics = $isMetricEnabled, but both New Relic and file logging cannot be configured")
    println("         Please specify -Dfleet.metric.log=<path> or -Dfleet.newrelic.api=<new_relic_key>")
    return
  }
  
  isTelemetrySet.value = 1
  try {
    val sdkBuilder = OpenTelemetrySdk.builder()

    // Spans are exported only when an API key exists, so a log directory alone installs no tracer
    // provider here.
    if (isTracingEnabled && apiKey != null) {
      val exporter = OtlpGrpcSpanExporter.builder().addHeader("api-key", apiKey).build()
      val spanProcessor = BatchSpanProcessor.builder(exporter).setExporterTimeout(10, TimeUnit.SECONDS).build()
      val tracerProvider = SdkTracerProvider.builder().addSpanProcessor(spanProcessor).build()
      // Gives the batch processor up to ten seconds at JVM exit to export the spans it still
      // holds.
      Runtime.getRuntime().addShutdownHook(Thread {
        tracerProvider.shutdown().join(10, TimeUnit.SECONDS)
      })
      sdkBuilder.apply {
        setTracerProvider(tracerProvider)
        setPropagators(ContextPropagators.create(W3CTraceContextPropagator.getInstance()))
      }
    }

    if (isMetricEnabled) {
      // A log directory takes precedence over the API key.
      val metricExporter: MetricExporter = if (metricsLogDir != null) {
        FileMetricExporter(metricsLogDir)
      }
      else {
        check(apiKey != null) { "Missing metrics log and api key" }
        OtlpGrpcMetricExporter.builder().addHeader("api-key", apiKey).build()
      }
      // Value recorders whose names contain "histogram" get delta histograms with bounds from 1 to
      // 100; for example, a recording of 7.0 lands in the bucket between 5.0 and 10.0.
      val pubsubHistogramViewSelector = InstrumentSelector.builder()
        .setInstrumentNameRegex(".*histogram.*")
        .setInstrumentType(InstrumentType.VALUE_RECORDER)
        .build()
      val pubsubHistogramView = View.builder()
        .setAggregatorFactory(AggregatorFactory.histogram(listOf(1.0, 2.5, 5.0, 10.0, 25.0, 50.0, 100.0), AggregationTemporality.DELTA))
        .build()
      // When matched against the whole name, the negative lookahead accepts only names with no
      // "histogram" in them, so these recorders get the 0th, 50th, 95th and 100th percentiles.
      val pubsubPercentileViewSelector = InstrumentSelector.builder()
        .setInstrumentNameRegex("((?!histogram).)*")
        .setInstrumentType(InstrumentType.VALUE_RECORDER)
        .build()
      val pubsubPercentileView = View.builder()
        .setAggregatorFactory(PercentilesAggregatorFactory(listOf(0.0, 50.0, 95.0, 100.0)))
        .build()
      val meterProvider = SdkMeterProvider.builder()
        .registerView(pubsubHistogramViewSelector, pubsubHistogramView)
        .registerView(pubsubPercentileViewSelector, pubsubPercentileView)
        .buildAndRegisterGlobal()
      intervalMetricReader = MyIntervalMetricReader.builder()
        .setExportIntervalMillis(10000)
        .setMetricExporter(metricExporter)
        .setMetricProducers(setOf(meterProvider))
        .buildAndStart()
      // The shutdown hook holds this local copy, so it shuts down this particular reader.
      val reader = intervalMetricReader
      Runtime.getRuntime().addShutdownHook(Thread {
        reader.shutdown().join(10, TimeUnit.SECONDS)
      })
    }

    openTelemetry = sdkBuilder.buildAndRegisterGlobal()
  }
  finally {
    // Set in finally so waiters resume even when building the SDK throws.
    isTelemetrySet.value = 2
  }
}
