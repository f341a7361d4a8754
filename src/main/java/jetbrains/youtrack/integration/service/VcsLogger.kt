/*
 * Logger named after this package, for VCS integration code to share.
 */
package jetbrains.youtrack.integration.service

import mu.KLogger
import mu.NamedKLogging

val vcsLogger: KLogger = object : NamedKLogging("jetbrains.youtrack.integration.service") {}.logger
