/*
 * Caches one client object per VCS server entity, created lazily by a factory the caller supplies.
 * All map access is synchronized on the map. After construction, entity listeners evict a server's
 * entry when its SSL key changes or shouldResetClient returns true on the old state, and clear
 * every entry when the trust storage's entries change.
 */
package jetbrains.youtrack.integration.service.misc

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.ssl.XdTrustStorage
import jetbrains.youtrack.integration.persistence.XdVcsServer
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.listener.addListener
import kotlinx.dnq.query.exclude
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.size
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service
import java.util.WeakHashMap
import javax.annotation.PostConstruct

@LocalScoped
@Service("restClientCache")
open class RestClientCache {

    @Autowired
    lateinit var transientChangesMultiplexer: TransientChangesMultiplexer

    /**
     * Weak keys let an entry go once its entity is no longer referenced elsewhere; subclasses may
     * override the map.
     */
    protected open val cache: MutableMap<Entity, Any> = WeakHashMap<Entity, Any>()

    /**
     * The factory runs inside the lock, so concurrent calls create at most one client per entity.
     * The cast is unchecked, so callers must request the type that was stored for that server.
     */
    fun <T : Any> get(key: XdVcsServer, factory: () -> T): T {
        synchronized(cache) {
            @Suppress("UNCHECKED_CAST")
            return cache.getOrPut(key.entity, { factory() }) as T
        }
    }

    fun clear() {
        synchronized(cache) {
            cache.clear()
        }
    }

    @PostConstruct
    fun initListener() {
        transientChangesMultiplexer.addListener(XdVcsServer, object : XdEntityListener<XdVcsServer> {
            override fun updatedSync(old: XdVcsServer, current: XdVcsServer) {
                if (old.sslKey != current.sslKey || old.shouldResetClient()) {
                    synchronized(cache) {
                        cache.remove(current.entity)
                    }
                }
            }
        })
        transientChangesMultiplexer.addListener(XdTrustStorage, object : XdEntityListener<XdTrustStorage> {
            override fun updatedSync(old: XdTrustStorage, current: XdTrustStorage) {
                // Compares sizes first, then checks for old entries missing from the current set;
                // either difference invalidates every cached client.
                if (old.entries.size() != current.entries.size() || old.entries.exclude(current.entries).isNotEmpty) {
                    synchronized(cache) {
                        cache.clear()
                    }
                }
            }
        })
    }
}
