/*
 * Decides whether text at a slash forms a bare-slash regex literal, and splits regex content into
 * lexer token buffer items. The range finder takes the first slash in an operator range and passes
 * it to the length scan, which returns -1 for anything that is not a regex. Tokenizing gives
 * nothing for empty content and one REGEX_CONTENT token for a single line. For several lines it
 * gives alternating WHITE_SPACE and REGEX_CONTENT tokens, where each line's indentation up to a
 * shared depth counts as whitespace.
 */
package fleet.com.jetbrains.swift.utils

import fleet.com.intellij.psi.TokenType
import fleet.com.jetbrains.swift.SwiftParserTypes
import fleet.com.jetbrains.swift.lexer._SwiftLexer
import java.util.ArrayDeque
import java.util.Deque

/**
 * Returns null when the operatorText range isn't actually a regex, otherwise, returns the range of the regex
 * content that follows the opening slash
 */
fun findRangeOfBareSlashRegexOrNullIfItIsNotRegex(sourceText: CharSequence, operatorRange: IntRange): IntRange? {
    val potentialRegexStart = operatorRange.firstOrNull { sourceText[it] == '/' }
        ?: return null

    val regexLength = findLengthOfBareSlashRegexOrMinusOneIfItIsNotRegex(sourceText, potentialRegexStart).takeIf { it != -1 }
        ?: return null

    // Both slashes are excluded: a slash at 10 with length 3 gives 11..13, with the closing slash
    // at 14.
    return IntRange(potentialRegexStart + 1, potentialRegexStart + regexLength)
}

fun tokenizeRegexContent(regexContent: CharSequence): Deque<_SwiftLexer.TokenBufferItem> =
    when {
        regexContent.isEmpty() ->
            ArrayDeque()
        !regexContent.contains('\n') ->
            tokenizeSingleLineRegexContentOfSize(regexContent.length)
        else ->
            tokenizeMultiline(regexContent)
    }

private fun tokenizeSingleLineRegexContentOfSize(size: Int) =
    ArrayDeque(listOf(_SwiftLexer.TokenBufferItem(SwiftParserTypes.REGEX_CONTENT, size)))


/**
 * Token sizes add up to the content length, so the buffer covers the whole regex text.
 */
private fun tokenizeMultiline(regexContent: CharSequence): ArrayDeque<_SwiftLexer.TokenBufferItem> {
    val indent = determineIndentDepthOf(regexContent)
    // A shallower content line leaves the depth below the last line's length, so the last line's
    // characters past the depth come out as content. When that line is only whitespace, they
    // become whitespace instead. For "\n ab\n   " the depth is 1, the sizes are 2,2,2,2, and the
    // last token turns into WHITE_SPACE.
    val lineBeforeClosingDelimiterMustBeLexedAsWhiteSpace = when {
        indent.isFromEarlyContent ->
            lastLine(regexContent).all { it.isWhitespace() }
        else ->
            false
    }

    val tokens = tokenizeMultilineWhereTrailingWhiteSpaceMightBeContent(regexContent, indentDepth = indent.depth)

    if (lineBeforeClosingDelimiterMustBeLexedAsWhiteSpace) {
        // The very last token may be Content and may need to be converted to WhiteSpace
        changeLastTokenToWhiteSpace(tokens)
    }

    return tokens
}

/**
 * Replaces the last token by whitespace token
 */
private fun changeLastTokenToWhiteSpace(tokens: ArrayDeque<_SwiftLexer.TokenBufferItem>) {
    // The deque is non-empty here, since multiline content has at least one character. The size is
    // kept so that offsets stay aligned.
    val oldLastItem = tokens.removeLast()
    tokens.addLast(_SwiftLexer.TokenBufferItem(TokenType.WHITE_SPACE, oldLastItem.size))
}

/**
 * This function creates the matching REGEX_CONTENT and WHITE_SPACE tokens for the regex content.
 */
private fun tokenizeMultilineWhereTrailingWhiteSpaceMightBeContent(
    regexContent: CharSequence,
    indentDepth: Int
): ArrayDeque<_SwiftLexer.TokenBufferItem> =
    surroundedBy(findIndexesWhereWhiteSpaceAndContentSplit(regexContent, indentDepth), 0, regexContent.length)
        .zipWithNext { previousOffset: Int, nextOffset: Int -> nextOffset - previousOffset }
        .mapIndexedNotNullTo(ArrayDeque()) { index, sizeOfToken ->
            if (sizeOfToken > 0) {
                _SwiftLexer.TokenBufferItem(
                    when {
                        // Indexes count gaps before empty ones are dropped, so even gaps are
                        // whitespace and odd gaps are content. For "\n  ab\n  " at depth 2, the
                        // splits 0,3,5,8 give WHITE_SPACE 3, REGEX_CONTENT 2 and WHITE_SPACE 3.
                        index % 2 == 0 -> TokenType.WHITE_SPACE
                        else -> SwiftParserTypes.REGEX_CONTENT
                    },
                    sizeOfToken
                )
            } else null
        }

/**
 * Determines the indent depth of the regex: the length of the last line, lowered to the smallest indent
 * of any line that has non-whitespace content.
 */
private fun determineIndentDepthOf(regexContent: CharSequence): IndentInfo =
    regexContent.lineSequence().fold(
        IndentInfo(
            depth = lastLine(regexContent).length,
            isFromEarlyContent = false
        )
    ) { currentIndent, line ->
        val indentOfThisLineDueToContent = line.indexOfFirst { !it.isWhitespace() }

        // If there is content on this line and this line is less deep, set the indent depth to its indent
        when {
            // Lines without content never lower the depth, and equal or deeper indents keep it.
            indentOfThisLineDueToContent == -1 || currentIndent.depth <= indentOfThisLineDueToContent ->
                currentIndent
            else ->
                IndentInfo(
                    depth = indentOfThisLineDueToContent,
                    isFromEarlyContent = true
                )
        }
    }

/**
 * Returns, for every line, the offset where its content starts and the offset where the line ends
 */
private fun findIndexesWhereWhiteSpaceAndContentSplit(regexContent: CharSequence, indentDepth: Int): Sequence<Int> =
    surroundedBy(regexContent.indices.asSequence().filter { regexContent[it] == '\n' }, -1, regexContent.length)
        .zipWithNext { newLineOffset, lineEndOffset ->
            val lineStartOffset = newLineOffset + 1
            val expectedIndentIndex = lineStartOffset + indentDepth
            // Content found inside the expected indent moves the split earlier, so that content is
            // not lexed as whitespace.
            val indexOfContentBeforeIndent = (lineStartOffset until lineEndOffset.coerceAtMost(expectedIndentIndex))
                .firstOrNull { !regexContent[it].isWhitespace() }

            when {
                indexOfContentBeforeIndent != null -> listOf(indexOfContentBeforeIndent, lineEndOffset)
                // A line no longer than the depth adds no split and stays inside the surrounding
                // whitespace gap.
                lineEndOffset > expectedIndentIndex -> listOf(expectedIndentIndex, lineEndOffset)
                else -> emptyList()
            }
        }
        .flatten()

/**
 * Scans after the opening slash for the closing slash and tracks group depth outside character
 * classes. It returns the content length, or -1 on a newline, an escaped newline, an unmatched ')'
 * or the end of the text.
 */
fun findLengthOfBareSlashRegexOrMinusOneIfItIsNotRegex(sourceText: CharSequence, offset: Int): Int {
    val end = sourceText.length
    if (containsIllegalRegexStartAt(sourceText, offset)) return -1
    var parenthesesDepth = 0
    var customCharacterClassDepth = 0

    var i = offset + 1
    while (i < end) {
        when (sourceText[i]) {
            '/' ->
                return when {
                    // A closing slash that follows unescaped whitespace, or that is followed by
                    // '/' or '*', is rejected.
                    hasUnescapedWhitespaceAt(sourceText, i - 1) -> -1
                    i + 1 < end && (sourceText[i + 1] == '/' || sourceText[i + 1] == '*') ->
                        -1
                    else -> i - offset - 1
                }
            '(' ->
                if (customCharacterClassDepth == 0) parenthesesDepth++
            ')' -> {
                if (customCharacterClassDepth == 0 && --parenthesesDepth < 0) return -1
            }
            '\\' ->
                if (++i < end && sourceText[i] == '\n') return -1 // skip whatever we're escaping
            '[' ->
                customCharacterClassDepth++
            ']' ->
                if (customCharacterClassDepth != 0) customCharacterClassDepth--
            '\n' ->
                return -1
        }
        i++
    }

    return -1
}

/**
 * Sentinels at both ends make zipWithNext yield the first and last intervals too.
 */
private fun <E> surroundedBy(sequence: Sequence<E>, prefix: E, suffix: E) =
    sequenceOf(prefix).plus(sequence).plus(suffix)

private fun lastLine(text: CharSequence): CharSequence {
    for (i in text.lastIndex downTo 0) {
        // Returns the text after the last newline, or all of the text when there is none.
        if (text[i] == '\n') return text.subSequence(i + 1, text.length)
    }
    return text.subSequence(0, text.length)
}

private fun containsIllegalRegexStartAt(text: CharSequence, offset: Int): Boolean {
    // Needs an opening slash, one content character and a closing slash. The length check runs
    // first, so offset + 1 is in bounds.
    return text.length < offset + 3 || text[offset + 1].let { firstCharInContent -> firstCharInContent.isWhitespace() || firstCharInContent == '/' || firstCharInContent == '*' }
}

private fun hasUnescapedWhitespaceAt(text: CharSequence, i: Int) = text[i].isWhitespace() && !isEscapedAt(text, i - 1)

/**
 * A backslash escapes only when it is not itself escaped, and index 0 never escapes. For x, two
 * backslashes and a space, the space is not escaped.
 */
private tailrec fun isEscapedAt(text: CharSequence, i: Int): Boolean = i > 0 && text[i] == '\\' && !isEscapedAt(text, i - 1)
