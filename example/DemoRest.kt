/*
 * Exposes the demo integration over the host's REST layer. DemoVcsServerRest and
 * DemoChangesProcessorRest wrap the demo entities, DemoChangesProcessorAware claims
 * DemoChangesProcessor entities and wraps them as the REST processor, and the resource serves demo
 * processors at demoProcessors. Updating a processor can start a pull through DemoVcsService.
 */
package example

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.integration.gap.ChangesProcessor
import jetbrains.youtrack.integration.gap.ChangesProcessorAware
import jetbrains.youtrack.integration.gap.ProjectChangesProcessorsResource
import jetbrains.youtrack.integration.gap.VcsServer
import jetbrains.youtrack.integration.persistence.XdVcsChangeProcessor
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.XdQuery
import org.springframework.stereotype.Component

/** The demo integration's REST entities: its server and processor, as the host serves them. */
open class DemoVcsServerRest : VcsServer<DemoChangesProcessorRest>() {
    override val xdEntity: DemoVcsServer by entityDelegate()

    override fun changesProcessorClass() = DemoChangesProcessorRest::class.java
    override fun changesProcessorType() = DemoChangesProcessor
}

open class DemoChangesProcessorRest : ChangesProcessor() {
    override val xdEntity: DemoChangesProcessor by entityDelegate()

    override val server: DemoVcsServerRest? by directed(DemoVcsServerRest::class.java)

    /** A sent `progress.running = true` starts a run, as the integration's "synchronize now" does. */
    override fun updateFrom(that: Entity) {
        super.updateFrom(that)
        // super.updateFrom runs first, so the sent fields are stored before a pull reads the
        // processor.
        updateProgress(that) { _, processor -> demoService.pull(processor as DemoChangesProcessor) }
    }
}

@Component
class DemoChangesProcessorAware : ChangesProcessorAware {
    override fun match(processor: XdVcsChangeProcessor) = processor is DemoChangesProcessor
    override fun wrap(processor: XdVcsChangeProcessor): ChangesProcessor = XodusDatabase.wrap(DemoChangesProcessorRest::class.java, processor.entity)
}

/** A project's demo processors, served at the project's `demoProcessors`. */
@Component
class DemoProjectChangesProcessorsResource : ProjectChangesProcessorsResource() {
    override val path = "demoProcessors"
    /**
     * Returns every DemoChangesProcessor in the store; this method applies no project filter.
     */
    override fun getChangesProcessors(): XdQuery<XdVcsChangeProcessor> = DemoChangesProcessor.all()
}

/**
 * Looked up in the Spring context on each access, so it works only once the context is started, as
 * startPlugin does.
 */
private val demoService: DemoVcsService get() = ServiceLocator.context.getBean(DemoVcsService::class.java)
