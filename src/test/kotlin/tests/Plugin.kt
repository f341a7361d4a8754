package tests

import example.Demo
import example.DemoCommit
import example.DemoVcsService
import example.seedDemo
import example.startPlugin
import jetbrains.youtrack.core.transactional
import java.util.concurrent.atomic.AtomicInteger

/** The plugin, started once for all tests the way the example starts it, with the demo integration and a minimal CI one. */
object Plugin {
    /**
     * Lazy, so the plugin starts once on first use and every test shares it.
     */
    val context by lazy { startPlugin(TestBuildsService::class.java, TeamcityService::class.java, TeamcityBeans::class.java) }
    val demoService: DemoVcsService get() = context.getBean(DemoVcsService::class.java)

    private val projects = AtomicInteger()

    /** A new demo project (with its own server and processor), so that tests do not see each other's data. */
    fun newDemo(): Demo {
        // Touching the context starts the plugin before a transaction is opened for seeding.
        context
        // Each call gets a new project key, P1, P2 and so on.
        return transactional { seedDemo("P${projects.incrementAndGet()}") }
    }
}

fun commit(version: String, author: String, message: String, branch: String? = "main") =
    DemoCommit(version, author, author.substringBefore('@'), 1_700_000_000_000L, branch, message)

/** Pushes the commits to the demo's server and lets its processor pull them, as the integration's job does. */
fun Demo.pull(vararg commits: DemoCommit) {
    // Only the push runs in a transaction. The pull runs outside one.
    transactional { Plugin.demoService.push(server, commits.toList()) }
    Plugin.demoService.pull(processor)
}

fun <T> tx(block: () -> T): T = transactional { block() }
