package fleet.api.codeinsight

import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {
    @Serializable
    sealed class DialogSetting {
        abstract val value: Any
        abstract val name: String?
        abstract fun withName(name: String): DialogSetting

        @Serializable
        data class MainChoice(
            override val name: String?,
            override val value: Set<Int>,
            val choiceNames: List<String>,
            val allowsMultiple: Boolean,
        ) : DialogSetting() {
            /**
             * Single-choice form: wraps the one selected index in a set and fixes allowsMultiple
             * to false.
             */
            constructor(name: String?, value: Int, choiceNames: List<String>) : this(name, setOf(value), choiceNames, false)

            /**
             * Returns a copy; the original setting keeps its old name.
             */
            override fun withName(name: String): DialogSetting = copy(name = name)
        }


    }

    @Serializable
    data class EditorHint(val text: String, val isError: Boolean)
}
