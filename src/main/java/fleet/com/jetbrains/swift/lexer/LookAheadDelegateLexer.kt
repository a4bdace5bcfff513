package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.lexer.LookAheadLexer
import fleet.com.intellij.psi.tree.IElementType

class LookAheadDelegateLexer(baseLexer: Lexer): LookAheadLexer(baseLexer) {
  val delegate: Lexer = baseLexer

  // Feeds the cached tokens to the processor, pulling more tokens from the delegate whenever the cache runs out.
  // Returns true at the end of the tokens, false as soon as the processor rejects one.
  fun lookAhead(processor: (IElementType?, Int, Int) -> Boolean): Boolean {
    // Cache slot 0 is the current token, so look-ahead starts at 1; the span of token i runs from
    // offset i-1 to offset i.
    var i = 1
    while (true) {
      if (i < cacheSize) {
        val next = getCachedType(i) ?: return true
        val start = getCachedOffset(i - 1)
        val end = getCachedOffset(i)
        if (!processor(next, start, end)) return false
        i++
        continue
      }
      // The cache is used up, so one more token is pulled from the delegate and the loop tries
      // again.
      lookAhead(delegate)
    }
  }
}
