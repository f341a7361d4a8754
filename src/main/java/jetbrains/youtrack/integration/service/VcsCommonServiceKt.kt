@file:JvmName("VcsCommonServiceKt")

package jetbrains.youtrack.integration.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

val vcsCommonService: VcsCommonService = ServiceLocator.getBean<VcsCommonService>("vcsCommonService")
