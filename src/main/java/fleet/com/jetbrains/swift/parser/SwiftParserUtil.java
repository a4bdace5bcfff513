/*
 * Supplies the helper predicates and external rules that a generated Swift parser calls while it
 * builds the tree. Some read the raw tokens around the builder position to decide whether
 * whitespace, a line break or a bracket sits next to the current token. Others run lookahead scans
 * that always roll the builder back. Per-builder state lives in user data: a closure-allowance
 * stack, a multiline-parameters flag, a stack of pattern counters and a stack of
 * conditional-compilation results. The calls that change this state must nest correctly. The
 * frame-name queries walk ErrorState's chain of rule frames to find the syntactic context.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.LighterASTNode;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiBuilder.Marker;
import fleet.com.intellij.lang.PsiBuilderUtil;
import fleet.com.intellij.lang.WhitespacesAndCommentsBinder;
import fleet.com.intellij.lang.WhitespacesBinders;
import fleet.com.intellij.lang.parser.GeneratedParserUtilBase;
import fleet.com.intellij.lexer.Lexer;
import fleet.com.intellij.openapi.util.Key;
import fleet.com.intellij.openapi.util.Version;
import fleet.com.intellij.openapi.util.text.StringUtil;
import fleet.com.intellij.psi.PsiFile;
import fleet.com.intellij.psi.TokenType;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.intellij.psi.tree.TokenSet;
import fleet.com.intellij.util.IncorrectOperationException;
import fleet.com.jetbrains.swift.SwiftCompilerSettings;
import fleet.com.jetbrains.swift.SwiftLanguageBundle;
import fleet.com.jetbrains.swift.SwiftParserTypes;
import fleet.com.jetbrains.swift.codeinsight.attributes.SwiftAttributeArgumentDescription;
import fleet.com.jetbrains.swift.codeinsight.attributes.SwiftAttributeDescription;
import fleet.com.jetbrains.swift.codeinsight.attributes.SwiftBuiltInAttributes;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.PropertyKey;

/**
 * Extends GeneratedParserUtilBase to inherit enter_section_, exit_section_, report_error_ and
 * ErrorState. Most members take the builder and the nesting level, so they can act as grammar
 * predicates or meta-rules.
 */
public class SwiftParserUtil extends GeneratedParserUtilBase {
  /**
   * Each stack entry is a flag. When the top entry is true, isClosureAllowed accepts a brace
   * unconditionally. When it is false, the extra trailing-closure checks apply.
   */
  private static final Key<ArrayDeque<Boolean>> CLOSURE_CHECKER = Key.create("Closure tail checker");
  private static final Key<Boolean> MULTILINE_PARAMETERS_TAG_CHECKER = Key.create("Multiline parameters tag checker");
  /**
   * Holds one counter per doCountingPatterns or doWithoutCountingPatterns scope. Only the
   * innermost counter is ever incremented.
   */
  private static final Key<ArrayDeque<Integer>> PATTERN_CHECKER = Key.create("pattern count checker");
  /**
   * The top entry is true or false for an evaluated #if condition, or null when the condition
   * could not be evaluated.
   */
  private static final Key<Deque<Boolean>> COND_COMPILATION_CHECKER = Key.create("Conditional compilation checker");

  /**
   * Read only by checkDirectiveCondition. There, a swift(...) condition is evaluated only when
   * this key holds a file.
   */
  public static final Key<PsiFile> CONTAINING_FILE_KEY = Key.create("CONTAINING_FILE_KEY");

  /**
   * Matches a whitespace-free condition such as "swift(>=5.7.1)". Group 1 is the kind and group 2
   * the comparison. Group 3 is the major number. Groups 4 and 5 hold the minor and bugfix parts
   * with their leading dot. Any further dotted parts are accepted but ignored.
   */
  private static final Pattern LANG_VERSION = Pattern.compile("(swift|compiler)\\((>=|<)(\\d+)(\\.\\d+)?(\\.\\d+)?(\\.\\d+)*\\)");

  /**
   * Parses items separated by delimiters until the end rule matches ahead, and the end itself is
   * left unconsumed. The method returns false only when the end matches immediately, so an empty
   * list fails. After an item the loop stops cleanly at eof or at the end. Otherwise it asks
   * parseDelimiter for a semicolon or a line break.
   */
  public static boolean parseDelimiterSeparatedList(@NotNull PsiBuilder builder,
                                                    int level,
                                                    @NotNull Parser end,
                                                    @NotNull Parser item) {
    if (!notRule(builder, level, end)) return false;
    while (!peekRule(builder, level, end)) {
      // When an item fails, report_error_ records the error and recovery skips tokens. If recovery
      // stops where a new item can start, the loop retries there without requiring a delimiter.
      if (!report_error_(builder, item.parse(builder, level)) && recoverDelimiterSeparatedList(builder, level, end, item)) continue;
      if (builder.eof() || peekRule(builder, level, end)) return true;
      if (!parseDelimiter(builder, level)) return true;
    }

    return true;
  }

  /**
   * Always advances at least one token. It keeps skipping while the item rule does not match
   * ahead. It gives up with false at eof, at a semicolon, at a token preceded by a line break, or
   * where the end rule matches. True means the current token can start an item.
   */
  private static boolean recoverDelimiterSeparatedList(@NotNull PsiBuilder builder, int level, @NotNull Parser end, @NotNull Parser item) {
    do {
      builder.advanceLexer();
      if (builder.eof() || builder.getTokenType() == SwiftParserTypes.SEMICOLON || isLineFeed(builder, level)) return false;
      if (!notRule(builder, level, end)) return false;
    } while (notRule(builder, level, item));
    return true;
  }

  /**
   * This is a negative lookahead. The _NOT_ section makes exit_section_ roll the builder back, so
   * the end rule is only probed and nothing is consumed.
   */
  private static boolean notRule(@NotNull PsiBuilder builder, int level, @NotNull Parser end) {
    Marker m = enter_section_(builder, level, _NOT_);
    boolean r = !end.parse(builder, level + 1);
    exit_section_(builder, level, m, r, false, null);
    return r;
  }

  /**
   * This is a positive lookahead. The _AND_ section rolls back after probing, so the method
   * returns whether the end rule matches without moving the builder.
   */
  private static boolean peekRule(@NotNull PsiBuilder builder, int level, @NotNull Parser end) {
    Marker m = enter_section_(builder, level, _AND_);
    boolean r = end.parse(builder, level);
    exit_section_(builder, level, m, r, false, null);
    return r;
  }

  /**
   * A semicolon is consumed. A preceding line break counts as a delimiter without consuming
   * anything. Any other token gets a "delimiter expected" error, but the method still returns true
   * so the list keeps going. It returns false only at eof.
   */
  public static boolean parseDelimiter(@NotNull PsiBuilder builder, int level) {
    if (builder.getTokenType() == SwiftParserTypes.SEMICOLON) {
      builder.advanceLexer();
      return true;
    }

    if (builder.eof()) return false;

    if (!isLineFeed(builder, level)) {
      builder.error(SwiftLanguageBundle.message("delimiter.expected"));
    }
    return true;
  }

  /**
   * Accepts a token whose text starts or ends with the platform's code-completion dummy
   * identifier. This lets completion positions parse as names.
   */
  public static boolean dummyIdentifier(@NotNull PsiBuilder builder, int level) {
    @Nullable String tokenText = builder.getTokenText();
    if (tokenText != null && (tokenText.endsWith("IntellijIdeaRulezzz") || tokenText.startsWith("IntellijIdeaRulezzz"))) {
      builder.advanceLexer();
      return true;
    }
    return false;
  }

  public static boolean isLineFeed(@NotNull PsiBuilder builder, int level) {
    if(builder.eof()) {
      return true;
    }
    int steps = 0;
    while (builder.rawLookup(steps - 1) == TokenType.WHITE_SPACE ||
           builder.rawLookup(steps - 1) == SwiftParserTypes.BLOCK_COMMENT ||
           builder.rawLookup(steps - 1) == SwiftParserTypes.EOL_COMMENT_BEGIN) {
      --steps;
    }
    if (builder.rawLookup(steps - 1) == null) {
      return true; // file starts from whitespace or comments
    }

    // When nothing was skipped, steps is 0 and start equals the current offset. The range is then
    // empty, so the result is false.
    final int start = builder.rawTokenTypeStart(steps);
    final int end = builder.getCurrentOffset();
    CharSequence originalText = builder.getOriginalText();
    return StringUtil.contains(originalText, start, end, '\n');
  }

  /**
   * Fails and reports an error when a line break precedes the current token. Because isLineFeed
   * treats eof as a line break, this also fails at eof.
   */
  public static boolean isNotLineFeedWithError(@NotNull PsiBuilder builder, int level) {
    if (isLineFeed(builder, level)) {
      builder.error(SwiftLanguageBundle.message("line.feed.not.allowed"));
      return false;
    }
    return true;
  }

  /**
   * Always returns true, so the error is only informational. Eof is exempt from the error.
   */
  public static boolean isLineFeedWithError(@NotNull PsiBuilder builder, int level) {
    if (eof(builder, level)) {
      return true;
    }
    if (!isLineFeed(builder, level)) {
      builder.error(SwiftLanguageBundle.message("line.feed.expected"));
    }
    return true;
  }

  /**
   * Looks at just one raw token back. An EOL comment or a line break inside another token is not
   * considered here.
   */
  public static boolean isWhiteSpace(@NotNull PsiBuilder builder, int level) {
    return builder.eof() || builder.rawLookup(-1) == TokenType.WHITE_SPACE || builder.rawLookup(-1) == SwiftParserTypes.BLOCK_COMMENT;
  }

  public static boolean isNotWhiteSpace(@NotNull PsiBuilder builder, int level) {
    if(builder.eof()) {
      return true;
    }
    return !isWhiteSpace(builder, level);
  }

  /**
   * Also counts as "whitespace on the left" an opening bracket, comma, semicolon or colon, and the
   * start of the file. So in "(-x" the minus counts as spaced on its left.
   */
  public static boolean isWhiteSpaceLeft(@NotNull PsiBuilder builder, int level) {
    if (builder.eof()) return true;
    IElementType prev = builder.rawLookup(-1);
    return prev == null
           || prev == TokenType.WHITE_SPACE || prev == SwiftParserTypes.BLOCK_COMMENT
           || prev == SwiftParserTypes.L_PAREN || prev == SwiftParserTypes.L_BRACKET || prev == SwiftParserTypes.L_CURLY
           || prev == SwiftParserTypes.COMMA || prev == SwiftParserTypes.SEMICOLON || prev == SwiftParserTypes.COLON;
  }

  /**
   * Checks the raw token before the current one for whitespace or a block comment. Failing that,
   * it accepts the current token when it is a closing bracket, comma, semicolon, colon or dot.
   */
  public static boolean isWhiteSpaceRight(@NotNull PsiBuilder builder, int level) {
    if (builder.eof()) return true;
    IElementType prev = builder.rawLookup(-1);
    if (prev == TokenType.WHITE_SPACE || prev == SwiftParserTypes.BLOCK_COMMENT) {
      return true;
    }
    IElementType next = builder.getTokenType();
    return next == SwiftParserTypes.R_PAREN || next == SwiftParserTypes.R_BRACKET || next == SwiftParserTypes.R_CURLY
           || next == SwiftParserTypes.COMMA || next == SwiftParserTypes.SEMICOLON || next == SwiftParserTypes.COLON
           || next == SwiftParserTypes.DOT;
  }

  /**
   * At eof both this method and isWhiteSpaceLeft return true.
   */
  public static boolean isNotWhiteSpaceLeft(@NotNull PsiBuilder builder, int level) {
    if (builder.eof()) return true;
    return !isWhiteSpaceLeft(builder, level);
  }

  /**
   * This method has no eof guard. At eof isWhiteSpaceRight returns true, so this returns false.
   */
  public static boolean isNotWhiteSpaceRight(@NotNull PsiBuilder builder, int level) {
    return !isWhiteSpaceRight(builder, level);
  }

  /**
   * Each of these three version gates passes a fixed major and minor number to
   * SwiftCompilerSettings.isCompilerVersion. The builder and level arguments are unused.
   */
  public static boolean isSwift56(@NotNull PsiBuilder builder, int level) {
    return SwiftCompilerSettings.isCompilerVersion(5, 6);
  }

  public static boolean isSwift57(@NotNull PsiBuilder builder, int level) {
    return SwiftCompilerSettings.isCompilerVersion(5, 7);
  }

  public static boolean isSwift6(@NotNull PsiBuilder builder, int level) {
    return SwiftCompilerSettings.isCompilerVersion(6, 0);
  }

  /**
   * Records the message as an error at the current position. It always returns true so the
   * surrounding grammar sequence continues.
   */
  public static boolean printError(@NotNull PsiBuilder builder,
                                   int level,
                                   @PropertyKey(resourceBundle = "messages.fleet.SwiftLanguageBundle") String messageKey) {
    builder.error(SwiftLanguageBundle.message(messageKey));
    return true;
  }

  /**
   * Returns true even when the rule fails. A missing piece is recorded as an error and does not
   * abort the caller.
   */
  public static boolean parseOrError(@NotNull PsiBuilder builder,
                                     int level,
                                     @NotNull Parser rule,
                                     @PropertyKey(resourceBundle = "messages.fleet.SwiftLanguageBundle") String messageKey) {
    if (!rule.parse(builder, level)) {
      builder.error(SwiftLanguageBundle.message(messageKey));
    }
    return true;
  }

  /**
   * The level argument is ignored. All work is delegated to the Kotlin regex helper.
   */
  public static boolean parseUnclosedRegex(@NotNull PsiBuilder builder, int ignored) {
    return SwiftRegexParsingUtilKt.parseUnclosedRegex(builder);
  }

  /**
   * On success, the consumed tokens are wrapped in an error element carrying the message. On
   * failure, rollbackTo discards any partial consumption by the parser. The result is passed
   * through unchanged.
   */
  public static boolean parseAsError(@NotNull PsiBuilder builder,
                                     int level,
                                     @NotNull Parser p,
                                     @PropertyKey(resourceBundle = "messages.fleet.SwiftLanguageBundle") String message) {
    Marker marker = builder.mark();
    boolean result = p.parse(builder, level);

    if (result) {
      marker.error(SwiftLanguageBundle.message(message));
    } else {
      marker.rollbackTo();
    }
    return result;
  }


  /**
   * Creates the stack lazily with true at the bottom, so closures are allowed outside any
   * doWithClosure* scope. Pushes and pops are paired in finally blocks, so that base entry stays
   * in place.
   */
  private static @NotNull ArrayDeque<Boolean> getClosureChecker(@NotNull PsiBuilder builder) {
    ArrayDeque<Boolean> data = builder.getUserData(CLOSURE_CHECKER);
    if (data == null) {
      data = new ArrayDeque<>();
      data.push(true);
      builder.putUserData(CLOSURE_CHECKER, data);
    }
    return data;
  }


  /**
   * Reads the flag. On the first read it stores FALSE so that later reads see an explicit value.
   */
  public static boolean isMultilineParametersTagPresent(@NotNull PsiBuilder builder, int level) {
    Boolean data = builder.getUserData(MULTILINE_PARAMETERS_TAG_CHECKER);
    if (data == null) {
      data = Boolean.FALSE;
      builder.putUserData(MULTILINE_PARAMETERS_TAG_CHECKER, data);
    }
    return data;
  }

  /**
   * Pushes false, so inside p a brace is taken as a closure only after the checks in
   * isClosureAllowed. The finally pop keeps the stack balanced even when p throws.
   */
  public static boolean doWithClosureDeprioritized(@NotNull PsiBuilder builder, int level, @NotNull Parser p) {
    try {
      getClosureChecker(builder).push(false);
      return p.parse(builder, level);
    }
    finally {
      finishBlock(builder);
    }
  }

  /**
   * Pushes true, so inside p any brace may start a closure, even within an outer deprioritized
   * scope.
   */
  public static boolean doWithClosureAllowed(@NotNull PsiBuilder builder, int level, @NotNull Parser p) {
    try {
      getClosureChecker(builder).push(true);
      return p.parse(builder, level);
    }
    finally {
      finishBlock(builder);
    }
  }

  /**
   * Returns true so it can be used as a step inside a grammar sequence. The reset below works the
   * same way.
   */
  public static boolean setMultilineParametersTagPresent(@NotNull PsiBuilder builder, int level) {
    builder.putUserData(MULTILINE_PARAMETERS_TAG_CHECKER, Boolean.TRUE);
    return true;
  }

  public static boolean resetMultilineParametersTagPresent(@NotNull PsiBuilder builder, int level) {
    builder.putUserData(MULTILINE_PARAMETERS_TAG_CHECKER, Boolean.FALSE);
    return true;
  }

  private static void finishBlock(@NotNull PsiBuilder builder) {
    getClosureChecker(builder).pop();
  }

  /**
   * Maps each closing token to its opening one. Including > to < lets the generic-argument scan
   * balance angle brackets as well as ordinary brackets.
   */
  private static final Map<IElementType, IElementType> GENERIC_ARGUMENT_PARENTH_BALANCE = Map.of(
    SwiftParserTypes.R_PAREN, SwiftParserTypes.L_PAREN,
    SwiftParserTypes.R_CURLY, SwiftParserTypes.L_CURLY,
    SwiftParserTypes.R_BRACKET, SwiftParserTypes.L_BRACKET,
    SwiftParserTypes.MORE, SwiftParserTypes.LESS);

  /**
   * Angle brackets are left out here because < and > inside a closure body are ordinary operators.
   */
  private static final Map<IElementType, IElementType> CLOSURE_PARENTH_BALANCE = Map.of(
    SwiftParserTypes.R_PAREN, SwiftParserTypes.L_PAREN,
    SwiftParserTypes.R_CURLY, SwiftParserTypes.L_CURLY,
    SwiftParserTypes.R_BRACKET, SwiftParserTypes.L_BRACKET);

  /**
   * These are the tokens accepted directly after the matching close brace of a candidate closure.
   * They are a comma, another brace, member access, postfix ! or ?, an operator, as or is, a call
   * or subscript, and #if.
   */
  private static final TokenSet TOKENS_AFTER_TRAILING_CLOSURE = TokenSet.create(SwiftParserTypes.COMMA,
                                                                                SwiftParserTypes.L_CURLY,
                                                                                SwiftParserTypes.DOT, SwiftParserTypes.EXCL, SwiftParserTypes.QUESTION_MARK,
                                                                                SwiftParserTypes.OPERATOR_HEAD,
                                                                                SwiftParserTypes.AS, SwiftParserTypes.IS,
                                                                                SwiftParserTypes.L_PAREN, SwiftParserTypes.COND_IF, SwiftParserTypes.L_BRACKET);

  /**
   * With the top flag true, the brace is always accepted. Otherwise the current token must be a
   * brace, and the token after it must be on the same line. The matching close brace must then be
   * followed by a token from TOKENS_AFTER_TRAILING_CLOSURE. Example: in "if xs.map { $0 }.isEmpty
   * {" the first brace passes because } is followed by a dot. In "if x {\n" the brace fails on the
   * line break.
   */
  public static boolean isClosureAllowed(@NotNull PsiBuilder builder, int level) {
    Boolean value = Objects.requireNonNull(getClosureChecker(builder).peek());
    if (value) {
      return true;
    }
    if (builder.getTokenType() != SwiftParserTypes.L_CURLY) {
      return false;
    }
    // The mark and rollback let the check look past the brace without consuming it.
    Marker marker = builder.mark();
    builder.advanceLexer();
    boolean isLineFeed = isLineFeed(builder, level);
    marker.rollbackTo();
    if (isLineFeed) {
      return false;
    }
    return checkCommaOrCallChainOrCodeBlockExistsAfterClosure(builder);
  }

  private static boolean checkCommaOrCallChainOrCodeBlockExistsAfterClosure(@NotNull PsiBuilder builder) {
    return checkParenthBalance(builder, SwiftParserTypes.L_CURLY, CLOSURE_PARENTH_BALANCE,
                               null, (bld) -> TOKENS_AFTER_TRAILING_CLOSURE.contains(bld.getTokenType()));
  }

  /**
   * True when no element has been completed yet, or when the most recently completed element is
   * not a literal expression.
   */
  public static boolean no_closure_tail_after_literal(@NotNull PsiBuilder builder, int level) {
    LighterASTNode lastMarker = builder.getLatestDoneMarker();
    return lastMarker == null || lastMarker.getTokenType() != SwiftParserTypes.LITERAL_EXPRESSION;
  }

  /**
   * Starting at '<', balances round, curly, square and angle brackets, then checks the token after
   * the matching '>'. Example: "Array<Int>(" succeeds on the L_PAREN. In "a < b && c > d", the '>'
   * closes the stack but is followed by the identifier d, so the result is false.
   */
  public static boolean checkParenthBalanceAndTailForGenericArgs(@NotNull PsiBuilder builder, int level) {
    return checkParenthBalance(
      builder,
      SwiftParserTypes.LESS,
      GENERIC_ARGUMENT_PARENTH_BALANCE,
      (b, token) -> {
        // Skips the '>' of "->". This keeps a function type such as "<(Int) -> Void>" from closing
        // the angle stack early.
        if (token == SwiftParserTypes.MINUS
            && b.getTokenType() == SwiftParserTypes.MORE) {
          b.advanceLexer();
        }
      },
      (b) -> {
        if (b.eof()) {
          return false;
        }
        if (SwiftParser.ws(b, level + 1) && SwiftParser.op_char(b, level + 1)) {
          // A whitespace-separated operator after the closing '>' (e.g. "g<A> > f") means this is not a generic argument list.
          return false;
        }
        IElementType tokenType = b.getTokenType();
        return tokenType == SwiftParserTypes.L_PAREN || tokenType == SwiftParserTypes.R_PAREN ||
               tokenType == SwiftParserTypes.L_BRACKET || tokenType == SwiftParserTypes.R_BRACKET ||
               tokenType == SwiftParserTypes.L_CURLY || tokenType == SwiftParserTypes.R_CURLY ||
               tokenType == SwiftParserTypes.QUESTION_MARK || tokenType == SwiftParserTypes.EXCL ||
               tokenType == SwiftParserTypes.DOT;
      }
    );
  }

  /**
   * Openers are the map's values and closers its keys. Each closer must match the last opener, and
   * all other tokens go to additionalActions. The scan stops once the stack empties or at eof.
   * Success requires a balanced stack and a condition that holds at the token after the final
   * closer. The finally rollback always restores the builder position.
   */
  public static boolean checkParenthBalance(@NotNull PsiBuilder builder, @NotNull IElementType firstParenth,
                                            @NotNull Map<IElementType, IElementType> parenthPairs,
                                            @Nullable BiConsumer<? super PsiBuilder, ? super IElementType> additionalActions,
                                            @NotNull Predicate<? super PsiBuilder> condition) {
    if (builder.getTokenType() != firstParenth) {
      return false;
    }
    Marker marker = builder.mark();
    try {
      Deque<IElementType> stack = new ArrayDeque<>();
      stack.push(builder.getTokenType()); //put the opening paren to stack
      builder.advanceLexer();
      while (!stack.isEmpty() && !builder.eof()) {
        IElementType token = builder.getTokenType();
        builder.advanceLexer();
        // A mismatch such as "{ )" fails at once. Reaching eof with the stack still open fails in
        // the final check.
        if (parenthPairs.containsValue(token)) {
          //left paren, if we found a right paren, we compare it with the last pushed left paren
          stack.push(token);
        } else if (parenthPairs.containsKey(token)) {
          //right paren
          if (stack.pop() != parenthPairs.get(token)) {
            return false;
          }
        }
        else if(additionalActions != null) {
          additionalActions.accept(builder, token);
        }
      }
      return stack.isEmpty() && condition.test(builder);
    }
    finally {
      marker.rollbackTo();
    }
  }

  /**
   * Runs the parser's lexer over the name. The name must lex as exactly one IDENTIFIER token with
   * nothing after it. A backtick at either end requires backticks at both ends and at least one
   * character between them, so "`a`" passes and "``" fails the length test.
   */
  public static boolean isCorrectIdentifier(@NotNull String name) {
    Lexer lexer = SwiftParserDefinition.getLexer();
    lexer.start(name);
    if (lexer.getTokenType() != SwiftParserTypes.IDENTIFIER) {
      return false;
    }
    lexer.advance();
    if (lexer.getTokenType() != null) {
      return false;
    }
    if (name.startsWith("`") || name.endsWith("`")) {
      return name.startsWith("`") && name.endsWith("`") && name.length() > 2;
    }
    return true;
  }


  /**
   * Wraps one token in a "statement expected" error element. It returns false at eof so recovery
   * loops built on it stop.
   */
  public static boolean consumeOneToken(@NotNull PsiBuilder builder, int level) {
    if (builder.eof()) return false;
    final Marker mark = builder.mark();
    builder.advanceLexer();
    mark.error(SwiftLanguageBundle.message("statement.expected"));
    return true;
  }

  /**
   * After a successful attribute parse, mark().error places a zero-length "declaration expected"
   * error right after the attributes. The attributes stay parsed.
   */
  public static boolean consumeAttributes(@NotNull PsiBuilder builder, int level, @NotNull Parser attributesParser) {
    if (builder.eof()) {
      return false;
    }
    if (attributesParser.parse(builder, level)) {
      final Marker mark = builder.mark();
      mark.error(SwiftLanguageBundle.message("declaration.expected"));
      return true;
    }
    return false;
  }


  /**
   * A lookahead only: nothing is consumed. The identifier's text is checked against
   * SwiftBuiltInAttributes.
   */
  public static boolean isBuiltInAttribute(@NotNull PsiBuilder b, int l) {
    if (b.getTokenType() != SwiftParserTypes.IDENTIFIER) return false;
    @NonNls String identifier = b.getTokenText();
    return identifier != null && SwiftBuiltInAttributes.contains(identifier);
  }

  /**
   * Finds the frame of the outermost binary-expression part. The result is false only when that
   * frame's parent is "<expression>" and the grandparent is "<expression pattern>".
   * findTopMostBinaryExpression throws IncorrectOperationException when the frame chain contains a
   * name it does not handle.
   */
  public static boolean checkNotInExpressionPattern(@NotNull PsiBuilder builder, int level) {
    ErrorState state = ErrorState.get(builder);
    Frame f = findTopMostBinaryExpression(state.currentFrame);
    if (f == null) {
      return true;
    }
    final Frame expression = f.parentFrame;
    if (expression != null && nameEquals(expression, "<expression>")) {
      return expression.parentFrame == null || !nameEquals(expression.parentFrame, "<expression pattern>");
    }
    return true;
  }

  /**
   * Null-safe, so callers may pass a missing parent frame directly.
   */
  private static boolean nameEquals(@Nullable Frame frame, @NotNull @NonNls String name) {
    return frame != null && (name.equals(frame.name));
  }


  /**
   * Searches every ancestor frame, starting from the parent of the current frame, for any of the
   * three pattern contexts.
   */
  public static boolean checkIsInsideValueBinding(@NotNull PsiBuilder builder, int level) {
    ErrorState state = ErrorState.get(builder);
    return findParent(state.currentFrame, "<value binding pattern>") != null
           || findParent(state.currentFrame, "<try await for in pattern>") != null
           || findParent(state.currentFrame, "<plain for in pattern>") != null;
  }

  /**
   * Requires the frames directly above the binary expression to be "<expression>", "<expression
   * pattern>" and "<pattern>", in that order. The frame above that pattern then decides. The
   * result is true for a case, catch or tuple-pattern item, for an unnamed frame under a condition
   * clause, or for another enclosing pattern.
   */
  public static boolean isAsOperatorInPattern(@NotNull PsiBuilder builder, int level) {
    ErrorState state = ErrorState.get(builder);
    Frame topMostBinaryExpression = findTopMostBinaryExpression(state.currentFrame);
    assert topMostBinaryExpression != null : "'as' operator can appear only inside binary expression";

    Frame superParent = getSuperParent(topMostBinaryExpression, "<expression>", "<expression pattern>", "<pattern>");
    if (superParent == null) {
      return false;
    }

    Frame topPatternParent = superParent.parentFrame;
    if (topPatternParent == null) {
      return false;
    }
    if (nameEquals(topPatternParent, "<case item>")) {
      return true;
    }
    if (nameEquals(topPatternParent, "<catch item>")) {
      return true;
    }
    if (nameEquals(topPatternParent, "<tuple pattern item>")) {
      return true;
    }
    // Passing null as the first name matches an unnamed frame, because Objects.equals(null, null)
    // is true.
    if (getSuperParent(superParent, null, "<condition>", "<condition clause>") != null) {
      return true;
    }
    if (getSuperParent(superParent, null, "<pattern>") != null) {
      return true;
    }
    return false;
  }


  /**
   * Starts at the parent, so the frame passed in is never matched itself.
   */
  private static @Nullable Frame findParent(@NotNull Frame frame, @NotNull @NonNls String name) {
    Frame p = frame.parentFrame;
    while (p != null) {
      if (nameEquals(p, name)) {
        return p;
      }
      p = p.parentFrame;
    }
    return null;
  }

  /**
   * Climbs through unnamed frames and as, is and binary-expression frames. At "<expression>" it
   * returns the frame just below it. At a try or complex-operator frame it returns that frame. At
   * "<binary operator prefix>" it returns that frame's grandparent. Reaching the root or any other
   * name throws IncorrectOperationException.
   */
  private static @Nullable Frame findTopMostBinaryExpression(@NotNull Frame frame) {
    do {
      Frame p = frame.parentFrame;
      if (p == null) {
        throw new IncorrectOperationException("null parent");
      }
      if (p.name == null) {
        frame = p;
      }
      else if (nameEquals(p, "<as operator>")) {
        frame = p;
      }
      else if (nameEquals(p, "<as expression>")) {
        frame = p;
      }
      else if (nameEquals(p, "<binary expression>")) {
        frame = p;
      }
      else if (nameEquals(p, "<is expression>")) {
        frame = p;
      }
      else if (nameEquals(p, "<expression>")) {
        return frame;
      }
      else if (nameEquals(p, "<try expression>")) {
        return p;
      }
      else if (nameEquals(p, "<complex operator expression>")) {
        return p;
      }
      else if (nameEquals(p, "<binary operator prefix>")) {
        return p.parentFrame.parentFrame;
      }
      else {
        throw new IncorrectOperationException("Unknown parent: " + p.name);
      }
    }
    while (true);
  }

  /**
   * Climbs one frame per given name, and each ancestor's name must match exactly. It returns the
   * last matched ancestor, or null at the first mismatch or missing parent. With no names it
   * returns the frame itself.
   */
  private static @Nullable Frame getSuperParent(@NotNull Frame frame, @Nullable @NonNls String ... parentSequence) {
    Frame p = frame;
    for (String name : parentSequence) {
      p = p.parentFrame;
      if (p == null) {
        return null;
      }
      if (!Objects.equals(p.name, name)) {
        return null;
      }
    }
    return p;
  }

  /**
   * Pushes a fresh counter of 0 that incPatternCount raises inside p. The result is true only when
   * p succeeds and at least one pattern was counted. Inner scopes have their own counters, so
   * nested counts never reach this one.
   */
  public static boolean doCountingPatterns(@NotNull PsiBuilder b, int level, @NotNull Parser p) {
    getPatternChecker(b).push(0);
    boolean r = p.parse(b, level + 1);
    Integer n = getPatternChecker(b).pop();
    return r && (n > 0);
  }

  /**
   * Pushes a counter only to absorb increments from p. This keeps an enclosing doCountingPatterns
   * count from being affected by patterns inside p.
   */
  public static boolean doWithoutCountingPatterns(@NotNull PsiBuilder b, int level, @NotNull Parser p) {
    getPatternChecker(b).push(0);
    boolean r = p.parse(b, level + 1);
    getPatternChecker(b).pop();
    return r;
  }

  /**
   * Increments only the top counter, by popping and pushing a new value. Outside any counting
   * scope it does nothing. It always returns true.
   */
  public static boolean incPatternCount(@NotNull PsiBuilder b, int level) {
    ArrayDeque<Integer> checker = getPatternChecker(b);
    if (!checker.isEmpty()) {
      checker.push(checker.pop() + 1);
    }
    return true;
  }

  private static @NotNull ArrayDeque<Integer> getPatternChecker(@NotNull PsiBuilder builder) {
    ArrayDeque<Integer> data = builder.getUserData(PATTERN_CHECKER);
    if (data == null) {
      data = new ArrayDeque<>();
      builder.putUserData(PATTERN_CHECKER, data);
    }
    return data;
  }

  /**
   * getFirst reads the most recently pushed entry and throws on an empty deque, so a condition
   * must have been pushed first. The method returns false only for an evaluated false condition.
   * Null, meaning unknown, still parses.
   */
  public static boolean shouldConditionallyParse(@NotNull PsiBuilder b, int level) {
    Deque<Boolean> checker = getConditionalCompilationChecker(b);
    return Boolean.FALSE != checker.getFirst();
  }

  public static boolean popConditionallyParse(@NotNull PsiBuilder b, int level) {
    getConditionalCompilationChecker(b).pop();
    return true;
  }

  /**
   * Inverts the top result so a following branch gets the opposite answer. Null stays null, so
   * both branches of an unknown condition are parsed.
   */
  public static boolean flipConditionallyParse(@NotNull PsiBuilder b, int level) {
    Deque<Boolean> checker = getConditionalCompilationChecker(b);
    Boolean current = checker.pop();
    if (current != null) current = !current;
    checker.push(current);
    return true;
  }

  /**
   * Reads the latest completed element as a string and removes all whitespace. It peels outer
   * parentheses that enclose the whole text and leading '!' signs, each of which toggles the
   * inversion. It then matches LANG_VERSION. Example: "!(swift(<5.7))" reduces to "swift(<5.7)".
   * The '!' and the '<' cancel out, so with version 5.9 the pushed result is 5.9 >= 5.7.0, which
   * is true. It always pushes exactly one entry and returns true.
   */
  public static boolean checkDirectiveCondition(@NotNull PsiBuilder b, int level) {
    Deque<Boolean> checker = getConditionalCompilationChecker(b);
    LighterASTNode astNode = b.getLatestDoneMarker();
    if (astNode != null) {
      String value = astNode.toString().replaceAll("\\s+", "");
      int start = 0;
      int finish = value.length();
      boolean invertResult = false;
      while (start < finish) {
        // Parentheses are peeled only when both the first and last characters are parentheses.
        if (value.charAt(start) == '(' && value.charAt(finish - 1) == ')') {
          ++start;
          --finish;
        }
        else if (value.charAt(start) == '!') {
          ++start;
          invertResult = !invertResult;
        }
        else {
          break;
        }
      }

      Matcher matcher = LANG_VERSION.matcher(value.substring(start, finish));
      if (matcher.matches()) {
        PsiFile file = b.getUserData(CONTAINING_FILE_KEY);
        try {
          String kind = matcher.group(1);
          String comparison = matcher.group(2);
          int major = Integer.parseInt(matcher.group(3));
          int minor = parseMinorVersion(matcher.group(4));
          int bugfix = parseMinorVersion(matcher.group(5));
          Version version;
          // "compiler" conditions always use the configured compiler version. "swift" conditions
          // do so only when a containing file has been stored.
          if ("compiler".equals(kind)) {
            version = SwiftCompilerSettings.getCompilerVersion();
          }
          else if (file != null) {
            version = SwiftCompilerSettings.getCompilerVersion();
          }
          else {
            version = null;
          }
          if (version != null) {
            // A '<' comparison is evaluated as the inverse of '>='.
            if (!">=".equals(comparison)) {
              invertResult = !invertResult;
            }
            boolean result = version.isOrGreaterThan(major, minor, bugfix);
            if (invertResult) result = !result;
            checker.push(result);
            return true;
          }
        }
        catch (NumberFormatException ignored) {
        }
      }
    }
    // This is reached for any unmatched condition, for a swift(...) check with no file, and when a
    // number cannot be parsed.
    checker.push(null);
    return true;
  }


  /**
   * The regex group includes the leading dot, so ".7" becomes 7. A missing group gives 0, so
   * "swift(>=5)" compares against 5.0.0.
   */
  public static int parseMinorVersion(String minorString) {
    return minorString == null ? 0 : Integer.parseInt(minorString.substring(1));
  }

  /**
   * LinkedList is used because, unlike ArrayDeque, it accepts the null entries that stand for
   * unknown conditions.
   */
  private static @NotNull Deque<Boolean> getConditionalCompilationChecker(@NotNull PsiBuilder builder) {
    Deque<Boolean> deque = builder.getUserData(COND_COMPILATION_CHECKER);
    if (deque == null) {
      deque = new LinkedList<>();
      builder.putUserData(COND_COMPILATION_CHECKER, deque);
    }
    return deque;
  }

  /**
   * Consumes exactly one token of any type. It returns false only at eof.
   */
  public static boolean anyToken(@NotNull PsiBuilder builder, int level) {
    if (builder.eof()) return false;
    builder.advanceLexer();
    return true;
  }

  /**
   * Delegates to the platform helper, which collapses a balanced pair of braces into one
   * LAZY_CODE_BLOCK element without parsing what is inside. The method succeeds when the helper
   * returns a marker.
   */
  public static boolean parseBlockLazy(@NotNull PsiBuilder builder, int level) {
    return PsiBuilderUtil.parseBlockLazy(builder, SwiftParserTypes.L_CURLY, SwiftParserTypes.R_CURLY,
                                         SwiftParserTypes.LAZY_CODE_BLOCK) != null;
  }

  /**
   * Without a leading attribute, this is just p. Otherwise it parses the attributes and then p
   * under one marker. If p fails, the rollback also undoes the attributes.
   */
  public static boolean parseTypeElementWithAttributes(@NotNull PsiBuilder b, int l, @NotNull Parser p) {
    if(!isTypeAttributeStart(b)) {
      return p.parse(b, l + 1);
    }

    final PsiBuilder.Marker marker = b.mark();
    SwiftParser.type_attributes(b, l + 1);

    boolean parsed = p.parse(b, l + 1);
    if (!parsed) {
      marker.rollbackTo();
      return false;
    }

    final LighterASTNode latestDoneMarker = b.getLatestDoneMarker();
    assert latestDoneMarker != null;
    final IElementType tokenType = latestDoneMarker.getTokenType();

    ((PsiBuilder.Marker)latestDoneMarker).drop();
    marker.done(tokenType);
    return true;
  }

  /**
   * True only for a built-in attribute whose arguments are described as not optional. It is false
   * for unknown attributes and for attributes without argument descriptions.
   */
  public static boolean attributeNeedsParentheses(@NotNull PsiBuilder b, int l) {
    if (b.getTokenType() != SwiftParserTypes.IDENTIFIER) return false;
    @NonNls String identifier = b.getTokenText();
    if (identifier == null) {
      return false;
    }
    SwiftAttributeDescription attribute = SwiftBuiltInAttributes.findAttribute(identifier);
    if (attribute == null) {
      return false;
    }
    SwiftAttributeArgumentDescription arguments = attribute.getArguments();
    if(arguments == null) {
      return false;
    }
    return !arguments.isOptional();
  }

  /**
   * An '@' token, or one of the identifiers "__owned" and "__shared", counts as the start of a
   * type attribute.
   */
  public static boolean isTypeAttributeStart(@NotNull PsiBuilder b) {
    final IElementType tokenType = b.getTokenType();
    if(SwiftParserTypes.IDENTIFIER.equals(tokenType)) {
      String identifier = b.getTokenText();
      return "__owned".equals(identifier) || "__shared".equals(identifier);
    }
    return SwiftParserTypes.AT.equals(tokenType);
  }

  /**
   * Checks if "in" keyword exists until any unbalanced parenthesis (+bracket+curly).
   * <p>  e.g. for case #1 methods returns true</p>
   * <code>...
   * for x in arr {}
   * ...
   * </code>
   * <p> for case #2 methods return false as { is unbalanced</p>
   * <code>
   * fn f() {
   * for x in arr {}
   * }
   * </code>
   */
  public static boolean checkInKeywordExistsFast(@NotNull PsiBuilder builder, int level) {
    Marker marker = builder.mark();
    try {
      Deque<IElementType> parenthStack = new ArrayDeque<>();
      while (true) {
        if (builder.eof()) {
          return false;
        }
        IElementType token = builder.getTokenType();
        builder.advanceLexer();
        // The first `in` found settles the answer. For example, in "{ x in x }" the brace is still
        // on the stack, so the result is false.
        if (token == SwiftParserTypes.IN) {
          return parenthStack.isEmpty();
        }
        if (token == SwiftParserTypes.L_PAREN || token == SwiftParserTypes.L_BRACKET || token == SwiftParserTypes.L_CURLY) {
          parenthStack.push(token);
          continue;
        }
        if (token == SwiftParserTypes.R_PAREN) {
          // A closer with no opener, or with a different opener on top, ends the scan with false.
          if (parenthStack.isEmpty() || parenthStack.pop() != SwiftParserTypes.L_PAREN) {
            return false;
          }
          continue;
        }
        if (token == SwiftParserTypes.R_BRACKET) {
          if (parenthStack.isEmpty() || parenthStack.pop() != SwiftParserTypes.L_BRACKET) {
            return false;
          }
          continue;
        }
        if (token == SwiftParserTypes.R_CURLY) {
          if (parenthStack.isEmpty() || parenthStack.pop() != SwiftParserTypes.L_CURLY) {
            return false;
          }
          continue;
        }
      }
    } finally {
      // The rollback leaves the builder where it was, so the scan only looks ahead.
      marker.rollbackTo();
    }
  }


  /**
   * A platform edge binder that lets an element's trailing edge take in the comment tokens listed
   * in SwiftTokenTypes.COMMENTS.
   */
  public static final WhitespacesAndCommentsBinder TRAILING_COMMENTS_BINDER = WhitespacesBinders.trailingCommentsBinder(SwiftTokenTypes.COMMENTS);
}
