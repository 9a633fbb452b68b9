package fleet.api.codeinsight

import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {
    @Serializable
    sealed class Highlight {
        abstract val id: Long
        abstract val startOffset: Int
        abstract val endOffset: Int

        @Serializable
        data class SemanticHighlight(
            override val id: Long,
            override val startOffset: Int,
            override val endOffset: Int,
            val textAttributeKey: String,
            val modifiers: List<String>,
        ) : Highlight()

    }

}
