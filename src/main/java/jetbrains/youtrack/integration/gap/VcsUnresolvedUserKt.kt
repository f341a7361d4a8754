@file:JvmName("VcsUnresolvedUserKt")

package jetbrains.youtrack.integration.gap

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.persistent.XdUndefinedUser

internal fun String?.wrapAsVcsUnresolvedUser() : User = XodusDatabase.wrap(VcsUnresolvedUser::class, XdUndefinedUser.get().entity, this) as User
