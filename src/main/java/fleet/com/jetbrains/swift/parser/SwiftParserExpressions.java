package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiBuilder.Marker;
import fleet.com.intellij.openapi.util.text.StringUtil;
import fleet.com.intellij.psi.tree.IElementType;

import java.util.Map;

import static fleet.com.jetbrains.swift.SwiftParserTypes.*;
import static fleet.com.jetbrains.swift.lexer.SwiftTokenTypes.*;
import static fleet.com.jetbrains.swift.parser.SwiftParserUtil.*;

/**
 * Statements, conditions, patterns and expressions of the Swift parser, in the generated-parser style
 * (joined into SwiftParser when both parts are done).
 */
public class SwiftParserExpressions {
  private static final Map<String, IElementType> HASH_EXPRESSIONS = Map.of(
    "selector", SELECTOR_EXPRESSION, "keyPath", KEY_PATH_STRING_EXPRESSION, "colorLiteral", COLOR_LITERAL_EXPRESSION,
    "imageLiteral", IMAGE_LITERAL_EXPRESSION, "fileLiteral", FILE_LITERAL_EXPRESSION, "dsohandle", DSOHANDLE_LITERAL_EXPRESSION);

  /** Labeled, for-in, while, repeat-while, if, guard, switch, do-catch, break, continue, fallthrough, return, throw, defer. */
  public static boolean control_statement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "control_statement")) return false;
    boolean r = labeled_statement(b, l + 1);
    if (!r) r = labelable_statement(b, l + 1);
    if (!r) r = guard_statement(b, l + 1);
    if (!r) r = jump_statement(b, l + 1);
    if (!r) r = defer_statement(b, l + 1);
    return r;
  }

  // IDENTIFIER ':' labelable_statement
  public static boolean labeled_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IDENTIFIER)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IDENTIFIER) && consumeToken(b, COLON) && labelable_statement(b, l + 1);
    exit_section_(b, m, LABELED_STATEMENT, r);
    return r;
  }

  static boolean labelable_statement(PsiBuilder b, int l) {
    boolean r = for_in_statement(b, l + 1);
    if (!r) r = while_statement(b, l + 1);
    if (!r) r = repeat_while_statement(b, l + 1);
    if (!r) r = if_statement(b, l + 1);
    if (!r) r = switch_statement(b, l + 1);
    if (!r) r = do_catch_statement(b, l + 1);
    return r;
  }

  // 'for' for_in_head body
  public static boolean for_in_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, FOR)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, FOR) && doWithClosureDeprioritized(b, l + 1, SwiftParserExpressions::for_in_head) && body(b, l + 1);
    exit_section_(b, m, FOR_IN_STATEMENT, r);
    return r;
  }

  // for_in_pattern 'in' expression ('where' expression)?, tried only when an 'in' follows
  static boolean for_in_head(PsiBuilder b, int l) {
    if (!checkInKeywordExistsFast(b, l + 1)) return printError(b, l, "in.expected");
    parseOrError(b, l + 1, SwiftParserExpressions::for_in_pattern, "pattern.expected");
    if (!consumeToken(b, IN)) return printError(b, l, "in.expected");
    return expression_or_empty(b, l + 1) && where_clause(b, l + 1);
  }

  // 'try'? 'await' plain_for_in_pattern | plain_for_in_pattern
  public static boolean for_in_pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<try await for in pattern>");
    consumeToken(b, TRY);
    boolean r = consumeToken(b, "await") && !nextTokenIs(b, IN) && plain_for_in_pattern(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r || plain_for_in_pattern(b, l + 1);
  }

  // 'case'? pattern (':' type)?
  public static boolean plain_for_in_pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<plain for in pattern>");
    consumeToken(b, CASE);
    boolean r = typed_pattern(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // 'while' condition_clause body
  public static boolean while_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, WHILE)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, WHILE) && condition_clause(b, l + 1) && body(b, l + 1);
    exit_section_(b, m, WHILE_STATEMENT, r);
    return r;
  }

  // 'repeat' body 'while' expression
  public static boolean repeat_while_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, REPEAT)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, REPEAT) && nextTokenIs(b, L_CURLY) && body(b, l + 1);
    r = r && (consumeToken(b, WHILE) ? expression_or_empty(b, l + 1) : printError(b, l, "while.expected"));
    exit_section_(b, m, REPEAT_WHILE_STATEMENT, r);
    return r;
  }

  // 'if' condition_clause body ('else' (if_statement | body))?
  public static boolean if_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IF)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IF) && condition_clause(b, l + 1) && body(b, l + 1);
    if (r && consumeToken(b, ELSE) && !if_statement(b, l + 1)) body(b, l + 1);
    exit_section_(b, m, IF_STATEMENT_OR_EXPRESSION, r);
    return r;
  }

  // 'guard' condition_clause 'else' body
  public static boolean guard_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, GUARD)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, GUARD) && condition_clause(b, l + 1);
    r = r && (consumeToken(b, ELSE) || printError(b, l, "else.expected")) && body(b, l + 1);
    exit_section_(b, m, GUARD_STATEMENT, r);
    return r;
  }

  // 'switch' expression '{' switch_case* '}'
  public static boolean switch_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, SWITCH)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, SWITCH);
    r = r && (doWithClosureDeprioritized(b, l + 1, SwiftParserExpressions::expression) || empty_expression(b, l + 1));
    r = r && (consumeToken(b, L_CURLY) ? doWithClosureAllowed(b, l + 1, SwiftParserExpressions::switch_cases)
                                       && closing(b, l, R_CURLY, "rbrace.expected") : printError(b, l, "lbrace.expected"));
    exit_section_(b, m, SWITCH_STATEMENT_OR_EXPRESSION, r);
    return r;
  }

  static boolean switch_cases(PsiBuilder b, int l) {
    while (!b.eof() && !nextTokenIs(b, R_CURLY)) {
      if (!switch_case(b, l + 1)) consumeOneToken(b, l + 1);
    }
    return true;
  }

  // case_label | default_label | '#if' around cases
  static boolean switch_case(PsiBuilder b, int l) {
    boolean r = case_label(b, l + 1);
    if (!r) r = default_label(b, l + 1);
    if (!r) r = SwiftParser.if_directive(b, l + 1, SwiftParserExpressions::switch_case);
    return r;
  }

  // attributes? 'case' case_item (',' case_item)* case_body
  public static boolean case_label(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = label_attributes(b, l + 1) && consumeToken(b, CASE) && case_item(b, l + 1);
    while (r && consumeToken(b, COMMA)) case_item(b, l + 1);
    r = r && case_body(b, l + 1);
    exit_section_(b, m, CASE_LABEL, r);
    return r;
  }

  // attributes? 'default' case_body, e.g. '@unknown default:'
  public static boolean default_label(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = label_attributes(b, l + 1) && consumeToken(b, DEFAULT) && case_body(b, l + 1);
    exit_section_(b, m, DEFAULT_LABEL, r);
    return r;
  }

  static boolean label_attributes(PsiBuilder b, int l) {
    SwiftParser.attributes(b, l + 1);
    return true;
  }

  // ':' statements up to the next label
  static boolean case_body(PsiBuilder b, int l) {
    if (!consumeToken(b, COLON)) return printError(b, l, "colon.expected");
    SwiftParser.statement_list(b, l + 1, SwiftParserExpressions::case_end);
    return true;
  }

  // a label, the end of the switch, or a directive line before a label (lookahead only)
  static boolean case_end(PsiBuilder b, int l) {
    if (nextTokenIs(b, CASE) || nextTokenIs(b, DEFAULT) || nextTokenIs(b, R_CURLY) || nextTokenIs(b, AT)
        || nextTokenIs(b, COND_ELSE) || nextTokenIs(b, COND_ELSE_IF) || nextTokenIs(b, COND_END_IF)) return true;
    if (!consumeToken(b, COND_IF)) return false;
    while (!isLineFeed(b, l)) b.advanceLexer();
    return case_end(b, l);
  }

  // pattern ('where' expression)?
  public static boolean case_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<case item>");
    boolean r = pattern_or_empty(b, l + 1) && where_clause(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // pattern ('where' expression)?
  public static boolean catch_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<catch item>");
    boolean r = pattern_item(b, l + 1) && where_clause(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  static boolean where_clause(PsiBuilder b, int l) {
    return !consumeToken(b, WHERE) || expression_or_empty(b, l + 1);
  }

  // 'do' function_effects body ('catch' catch_items body)*
  public static boolean do_catch_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DO)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, DO) && SwiftParser.function_effects(b, l + 1) && body(b, l + 1);
    while (r && consumeToken(b, CATCH)) {
      doWithClosureDeprioritized(b, l + 1, SwiftParserExpressions::catch_items);
      body(b, l + 1);
    }
    exit_section_(b, m, DO_CATCH_STATEMENT, r);
    return r;
  }

  // (catch_item (',' catch_item)*)?
  static boolean catch_items(PsiBuilder b, int l) {
    if (catch_item(b, l + 1)) {
      while (consumeToken(b, COMMA)) parseOrError(b, l + 1, SwiftParserExpressions::catch_item, "pattern.expected");
    }
    return true;
  }

  // ('break' | 'continue') label? | 'fallthrough' | 'return' expression? | 'throw' expression
  public static boolean jump_statement(PsiBuilder b, int l) {
    IElementType t = b.getTokenType();
    IElementType type = t == BREAK ? BREAK_STATEMENT : t == CONTINUE ? CONTINUE_STATEMENT : t == FALLTHROUGH ? FALLTHROUGH_STATEMENT
                        : t == RETURN ? RETURN_STATEMENT : t == THROW ? THROW_STATEMENT : null;
    if (type == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    if (t == THROW) expression_or_empty(b, l + 1);
    else if (t == RETURN) expression(b, l + 1);
    else if (t != FALLTHROUGH && !isLineFeed(b, l)) consumeToken(b, IDENTIFIER);
    exit_section_(b, m, type, true);
    return true;
  }

  // 'defer' body
  public static boolean defer_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DEFER)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, DEFER) && body(b, l + 1);
    exit_section_(b, m, DEFER_STATEMENT, r);
    return r;
  }

  // a code block, closures allowed inside
  static boolean body(PsiBuilder b, int l) {
    return doWithClosureAllowed(b, l + 1, SwiftParser::code_block) || printError(b, l, "lbrace.expected");
  }

  // conditions with trailing closures deprioritized, so '{' opens the body
  static boolean condition_clause(PsiBuilder b, int l) {
    return doWithClosureDeprioritized(b, l + 1, SwiftParserExpressions::condition_list) || printError(b, l, "condition.expected");
  }

  // condition (',' condition)*
  public static boolean condition_list(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<condition clause>");
    boolean r = condition(b, l + 1);
    while (r && consumeToken(b, COMMA)) parseOrError(b, l + 1, SwiftParserExpressions::condition, "condition.expected");
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  public static boolean condition(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<condition>");
    boolean r = availability_condition(b, l + 1);
    if (!r) r = case_condition(b, l + 1);
    if (!r) r = optional_binding_condition(b, l + 1);
    if (!r) r = expression_condition(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '#' ('available' | 'unavailable') '(' platform versions ')'
  public static boolean availability_condition(PsiBuilder b, int l) {
    if (!nextTokenIs(b, HASH)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, HASH) && (consumeToken(b, "available") || consumeToken(b, "unavailable")) && consumeToken(b, L_PAREN);
    while (r && !b.eof() && !nextTokenIs(b, R_PAREN) && !nextTokenIs(b, L_CURLY)) b.advanceLexer();
    r = r && closing(b, l, R_PAREN, "rparen.expected");
    exit_section_(b, m, AVAILABILITY_CONDITION, r);
    return r;
  }

  // 'case' pattern '=' expression; its unnamed frame stands between <condition> and <pattern>
  public static boolean case_condition(PsiBuilder b, int l) {
    if (!nextTokenIs(b, CASE)) return false;
    Marker m = enter_section_(b, l, _NONE_, CASE_CONDITION, null);
    boolean r = consumeToken(b, CASE) && pattern_or_empty(b, l + 1);
    r = r && (consumeToken(b, EQUAL) ? expression_or_empty(b, l + 1) : printError(b, l, "eq.expected"));
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ('let' | 'var') pattern ('=' expression)?
  public static boolean optional_binding_condition(PsiBuilder b, int l) {
    if (!nextTokenIs(b, LET) && !nextTokenIs(b, VAR)) return false;
    Marker m = enter_section_(b);
    boolean r = (consumeToken(b, LET) || consumeToken(b, VAR)) && parseOrError(b, l + 1, SwiftParserExpressions::pattern, "pattern.expected");
    if (r && consumeToken(b, EQUAL)) expression_or_empty(b, l + 1);
    exit_section_(b, m, OPTIONAL_BINDING_VARIABLE, r);
    return r;
  }

  public static boolean expression_condition(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = expression(b, l + 1);
    exit_section_(b, m, EXPRESSION_CONDITION, r);
    return r;
  }

  /** A pattern whose names bind (declarations, optional bindings, closure parameters), with an optional type annotation. */
  public static boolean pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<value binding pattern>");
    boolean r = typed_pattern(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // pattern_item type_annotated_pattern?
  static boolean typed_pattern(PsiBuilder b, int l) {
    boolean r = pattern_item(b, l + 1);
    if (r) type_annotated_pattern(b, l + 1);
    return r;
  }

  // ':' type after a pattern
  public static boolean type_annotated_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, COLON)) return false;
    Marker m = enter_section_(b, l, _LEFT_, TYPE_ANNOTATED_PATTERN, null);
    boolean r = consumeToken(b, COLON) && type_or_error(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  static boolean pattern_or_empty(PsiBuilder b, int l) {
    if (pattern_item(b, l + 1)) return true;
    printError(b, l, "pattern.expected");
    Marker m = enter_section_(b);
    exit_section_(b, m, EMPTY_PATTERN, true);
    return true;
  }

  // a primary pattern and its 'as' type / '?' suffixes, in a "<pattern>" section
  public static boolean pattern_item(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "pattern_item")) return false;
    Marker m = enter_section_(b, l, _NONE_, "<pattern>");
    boolean r = isWord(b, "_") && token_node(b, IDENTIFIER, WILDCARD_PATTERN);
    if (!r) r = value_binding_pattern(b, l + 1);
    if (!r) r = tuple_pattern(b, l + 1);
    if (!r) r = enum_case_pattern(b, l + 1);
    if (!r) r = is_pattern(b, l + 1);
    if (!r) r = identifier_pattern(b, l + 1);
    if (!r) r = expression_pattern(b, l + 1);
    while (r && (as_pattern(b, l + 1) || optional_pattern(b, l + 1))) ;
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ('let' | 'var') pattern binding at least one name (pinned at the keyword)
  public static boolean value_binding_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, LET) && !nextTokenIs(b, VAR)) return false;
    Marker m = enter_section_(b, l, _NONE_, VALUE_BINDING_PATTERN, "<value binding pattern>");
    b.advanceLexer();
    boolean r = doCountingPatterns(b, l + 1, SwiftParserExpressions::pattern_item) || printError(b, l, "binding.name.expected");
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // a name inside 'let'/'var' or a for-in pattern
  public static boolean identifier_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IDENTIFIER) || !checkIsInsideValueBinding(b, l + 1)) return false;
    return token_node(b, IDENTIFIER, IDENTIFIER_PATTERN) && incPatternCount(b, l + 1);
  }

  // '(' (tuple_pattern_item (',' tuple_pattern_item)*)? ')'
  public static boolean tuple_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_PAREN)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, L_PAREN);
    if (!nextTokenIs(b, R_PAREN)) {
      do r = tuple_pattern_item(b, l + 1); while (r && consumeToken(b, COMMA));
    }
    r = r && consumeToken(b, R_PAREN);
    exit_section_(b, m, TUPLE_PATTERN, r);
    return r;
  }

  // (label ':')? pattern
  public static boolean tuple_pattern_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<tuple pattern item>");
    label_colon(b, l + 1);
    boolean r = pattern_item(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (IDENTIFIER ('.' name)*)? '.' name tuple_pattern? -- a qualified case needs its tuple: .some(let x), E.c(1)
  public static boolean enum_case_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DOT) && !nextTokenIs(b, IDENTIFIER)) return false;
    Marker m = enter_section_(b);
    boolean q = consumeToken(b, IDENTIFIER);
    boolean r = consumeToken(b, DOT) && member_name(b, l + 1);
    while (r && q && consumeToken(b, DOT)) r = member_name(b, l + 1);
    r = r && (tuple_pattern(b, l + 1) || !q);
    exit_section_(b, m, ENUM_CASE_PATTERN, r);
    return r;
  }

  // 'is' type
  public static boolean is_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IS)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IS) && type_or_error(b, l + 1);
    exit_section_(b, m, IS_PATTERN, r);
    return r;
  }

  // pattern 'as' type
  public static boolean as_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, AS)) return false;
    Marker m = enter_section_(b, l, _LEFT_, AS_PATTERN, null);
    boolean r = consumeToken(b, AS) && type_or_error(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // pattern '?', no space between
  public static boolean optional_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, QUESTION_MARK) || isWhiteSpace(b, l)) return false;
    Marker m = enter_section_(b, l, _LEFT_, OPTIONAL_PATTERN, null);
    boolean r = consumeToken(b, QUESTION_MARK);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // an expression matched with ~=; names inside it do not count as bound
  public static boolean expression_pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, EXPRESSION_PATTERN, "<expression pattern>");
    boolean r = doWithoutCountingPatterns(b, l + 1, SwiftParserExpressions::expression);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /** A whole expression (try/await prefixes, binary chains, ternary, is/as), in a "<expression>" section. */
  public static boolean expression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "expression")) return false;
    Marker m = enter_section_(b, l, _NONE_, "<expression>");
    boolean r = expression_body(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  static boolean expression_or_empty(PsiBuilder b, int l) {
    return expression(b, l + 1) || empty_expression(b, l + 1);
  }

  // try/await/unsafe over the rest, or an operand and its binary chain
  static boolean expression_body(PsiBuilder b, int l) {
    boolean r = try_expression(b, l + 1);
    if (!r) r = effect_expression(b, l + 1);
    if (!r && (r = prefix_expression(b, l + 1))) complex_operator_expression(b, l + 1);
    return r;
  }

  // 'try' ('?' | '!')? expression_body
  public static boolean try_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, TRY)) return false;
    Marker m = enter_section_(b, l, _NONE_, TRY_EXPRESSION, "<try expression>");
    boolean r = consumeToken(b, TRY);
    if (!isWhiteSpace(b, l) && !consumeToken(b, QUESTION_MARK)) consumeToken(b, EXCL);
    r = r && (expression_body(b, l + 1) || empty_expression(b, l + 1));
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ('await' | 'unsafe') expression_body on the same line
  public static boolean effect_expression(PsiBuilder b, int l) {
    IElementType type = isWord(b, "await") ? AWAIT_EXPRESSION : isWord(b, "unsafe") ? UNSAFE_EXPRESSION : null;
    if (type == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    boolean r = !isLineFeed(b, l) && expression_body(b, l + 1);
    exit_section_(b, m, type, r);
    return r;
  }

  // binary_expression+ after an operand, as one flat chain (precedence is left to later folding)
  public static boolean complex_operator_expression(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _LEFT_, COMPLEX_OPERATOR_EXPRESSION, "<complex operator expression>");
    boolean r = binary_expression(b, l + 1);
    while (r && binary_expression(b, l + 1)) ;
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  public static boolean binary_expression(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<binary expression>");
    boolean r = as_expression(b, l + 1);
    if (!r) r = is_expression(b, l + 1);
    if (!r) r = ternary_expression(b, l + 1);
    if (!r) r = infix_expression(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // as_operator type
  public static boolean as_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, AS)) return false;
    Marker m = enter_section_(b, l, _NONE_, "<as expression>");
    boolean r = as_operator(b, l + 1) && type_or_error(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // 'as' ('?' | '!')?, unless a pattern owns the 'as'
  public static boolean as_operator(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, AS_OPERATOR, "<as operator>");
    boolean r = !isAsOperatorInPattern(b, l + 1) && consumeToken(b, AS);
    if (r && !isWhiteSpace(b, l) && !consumeToken(b, QUESTION_MARK)) consumeToken(b, EXCL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // 'is' type
  public static boolean is_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IS)) return false;
    Marker m = enter_section_(b, l, _NONE_, "<is expression>");
    boolean r = token_node(b, IS, IS_OPERATOR) && type_or_error(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '?' expression ':' operand, the '?' a lone character after a space
  static boolean ternary_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, QUESTION_MARK) || !isWhiteSpaceLeft(b, l) || OPERATORS.contains(b.rawLookup(1))) return false;
    token_node(b, QUESTION_MARK, QUESTION_OPERATOR);
    expression_or_empty(b, l + 1);
    return token_node(b, COLON, COLON_OPERATOR) ? operand_or_empty(b, l + 1) : printError(b, l, "colon.expected");
  }

  // operator spaced alike on both sides, then an operand; a lone '=' is no operator inside an expression pattern
  static boolean infix_expression(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType())) return false;
    if (nextTokenIs(b, EQUAL) && !OPERATORS.contains(b.rawLookup(1)) && !checkNotInExpressionPattern(b, l + 1)) return false;
    boolean spaced = isWhiteSpaceLeft(b, l);
    Marker m = enter_section_(b);
    boolean r = operator_reference_expression(b, l + 1) && spaced == isWhiteSpaceRight(b, l + 1) && operand_or_empty(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  static boolean operand_or_empty(PsiBuilder b, int l) {
    boolean r = try_expression(b, l + 1);
    if (!r) r = effect_expression(b, l + 1);
    if (!r) r = prefix_expression(b, l + 1);
    return r || empty_expression(b, l + 1);
  }

  // a missing operand, reported
  public static boolean empty_expression(PsiBuilder b, int l) {
    printError(b, l, "expression.expected");
    Marker m = enter_section_(b);
    exit_section_(b, m, EMPTY_EXPRESSION, true);
    return true;
  }

  // inout_expression | prefix_operator_expression | postfix_expression
  public static boolean prefix_expression(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "prefix_expression")) return false;
    boolean r = inout_expression(b, l + 1);
    if (!r) r = prefix_operator_expression(b, l + 1);
    if (!r) r = postfix_expression(b, l + 1);
    return r;
  }

  // '&' postfix_expression, no space between
  public static boolean inout_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, AND)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, AND) && !isWhiteSpace(b, l) && postfix_expression(b, l + 1);
    exit_section_(b, m, INOUT_EXPRESSION, r);
    return r;
  }

  // operator with no space after it, then the operand: -c, !flag
  public static boolean prefix_operator_expression(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    boolean r = operator_reference_expression(b, l + 1) && isNotWhiteSpaceRight(b, l + 1) && prefix_expression(b, l + 1);
    exit_section_(b, m, PREFIX_EXPRESSION, r);
    return r;
  }

  public static boolean operator_reference_expression(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    boolean r = operator_sign(b, l + 1);
    exit_section_(b, m, OPERATOR_REFERENCE_EXPRESSION, r);
    return r;
  }

  /** Operator characters joined into one OPERATOR_SIGN (declarations, imports, operator references). */
  public static boolean operator_sign(PsiBuilder b, int l) {
    IElementType first = b.getTokenType();
    if (!OPERATORS.contains(first)) return false;
    Marker m = b.mark();
    int n = 0;
    do {
      b.advanceLexer();
      n++;
    }
    // adjacent characters join; a dot only continues an operator that starts with one
    while (OPERATORS.contains(b.getTokenType()) && OPERATORS.contains(b.rawLookup(-1)) && (first == DOT || b.getTokenType() != DOT));
    if (first == DOT && n == 1) {
      m.rollbackTo();
      return false;
    }
    m.collapse(OPERATOR_SIGN);
    return true;
  }

  // primary_expression postfix_tail*
  public static boolean postfix_expression(PsiBuilder b, int l) {
    boolean r = primary_expression(b, l + 1);
    while (r && postfix_tail(b, l + 1)) ;
    return r;
  }

  static boolean postfix_tail(PsiBuilder b, int l) {
    boolean r = qualified_self_expression(b, l + 1);
    if (!r) r = member_reference_expression(b, l + 1);
    if (!r) r = call_expression(b, l + 1);
    if (!r) r = subscript_expression(b, l + 1);
    if (!r) r = forced_value_expression(b, l + 1);
    if (!r) r = optional_chaining_expression(b, l + 1);
    if (!r) r = postfix_operator_expression(b, l + 1);
    if (!r) r = root_postfix_if_config_expression(b, l + 1);
    return r;
  }

  // '.' 'self'
  public static boolean qualified_self_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DOT)) return false;
    Marker m = enter_section_(b, l, _LEFT_, QUALIFIED_SELF_EXPRESSION, null);
    boolean r = consumeToken(b, DOT) && consumeToken(b, INSTANCE_SELF);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '.' name reference_tail
  public static boolean member_reference_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DOT)) return false;
    Marker m = enter_section_(b, l, _LEFT_, REFERENCE_EXPRESSION, null);
    boolean r = consumeToken(b, DOT) && member_name(b, l + 1) && reference_tail(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (argument_list trailing_closures? | trailing_closures) on the operand's line
  public static boolean call_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_PAREN) && !nextTokenIs(b, L_CURLY) || isLineFeed(b, l)) return false;
    boolean closures = no_closure_tail_after_literal(b, l + 1);
    Marker m = enter_section_(b, l, _LEFT_, CALL_EXPRESSION, null);
    boolean r = argument_list(b, l + 1);
    r = closures && trailing_closures(b, l + 1) || r;
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // trailing_closure_argument labeled_trailing_closure*
  static boolean trailing_closures(PsiBuilder b, int l) {
    boolean r = trailing_closure_argument(b, l + 1);
    while (r && labeled_trailing_closure(b, l + 1)) ;
    return r;
  }

  public static boolean trailing_closure_argument(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_CURLY) || isLineFeed(b, l) || !isClosureAllowed(b, l + 1)) return false;
    Marker m = enter_section_(b);
    boolean r = closure_expression(b, l + 1);
    exit_section_(b, m, TRAILING_CLOSURE_ARGUMENT, r);
    return r;
  }

  // name ':' closure
  static boolean labeled_trailing_closure(PsiBuilder b, int l) {
    if (!TRAILING_CLOSURE_ARGUMENT_NAMES.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    boolean r = argument_label(b, l + 1) && consumeToken(b, COLON) && closure_expression(b, l + 1);
    exit_section_(b, m, TRAILING_CLOSURE_ARGUMENT, r);
    return r;
  }

  // '[' arguments ']' on the operand's line
  public static boolean subscript_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_BRACKET) || isLineFeed(b, l)) return false;
    Marker m = enter_section_(b, l, _LEFT_, SUBSCRIPT_EXPRESSION, null);
    boolean r = arguments(b, l + 1, L_BRACKET, R_BRACKET);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '!' glued to the operand
  public static boolean forced_value_expression(PsiBuilder b, int l) {
    if (!isPostfixMark(b, l, EXCL)) return false;
    Marker m = enter_section_(b, l, _LEFT_, FORCED_VALUE_EXPRESSION, null);
    boolean r = consumeToken(b, EXCL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '?' glued to the operand, before '.', '[' or '('
  public static boolean optional_chaining_expression(PsiBuilder b, int l) {
    if (!isPostfixMark(b, l, QUESTION_MARK)) return false;
    Marker m = enter_section_(b, l, _LEFT_, OPTIONAL_CHAINING_EXPRESSION, null);
    boolean r = consumeToken(b, QUESTION_MARK);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // t right after the operand and not the start of a longer operator
  static boolean isPostfixMark(PsiBuilder b, int l, IElementType t) {
    if (!nextTokenIs(b, t) || isWhiteSpace(b, l)) return false;
    IElementType next = b.rawLookup(1);
    return next == DOT || (t == EXCL ? !OPERATORS.contains(next) : next == L_BRACKET || next == L_PAREN);
  }

  // operator glued to the operand and spaced after it: x...
  public static boolean postfix_operator_expression(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType()) || nextTokenIs(b, QUESTION_MARK) || isWhiteSpaceLeft(b, l)) return false;
    Marker m = enter_section_(b, l, _LEFT_, POSTFIX_EXPRESSION, null);
    boolean r = operator_reference_expression(b, l + 1) && isWhiteSpaceRight(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '#if' condition branch (('#elseif' condition | '#else') branch)* '#endif' continuing a member chain
  public static boolean root_postfix_if_config_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, COND_IF)) return false;
    Marker m = enter_section_(b, l, _LEFT_, ROOT_POSTFIX_IF_CONFIG_EXPRESSION, null);
    boolean r = consumeToken(b, COND_IF) && postfix_if_condition(b, l + 1) && nested_postfix_if_config_expression(b, l + 1);
    while (r && (postfix_if_config_else_if(b, l + 1) || token_node(b, COND_ELSE, POSTFIX_IF_CONFIG_ELSE))) {
      nested_postfix_if_config_expression(b, l + 1);
    }
    r = r && consumeToken(b, COND_END_IF);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // the directive's condition; its compile-time value is not used here
  static boolean postfix_if_condition(PsiBuilder b, int l) {
    return SwiftParser.directive_condition(b, l + 1) && popConditionallyParse(b, l + 1);
  }

  // a branch: '.' member postfix_tail*
  public static boolean nested_postfix_if_config_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DOT)) return false;
    Marker m = enter_section_(b);
    boolean r = postfix_expression(b, l + 1);
    exit_section_(b, m, NESTED_POSTFIX_IF_CONFIG_EXPRESSION, r);
    return r;
  }

  public static boolean postfix_if_config_else_if(PsiBuilder b, int l) {
    if (!nextTokenIs(b, COND_ELSE_IF)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, COND_ELSE_IF) && postfix_if_condition(b, l + 1);
    exit_section_(b, m, POSTFIX_IF_CONFIG_ELSE_IF, r);
    return r;
  }

  public static boolean primary_expression(PsiBuilder b, int l) {
    boolean r = literal_expression(b, l + 1);
    if (!r) r = keyword_expression(b, l + 1);
    if (!r) r = prefix_word_expression(b, l + 1);
    if (!r) r = reference_expression(b, l + 1);
    if (!r) r = implicit_member_expression(b, l + 1);
    if (!r) r = parenthesized_expression(b, l + 1);
    if (!r) r = array_dictionary_expression(b, l + 1);
    if (!r) r = nextTokenIs(b, L_CURLY) && isClosureAllowed(b, l + 1) && closure_expression(b, l + 1);
    if (!r) r = hash_expression(b, l + 1);
    if (!r) r = key_path_expression(b, l + 1);
    if (!r) r = bare_slash_regex(b, l + 1);
    if (!r) r = escaped_regex(b, l + 1);
    if (!r) r = unclosed_regex(b, l + 1);
    if (!r) r = if_statement(b, l + 1);
    if (!r) r = switch_statement(b, l + 1);
    return r;
  }

  // number | string | 'true' | 'false' | 'nil' | '#file' and the like
  public static boolean literal_expression(PsiBuilder b, int l) {
    IElementType t = b.getTokenType();
    if (!LITERALS.contains(t) && !ISTRING_BEGIN_TOKENS.contains(t)) return false;
    Marker m = enter_section_(b);
    if (!string_literal(b, l + 1)) b.advanceLexer();
    exit_section_(b, m, LITERAL_EXPRESSION, true);
    return true;
  }

  // begin (content | escape | '\(' arguments ')')* end
  public static boolean string_literal(PsiBuilder b, int l) {
    if (!ISTRING_BEGIN_TOKENS.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    while (ISTRING_CONTENTS.contains(b.getTokenType())) {
      if (consumeToken(b, ISTRING_ESCAPE)) argument_list(b, l + 1);
      else b.advanceLexer();
    }
    if (ISTRING_END_TOKENS.contains(b.getTokenType())) b.advanceLexer();
    else printError(b, l, "unterminated.string");
    exit_section_(b, m, STRING, true);
    return true;
  }

  // 'self' | 'Self' | 'super' | 'Any' | '_'
  public static boolean keyword_expression(PsiBuilder b, int l) {
    return token_node(b, INSTANCE_SELF, INSTANCE_SELF_EXPRESSION) || token_node(b, CLASS_SELF, TYPE_SELF_EXPRESSION)
           || token_node(b, SUPER, SUPER_EXPRESSION) || token_node(b, ANY, ANY_TYPE_EXPRESSION)
           || isWord(b, "_") && token_node(b, IDENTIFIER, WILDCARD_EXPRESSION);
  }

  // ('consume' | 'copy' | '_borrow' | 'each') name... | 'repeat' operand, the operand on the same line
  public static boolean prefix_word_expression(PsiBuilder b, int l) {
    IElementType type = nextTokenIs(b, REPEAT) ? PACK_EXPANSION_EXPRESSION : isWord(b, "each") ? PACK_ELEMENT_EXPRESSION
                        : isWord(b, "consume") ? CONSUME_EXPRESSION : isWord(b, "copy") ? COPY_EXPRESSION
                        : isWord(b, "_borrow") ? BORROW_EXPRESSION : null;
    if (type == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    boolean r = !isLineFeed(b, l) && (type == PACK_EXPANSION_EXPRESSION || nextTokenIs(b, IDENTIFIER) || nextTokenIs(b, INSTANCE_SELF))
                && postfix_expression(b, l + 1);
    exit_section_(b, m, type, r);
    return r;
  }

  // IDENTIFIER reference_tail
  public static boolean reference_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IDENTIFIER)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IDENTIFIER) && reference_tail(b, l + 1);
    exit_section_(b, m, REFERENCE_EXPRESSION, r);
    return r;
  }

  // generic arguments glued to the name where the tail allows them, then argument names: foo<Int>, foo(_:bar:)
  static boolean reference_tail(PsiBuilder b, int l) {
    if (nextTokenIs(b, LESS) && !isWhiteSpace(b, l) && checkParenthBalanceAndTailForGenericArgs(b, l + 1)) {
      SwiftParser.generic_argument_clause(b, l + 1);
    }
    argument_names(b, l + 1);
    return true;
  }

  // '(' (name ':')+ ')'
  static boolean argument_names(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_PAREN)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, L_PAREN) && argument_name(b, l + 1);
    while (r && !nextTokenIs(b, R_PAREN)) r = argument_name(b, l + 1);
    r = r && consumeToken(b, R_PAREN);
    exit_section_(b, m, null, r);
    return r;
  }

  // name ':' (the caller rolls back a name without its colon)
  public static boolean argument_name(PsiBuilder b, int l) {
    return IDENTIFIERS_AND_KEYWORDS.contains(b.getTokenType()) && token_node(b, b.getTokenType(), ARGUMENT_NAME) && consumeToken(b, COLON);
  }

  static boolean member_name(PsiBuilder b, int l) {
    if (!IMPLICIT_REFERENCE_NAMES.contains(b.getTokenType())) return false;
    b.advanceLexer();
    return true;
  }

  // '.' name reference_tail
  public static boolean implicit_member_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DOT)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, DOT) && member_name(b, l + 1) && reference_tail(b, l + 1);
    exit_section_(b, m, IMPLICIT_MEMBER_EXPRESSION, r);
    return r;
  }

  // '(' arguments ')' (effects '->' type)?: parentheses and tuples, or a function type
  public static boolean parenthesized_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_PAREN)) return false;
    Marker m = enter_section_(b);
    boolean r = argument_list(b, l + 1);
    exit_section_(b, m, function_type_tail(b, l + 1) ? FUNCTION_TYPE_EXPRESSION : PARENTHESIZED_EXPRESSION, r);
    return r;
  }

  static boolean function_type_tail(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = SwiftParser.function_effects(b, l + 1) && SwiftParser.function_result(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // '[' (':' | array_items)? ']'; '[' count 'of' type ']' is an inline array type
  public static boolean array_dictionary_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_BRACKET)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, L_BRACKET);
    boolean inline = !consumeToken(b, COLON) && doWithClosureAllowed(b, l + 1, SwiftParserExpressions::array_items);
    closing(b, l, R_BRACKET, "rbracket.expected");
    exit_section_(b, m, inline ? INLINE_ARRAY_TYPE_EXPRESSION : ARRAY_DICTIONARY_EXPRESSION, true);
    return true;
  }

  // (expression dictionary_item? (',' ...)* ','?)? up to ']'; true for 'count of Type'
  static boolean array_items(PsiBuilder b, int l) {
    for (boolean first = true; !b.eof() && !nextTokenIs(b, R_BRACKET); first = false) {
      if (!expression(b, l + 1)) {
        printError(b, l, "expression.expected");
        break;
      }
      if (first && consumeToken(b, "of")) return type_or_error(b, l + 1);
      dictionary_item(b, l + 1);
      if (!consumeToken(b, COMMA)) break;
    }
    return false;
  }

  // key ':' value
  public static boolean dictionary_item(PsiBuilder b, int l) {
    if (!nextTokenIs(b, COLON)) return false;
    Marker m = enter_section_(b, l, _LEFT_, DICTIONARY_ITEM, null);
    boolean r = consumeToken(b, COLON) && expression_or_empty(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '{' closure_signature? statements '}'
  public static boolean closure_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_CURLY)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, L_CURLY);
    if (checkInKeywordExistsFast(b, l + 1)) closure_signature(b, l + 1);
    doWithClosureAllowed(b, l + 1, SwiftParserExpressions::closure_statements);
    closing(b, l, R_CURLY, "rbrace.expected");
    exit_section_(b, m, CLOSURE_EXPRESSION, true);
    return true;
  }

  static boolean closure_statements(PsiBuilder b, int l) {
    SwiftParser.statement_list(b, l + 1, SwiftParserExpressions::r_curly);
    return true;
  }

  static boolean r_curly(PsiBuilder b, int l) {
    return consumeToken(b, R_CURLY);
  }

  // attributes? capture_list? (parameter_clause | pattern (',' pattern)*)? effects result? 'in'
  static boolean closure_signature(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    SwiftParser.attributes(b, l + 1);
    capture_list(b, l + 1);
    if (!SwiftParser.parameter_clause(b, l + 1) && pattern(b, l + 1)) {
      while (consumeToken(b, COMMA) && pattern(b, l + 1)) ;
    }
    SwiftParser.function_effects(b, l + 1);
    SwiftParser.function_result(b, l + 1);
    boolean r = consumeToken(b, IN);
    exit_section_(b, m, null, r);
    return r;
  }

  // '[' capture_item (',' capture_item)* ']'
  static boolean capture_list(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_BRACKET)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, L_BRACKET) && capture_item(b, l + 1);
    while (r && consumeToken(b, COMMA)) r = capture_item(b, l + 1);
    r = r && consumeToken(b, R_BRACKET);
    exit_section_(b, m, null, r);
    return r;
  }

  // ('weak' | 'unowned' ('(' IDENTIFIER ')')?)? (IDENTIFIER | 'self') ('=' expression)?
  static boolean capture_item(PsiBuilder b, int l) {
    if ((consumeToken(b, "weak") || consumeToken(b, "unowned")) && consumeToken(b, L_PAREN)) {
      consumeToken(b, IDENTIFIER);
      consumeToken(b, R_PAREN);
    }
    boolean r = token_node(b, IDENTIFIER, IDENTIFIER_PATTERN) || token_node(b, INSTANCE_SELF, IDENTIFIER_PATTERN);
    return r && (!consumeToken(b, EQUAL) || expression_or_empty(b, l + 1));
  }

  // '#' name: #selector(...), #keyPath(...), playground literals, #dsohandle, else a macro
  public static boolean hash_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, HASH)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, HASH);
    IElementType type = nextTokenIs(b, IDENTIFIER) ? HASH_EXPRESSIONS.getOrDefault(b.getTokenText(), MACRO_IDENTIFIER_EXPRESSION) : null;
    boolean r = type != null && consumeToken(b, IDENTIFIER);
    if (r && type == MACRO_IDENTIFIER_EXPRESSION) reference_tail(b, l + 1);
    else if (r && type != DSOHANDLE_LITERAL_EXPRESSION) r = argument_list(b, l + 1);
    exit_section_(b, m, type, r);
    return r;
  }

  // '\' postfix_expression: \Foo.bar, \.baz?.count
  public static boolean key_path_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, BACKSLASH)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, BACKSLASH) && postfix_expression(b, l + 1);
    exit_section_(b, m, KEY_PATH_EXPRESSION, r);
    return r;
  }

  public static boolean bare_slash_regex(PsiBuilder b, int l) {
    if (!nextTokenIs(b, BARE_SLASH_REGEX_BEGIN)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, BARE_SLASH_REGEX_BEGIN);
    while (consumeToken(b, REGEX_CONTENT)) ;
    boolean r = consumeToken(b, BARE_SLASH_REGEX_END);
    exit_section_(b, m, BARE_SLASH_REGEX, r);
    return r;
  }

  // '#/' content '/#', MULTILINE_REGEX when a line break is inside
  public static boolean escaped_regex(PsiBuilder b, int l) {
    if (!nextTokenIs(b, REGEX_BEGIN)) return false;
    int start = b.getCurrentOffset();
    Marker m = enter_section_(b);
    consumeToken(b, REGEX_BEGIN);
    while (consumeToken(b, REGEX_CONTENT)) ;
    boolean multiline = nextTokenIs(b, REGEX_END) && StringUtil.contains(b.getOriginalText(), start, b.getCurrentOffset(), '\n');
    boolean r = consumeToken(b, REGEX_END);
    exit_section_(b, m, multiline ? MULTILINE_REGEX : SINGLE_LINE_ESCAPED_REGEX, r);
    return r;
  }

  public static boolean unclosed_regex(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = parseUnclosedRegex(b, l + 1);
    exit_section_(b, m, UNCLOSED_REGEX, r);
    return r;
  }

  /** '(' argument (',' argument)* ')' as calls and custom attribute initializers have it. */
  public static boolean argument_list(PsiBuilder b, int l) {
    return arguments(b, l, L_PAREN, R_PAREN);
  }

  // open (argument (',' argument)* ','?)? close, closures allowed inside
  static boolean arguments(PsiBuilder b, int l, IElementType open, IElementType close) {
    if (!consumeToken(b, open)) return false;
    doWithClosureAllowed(b, l + 1, SwiftParserExpressions::argument_items);
    return closing(b, l, close, close == R_PAREN ? "rparen.expected" : "rbracket.expected");
  }

  static boolean argument_items(PsiBuilder b, int l) {
    while (!nextTokenIs(b, R_PAREN) && !nextTokenIs(b, R_BRACKET)) {
      if (!argument(b, l + 1)) return printError(b, l, "expression.expected");
      if (!consumeToken(b, COMMA)) break;
    }
    return true;
  }

  // (label ':')? (expression | operator)
  public static boolean argument(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean labeled = label_colon(b, l + 1);
    boolean r = expression(b, l + 1) || operator_argument(b, l + 1) || labeled && empty_expression(b, l + 1);
    exit_section_(b, m, ARGUMENT_LIST_ITEM, r);
    return r;
  }

  // an operator passed as a value: reduce(0, +)
  static boolean operator_argument(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = operator_reference_expression(b, l + 1) && (nextTokenIs(b, COMMA) || nextTokenIs(b, R_PAREN));
    exit_section_(b, m, null, r);
    return r;
  }

  // argument_label ':'
  static boolean label_colon(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = argument_label(b, l + 1) && consumeToken(b, COLON);
    exit_section_(b, m, null, r);
    return r;
  }

  // any name or keyword
  public static boolean argument_label(PsiBuilder b, int l) {
    return IDENTIFIERS_AND_KEYWORDS.contains(b.getTokenType()) && token_node(b, b.getTokenType(), ARGUMENT_LABEL);
  }

  /** True when whitespace (or a block comment) stands right before the current token. */
  public static boolean ws(PsiBuilder b, int l) {
    return isWhiteSpace(b, l);
  }

  /** Consumes one operator character token. */
  public static boolean op_char(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType())) return false;
    b.advanceLexer();
    return true;
  }

  static boolean type_or_error(PsiBuilder b, int l) {
    return SwiftParser.type_element(b, l + 1) || printError(b, l, "type.expected");
  }

  static boolean closing(PsiBuilder b, int l, IElementType t, String key) {
    return consumeToken(b, t) || printError(b, l, key);
  }

  // token t as a node of its own
  static boolean token_node(PsiBuilder b, IElementType t, IElementType node) {
    if (!nextTokenIs(b, t)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, t);
    exit_section_(b, m, node, true);
    return true;
  }

  // a contextual keyword: an IDENTIFIER with this text
  static boolean isWord(PsiBuilder b, String word) {
    return b.getTokenType() == IDENTIFIER && word.equals(b.getTokenText());
  }
}
