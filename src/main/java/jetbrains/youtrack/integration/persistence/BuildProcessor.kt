/*
 * Declares BuildProcessor, an interface with no members, so implementing it adds no methods.
 */
package jetbrains.youtrack.integration.persistence

interface BuildProcessor
