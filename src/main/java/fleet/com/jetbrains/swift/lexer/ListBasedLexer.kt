/*
 * Replays a fixed list of tokens as a Lexer over originalText, keeping the list index and the
 * start offset of the current token. Positions are just list indices, and every state is 0. start
 * ignores its range, rewinds to the first token and logs an error when it is given a different
 * buffer.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.lexer.LexerPosition
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.lexer._SwiftLexer.TokenBufferItem

class ListBasedLexer(
  private val list: List<TokenBufferItem>,
  private val originalText: CharSequence
): Lexer() {
  private var currentIndexInList = 0
  private var currentStart = 0

  private data class ListPosition(val index: Int): LexerPosition {
    override fun getOffset() = 0

    override fun getState() = 0
  }

  override fun start(buffer: CharSequence, startOffset: Int, endOffset: Int, initialState: Int) {
    if (originalText != buffer) {
      logger.error("Dangerous re-use of lexer!!")
    }
    restore(ListPosition(0))
  }

  override fun getState(): Int {
    return 0
  }

  override fun getTokenType(): IElementType? {
    return list.getOrNull(currentIndexInList)?.token
  }

  override fun getTokenStart(): Int {
    return currentStart
  }

  override fun getTokenEnd(): Int {
    return currentStart + (list.getOrNull(currentIndexInList)?.size ?: 0)
  }

  override fun advance() {
    // Past the end this does nothing; getTokenType then returns null and getTokenEnd equals
    // getTokenStart.
    if (currentIndexInList !in list.indices) return
    val current = list[currentIndexInList++]
    currentStart += current.size
  }

  override fun getCurrentPosition(): LexerPosition {
    return ListPosition(currentIndexInList)
  }

  override fun restore(position: LexerPosition) {
    currentIndexInList = (position as ListPosition).index
    // The start is rebuilt by summing the sizes of the tokens before the index, so index 2 with
    // sizes [3, 1, ...] gives 4.
    currentStart = (0 until currentIndexInList).sumOf { list[it].size }
  }

  override fun getBufferSequence(): CharSequence {
    return originalText
  }

  override fun getBufferEnd(): Int {
    return originalText.length
  }
}
