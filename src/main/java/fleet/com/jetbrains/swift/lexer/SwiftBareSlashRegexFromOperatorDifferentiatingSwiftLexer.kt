package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.lexer._SwiftLexer.TokenBufferItem
import kotlin.ranges.IntRange

/**
 * Looks back at the previous tokens to determine if '/' should be treated as
 * the start of a bare-slash regex or as an operator.
 */
abstract class SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer(
  private val snippetParser: SnippetParser
) : _SwiftLexer() {
  interface SnippetParser {
    fun snippetEndsWithTypeReference(snippetLexerThatEndsWithQuestionMarkOrClosingAngleBracket: Lexer): Boolean
  }
  class DefaultSnippetParser : SnippetParser {
    override fun snippetEndsWithTypeReference(snippetLexerThatEndsWithQuestionMarkOrClosingAngleBracket: Lexer): Boolean = false
  }

  /**
   * Every token emitted since the last reset, with its length, so earlier tokens can be walked
   * backwards.
   */
  private val previousTokens = mutableListOf<TokenBufferItem>()

  override fun advance(): IElementType? {
    val newToken = super.advance()
    if (newToken != null) {
      previousTokens.add(TokenBufferItem(newToken, yylength()))
    }
    return newToken
  }

  override fun atThisPointARegexWouldBeAnOperator(isFollowedByWhiteSpace: Boolean, prefixOperatorRange: IntRange): Boolean {
    var tokenIterator: BackwardsTokenIterator = ListBasedBackwardsTokenIterator()
    // The prefix operator text is lexed on its own and added as the newest tokens, so the walk
    // sees it first.
    if (prefixOperatorRange.isEmpty().not()) {
      tokenIterator = tokenIterator.withTokensFrom(lexerLexing(buffer.substring(prefixOperatorRange)))
    }
    return precedingTokensIndicateAnOperator(
      tokenIterator, isFollowedByWhiteSpace, snippetParser
    )
  }


  /**
   * Starts at the last emitted token; tokenStart is used as its end offset.
   */
  private fun ListBasedBackwardsTokenIterator() = ListBasedBackwardsTokenIterator(
    previousTokens,
    buffer,
    previousTokens.lastIndex,
    tokenStart
  )

  override fun onReset() {
    // The token history must be cleared on reset, or offsets from an earlier buffer would carry
    // over.
    previousTokens.clear()
    super.onReset()
  }
}
