package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.DelegateLexer
import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.lexer.LexerPosition
import fleet.com.intellij.psi.tree.IElementType

/** The Swift lexer: the scanner, telling bare-slash regexes from operators, with multiline string indents resolved. */
class SwiftLexer : DelegateLexer(SwiftMultilineStringIndentStrippingLexer(SwiftScannerAdapter(
  object : SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer(
    SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer.DefaultSnippetParser()) {})))

/** Drives a scanner as a [Lexer]. The state is always 0: a restored position is lexed again as code. */
private class SwiftScannerAdapter(private val scanner: _SwiftLexer) : Lexer() {
  private var tokenType: IElementType? = null

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    scanner.reset(buffer, startOffset, endOffset, initialState)
    advance()
  }

  override fun getState() = 0
  override fun getTokenType() = tokenType
  override fun getTokenStart() = scanner.tokenStart
  // The token end is the scanner's start plus its length.
  override fun getTokenEnd() = scanner.tokenStart + scanner.yylength()

  override fun advance() {
    tokenType = scanner.advance()
  }

  override fun getCurrentPosition(): LexerPosition = object : LexerPosition {
    // The offset is taken when the position is made, not when it is read.
    private val offset = tokenStart
    override fun getOffset() = offset
    override fun getState() = 0
  }

  // Restarting resets the scanner, dropping its queued tokens and string modes, so lexing resumes
  // as code.
  override fun restore(position: LexerPosition) = start(bufferSequence, position.offset, bufferEnd, 0)

  override fun getBufferSequence(): CharSequence = scanner.buffer
  override fun getBufferEnd() = scanner.bufferEnd
}
