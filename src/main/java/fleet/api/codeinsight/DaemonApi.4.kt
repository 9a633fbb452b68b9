package fleet.api.codeinsight

import kotlinx.serialization.Serializable

interface DaemonApi : CodeInsightApi {
  @Serializable
  sealed class DialogSetting {

    /**
     * Subclasses narrow this type: String for TextField, Int for SideChoice.
     */
    abstract val value: Any
    abstract val name: String?

    abstract fun withName(name: String): DialogSetting

    @Serializable
    data class TextField(override val name: String?, override val value: String) : DialogSetting() {
      companion object

      override fun withName(name: String) = copy(name = name)
    }

    @Serializable
    data class SideChoice(override val name: String?, override val value: Int, val choiceNames: List<String>) : DialogSetting() {
      companion object

      override fun withName(name: String) = copy(name = name)
    }

  }
}
