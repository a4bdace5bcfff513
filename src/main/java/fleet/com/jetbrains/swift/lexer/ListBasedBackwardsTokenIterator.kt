/*
 * Walks a list of token kinds and lengths backwards over their source text. i is the index of the
 * next token to return, and textOffset is where that token ends in buffer, so each step moves both
 * together. States copy this pair, and movedTo builds a fresh iterator from a State instead of
 * moving this one.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.lexer._SwiftLexer.TokenBufferItem
import org.jetbrains.annotations.Contract

class ListBasedBackwardsTokenIterator(
  private var tokenList: List<TokenBufferItem>,
  private var buffer: CharSequence,
  private var i: Int,
  private var textOffset: Int,
): BackwardsTokenIterator {
  override fun hasNext(): Boolean {
    return i >= 0
  }

  @Contract(pure = false)
  override fun moveToNextToken(): IElementType {
    // With sizes [3, 1, 2], i = 2 and textOffset = 6, this returns token 2 and leaves i = 1 and
    // textOffset = 4, the start of the returned token.
    val nextToken = tokenList[i--]
    textOffset -= nextToken.size
    return nextToken.token
  }

  override val currentText: String
    get() = buffer.subSequence(textOffset, textOffset + tokenList[i + 1].size).toString()

  override fun previousState(): BackwardsTokenIterator.State {
    // Needs a token to have been returned and undoes that step, so (1, 4) in the example above
    // becomes (2, 6).
    return BackwardsTokenIterator.State(i + 1, textOffset + tokenList[i + 1].size)
  }

  override fun currentState(): BackwardsTokenIterator.State {
    return BackwardsTokenIterator.State(i, textOffset)
  }

  override fun movedTo(state: BackwardsTokenIterator.State): BackwardsTokenIterator {
    return ListBasedBackwardsTokenIterator(tokenList, buffer, state.i, state.textOffset)
  }

  override fun createLexerFromRemainingTokens(): ListBasedLexer {
    return ListBasedLexer(tokenList.subList(0, i + 1), buffer.subSequence(0, textOffset))
  }

  override fun withTokensFrom(lexer: Lexer): ListBasedBackwardsTokenIterator {
    // Drains the lexer until tokenAndSize returns null; the new tokens and their text follow token
    // i, in place of any tokens already walked past.
    val itemsToAdd = generateSequence {
      lexer.tokenAndSize?.also {
        lexer.advance()
      }
    }.toList()
    val addedSize = itemsToAdd.sumOf { it.size }
    val addedText = lexer.bufferSequence.subSequence(lexer.bufferEnd - addedSize, lexer.bufferEnd)
    return ListBasedBackwardsTokenIterator(tokenList.subList(0, i + 1) + itemsToAdd, buffer.subSequence(0, textOffset).toString() + addedText, i + itemsToAdd.size, textOffset + addedSize)
  }
}
