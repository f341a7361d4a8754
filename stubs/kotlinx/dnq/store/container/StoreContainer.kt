// Stand-in for the YouTrack host: DNQ store container marker (all containers share the one in-memory store).
package kotlinx.dnq.store.container

interface StoreContainer
