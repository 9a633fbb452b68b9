/*
 * With metrics enabled but neither a log dir nor an api key, setupTelemetry prints a two-line
 * warning and leaves tracer uninitialized. The warning is caught by swapping System.out and
 * restoring it in finally. separateMetrics still runs its block.
 */
package fleet.util.tracing

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class TelemetryWarningTest {
  @Test
  fun `enabled with neither a log dir nor an api key, telemetry only warns`() {
    System.setProperty("fleet.metric.enabled", "true")
    val out = ByteArrayOutputStream()
    val console = System.out
    System.setOut(PrintStream(out, true))
    try {
      setupTelemetry()
    }
    finally {
      System.setOut(console)
    }
    val warning = out.toString().lines()
    assertTrue(warning[0].startsWith("WARNING: tracing = false, metrics = true") && warning[1].contains("-Dfleet.metric.log"), out.toString())
    assertFailsWith<UninitializedPropertyAccessException> { tracer }
    var ran = false
    separateMetrics("sec") { ran = true }
    assertTrue(ran)
  }
}
