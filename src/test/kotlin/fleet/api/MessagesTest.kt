/*
 * Round-trips protocol messages through JSON and checks the decoded copies. The first test covers
 * messages that hold channels, deferreds and flows: the decoded copy must still reach the live
 * originals, so a send or a late completion on one side shows up on the other. The second test
 * pins the daemon model: derived ranges, toString forms, the shapes of dialog settings, JSON
 * defaults and round-trips of polymorphic lists.
 */
package fleet.api

import fleet.api.codeinsight.CompletionItem
import fleet.api.codeinsight.CompletionResponse
import fleet.api.codeinsight.DaemonApi.DaemonSettings
import fleet.api.codeinsight.DaemonApi.DialogSetting
import fleet.api.codeinsight.DaemonApi.Highlight
import fleet.api.codeinsight.DaemonApi.HighlightBatch
import fleet.api.codeinsight.DaemonApi.Line
import fleet.api.codeinsight.DaemonApi.Lines
import fleet.api.codeinsight.DaemonApi.MarkupNovelty
import fleet.api.codeinsight.DaemonApi.QuickFix
import fleet.api.codeinsight.DaemonApi.RemovedHighlight
import fleet.api.codeinsight.DaemonApi.Severity
import fleet.api.codeinsight.FindUsagesResult
import fleet.api.codeinsight.UsageChunk
import fleet.api.codeinsight.UsagesTargetPresentation
import fleet.api.debug.FlowWrapper
import fleet.api.workspace.CodeInsightDocument
import fleet.api.workspace.CodeInsightEditor
import fleet.api.workspace.CodeInsightSubscription
import fleet.api.workspace.CodeInsightTransaction
import fleet.util.UID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.single
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MessagesTest {
  /**
   * Encodes with the reified type and decodes back to it, so sealed and generic values keep their
   * serializers.
   */
  private inline fun <reified T> roundTrip(value: T): T = Json.decodeFromString(Json.encodeToString(value))

  @Test
  fun `messages with flows, deferreds and channels decode to working objects`() = runBlocking {
    val channel = Channel<String>(1)
    // Both ends are the same channel, so the string sent by the decoded socket must come out of
    // the original.
    roundTrip(Socket(channel, channel)).sender.send("ping")
    assertEquals("ping", channel.receive())

    val exit = CompletableDeferred<ExitStatus>()
    val process = roundTrip(SpawnedProcess(42, exit))
    // The deferred is completed only after the round trip, yet the decoded copy still sees the
    // result.
    exit.complete(ExitStatus(3))
    assertEquals(42, process.pid)
    assertEquals(ExitStatus(3), process.exitCode.await())

    // The flow is collected after decoding and still yields its elements.
    assertEquals(listOf(1, 2), roundTrip(FlowWrapper(flowOf(1, 2))).flow.toList())

    val item = CompletionItem("println")
    val completion = roundTrip(CompletionResponse(UID("s"), SourcePosition(1, 2), flowOf(item)))
    assertEquals(UID("s") to item, completion.sessionId to completion.completionItems.single())

    val chunk = UsageChunk(listOf(Location(FileAddress("fs", ProtocolPath("/a.kt")), 7)))
    val usages = roundTrip(FindUsagesResult(listOf(UsagesTargetPresentation("f")), mapOf(1 to "all"), flowOf(chunk)))
    assertEquals(mapOf(1 to "all"), usages.allFilters)
    assertEquals(chunk, usages.usageChunks.single())

    val document = CodeInsightDocument(UID("d"), FileAddress("fs", ProtocolPath("/a.kt")), "text")
    val tx = CodeInsightTransaction(UID("d"), 0, 1, "T")
    // The editor and the transaction both name document d, and the vector clock maps d to 3.
    val subscription = roundTrip(CodeInsightSubscription(listOf(document), listOf(CodeInsightEditor(UID("e"), UID("d"))), mapOf(UID("d") to 3L), flowOf(tx)))
    assertEquals(mapOf(UID("d") to 3L), subscription.vectorClock)
    assertEquals(document, subscription.documents.single())
    assertEquals(tx, subscription.txs.single())

    val batch = HighlightBatch(emptyList(), listOf(RemovedHighlight(1, 2)), 9)
    // The decoded MarkupNovelty streams the same batch, removed highlight included.
    assertEquals(batch, roundTrip(MarkupNovelty(1, flowOf(batch), false, true)).markupBatches.single())
  }

  @Test
  fun `the daemon model keeps its rules`() {
    // Per these asserts, a single line ending at 80 stretches the range to 10..81.
    assertEquals(10..81, Lines(1, 10..50, listOf(Line(0, 80, emptyList()))).range)
    // Built with no lines, the range is 10..0, which is an empty IntRange.
    assertEquals(10..0, Lines.Lines(1, 10..50).range)
    val markup = Highlight.Markup(1, 3, 7, Severity.ERROR, "key", description = "desc", quickFixes = listOf(QuickFix("fix", null)))
    // toString gives the severity, then [start, end], the description, the key and a trailing
    // space; a null description leaves an empty field, hence the two spaces.
    assertEquals("ERROR[3, 7] desc key ", markup.toString())
    assertEquals("WARNING[3, 7]  key ", markup.copy(severity = Severity.WARNING, description = null).toString())

    val settings = listOf(
      DialogSetting.Checkbox("a", true),
      DialogSetting.TextField("a", "text"),
      DialogSetting.SideChoice("a", 1, listOf("x", "y")),
      DialogSetting.MainChoice("a", 1, listOf("x", "y")),
    )
    // A MainChoice given one Int stores it as a one-element set, with false as its last field.
    assertEquals(DialogSetting.MainChoice("a", setOf(1), listOf("x", "y"), false), settings[3])
    // withName returns renamed copies, and the next line shows that the originals keep "a".
    assertEquals(listOf("b", "b", "b", "b"), settings.map { it.withName("b").name })
    assertEquals(listOf("a", "a", "a", "a"), settings.map { it.name })

    // Missing fields take their defaults: all three settings become true, and the unspecified
    // QuickFix fields become null.
    assertEquals(DaemonSettings(true, true, true), Json.decodeFromString<DaemonSettings>("{}"))
    assertEquals(QuickFix("fix", "tip", null, null), Json.decodeFromString<QuickFix>("""{"name":"fix","tooltip":"tip"}"""))

    val highlights: List<Highlight> = listOf(markup, Highlight.SemanticHighlight(2, 0, 1, "k", listOf("m")), Highlight.CodeVisionInfo(3, 0, 1, emptyList()))
    // Lists of the sealed Highlight and DialogSetting types come back with their subtypes intact.
    assertEquals(highlights, roundTrip(highlights))
    assertEquals(settings, roundTrip(settings))
    // A negative start and a null entry among the highlights still round-trip.
    val lines = Lines(1, -5..5, listOf(Line(0, 1, listOf(markup, null))), totalErrors = 1)
    assertEquals(lines, roundTrip(lines))
    // Severity is written as its bare name string.
    assertEquals("\"DEPRECATED\"", Json.encodeToString(Severity.DEPRECATED))
  }
}
