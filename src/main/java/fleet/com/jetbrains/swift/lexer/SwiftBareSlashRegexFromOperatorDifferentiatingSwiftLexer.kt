/*
 * Tells a bare-slash regex from a '/' operator by looking at the tokens before the slash. advance
 * appends each produced token and its length to previousTokens. atThisPointARegexWouldBeAnOperator
 * wraps that list in a backwards iterator whose last token ends at tokenStart, adds tokens lexed
 * from a non-empty prefixOperatorRange, and calls precedingTokensIndicateAnOperator. The top-level
 * functions skip whitespace and operator runs and decide from the first meaningful token and the
 * spacing; a SnippetParser judges trailing '>' and '?' tokens.
 */
package fleet.com.jetbrains.swift.lexer

import fleet.com.intellij.lexer.Lexer
import fleet.com.intellij.openapi.diagnostic.Logger
import fleet.com.intellij.psi.TokenType
import fleet.com.intellij.psi.tree.IElementType
import fleet.com.intellij.psi.tree.TokenSet
import fleet.com.jetbrains.swift.SwiftParserTypes
import fleet.com.jetbrains.swift.lexer._SwiftLexer.TokenBufferItem

/**
 * Looks back at the previous tokens to determine if '/' should be treated as
 * the start of a bare-slash regex or as an operator.
 */
abstract class SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer(
  private val snippetParser: SnippetParser
) : _SwiftLexer() {
  /**
   * Given a lexer over tokens ending in '?' or '>', answers whether they end with a type
   * reference, which makes a following slash an operator.
   */
  interface SnippetParser {
    fun snippetEndsWithTypeReference(snippetLexerThatEndsWithQuestionMarkOrClosingAngleBracket: Lexer): Boolean
  }
  /**
   * Always answers false, so generic-argument candidates never turn a slash into an operator.
   */
  class DefaultSnippetParser : SnippetParser {
    override fun snippetEndsWithTypeReference(snippetLexerThatEndsWithQuestionMarkOrClosingAngleBracket: Lexer): Boolean = false
  }

  /**
   * Tokens since the last reset, in order; offsets are derived by summing their lengths.
   */
  private val previousTokens = mutableListOf<TokenBufferItem>()

  override fun advance(): IElementType? {
    val newToken = super.advance()
    // Recorded after super.advance so yylength is the new token's length; the null end marker is
    // not stored.
    if (newToken != null) {
      previousTokens.add(TokenBufferItem(newToken, yylength()))
    }
    return newToken
  }

  override fun atThisPointARegexWouldBeAnOperator(isFollowedByWhiteSpace: Boolean, prefixOperatorRange: IntRange): Boolean {
    var tokenIterator: BackwardsTokenIterator = ListBasedBackwardsTokenIterator()
    if (prefixOperatorRange.isEmpty().not()) {
      // The prefix text is lexed on its own and appended after the last recorded token, so the
      // backward walk meets it first.
      tokenIterator = tokenIterator.withTokensFrom(lexerLexing(buffer.substring(prefixOperatorRange)))
    }
    return precedingTokensIndicateAnOperator(
      tokenIterator, isFollowedByWhiteSpace, snippetParser
    )
  }


  /**
   * Starts at the last recorded token, taken to end at tokenStart; with no tokens i is -1, so
   * nothing is found and the slash reads as a regex.
   */
  private fun ListBasedBackwardsTokenIterator() = ListBasedBackwardsTokenIterator(
    previousTokens,
    buffer,
    previousTokens.lastIndex,
    tokenStart
  )

  override fun onReset() {
    previousTokens.clear()
    super.onReset()
  }
}

/** Placeholder element type standing in for the contextual 'await' keyword. */
internal val AWAIT_KEYWORD = object : IElementType("await_dummy", null, false) {}

/**
 * Comments count as whitespace, both for skipping and for the left spacing of the slash.
 */
private val whiteSpaceTokens = TokenSet.create(
  TokenType.WHITE_SPACE,
  SwiftParserTypes.EOL_COMMENT,
  SwiftParserTypes.BLOCK_COMMENT,
  SwiftParserTypes.SHEBANG_COMMENT)

private val operatorTokens = TokenSet.create(
  SwiftParserTypes.OPERATOR_HEAD,
  SwiftParserTypes.OPERATOR_CHAR,
  SwiftParserTypes.QUESTION_MARK,
  SwiftParserTypes.MORE,
  SwiftParserTypes.EQUAL,
  SwiftParserTypes.MINUS,
  SwiftParserTypes.EXCL,
  SwiftParserTypes.LESS,
  SwiftParserTypes.AND,
  SwiftParserTypes.DOT)

private val typeReferenceTokensThatEndWithAngleBracketOrQuestionMark = TokenSet.create(
  SwiftParserTypes.REFERENCE_TYPE_ELEMENT,
  SwiftParserTypes.OPTIONAL_TYPE_ELEMENT)

/**
 * After these the slash starts an expression, so it is a regex.
 */
private val tokensThatAreUsedInFrontOfExpressions = TokenSet.create(
  SwiftParserTypes.SEMICOLON,
  SwiftParserTypes.COLON,
  SwiftParserTypes.COMMA,
  SwiftParserTypes.L_CURLY,
  SwiftParserTypes.L_BRACKET,
  SwiftParserTypes.L_PAREN,
  SwiftParserTypes.COND_ELSE,
  SwiftParserTypes.COND_END_IF)

private val conditionalIfDirectiveStartTokens = TokenSet.create(
  SwiftParserTypes.COND_IF,
  SwiftParserTypes.COND_ELSE_IF)

/**
 * After 'operator' or 'func' the slash is being named as an operator.
 */
private val tokensThatAreUsedInFrontOfOperator = TokenSet.create(
  SwiftParserTypes.OPERATOR,
  SwiftParserTypes.FUNC)

/**
 * Keywords that precede an expression; a slash after one is a regex unless the keyword is a member
 * name.
 */
private val expressionPrecedingKeywordDisregardingWhitespaceTokens = TokenSet.create(
  SwiftParserTypes.IF,
  SwiftParserTypes.WHERE,
  SwiftParserTypes.SWITCH,
  SwiftParserTypes.CASE,
  SwiftParserTypes.GUARD,
  SwiftParserTypes.TRY,
  SwiftParserTypes.THROW,
  SwiftParserTypes.CATCH,
  SwiftParserTypes.IN,
  SwiftParserTypes.LET,
  SwiftParserTypes.VAR,
  SwiftParserTypes.RETURN,
  SwiftParserTypes.WHILE,
  SwiftParserTypes.BREAK,
  SwiftParserTypes.CONTINUE)

private val expressionPrecedingKeywordTokens = expressionPrecedingKeywordDisregardingWhitespaceTokens + TokenSet.create(
  SwiftParserTypes.CATCH,
  SwiftParserTypes.BREAK,
  SwiftParserTypes.CONTINUE)

/**
 * Decides from the tokens preceding a slash (read backwards through [iterator]) whether that slash is an operator
 * rather than the start of a bare slash regex literal.
 */
fun precedingTokensIndicateAnOperator(iterator: BackwardsTokenIterator,
                                      isFollowedByWhiteSpace: Boolean,
                                      snippetParser: SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer.SnippetParser): Boolean {
  // The flag tells whether whitespace or comments sat between that token and the slash, which
  // gives the left spacing.
  val (token, isPrecededByWhiteSpace) = getFirstTokenBySkippingWhiteSpace(iterator)
  return precedingTokensIndicateAnOperator(token, OperatorSpacing(isPrecededByWhiteSpace, isFollowedByWhiteSpace), iterator, snippetParser)
}

/**
 * Keywords need non-prefix spacing, a DOT before them and no operator before that DOT. Operator
 * tokens are re-yielded by repeatingLastStep so the run is read whole. Otherwise spacing decides:
 * `a /b` gives (true, false), so a regex, while `a / b` and `a/b` give an operator.
 */
private fun precedingTokensIndicateAnOperator(firstToken: IElementType?,
                                              operatorSpacing: OperatorSpacing,
                                              iterator: BackwardsTokenIterator,
                                              snippetParser: SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer.SnippetParser): Boolean =
  when (firstToken) {
    // Nothing precedes the slash, so it is a regex.
    null -> false
    in tokensThatAreUsedInFrontOfExpressions -> false
    in tokensThatAreUsedInFrontOfOperator -> true
    // A keyword only precedes an operator when it is used as a member name, e.g. `.try`
    AWAIT_KEYWORD, in expressionPrecedingKeywordTokens ->
      operatorSpacing.isInfixOrPostfix
      && getFirstTokenBySkippingWhiteSpace(iterator).token == SwiftParserTypes.DOT
      && iterator.nextOrNull() !in operatorTokens
    in operatorTokens -> isPostfixOperatorOrEndOfGenericArguments(iterator.repeatingLastStep(), operatorSpacing, snippetParser)
    // A ')' allows an operator unless its '(' follows #if or #elseif.
    SwiftParserTypes.R_PAREN -> operatorSpacing.isInfixOrPostfix && isNotEndOfConditionalIfDirective(iterator)
    else -> operatorSpacing.isInfixOrPostfix
  }

internal fun lexerLexing(text: CharSequence): SwiftLexer = SwiftLexer().apply {
  start(text)
}

/** Walks back to the matching opening parenthesis and checks that it does not belong to an `#if`/`#elseif` condition. */
private fun isNotEndOfConditionalIfDirective(iterator: Iterator<IElementType>): Boolean {
  // Depth starts at 1 because the caller has already consumed the closing ')'.
  var parenthesesDepth = 1
  for (token in iterator) {
    when (token) {
      SwiftParserTypes.R_PAREN -> parenthesesDepth++
      SwiftParserTypes.L_PAREN -> if (--parenthesesDepth == 0) {
        // The token before the matching '(', skipping whitespace, decides; hitting the start gives
        // null, which is in neither set.
        return getFirstTokenBySkippingWhiteSpace(iterator).token !in conditionalIfDirectiveStartTokens
      }
    }
  }
  return true
}

/**
 * Returns the first token that is not whitespace or a comment, with whether any was skipped; the
 * token is null at the start.
 */
private fun getFirstTokenBySkippingWhiteSpace(iterator: Iterator<IElementType>): WhiteSpaceSkipResult {
  var skippedWhiteSpace = false
  for (token in iterator) {
    if (token !in whiteSpaceTokens) {
      return WhiteSpaceSkipResult(token, skippedWhiteSpace)
    }
    skippedWhiteSpace = true
  }
  return WhiteSpaceSkipResult(null, skippedWhiteSpace)
}

/**
 * Skips operator tokens and remembers the positions of closing angle brackets, which are only reported
 * if the skipped operators consisted of nothing but closing angle brackets and question marks.
 */
private fun getFirstTokenBySkippingOperatorTokens(iterator: BackwardsTokenIterator,
                                                  initialState: ArgumentClosingAngleBracketSearchState = ArgumentClosingAngleBracketSearchState.FoundOnlyZeroOrMoreQuestionMarks): OperatorSkipResult {
  // The state only moves forward: '?' keeps it, the first '>' moves it to found-brackets, and any
  // other operator moves it to the last state for good. Reading X, '>', '?' backwards records the
  // '>' and returns X with that position; with '>', '=' the '=' comes first, so there are no
  // positions.
  var searchState = initialState
  val closingAngleBracketPositions = mutableListOf<BackwardsTokenIterator.State>()
  for (token in iterator) {
    when (token) {
      !in operatorTokens -> return OperatorSkipResult(
        token,
        if (searchState == ArgumentClosingAngleBracketSearchState.FoundOnlyOneOrMoreClosingAngleBracketsAndZeroOrMoreQuestionMarks)
          closingAngleBracketPositions
        else emptyList())
      SwiftParserTypes.QUESTION_MARK -> {}
      SwiftParserTypes.MORE -> {
        // previousState yields this '>' again, so a lexer built from it ends with the '>'.
        closingAngleBracketPositions.add(iterator.previousState())
        if (searchState == ArgumentClosingAngleBracketSearchState.FoundOnlyZeroOrMoreQuestionMarks) {
          searchState = ArgumentClosingAngleBracketSearchState.FoundOnlyOneOrMoreClosingAngleBracketsAndZeroOrMoreQuestionMarks
        }
      }
      else -> searchState = ArgumentClosingAngleBracketSearchState.FoundCharThatIsNeitherQuestionMarkNorClosingAngleBracket
    }
  }
  return OperatorSkipResult(null, emptyList())
}

private fun isPostfixOperatorOrEndOfGenericArguments(iterator: BackwardsTokenIterator,
                                                     regexSpacing: OperatorSpacing,
                                                     snippetParser: SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer.SnippetParser): Boolean {
  // Captured before the run is read, so the whole run can be handed to the snippet parser.
  val stateBeforeReadingOperators = iterator.currentState()
  val (tokenBefore, potentialEndsOfGenericArguments) = getFirstTokenBySkippingOperatorTokens(iterator)

  // Builds a lexer over every token up to and including the one at this state and asks the snippet
  // parser.
  fun BackwardsTokenIterator.State.isAtTheEndOfGenericArgument(): Boolean =
    snippetParser.snippetEndsWithTypeReference(iterator.movedTo(this).createLexerFromRemainingTokens())

  // A run glued to the token before it is postfix, so only the spacing of the slash matters. With
  // whitespace before the run but not before the slash, some '>' must close generic arguments, or
  // else the run is ignored and the token before the whitespace is classified with left spacing
  // set. With whitespace on both sides, the whole run must close a type reference.
  return when {
    tokenBefore == null -> false
    tokenBefore !in whiteSpaceTokens -> regexSpacing.isInfixOrPostfix
    !regexSpacing.left ->
      potentialEndsOfGenericArguments.any { it.isAtTheEndOfGenericArgument() }
      || precedingTokensIndicateAnOperator(iterator.nextOrNull(), OperatorSpacing(true, regexSpacing.right), iterator, snippetParser)
    else ->
      regexSpacing.isInfixOrPostfix
      && potentialEndsOfGenericArguments.isNotEmpty()
      && stateBeforeReadingOperators.isAtTheEndOfGenericArgument()
  }
}

private operator fun TokenSet.plus(other: TokenSet): TokenSet = TokenSet.orSet(this, other)

/** Returns an iterator that yields the most recently read token again. */
fun BackwardsTokenIterator.repeatingLastStep(): BackwardsTokenIterator = movedTo(previousState())

/**
 * Null once the lexer has no token, which ends the generateSequence drain in withTokensFrom.
 */
internal val Lexer.tokenAndSize: _SwiftLexer.TokenBufferItem?
  get() = tokenType?.let { _SwiftLexer.TokenBufferItem(it, tokenEnd - tokenStart) }

internal val logger: Logger
  get() = Logger.getInstance(SwiftBareSlashRegexFromOperatorDifferentiatingSwiftLexer::class.java)

/**
 * Gives null instead of calling next when the tokens are used up.
 */
private fun <T> Iterator<T>.nextOrNull(): T? = if (hasNext()) next() else null
