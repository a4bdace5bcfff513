/*
 * Wraps a Swift lexer so that each one-character indent token inside a multiline string literal is
 * reported as whitespace when it sits left of the literal's indent column or on the closing
 * delimiter's line, and as string content otherwise. When a literal begins, its indent column is
 * found by scanning ahead through the look-ahead delegate and pushed on a stack. The matching end
 * pops it, so nested literals keep their own columns. The computed type is cached per token, so
 * repeated calls for one token never push or pop twice.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.DelegateLexer
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.util.containers.Stack
import fleet.com.intellij.util.text.CharArrayUtil
import fleet.com.jetbrains.swift.SwiftParserTypes

internal class SwiftMultilineStringIndentStrippingLexer(original: Lexer) : DelegateLexer(LookAheadDelegateLexer(original)) {
  private val lookAheadDelegate: LookAheadDelegateLexer get() = delegate as LookAheadDelegateLexer

  /**
   * Distance from the previous line break to the token start; a token at offset 10 after a newline
   * at offset 6 is at column 3.
   */
  private val column: Int get() = tokenStart - CharArrayUtil.shiftBackwardUntil(bufferSequence, tokenStart - 1, "\n\r") - 1

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    super.start(buffer, startOffset, endOffset, initialState)
    // Clearing the cache makes the next getTokenType compute the type for the new position.
    cachedTokenType = null
  }

  override fun advance() {
    super.advance()
    cachedTokenType = null
  }

  private val indentColumn = Stack<Int>()

  private var cachedTokenType: IElementType? = null

  override fun getTokenType(): IElementType? {
    var tokenType = cachedTokenType
    if (tokenType != null) return tokenType
    tokenType = super.getTokenType()
    when (tokenType) {
      SwiftParserTypes.IMULTILINE_STRING_BEGIN ->
        indentColumn.push(findIndentColumn())
      SwiftParserTypes.IMULTILINE_STRING_END ->
        indentColumn.pop()
      SwiftParserTypes.IMULTILINE_STRING_INDENT -> {
        // Each indent token covers one character, so every column is classified on its own.
        assert (tokenEnd - tokenStart == 1)
        tokenType = when {
          isWhiteSpaceColumn() -> TokenType.WHITE_SPACE
          else -> SwiftParserTypes.ISTRING_CONTENT
        }
      }
    }
    cachedTokenType = tokenType
    return tokenType
  }

  // Indentation is stripped left of the literal's indent column and on the line of the closing delimiter.
  private fun isWhiteSpaceColumn() =
    column < indentColumn.peek() ||
    peekTokenAfterIndent() == SwiftParserTypes.IMULTILINE_STRING_END

  private fun peekTokenAfterIndent(): IElementType? {
    var tokenAfterIndent: IElementType? = null
    // Indent tokens are skipped and the first other token is recorded, at which point the callback
    // returns false.
    lookAheadDelegate.lookAhead { current, _, _ ->
      when (current) {
        SwiftParserTypes.IMULTILINE_STRING_INDENT -> true
        else -> {
          tokenAfterIndent = current
          false
        }
      }
    }
    return tokenAfterIndent
  }

  // Smallest indentation of the lines of the current multiline string, or the current column if none was found.
  private fun findIndentColumn(): Int {
    // Counts open literals, starting with the one just begun, so only tokens of the outer literal
    // affect its indent.
    var embeddedLevel = 1
    var currentColumn = Int.MAX_VALUE
    var indentColumn = currentColumn
    lookAheadDelegate.lookAhead { current, lookAheadStart, lookAheadEnd ->
      val lookAheadLength = lookAheadEnd - lookAheadStart
      var columnAfterCurrent = currentColumn + lookAheadLength
      when (current) {
        SwiftParserTypes.IMULTILINE_STRING_INDENT -> {
          currentColumn = columnAfterCurrent
          true
        }
        TokenType.WHITE_SPACE -> {
          val lastNewLine = bufferSequence.subSequence(lookAheadStart, lookAheadEnd).lastIndexOf('\n')
          if (lastNewLine != -1) {
            // Whitespace with a newline restarts the column count; for "\n    " (length 5, newline
            // at 0) the column is 5 - 0 - 1 = 4.
            columnAfterCurrent = lookAheadLength - lastNewLine - 1
          }
          currentColumn = columnAfterCurrent
          true
        }
        SwiftParserTypes.IMULTILINE_STRING_BEGIN -> {
          ++embeddedLevel
          currentColumn = columnAfterCurrent
          true
        }
        SwiftParserTypes.IMULTILINE_STRING_END ->
          if (embeddedLevel == 1) {
            // The closing delimiter's column also bounds the indent, and the scan stops there.
            indentColumn = minOf(indentColumn, currentColumn)
            false
          }
          else {
            --embeddedLevel
            currentColumn = columnAfterCurrent
            true
          }
        else -> {
          // The first non-indent token on a line marks where that line's content starts.
          if (embeddedLevel == 1) {
            indentColumn = minOf(indentColumn, currentColumn)
          }
          currentColumn = columnAfterCurrent
          true
        }
      }
    }
    // Falls back to the begin token's own column when no candidate was found.
    return if (indentColumn != Int.MAX_VALUE) indentColumn
    else column
  }

}
