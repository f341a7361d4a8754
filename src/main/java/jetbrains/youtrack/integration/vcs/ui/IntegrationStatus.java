/*
 * Three integration states: enabled for project, known, and unknown.
 */
package jetbrains.youtrack.integration.vcs.ui;

public enum IntegrationStatus {
  ENABLED_FOR_PROJECT,
  KNOWN,
  UNKNOWN
}
