package fleet.api.codeinsight

import kotlinx.serialization.Serializable

/**
 * Declares no members of its own beyond nesting DaemonSettings under CodeInsightApi.
 */
interface DaemonApi : CodeInsightApi {

    // Settings for the daemon; every flag is on by default.
    @Serializable
    data class DaemonSettings(
        val enableUsages: Boolean = true,
        val enableSub: Boolean = true,
        val enableSuper: Boolean = true,
    )
}
