// Stand-in for the YouTrack host: Xodus entity metadata (only the lookup the project calls).
package jetbrains.exodus.query.metadata

interface AssociationEndMetaData {
    val name: String
}

interface EntityMetaData {
    val type: String
    fun getAssociationEndMetaData(name: String): AssociationEndMetaData?
}
