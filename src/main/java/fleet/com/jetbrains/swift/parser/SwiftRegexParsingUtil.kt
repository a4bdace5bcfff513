/*
 * Recovers from a regex literal with no closing delimiter. It consumes the opening token and every
 * following content token, then reports an error.
 */
package fleet.com.jetbrains.swift.parser

import fleet.com.intellij.lang.PsiBuilder
import fleet.com.intellij.lang.parser.GeneratedParserUtilBase
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.SwiftLanguageBundle
import fleet.com.jetbrains.swift.SwiftParserTypes

fun parseUnclosedRegex(builder: PsiBuilder): Boolean {
    if (builder.tokenType != SwiftParserTypes.REGEX_BEGIN) return false

    // Measured before advancing, because the current offset moves past the opener afterwards.
    val beginTextSize = builder.rawTokenTypeStart(1) - builder.currentOffset
    builder.advanceLexer()

    // Skip all the regex content up to the missing closing delimiter
    while (consume(builder, SwiftParserTypes.REGEX_CONTENT)) {
    }

    // Repeats '#' once per opener character beyond the first, so a three-character opener gives
    // two.
    builder.error(SwiftLanguageBundle.message("unterminated.regex", "#".repeat(beginTextSize - 1)))
    return true
}

private fun consume(builder: PsiBuilder, token:IElementType) = GeneratedParserUtilBase.consumeToken(builder, token)
