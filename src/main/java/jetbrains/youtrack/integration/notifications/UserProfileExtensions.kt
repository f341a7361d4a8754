/*
 * Adds two boolean settings to the user profile, each stored as a persistent property under its
 * own name.
 */
package jetbrains.youtrack.integration.notifications

import jetbrains.youtrack.persistent.XdUserProfile
import kotlinx.dnq.xdBooleanProp

/**
 * The quoted string is the stored property name, so changing it reads a different property and
 * leaves existing values behind.
 */
var XdUserProfile.fixInBuildNotificationsEnabled: Boolean by xdBooleanProp("tcFixInBuildNotificationsEnabled")
var XdUserProfile.isCCCNotificationsEnabled: Boolean by xdBooleanProp("tcCCCNotificationsEnabled")
