@file:JvmName("VcsUserResolutionServiceKt")

package jetbrains.youtrack.integration.service

import jetbrains.youtrack.spring.runtime.ServiceLocator

val vcsUserResolutionService: VcsUserResolutionService =
        ServiceLocator.getBean("vcsUserResolutionService") as VcsUserResolutionService
