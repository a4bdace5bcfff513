/*
 * Reads lexer tokens from last to first and exposes positions as State values (token index and
 * text offset) that can seed a new iterator or a forward lexer over the unread tokens; next
 * reports an IDENTIFIER whose text is "await" as AWAIT_KEYWORD.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.jetbrains.swift.SwiftParserTypes
import org.jetbrains.annotations.Contract

interface BackwardsTokenIterator : Iterator<IElementType> {
  /**
   * State from before the most recently returned token was consumed.
   */
  fun previousState(): State
  fun currentState(): State
  fun movedTo(state: State): BackwardsTokenIterator
  fun createLexerFromRemainingTokens(): ListBasedLexer
  fun withTokensFrom(lexer: Lexer): BackwardsTokenIterator
  @Contract(pure = false)
  fun moveToNextToken(): IElementType
  override fun next(): IElementType {
    val nextToken = moveToNextToken()
    return when {
      nextToken == SwiftParserTypes.IDENTIFIER && currentText == "await" -> AWAIT_KEYWORD
      else -> nextToken
    }
  }

  val currentText: String

  data class State(val i: Int, val textOffset: Int)
}
