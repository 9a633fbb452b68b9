/*
 * Holds the serializable values that code-insight messages carry: daemon status, whole-file
 * replacement texts, snippets placed at an offset, completion items, and chunks of usage
 * locations. Usages point into files through Location, which is a file address plus a character
 * offset.
 */
package fleet.api.codeinsight

import fleet.api.Location
import kotlinx.serialization.Serializable

/** The code-insight services of a workspace; [DaemonApi] is one of them. */
interface CodeInsightApi

enum class DaemonStatus { RUNNING, FINISHED }

/** The new text of each changed file, by its path. */
@Serializable
data class GlobalDiff(val newTexts: Map<String, String>)

@Serializable
data class PlacementSnippet(val text: String, val offset: Int)

@Serializable
data class CompletionItem(val text: String)

@Serializable
data class UsagesTargetPresentation(val text: String)

@Serializable
data class UsageChunk(val usages: List<Location>)
