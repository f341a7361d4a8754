@file:JvmName("VcsWorkflowSupportKt")

package jetbrains.youtrack.integration.workflow

import jetbrains.youtrack.spring.runtime.ServiceLocator

val vcsWorkflowSupport: VcsWorkflowSupport get() = ServiceLocator.getBean("vcsWorkflowSupport") as VcsWorkflowSupport
