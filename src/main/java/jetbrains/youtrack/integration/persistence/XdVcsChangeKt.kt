@file:JvmName("XdVcsChangeKt")

package jetbrains.youtrack.integration.persistence

import jetbrains.youtrack.persistent.XdIssue

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

val XdIssue.vcsChanges: Iterable<XdVcsChange>
    get() {
        return XdVcsChange.query(XdVcsChange::issue.eq(this)).toList()
    }
