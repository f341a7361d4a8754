/*
 * Parses a multi-line branch spec of "+:" include and "-:" exclude rules and maps a branch name to
 * a logical name through it. check only reports, line by line, whether each line parses. match
 * rejects a spec with any bad line, runs every rule against the trimmed, lowercased branch, and
 * keeps the best hit through replace. Spaces are stripped and text is lowercased before positions
 * are taken, so every index refers to the compacted line.
 */
package jetbrains.youtrack.integration.service.vcs

import java.util.Locale

object BranchSpec {

    /**
     * Positions of "(", ")" and "*" within the text after the two-character prefix, each -1 when
     * absent.
     */
    data class BranchSpecLine(val include: Boolean, val open: Int, val close: Int, val asterisk: Int)
    /**
     * Sentinel for blank and "#" lines: check counts them as valid, and match tells them apart by
     * identity and ignores them.
     */
    private val SKIP = BranchSpecLine(false, -2, -2, -2)
    const val LINE_SEP = "\n"

    fun check(spec: String?): Iterable<Boolean> {
        // A null or blank spec counts as one valid line.
        if (spec.isNullOrBlank()) return listOf(true)
        val s = spec?.toLowerCase(Locale.ROOT)
        val lines = s?.split(LINE_SEP)
        return lines!!.map { parseLine(it) != null }

    }

    data class BranchMatch(val include: Boolean, val logicalNameLength: Int, val match: String)

    private fun parseLine(line: String): BranchSpecLine? {
        val line = line.replace(" ", "")

        if (line.isEmpty()) return SKIP

        if (line.startsWith("#")) {
            return SKIP
        }

        val include = line.startsWith("+:")
        val exclude = line.startsWith("-:")

        if (!include && !exclude) {
            return null
        }

        // positions are counted in the part after the "+:" / "-:" prefix
        val namePart = line.substring(2)

        val o = namePart.indexOf("(")
        val c = namePart.indexOf(")")

        /**
         * Rejects a second brace of either kind, an unmatched brace, or ")" before "(".
         */
        if (namePart.indexOf("(", o + 1) > -1 || namePart.indexOf(")", c + 1) > -1 ||
                o > -1 && c == -1 || o == -1 && c > -1 || o > c) {
            return null
        }
        /**
         * Rejects an empty "()". With no braces the difference is 0, so the line passes.
         */
        if (c - o == 1) {
            return null
        }

        val ast = namePart.indexOf("*")

        /**
         * With braces present, the asterisk must sit between them.
         */
        if (ast != -1 && o != -1 && !(o + 1 <= ast && (ast < c))) {
            return null
        }

        return BranchSpecLine(include, o, c, ast)
    }


    fun match(spec: String, orig: String): String? {
        val branch = orig.trim().toLowerCase(Locale.ROOT)
        val allTrue = check(spec.toLowerCase(Locale.ROOT)).all { it }
        if (!allTrue) return null
        var existingMatch: BranchMatch? = null

        val linesStatus =
                spec.toLowerCase(Locale.ROOT).split(LINE_SEP).filter {
                    !it.isBlank()
                }.map {

                    val line = it.replace(" ", "")

                    val branchSpecLine = parseLine(line)

                    if (branchSpecLine == null || branchSpecLine === SKIP) {
                        return@map false
                    }

                    val hasBraces = branchSpecLine.open != -1
                    val pureNameInLine = line.substring(2).replace("[(*)]".toRegex(), "")

                    if (branchSpecLine.asterisk == -1) {
                        if (branch == pureNameInLine) {
                            // The index is close - 1 because the pure name lost its "(". For
                            // "+:refs/heads/(main)", open is 11 and close is 16, so
                            // "refs/heads/main" gives substring(11, 15) = "main".
                            val match = if (hasBraces) branch.substring(branchSpecLine.open, branchSpecLine.close - 1) else branch
                            existingMatch = replace(existingMatch, BranchMatch(include = branchSpecLine.include, logicalNameLength = 0, match = match))
                        }
                    } else {
                        val offset = if (hasBraces) 1 else 0

                        val namePrefix = pureNameInLine.substring(0, branchSpecLine.asterisk - offset)
                        // The length check keeps the prefix and the suffix from overlapping within
                        // the branch.
                        val haveCommonStart = branch.startsWith(namePrefix) && branch.length >= pureNameInLine.length
                        // nothing after the asterisk means any ending matches
                        val haveCommonEnd = (branchSpecLine.asterisk - offset).takeIf { it < pureNameInLine.length }
                                ?.let { branch.endsWith(pureNameInLine.substring(it)) } ?: true
                        if (haveCommonStart && haveCommonEnd) {
                            // For "+:refs/heads/(*)", open is 11, close is 13, the pure name
                            // length is 11 and offset is 1. Branch "refs/heads/feature" (length
                            // 18) gives substring(11, 18 - 0) = "feature".
                            val match = if (hasBraces) branch.substring(branchSpecLine.open, branch.length - (pureNameInLine.length - branchSpecLine.close + offset + 1))
                            else branch.substring(branchSpecLine.asterisk, branch.length - (pureNameInLine.length - branchSpecLine.asterisk))
                            existingMatch = replace(existingMatch, BranchMatch(include = branchSpecLine.include,
                                    logicalNameLength = branch.length - pureNameInLine.length,
                                    match = match))
                        }
                    }

                    true
                }

        // With at least one real rule, an excluded or unmatched branch gives null. A spec of only
        // comments and blanks returns the branch unchanged.
        if (linesStatus.any { it }) {
            return existingMatch?.run { if (include) match else null }
        } else {
            return branch
        }
    }

    /**
     * Keeps the match whose wildcard covered fewer characters. On a tie the later line wins, and
     * exact matches count as 0.
     */
    private fun replace(existingMatch: BranchMatch?, newMatch: BranchMatch): BranchMatch? =
            if (existingMatch != null && existingMatch.logicalNameLength < newMatch.logicalNameLength) existingMatch else newMatch
}
