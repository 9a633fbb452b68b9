/*
 * Provides a logger named after the JVM class name of T.
 */
package fleet.util.logging

import io.github.oshai.kotlinlogging.KotlinLogging

typealias KLogger = io.github.oshai.kotlinlogging.KLogger

inline fun <reified T> logger(): KLogger = KotlinLogging.logger(T::class.java.name)
