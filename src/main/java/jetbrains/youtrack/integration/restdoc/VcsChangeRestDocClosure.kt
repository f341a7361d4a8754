package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.gaprest.doc.model.GapResourceDocRef
import jetbrains.youtrack.integration.gap.VcsUnresolvedUser
import jetbrains.youtrack.integration.gap.vcs.VcsChange

internal object VcsChangeRestDocClosure : (GapDocContainer) -> Unit {
  override fun invoke(doc: GapDocContainer) {
    val changeIdDescription = "The database ID of the VCS change."
    doc.entities += GapEntityDocRef(VcsChange::class).also { vcschange ->
      vcschange.doc(VcsChangeRestDocClosure1x1x1)
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x2).also { it.doc(VcsChangeRestDocClosure1x1x3x1); it.readOnly(VcsChangeRestDocClosure1x1x3x2) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChange::date).also { it.doc(VcsChangeRestDocClosure1x1x5x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChange::fetched).also { it.doc(VcsChangeRestDocClosure1x1x7x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChange::files).also { it.doc(VcsChangeRestDocClosure1x1x9x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x10).also { it.doc(VcsChangeRestDocClosure1x1x11x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x12).also { it.doc(VcsChangeRestDocClosure1x1x13x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x14).also { it.doc(VcsChangeRestDocClosure1x1x15x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x16).also { it.doc(VcsChangeRestDocClosure1x1x17x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x18).also { it.doc(VcsChangeRestDocClosure1x1x19x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x20).also { it.doc(VcsChangeRestDocClosure1x1x21x1) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocClosure1x1x22).also { it.doc(VcsChangeRestDocClosure1x1x23x1) }
    }
    doc.entities += GapEntityDocRef(VcsUnresolvedUser::class).also { user ->
      user.doc(VcsChangeRestDocClosure1x2x1)
      user.properties += GapPropertyDocRef(user.type, VcsUnresolvedUser::id).also { it.doc(VcsChangeRestDocClosure1x2x3x1); it.readOnly(VcsChangeRestDocClosure1x2x3x2) }
      user.properties += GapPropertyDocRef(user.type, VcsUnresolvedUser::name).also { it.doc(VcsChangeRestDocClosure1x2x5x1) }
    }
    doc.resources += GapResourceDocRef("api/issues/{issueID}/vcsChanges").also { resource ->
      resource.title(VcsChangeRestDocClosure1x3x1)
      resource.doc(VcsChangeRestDocClosure1x3x2)
      resource.get("{id}", VcsChangeRestDocClosure1x3x3(changeIdDescription, doc))
      resource.get("", VcsChangeRestDocClosure1x3x4(doc))
      resource.post("", VcsChangeRestDocClosure1x3x5(doc))
      resource.post("{id}", VcsChangeRestDocClosure1x3x6(changeIdDescription, doc))
      resource.delete("{id}", VcsChangeRestDocClosure1x3x7(changeIdDescription))
    }
  }
}
