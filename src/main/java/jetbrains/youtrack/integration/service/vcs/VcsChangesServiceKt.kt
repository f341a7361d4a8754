@file:JvmName("VcsChangesServiceKt")

package jetbrains.youtrack.integration.service.vcs

import jetbrains.youtrack.spring.runtime.ServiceLocator

// the bean name is the class's simple name with a lower-case first letter
val vcsChangesService: VcsChangesService get() = ServiceLocator.getBean(
    VcsChangesService::class.java.simpleName.let {
        it.take(1).lowercase() + it.drop(1)
    }
) as VcsChangesService
