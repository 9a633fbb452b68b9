/*
 * Values that tie editors and edits to a document through its UID: an editor names its document in
 * documentId, and a transaction names the document whose text it changes.
 */
package fleet.api.workspace

import fleet.api.FileAddress
import fleet.util.UID
import kotlinx.serialization.Serializable

@Serializable
data class CodeInsightDocument(val id: UID, val file: FileAddress, val text: String)

@Serializable
data class CodeInsightEditor(val id: UID, val documentId: UID)

/** Replaces the text between offsets [start] and [end] of a document. */
@Serializable
data class CodeInsightTransaction(val documentId: UID, val start: Int, val end: Int, val text: String)
