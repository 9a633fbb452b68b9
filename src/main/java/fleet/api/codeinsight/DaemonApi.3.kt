package fleet.api.codeinsight

import kotlinx.serialization.Serializable

public interface DaemonApi : CodeInsightApi {
  @Serializable
  public data class DialogInfo(
    public val message: String?,
    public val title: String?,
    public val settings: List<DialogSetting>,
  )

  /**
   * Sealed, so kotlinx.serialization encodes each subclass with a type discriminator.
   */
  @Serializable
  public sealed class DialogSetting {
    public abstract val name: String?

    public abstract val value: Any

    /**
     * Returns a copy carrying the given name and leaves the receiver unchanged, as Checkbox does
     * through its data-class copy.
     */
    public abstract fun withName(name: String): DialogSetting

    @Serializable
    public data class Checkbox(override val name: String?, override val value: Boolean) : DialogSetting() {
      override fun withName(name: String): DialogSetting = copy(name = name)
    }

  }

}
