/*
 * Validates and applies a line-based branch specification, turning a branch name into a logical
 * name or rejecting it. Each rule line is "+:" or "-:" followed by a pattern with at most one
 * parenthesised part and an asterisk wildcard. check reports per-line validity. match first
 * requires every line to be valid, then tests each rule against the lowercased branch. It keeps
 * the match whose wildcard covers the fewest characters and returns its captured text only if that
 * rule includes.
 */
package jetbrains.youtrack.integration.misc

object BranchSpec {
    private val SKIP: BranchSpecLine = BranchSpecLine(false, -2, -2, -2)
    const val LINE_SEP = "\n"

    /**
     * Returns one flag per line of the lowercased spec, true where the line parses; a null or
     * blank spec yields a single true.
     */
    fun check(spec: String?): Iterable<Boolean> {
        if (spec == null || spec.trim().isEmpty())
            return listOf(true)
        return spec.toLowerCase().split(LINE_SEP).map { parseLine(it) != null }
    }

    /**
     * Removes all spaces, then returns SKIP for empty or "#" lines and null for malformed ones.
     * Otherwise it returns the include flag with the positions of "(", ")" and "*" in the name
     * part, each -1 where absent.
     */
    private fun parseLine(rawLine: String): BranchSpecLine? {
        val line = rawLine.replace(" ", "")
        if (line.isEmpty())
            return SKIP

        if (line.startsWith("#"))
            return SKIP

        val include = line.startsWith("+:")
        val exclude = line.startsWith("-:")

        if (!(include || exclude))
            return null;

        // positions are taken in the name part, after the "+:" / "-:" prefix
        val namePart = line.substring(2)

        val open = namePart.indexOf("(")
        val close = namePart.indexOf(")")

        // A second "(" or ")" anywhere makes the line invalid, so at most one parenthesised part
        // exists.
        val nextOpen = namePart.indexOf("(", open + 1)
        if (nextOpen > -1)
            return null

        val nextClose = namePart.indexOf(")", close + 1)
        if (nextClose > -1)
            return null

        if (open > -1 && close == -1 || open == -1 && close > -1)
            return null

        if (open > close)
            return null

        // An empty "()" is rejected.
        if (close - open == 1)
            return null

        val asterisk = namePart.indexOf("*")

        // With both a wildcard and parentheses, the asterisk must sit inside them: "a(b*)" passes,
        // "a*(b)" fails.
        if (asterisk != -1 && open != -1 &&
                (open + 1 > asterisk || close - 1 < asterisk))
            return null;

        return BranchSpecLine(include, open, close, asterisk)
    }

    /**
     * Returns null when any spec line is invalid, when no rule matches, or when the winning rule
     * is an exclude. If the spec holds only blank or "#" lines, it returns the trimmed, lowercased
     * branch.
     */
    fun match(spec: String, orig: String): String? {
        val branch = orig.trim().toLowerCase()
        if (!check(spec.toLowerCase()).all { it }) {
            return null
        }
        var existingMatch: BranchMatch? = null
        var hasSpecLines = false
        for (l in spec.toLowerCase().split(LINE_SEP).filter { !it.isBlank() }) {
            val line = l.replace(" ", "")
            val specLine = parseLine(line)
            if (specLine == SKIP || specLine == null) continue
            hasSpecLines = true
            val hasHole = specLine.open != -1

            // The pattern with "(", "*" and ")" stripped; positions after "(" shift left by one,
            // hence the hasHole adjustments below.
            val noHolesLine = line.substring(2).replace(Regex("[\\(\\*\\)]"), "")
            if (specLine.asterisk == -1) {
                // Without a wildcard the branch must equal the stripped pattern; the parenthesised
                // text, if any, becomes the result, recorded with span 0.
                if (branch != noHolesLine) continue
                val match = branch.let {
                    if (hasHole) branch.substring(specLine.open, specLine.close - 1) else it
                }
                existingMatch = replace(existingMatch, BranchMatch(specLine.include, 0, match))
                continue
            }
            val left = noHolesLine.substring(0, specLine.asterisk - (if (hasHole) 1 else 0))
            // The length check lets the wildcard match zero characters while keeping the literal
            // prefix and suffix from overlapping.
            if (!branch.startsWith(left) || branch.length < noHolesLine.length) continue

            val rightStart = specLine.asterisk - (if (hasHole) 1 else 0)
            val right = if (rightStart < noHolesLine.length) noHolesLine.substring(rightStart) else ""
            if (!branch.endsWith(right)) continue

            if (hasHole) {
                // For "+:refs/heads/(*)" and branch "refs/heads/main", the stripped pattern
                // "refs/heads/" has length 11, open is 11 and close is 13. The offset is 11-13+2 =
                // 0, so the match is "main" with span 15-11 = 4.
                val currentRightOffset = noHolesLine.length - specLine.close + 2
                val match = branch.substring(specLine.open, branch.length - currentRightOffset)
                existingMatch = replace(existingMatch, BranchMatch(specLine.include, branch.length - noHolesLine.length, match))
            } else {
                // Without parentheses only the text under the asterisk is returned, e.g.
                // "feature-*" on "feature-x" gives "x".
                val currentRightOffset = noHolesLine.length - specLine.asterisk
                val match = branch.substring(specLine.asterisk, branch.length - currentRightOffset)
                existingMatch = replace(existingMatch, BranchMatch(specLine.include, branch.length - noHolesLine.length, match))
            }

        }
        // without any rule lines the branch is taken as is
        return if (!hasSpecLines) {
            branch
        } else existingMatch?.takeIf { it.include }?.match
    }

    /**
     * Keeps the earlier match only when its span is strictly shorter, so on a tie the later line
     * wins.
     */
    private fun replace(existingMatch: BranchMatch?, newMatch: BranchMatch): BranchMatch {
        return if (existingMatch != null && existingMatch.logicalNameLength < newMatch.logicalNameLength)
            existingMatch
        else
            newMatch
    }

    data class BranchSpecLine(val include: Boolean, val open: Int, val close: Int, val asterisk: Int)

    data class BranchMatch(val include: Boolean, val logicalNameLength: Int, val match: String)
}
