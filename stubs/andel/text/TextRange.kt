// Stand-in for the editor's text range: the offsets where a range starts and ends.
package andel.text

data class TextRange(val start: Int, val end: Int)
