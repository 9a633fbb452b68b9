/*
 * Extension helpers that derive names, parents, children and ancestors of a FileAddress through
 * its ProtocolPath, keeping the same fsdId, and match an address against root addresses.
 */
package fleet.api

val FileAddress.name: String
    get() = path.name

/**
 * Takes the text after the last dot, so "a.tar.gz" gives "gz"; a name with no dot comes back
 * whole.
 */
val FileAddress.extension: String
    get() = name.substringAfterLast('.')

fun FileAddress.parent(): FileAddress? = when (val parent = path.parent()) {
    null -> null
    else -> FileAddress(fsdId, parent)
}

fun FileAddress.child(vararg names: String): FileAddress {
    return copy(path = path.child(*names))
}

fun FileAddress.resolveChild(relativePath: String): FileAddress {
    return copy(path = path.resolveChild(relativePath))
}

val FileAddress.parents: Sequence<FileAddress>
    get() = sequence {
        var directory = parent()
        while (directory != null) {
            yield(directory)
            directory = directory.parent()
        }
    }

/**
 * Only roots on the same fsdId are considered, shortest first, and the first one with non-empty
 * relative segments wins; if none qualifies, the result is null.
 */
fun FileAddress.relativePathComponents(roots: List<FileAddress>): Pair<ProtocolPath, List<String>>? {
    return roots.asSequence().filter {
        it.fsdId == this.fsdId
    }.map {
        it.path
    }.sortedBy {
        it.components.size
    }.map {
        it to path.relativeSegmentsTo(it)
    }.firstOrNull {
        it.second.isNotEmpty()
    }
}

fun FileAddress.startsWith(another: FileAddress): Boolean = fsdId == another.fsdId && path.startsWith(another.path)
