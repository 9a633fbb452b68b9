package fleet.api.codeinsight

import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {
    @Serializable
    sealed class Highlight {
        abstract val id: Long
        abstract val startOffset: Int
        abstract val endOffset: Int

        @Serializable
        data class Markup(
            override val id: Long,
            override val startOffset: Int,
            override val endOffset: Int,
            val severity: Severity,
            val textAttributeKey: String,
            val tooltip: String? = null,
            val description: String? = null,
            val quickFixes: List<QuickFix>? = null,
        ) : Highlight() {

            /**
             * Produces text like "ERROR[3, 7] desc key " with a trailing space.
             */
            override fun toString(): String {
                val sb = StringBuilder()
                sb.append(severity)
                sb.append('[')
                sb.append(startOffset)
                sb.append(", ")
                sb.append(endOffset)
                sb.append("] ")
                // A null description leaves two adjacent spaces.
                sb.append(description ?: "")
                sb.append(' ')
                sb.append(textAttributeKey)
                sb.append(' ')
                return sb.toString()
            }
        }
    }

    @Serializable
    data class Line(val startOffset: Int, val endOffset: Int, val highlights: List<Highlight?>)

    @Serializable
    data class Lines(
        val id: Long,
        val visible: IntRange,
        val lines: List<Line>,
        val totalErrors: Int = 0,
        val totalWarnings: Int = 0,
    ) {
        /**
         * Ends one past the last line's endOffset, or at 0 when there are no lines. For example,
         * visible 10..50 with a last line ending at 80 gives 10..81.
         */
        val range: IntRange get() = visible.first..(lines.lastOrNull()?.endOffset?.plus(1) ?: 0)

        companion object {
            // Builds a Lines with no lines, so its range ends at 0.
            fun Lines(id: Long, visible: IntRange) = Lines(id, visible, listOf())
        }
    }

    @Serializable
    class QuickFix(val tooltip: String?)

    @Serializable
    enum class Severity {
        ERROR, WARNING, WEAK_WARNING, GENERIC_SERVER_ERROR_OR_WARNING;
    }
}
