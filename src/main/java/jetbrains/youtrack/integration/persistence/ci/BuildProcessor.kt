/*
 * Declares BuildProcessor as an empty interface with no members.
 */
package jetbrains.youtrack.integration.persistence.ci

interface BuildProcessor
