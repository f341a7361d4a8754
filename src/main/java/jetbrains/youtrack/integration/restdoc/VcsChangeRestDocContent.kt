/*
 * Builds the REST documentation for VCS changes into a `GapDocContainer`. It registers the
 * `VcsChange` entity with eleven documented properties and the `VcsUnresolvedUser` entity with its
 * `id` and `name`. It also registers the `api/issues/{issueID}/vcsChanges` resource with five
 * methods. Each entity, property or resource reference is created, configured inside `also`, and
 * then appended to the container's lists. The method descriptions for the single-change GET, the
 * list GET, the add and the update take the container so that they can read sample files from it.
 */
package jetbrains.youtrack.integration.restdoc

import jetbrains.youtrack.gaprest.doc.model.GapDocContainer
import jetbrains.youtrack.gaprest.doc.model.GapEntityDocRef
import jetbrains.youtrack.gaprest.doc.model.GapPropertyDocRef
import jetbrains.youtrack.gaprest.doc.model.GapResourceDocRef
import jetbrains.youtrack.integration.gap.VcsUnresolvedUser
import jetbrains.youtrack.integration.gap.vcs.VcsChange

internal object VcsChangeRestDocContent : (GapDocContainer) -> Unit {
  override fun invoke(doc: GapDocContainer) {
    // This text is passed to the single-change GET, the update and the delete for their `{id}`
    // path segment, so all three describe the id the same way; it equals the text
    // `VcsChangeRestDocIdDoc` returns.
    val changeIdDescription = "The database ID of the VCS change."
    doc.entities += GapEntityDocRef(VcsChange::class).also { vcschange ->
      vcschange.doc(VcsChangeRestDocEntityDoc)
      // Only `id` among the change properties is marked read-only. It and most others use
      // `VcsChangeRestDoc…Property` objects, while `date`, `fetched` and `files` use plain Kotlin
      // property references.
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocIdProperty).also { it.doc(VcsChangeRestDocIdDoc); it.readOnly(VcsChangeRestDocIdReadOnly) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChange::date).also { it.doc(VcsChangeRestDocDateDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChange::fetched).also { it.doc(VcsChangeRestDocFetchedDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChange::files).also { it.doc(VcsChangeRestDocFilesDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocAuthorProperty).also { it.doc(VcsChangeRestDocAuthorDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocProcessorsProperty).also { it.doc(VcsChangeRestDocProcessorsDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocTextProperty).also { it.doc(VcsChangeRestDocTextDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocUrlsProperty).also { it.doc(VcsChangeRestDocUrlsDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocVersionProperty).also { it.doc(VcsChangeRestDocVersionDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocIssueProperty).also { it.doc(VcsChangeRestDocIssueDoc) }
      vcschange.properties += GapPropertyDocRef(vcschange.type, VcsChangeRestDocStateProperty).also { it.doc(VcsChangeRestDocStateDoc) }
    }
    doc.entities += GapEntityDocRef(VcsUnresolvedUser::class).also { user ->
      user.doc(VcsChangeRestDocUnresolvedUserDoc)
      user.properties += GapPropertyDocRef(user.type, VcsUnresolvedUser::id).also { it.doc(VcsChangeRestDocAuthorIdDoc); it.readOnly(VcsChangeRestDocAuthorIdReadOnly) }
      user.properties += GapPropertyDocRef(user.type, VcsUnresolvedUser::name).also { it.doc(VcsChangeRestDocAuthorNameDoc) }
    }
    doc.resources += GapResourceDocRef("api/issues/{issueID}/vcsChanges").also { resource ->
      resource.title(VcsChangeRestDocResourceTitle)
      resource.doc(VcsChangeRestDocResourceDoc)
      // The resource has two GET routes: `{id}` for one change and the empty path for the list.
      // POST works the same way, adding on the empty path and updating on `{id}`.
      resource.get("{id}", VcsChangeRestDocGetMethod(changeIdDescription, doc))
      resource.get("", VcsChangeRestDocGetAllMethod(doc))
      resource.post("", VcsChangeRestDocAddMethod(doc))
      resource.post("{id}", VcsChangeRestDocUpdateMethod(changeIdDescription, doc))
      // Delete takes only the id text and no container, unlike the other four methods.
      resource.delete("{id}", VcsChangeRestDocDeleteMethod(changeIdDescription))
    }
  }
}
