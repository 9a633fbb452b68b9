/*
 * Checks that setupTelemetry with a metric log dir writes records as text lines to metrics.log.
 * Values recorded inside separateMetrics go instead to metrics.log in a subdirectory named after
 * the section, and sections may not be nested.
 */
package fleet.util.tracing

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse

class TelemetryFileTest {
  @Test
  fun `metrics go to files, a section's to its subdirectory`() {
    val dir = createTempDirectory().toFile()
    System.setProperty("fleet.metric.enabled", "true")
    System.setProperty("fleet.metric.log", dir.path)
    setupTelemetry()
    val histogram = meter.doubleValueRecorderBuilder("pubsub.histogram").build()
    val latency = meter.doubleValueRecorderBuilder("pubsub.latency").build()
    listOf(2.0, 3.0, 30.0).forEach { histogram.record(it) }
    (1..20).forEach { latency.record(it.toDouble()) }
    separateMetrics("sec") { latency.record(100.0) }
    latency.record(7.0)
    separateMetrics("flush") {
      assertFailsWith<IllegalArgumentException> { separateMetrics("nested") {} }
    }

    val main = File(dir, "metrics.log").readText()
    assertEquals(3, main.lines().count { it.isNotEmpty() }, main)
    // Bucket counts for 2, 3 and 30: 2 lies between 1 and 2.5, 3 between 2.5 and 5, and 30 between
    // 25 and 50, giving indexes 1, 2 and 5 of eight buckets.
    assert("pubsub.histogram {} count=3 sum=35.0 boundaries=[1.0, 2.5, 5.0, 10.0, 25.0, 50.0, 100.0] counts=[0, 1, 1, 0, 0, 1, 0, 0]" in main) { main }
    assert("pubsub.latency {} count=20 sum=210.0 p0.0=1.0 p50.0=10.0 p95.0=19.0 p100.0=20.0" in main) { main }
    // The 7.0 recorded after the section gets a record of its own, apart from the first twenty
    // values.
    assert("pubsub.latency {} count=1 sum=7.0 " in main) { main }
    assertFalse("100.0 " in main)
    assertEquals("pubsub.latency {} count=1 sum=100.0 p0.0=100.0 p50.0=100.0 p95.0=100.0 p100.0=100.0\n", File(dir, "sec/metrics.log").readText())
  }
}
