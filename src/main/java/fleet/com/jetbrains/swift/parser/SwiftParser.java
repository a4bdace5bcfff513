package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiBuilder.Marker;
import fleet.com.intellij.lang.PsiParser;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.lang.parser.SwiftLazyCodeBlockElementType;
import fleet.com.jetbrains.swift.lang.parser.SwiftLazyCommentElementType;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;

import java.util.Map;
import java.util.Set;

import static fleet.com.jetbrains.swift.SwiftParserTypes.*;
import static fleet.com.jetbrains.swift.parser.SwiftParserUtil.*;
import static java.util.Map.entry;

/**
 * The Swift parser in the generated-parser style. This part: file and block structure, statement dispatch and
 * lists, declarations, types, attributes, generics, accessors, lazy blocks, #if directives and comment roots.
 */
public class SwiftParser implements PsiParser {
  private static final Map<IElementType, IElementType> DECLARATIONS = Map.ofEntries(
    entry(IMPORT, IMPORT_DECLARATION), entry(CLASS, CLASS_DECLARATION), entry(STRUCT, STRUCT_DECLARATION),
    entry(ENUM, ENUM_DECLARATION), entry(PROTOCOL, PROTOCOL_DECLARATION), entry(EXTENSION, EXTENSION_DECLARATION),
    entry(TYPEALIAS, TYPE_ALIAS_DECLARATION), entry(ASSOCIATEDTYPE, ASSOCIATED_TYPE_DECLARATION), entry(FUNC, FUNCTION_DECLARATION),
    entry(INIT, INITIALIZER_DECLARATION), entry(DEINIT, DEINITIALIZER_DECLARATION), entry(VAR, VARIABLE_DECLARATION),
    entry(LET, VARIABLE_DECLARATION), entry(SUBSCRIPT, SUBSCRIPT_DECLARATION), entry(OPERATOR, OPERATOR_DECLARATION),
    entry(PRECEDENCEGROUP, PRECEDENCE_GROUP_DECLARATION), entry(CASE, ENUM_CASE_CLAUSE), entry(HASH, FREESTANDING_MACRO_DECLARATION));
  private static final Set<String> MODIFIERS = Set.of("open", "package", "final", "override", "mutating", "nonmutating", "convenience",
    "required", "optional", "dynamic", "lazy", "weak", "unowned", "indirect", "prefix", "postfix", "infix", "nonisolated", "isolated",
    "distributed", "consuming", "borrowing", "__consuming");
  private static final Map<String, IElementType> PREFIX_TYPES = Map.ofEntries(
    entry("some", SOME_TYPE_ELEMENT), entry("any", ANY_TYPE_ELEMENT), entry("inout", INOUT_ISOLATED_TYPE_ELEMENT),
    entry("isolated", INOUT_ISOLATED_TYPE_ELEMENT), entry("borrowing", BORROWING_TYPE_ELEMENT), entry("consuming", CONSUMING_TYPE_ELEMENT),
    entry("sending", SENDING_TYPE_ELEMENT), entry("nonisolated", NONISOLATED_TYPE_ELEMENT), entry("repeat", PACK_EXPANSION_TYPE_ELEMENT),
    entry("each", PACK_ELEMENT_TYPE_ELEMENT), entry("~", SUPPRESSED_TYPE_ELEMENT));
  private static final Map<String, IElementType> ACCESSORS = Map.of("get", GETTER_CLAUSE, "set", SETTER_CLAUSE, "_read", BORROW_CLAUSE,
    "_modify", MUTATE_CLAUSE, "willSet", WILL_SET_CLAUSE, "didSet", DID_SET_CLAUSE, "init", INIT_CLAUSE);
  private static final Map<IElementType, IElementType> IMPLICIT_PARAMETERS = Map.of(SETTER_CLAUSE, IMPLICIT_PARAMETER_SET,
    WILL_SET_CLAUSE, IMPLICIT_PARAMETER_WILL_SET, DID_SET_CLAUSE, IMPLICIT_PARAMETER_DID_SET, INIT_CLAUSE, IMPLICIT_PARAMETER_INIT);
  private static final Map<String, IElementType> OPERATOR_ATTRIBUTES = Map.of("higherThan", PRECEDENCE_GROUP_RELATION,
    "lowerThan", PRECEDENCE_GROUP_RELATION, "associativity", PRECEDENCE_GROUP_ASSOCIATIVITY, "assignment", PRECEDENCE_GROUP_ASSIGNMENT);
  private static final Map<String, IElementType> OPERATOR_CLAUSES = Map.of("associativity", ASSOCIATIVITY_CLAUSE,
    "precedence", PRECEDENCE_CLAUSE, "assignment", ASSIGNMENT_CLAUSE);
  private static final Parser CURLY_END = (b, l) -> b.getTokenType() == R_CURLY;
  private static final Parser BRANCH_END = (b, l) -> nextTokenIsFast(b, COND_ELSE_IF, COND_ELSE, COND_END_IF, R_CURLY);

  public ASTNode parse(IElementType root, PsiBuilder builder) {
    parseLight(root, builder);
    return builder.getTreeBuilt();
  }

  /** Lazy code block roots parse one braced block, comment roots the comment's pieces, any other root a whole file. */
  public void parseLight(IElementType t, PsiBuilder b) {
    Marker m = enter_section_(b, 0, _NONE_, t, null);
    if (t instanceof SwiftLazyCodeBlockElementType) braced_statements(b, 1);
    else if (t instanceof SwiftLazyCommentElementType) comment(b, 1);
    else statement_list(b, 1, SwiftParserUtil::eof);
    while (consumeOneToken(b, 1));
    exit_section_(b, 0, m, true, false, null);
  }

  /** One statement: a declaration, a control statement, an expression, a directive. */
  public static boolean statement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "statement")) return false;
    return line_control_statement(b, l + 1) || declaration(b, l + 1) || if_directive(b, l + 1, SwiftParser::statement)
           || SwiftParserExpressions.control_statement(b, l + 1) || SwiftParserExpressions.expression(b, l + 1)
           || consumeAttributes(b, l + 1, SwiftParser::attributes) || consumeOneToken(b, l + 1);
  }

  /** Statements separated by ';' or line breaks, until `end` would match (not consumed). */
  public static boolean statement_list(PsiBuilder b, int l, Parser end) {
    return items(b, l, end, SwiftParser::statement);
  }

  /** A member of a type body: a declaration or a directive around members. */
  public static boolean member(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "member")) return false;
    return line_control_statement(b, l + 1) || declaration(b, l + 1) || if_directive(b, l + 1, SwiftParser::member)
           || consumeAttributes(b, l + 1, SwiftParser::attributes) || consumeOneToken(b, l + 1);
  }

  private static boolean items(PsiBuilder b, int l, Parser end, Parser item) {
    return parseDelimiterSeparatedList(b, l, (b1, l1) -> b1.eof() || end.parse(b1, l1), item);
  }

  /** '{' statements '}' parsed in place as CODE_BLOCK. */
  public static boolean code_block(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = braced_statements(b, l + 1);
    exit_section_(b, m, CODE_BLOCK, r);
    return r;
  }

  static boolean braced_statements(PsiBuilder b, int l) {
    if (!consumeToken(b, L_CURLY)) return false;
    doWithClosureAllowed(b, l + 1, (b1, l1) -> statement_list(b1, l1, CURLY_END));
    return expect(b, l, R_CURLY, "rbrace.expected");
  }

  /** '#' 'sourceLocation' '(' arguments? ')' */
  public static boolean line_control_statement(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, HASH) && consumeToken(b, "sourceLocation");
    if (r && !parenthesized(b, l + 1)) printError(b, l, "lparen.expected");
    exit_section_(b, m, LINE_CONTROL_STATEMENT, r);
    return r;
  }

  /** Attributes and modifiers, then the declaration its keyword starts; bound with its trailing comments. */
  public static boolean declaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "declaration")) return false;
    Marker m = enter_section_(b);
    attributes(b, l + 1);
    while (modifier(b, l + 1));
    IElementType t = b.eof() ? null : DECLARATIONS.get(b.getTokenType());
    if (b.getTokenType() == IDENTIFIER) t = word(b, "actor") ? ACTOR_DECLARATION : word(b, "macro") ? FREESTANDING_MACRO_DECLARATION : null;
    boolean r = t == IMPORT_DECLARATION ? import_declaration(b, l + 1)
      : t == TYPE_ALIAS_DECLARATION ? typealias_declaration(b, l + 1)
      : t == ASSOCIATED_TYPE_DECLARATION ? associatedtype_declaration(b, l + 1)
      : t == FUNCTION_DECLARATION ? function_declaration(b, l + 1)
      : t == INITIALIZER_DECLARATION ? initializer_declaration(b, l + 1)
      : t == DEINITIALIZER_DECLARATION ? consumeToken(b, DEINIT) && (parseBlockLazy(b, l + 1) || true)
      : t == VARIABLE_DECLARATION ? variable_declaration(b, l + 1)
      : t == SUBSCRIPT_DECLARATION ? subscript_declaration(b, l + 1)
      : t == OPERATOR_DECLARATION ? operator_declaration(b, l + 1)
      : t == PRECEDENCE_GROUP_DECLARATION ? precedence_group_declaration(b, l + 1)
      : t == ENUM_CASE_CLAUSE ? enum_case_clause(b, l + 1)
      : t == FREESTANDING_MACRO_DECLARATION ? macro_declaration(b, l + 1) || freestanding_macro_declaration(b, l + 1)
      : t != null && type_declaration(b, l + 1);
    exit_section_(b, m, t, r);
    if (r) m.setCustomEdgeTokenBinders(null, TRAILING_COMMENTS_BINDER);
    return r;
  }

  /** Access levels (with '(set)'), static, class before a declaration, and the contextual modifier words. */
  public static boolean modifier(PsiBuilder b, int l) {
    IElementType t = b.getTokenType();
    Marker m = enter_section_(b);
    boolean r = nextTokenIsFast(b, STATIC, PRIVATE, FILEPRIVATE, INTERNAL, PUBLIC, CLASS) || t == IDENTIFIER && MODIFIERS.contains(b.getTokenText());
    if (r) b.advanceLexer();
    if (r && !isWhiteSpace(b, l)) parenthesized(b, l + 1);
    if (r && t == CLASS) r = nextTokenIsFast(b, FUNC, VAR, LET, SUBSCRIPT, STATIC, PRIVATE, FILEPRIVATE, INTERNAL, PUBLIC)
                             || b.getTokenType() == IDENTIFIER && MODIFIERS.contains(b.getTokenText());
    exit_section_(b, m, null, r);
    return r;
  }

  /** 'import' kind? path; the path names modules and, last, a declaration or an operator. */
  public static boolean import_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, IMPORT)) return false;
    if (nextTokenIsFast(b, TYPEALIAS, STRUCT, CLASS, ENUM, PROTOCOL, LET, VAR, FUNC)) b.advanceLexer();
    if (!import_name(b, l + 1)) return printError(b, l, "name.expected");
    while (consumeToken(b, DOT)) parseOrError(b, l + 1, SwiftParser::import_name, "name.expected");
    return true;
  }

  static boolean import_name(PsiBuilder b, int l) {
    return consumeToken(b, IDENTIFIER) || SwiftParserExpressions.operator_sign(b, l + 1);
  }

  /** class, struct, enum, protocol, actor or extension with generics, inheritance, where clause and members. */
  public static boolean type_declaration(PsiBuilder b, int l) {
    boolean extension = b.getTokenType() == EXTENSION, actor = word(b, "actor");
    b.advanceLexer();
    if (actor && b.getTokenType() != IDENTIFIER) return false;
    if (extension) type_or_empty(b, l + 1);
    else expect(b, l, IDENTIFIER, "name.expected");
    generic_parameter_clause(b, l + 1);
    inheritance_clause(b, l + 1);
    generic_where_clause(b, l + 1);
    if (!consumeToken(b, L_CURLY)) return printError(b, l, "lbrace.expected");
    items(b, l + 1, CURLY_END, SwiftParser::member);
    return expect(b, l, R_CURLY, "rbrace.expected");
  }

  static boolean inheritance_clause(PsiBuilder b, int l) {
    return consumeToken(b, COLON) && list(b, l + 1, SwiftParser::type_or_empty);
  }

  public static boolean typealias_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, TYPEALIAS)) return false;
    expect(b, l, IDENTIFIER, "name.expected");
    generic_parameter_clause(b, l + 1);
    if (expect(b, l, EQUAL, "eq.expected")) type_or_empty(b, l + 1);
    generic_where_clause(b, l + 1);
    return true;
  }

  public static boolean associatedtype_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, ASSOCIATEDTYPE)) return false;
    expect(b, l, IDENTIFIER, "name.expected");
    inheritance_clause(b, l + 1);
    if (consumeToken(b, EQUAL)) type_or_empty(b, l + 1);
    generic_where_clause(b, l + 1);
    return true;
  }

  /** 'func' name generics? signature where? body? */
  public static boolean function_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, FUNC)) return false;
    if (!consumeToken(b, IDENTIFIER)) parseOrError(b, l + 1, SwiftParser::operator_name, "name.expected");
    generic_parameter_clause(b, l + 1);
    signature(b, l + 1);
    generic_where_clause(b, l + 1);
    parseBlockLazy(b, l + 1);
    return true;
  }

  /** Adjacent operator characters as OPERATOR_SIGN, ending before a '<' that opens generic parameters ('==<T>'). */
  static boolean operator_name(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _COLLAPSE_, OPERATOR_SIGN, null);
    boolean r = false;
    while (SwiftTokenTypes.OPERATORS.contains(b.getTokenType()) && (!r || !isWhiteSpace(b, l) && !(b.getTokenType() == LESS && b.rawLookup(1) == IDENTIFIER))) {
      b.advanceLexer();
      r = true;
    }
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /** 'init' ('?' | '!')? generics? signature where? body? */
  public static boolean initializer_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, INIT)) return false;
    if (!isWhiteSpace(b, l) && nextTokenIsFast(b, QUESTION_MARK, EXCL)) b.advanceLexer();
    generic_parameter_clause(b, l + 1);
    signature(b, l + 1);
    generic_where_clause(b, l + 1);
    parseBlockLazy(b, l + 1);
    return true;
  }

  /** 'subscript' generics? signature where? accessors? */
  public static boolean subscript_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, SUBSCRIPT)) return false;
    generic_parameter_clause(b, l + 1);
    signature(b, l + 1);
    generic_where_clause(b, l + 1);
    accessor_block(b, l + 1);
    return true;
  }

  /** 'macro' name generics? signature ('=' expression)? where? */
  public static boolean macro_declaration(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, "macro") && consumeToken(b, IDENTIFIER);
    if (r) {
      generic_parameter_clause(b, l + 1);
      signature(b, l + 1);
      if (consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParserExpressions::expression, "expression.expected");
      generic_where_clause(b, l + 1);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /** '#' name generic arguments? arguments? trailing closure? standing alone as a declaration. */
  public static boolean freestanding_macro_declaration(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, HASH) && consumeToken(b, IDENTIFIER);
    if (r && !isWhiteSpace(b, l)) generic_argument_clause(b, l + 1);
    if (r && !isWhiteSpace(b, l) && b.getTokenType() == L_PAREN) SwiftParserExpressions.argument_list(b, l + 1);
    if (r && b.getTokenType() == L_CURLY && !isLineFeed(b, l)) SwiftParserExpressions.expression(b, l + 1);
    r = r && (isLineFeed(b, l) || nextTokenIsFast(b, SEMICOLON, R_CURLY, COND_ELSE_IF, COND_ELSE, COND_END_IF));
    exit_section_(b, m, null, r);
    return r;
  }

  /** ('var' | 'let') binding (',' binding)* */
  public static boolean variable_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, VAR) && !consumeToken(b, LET)) return false;
    return list(b, l + 1, SwiftParser::pattern_binding) || printError(b, l, "pattern.expected");
  }

  /** pattern (with its type annotation) ('=' expression)? accessors?; after an initializer only observers may follow. */
  static boolean pattern_binding(PsiBuilder b, int l) {
    if (!SwiftParserExpressions.pattern(b, l + 1)) return false;
    if (!consumeToken(b, EQUAL)) return accessor_block(b, l + 1) || true;
    parseOrError(b, l + 1, SwiftParserExpressions::expression, "expression.expected");
    return modifier_block(b, l + 1) || true;
  }

  static boolean accessor_block(PsiBuilder b, int l) {
    return modifier_block(b, l + 1) || implicit_getter_clause(b, l + 1);
  }

  public static boolean implicit_getter_clause(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = parseBlockLazy(b, l + 1);
    exit_section_(b, m, IMPLICIT_GETTER_CLAUSE, r);
    return r;
  }

  /** '{' accessor* '}' when the block starts with an accessor, an accessor modifier or an attribute. */
  public static boolean modifier_block(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _AND_);
    boolean r = consumeToken(b, L_CURLY) && (nextTokenIsFast(b, AT, INIT) || b.getTokenType() == IDENTIFIER
      && (ACCESSORS.containsKey(b.getTokenText()) || word(b, "mutating") || word(b, "nonmutating")));
    exit_section_(b, l, m, r, false, null);
    m = enter_section_(b);
    r = r && braced_items(b, l + 1, SwiftParser::accessor);
    exit_section_(b, m, MODIFIER_BLOCK, r);
    return r;
  }

  /** attributes? modifiers? ('get' | 'set' | '_read' | '_modify' | 'willSet' | 'didSet' | 'init') ('(' name ')')? effects body? */
  public static boolean accessor(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    attributes(b, l + 1);
    while (consumeToken(b, "mutating") || consumeToken(b, "nonmutating") || consumeToken(b, "__consuming") || consumeToken(b, "consuming"));
    IElementType t = nextTokenIsFast(b, IDENTIFIER, INIT) ? ACCESSORS.get(b.getTokenText()) : null;
    if (t != null) {
      b.advanceLexer();
      if (IMPLICIT_PARAMETERS.containsKey(t) && !parameter_clause(b, l + 1)) b.mark().done(IMPLICIT_PARAMETERS.get(t));
      while (consumeToken(b, "initializes") || consumeToken(b, "accesses")) parenthesized(b, l + 1);
      function_effects(b, l + 1);
      parseBlockLazy(b, l + 1);
    }
    exit_section_(b, m, t, t != null);
    return t != null;
  }

  /** 'case' (name (tuple type | '=' expression)?) (',' ...)* */
  public static boolean enum_case_clause(PsiBuilder b, int l) {
    if (!consumeToken(b, CASE)) return false;
    return list(b, l + 1, SwiftParser::enum_case) || printError(b, l, "name.expected");
  }

  static boolean enum_case(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IDENTIFIER), tagged = r && tuple_type(b, l + 1);
    if (r && !tagged && consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParserExpressions::expression, "expression.expected");
    exit_section_(b, m, tagged ? TAGGED_ENUM_CASE : RAW_ENUM_CASE, r);
    return r;
  }

  /** ('prefix' | 'infix' | 'postfix') 'operator' sign (':' group) or the old '{' clauses '}' */
  public static boolean operator_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, OPERATOR)) return false;
    parseOrError(b, l + 1, SwiftParserExpressions::operator_sign, "operator.expected");
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, COLON);
    if (r) list(b, l + 1, (b1, l1) -> consumeToken(b1, IDENTIFIER));
    exit_section_(b, m, PRECEDENCE_CLAUSE, r);
    if (!r && b.getTokenType() == L_CURLY) braced_items(b, l + 1, (b1, l1) -> operator_attribute(b1, l1, OPERATOR_CLAUSES));
    return true;
  }

  public static boolean precedence_group_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, PRECEDENCEGROUP)) return false;
    expect(b, l, IDENTIFIER, "name.expected");
    return braced_items(b, l + 1, (b1, l1) -> operator_attribute(b1, l1, OPERATOR_ATTRIBUTES)) || printError(b, l, "lbrace.expected");
  }

  /** name ':'? value (',' value)*, typed by its name; 'assignment' of an operator takes no value. */
  static boolean operator_attribute(PsiBuilder b, int l, Map<String, IElementType> kinds) {
    IElementType t = b.getTokenType() == IDENTIFIER ? kinds.get(b.getTokenText()) : null;
    if (t == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    consumeToken(b, COLON);
    if (t != ASSIGNMENT_CLAUSE) list(b, l + 1, (b1, l1) -> nextTokenIsFast(b1, IDENTIFIER, TRUE, FALSE, DECIMAL_LITERAL) && anyToken(b1, l1));
    exit_section_(b, m, t, true);
    return true;
  }

  /** '{' (item | junk)* '}' */
  static boolean braced_items(PsiBuilder b, int l, Parser item) {
    if (!consumeToken(b, L_CURLY)) return false;
    while (!b.eof() && b.getTokenType() != R_CURLY) if (!item.parse(b, l + 1)) consumeOneToken(b, l + 1);
    return expect(b, l, R_CURLY, "rbrace.expected");
  }

  /** parameters effects result? as functions, initializers, subscripts and macros have them. */
  static boolean signature(PsiBuilder b, int l) {
    if (!parameter_clause(b, l + 1)) printError(b, l, "lparen.expected");
    function_effects(b, l + 1);
    function_result(b, l + 1);
    return true;
  }

  /** '(' parameter (',' parameter)* ')' as functions and closure signatures have it. */
  public static boolean parameter_clause(PsiBuilder b, int l) {
    return enclosed(b, l, PARAMETER_CLAUSE, L_PAREN, SwiftParser::parameter, R_PAREN, "rparen.expected");
  }

  /** attributes? (label? name) (':' type)? ('=' expression)? */
  public static boolean parameter(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    attributes(b, l + 1);
    boolean r = parameter_names(b, l + 1);
    if (r && consumeToken(b, COLON)) type_or_empty(b, l + 1);
    if (r && consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParserExpressions::expression, "expression.expected");
    exit_section_(b, m, PARAMETER, r);
    return r;
  }

  /** A name as ARGUMENT_NAME, or a label then a name as ARGUMENT_LABEL and ARGUMENT_NAME; keywords allowed. */
  static boolean parameter_names(PsiBuilder b, int l) {
    if (!SwiftTokenTypes.PARAMETER_NAMES.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    if (SwiftTokenTypes.PARAMETER_NAMES.contains(b.getTokenType())) {
      exit_section_(b, m, ARGUMENT_LABEL, true);
      m = enter_section_(b);
      b.advanceLexer();
    }
    exit_section_(b, m, ARGUMENT_NAME, true);
    return true;
  }

  /** ('async' | 'throws' ('(' type ')')? | 'rethrows')* as functions, function types and closures have it. */
  public static boolean function_effects(PsiBuilder b, int l) {
    while (consumeToken(b, "async") || consumeToken(b, "reasync") || consumeToken(b, RETHROWS)
           || consumeToken(b, THROWS) && (!consumeToken(b, L_PAREN) || type_or_empty(b, l + 1) && expect(b, l, R_PAREN, "rparen.expected")));
    return true;
  }

  /** '->' type. */
  public static boolean function_result(PsiBuilder b, int l) {
    return op(b, "->") && type_or_empty(b, l + 1);
  }

  /** '<' generic parameter (',' ...)* '>' */
  public static boolean generic_parameter_clause(PsiBuilder b, int l) {
    return enclosed(b, l, null, LESS, SwiftParser::generic_parameter, MORE, "more.expected");
  }

  /** ('each' | 'let')? name (':' type)? */
  public static boolean generic_parameter(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    if (!consumeToken(b, LET)) consumeToken(b, "each");
    boolean r = consumeToken(b, IDENTIFIER);
    if (r && consumeToken(b, COLON)) type_or_empty(b, l + 1);
    exit_section_(b, m, GENERIC_PARAMETER, r);
    return r;
  }

  /** '<' type (',' type)* '>' after a type or an expression name. */
  public static boolean generic_argument_clause(PsiBuilder b, int l) {
    return enclosed(b, l, GENERIC_ARGUMENT_CLAUSE, LESS, SwiftParser::type_element, MORE, "more.expected");
  }

  /** 'where' requirement (',' requirement)* */
  public static boolean generic_where_clause(PsiBuilder b, int l) {
    return consumeToken(b, WHERE) && (list(b, l + 1, SwiftParser::requirement) || printError(b, l, "requirement.expected"));
  }

  /** type ':' type as CONFORMANCE_REQUIREMENT, type '==' (type | number) as EQUALITY_REQUIREMENT. */
  public static boolean requirement(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    IElementType t = !type_element(b, l + 1) ? null : consumeToken(b, COLON) ? CONFORMANCE_REQUIREMENT : op(b, "==") ? EQUALITY_REQUIREMENT : null;
    if (t != null && !(t == EQUALITY_REQUIREMENT && SwiftTokenTypes.NUMBERS.contains(b.getTokenType()) && anyToken(b, l))) type_or_empty(b, l + 1);
    exit_section_(b, m, t, t != null);
    return t != null;
  }

  /** Any type, with its attributes, function types and compositions included. */
  public static boolean type_element(PsiBuilder b, int l) {
    return parseTypeElementWithAttributes(b, l + 1, SwiftParser::type_body);
  }

  /** A type, or an EMPTY_TYPE_ELEMENT and an error where it is missing. */
  static boolean type_or_empty(PsiBuilder b, int l) {
    if (type_element(b, l + 1)) return true;
    b.mark().done(EMPTY_TYPE_ELEMENT);
    return printError(b, l, "type.expected");
  }

  /** prefix-word type | postfix type ('&' postfix type)* (effects '->' type)? */
  static boolean type_body(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "type_body")) return false;
    IElementType prefix = nextTokenIsFast(b, IDENTIFIER, INOUT, REPEAT, OPERATOR_HEAD) ? PREFIX_TYPES.get(b.getTokenText()) : null;
    if (prefix != null) {
      Marker m = enter_section_(b);
      b.advanceLexer();
      if (prefix == NONISOLATED_TYPE_ELEMENT && !isWhiteSpace(b, l)) parenthesized(b, l + 1);
      boolean r = prefix == PACK_ELEMENT_TYPE_ELEMENT || prefix == SUPPRESSED_TYPE_ELEMENT ? postfix_type(b, l + 1) : type_element(b, l + 1);
      exit_section_(b, m, prefix, r);
      if (r) return true;
    }
    Marker m = b.mark();
    if (!postfix_type(b, l + 1)) {
      m.drop();
      return false;
    }
    if (b.getTokenType() == AND && b.rawLookup(1) != AND) {
      while (b.getTokenType() == AND && b.rawLookup(1) != AND) {
        b.advanceLexer();
        parseOrError(b, l + 1, SwiftParser::postfix_type, "type.expected");
      }
      m.done(PROTOCOL_COMPOSITION_TYPE_ELEMENT);
      m = m.precede();
    }
    Marker effects = b.mark();
    function_effects(b, l + 1);
    if (op(b, "->")) {
      effects.drop();
      type_or_empty(b, l + 1);
      m.done(FUNCTION_TYPE_ELEMENT);
    }
    else {
      effects.rollbackTo();
      m.drop();
    }
    return true;
  }

  /** primary ('?' | '!' | '...' | '.Type' | '.Protocol' | '.' name generic arguments?)*, each suffix right after. */
  static boolean postfix_type(PsiBuilder b, int l) {
    Marker m = b.mark();
    if (!primary_type(b, l + 1)) {
      m.drop();
      return false;
    }
    while (!isWhiteSpace(b, l)) {
      IElementType t = consumeToken(b, QUESTION_MARK) ? OPTIONAL_TYPE_ELEMENT : consumeToken(b, EXCL) ? IMPLICITLY_UNWRAPPED_OPTIONAL_TYPE_ELEMENT
        : op(b, "...") ? ELLIPSIS_TYPE_ELEMENT : !consumeToken(b, DOT) ? null
        : consumeToken(b, "Type") || consumeToken(b, "Protocol") ? META_TYPE_ELEMENT : REFERENCE_TYPE_ELEMENT;
      if (t == null) break;
      if (t == REFERENCE_TYPE_ELEMENT && expect(b, l, IDENTIFIER, "name.expected") && !isWhiteSpace(b, l)) generic_argument_clause(b, l + 1);
      m.done(t);
      m = m.precede();
    }
    m.drop();
    return true;
  }

  /** name generic arguments? | '_' | 'Any' | 'Self' | tuple | '[' type (':' type)? ']' */
  static boolean primary_type(PsiBuilder b, int l) {
    if (b.getTokenType() == L_PAREN) return tuple_type(b, l + 1);
    Marker m = enter_section_(b);
    IElementType t = word(b, "_") ? PLACEHOLDER_TYPE_ELEMENT : nextTokenIsFast(b, IDENTIFIER, ANY, CLASS_SELF) ? REFERENCE_TYPE_ELEMENT
      : b.getTokenType() == L_BRACKET ? ARRAY_DICTIONARY_TYPE_ELEMENT : null;
    if (t != null) b.advanceLexer();
    if (t == REFERENCE_TYPE_ELEMENT && !isWhiteSpace(b, l)) generic_argument_clause(b, l + 1);
    if (t == ARRAY_DICTIONARY_TYPE_ELEMENT) {
      type_or_empty(b, l + 1);
      if (consumeToken(b, COLON)) type_or_empty(b, l + 1);
      expect(b, l, R_BRACKET, "rbracket.expected");
    }
    exit_section_(b, m, t, t != null);
    return t != null;
  }

  /** '(' item (',' item)* ')' as tuple and function argument types and associated values have it. */
  static boolean tuple_type(PsiBuilder b, int l) {
    return enclosed(b, l, TUPLE_TYPE_ELEMENT, L_PAREN, SwiftParser::tuple_type_item, R_PAREN, "rparen.expected");
  }

  /** (name name? ':')? type ('=' expression)? */
  static boolean tuple_type_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    Marker names = enter_section_(b);
    boolean named = SwiftTokenTypes.PARAMETER_NAMES.contains(b.getTokenType()) && anyToken(b, l);
    if (named && SwiftTokenTypes.PARAMETER_NAMES.contains(b.getTokenType())) b.advanceLexer();
    named = named && consumeToken(b, COLON);
    exit_section_(b, names, null, named);
    boolean r = named ? type_or_empty(b, l + 1) : type_element(b, l + 1);
    if (r && consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParserExpressions::expression, "expression.expected");
    exit_section_(b, m, TUPLE_TYPE_ITEM, r);
    return r;
  }

  /** One or more attributes ('@' name arguments?), or #if around attributes. */
  public static boolean attributes(PsiBuilder b, int l) {
    boolean r = false;
    while (attribute(b, l + 1) || conditionally_compiled_attributes(b, l + 1)) r = true;
    return r;
  }

  /** '@' built-in name ('(' argument values ')')? as ATTRIBUTE, or '@' type ('(' arguments ')')? as CUSTOM_ATTRIBUTE. */
  public static boolean attribute(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, AT);
    boolean builtIn = r && isBuiltInAttribute(b, l), needsArguments = builtIn && attributeNeedsParentheses(b, l);
    if (builtIn) {
      b.advanceLexer();
      if ((isWhiteSpace(b, l) || !attribute_arguments(b, l + 1)) && needsArguments) printError(b, l, "attribute.arguments.expected");
    }
    else if (r && !postfix_type(b, l + 1)) printError(b, l, "name.expected");
    else if (r && !isWhiteSpace(b, l) && b.getTokenType() == L_PAREN) {
      Marker i = enter_section_(b);
      SwiftParserExpressions.argument_list(b, l + 1);
      exit_section_(b, i, ATTRIBUTE_INITIALIZER, true);
    }
    exit_section_(b, m, builtIn ? ATTRIBUTE : CUSTOM_ATTRIBUTE, r);
    return r;
  }

  /** '(' argument (',' argument)* ')'; an argument starts with its ATTRIBUTE_ARGUMENT_VALUE, e.g. 'iOS' of 'iOS 13'. */
  static boolean attribute_arguments(PsiBuilder b, int l) {
    return enclosed(b, l, null, L_PAREN, SwiftParser::attribute_argument, R_PAREN, "rparen.expected");
  }

  static boolean attribute_argument(PsiBuilder b, int l) {
    if (b.eof() || nextTokenIsFast(b, COMMA, R_PAREN)) return false;
    Marker m = enter_section_(b);
    if (consumeToken(b, ISTRING_BEGIN)) while (!b.eof() && !consumeToken(b, ISTRING_END)) b.advanceLexer();
    else if (!parenthesized(b, l + 1)) b.advanceLexer();
    exit_section_(b, m, ATTRIBUTE_ARGUMENT_VALUE, true);
    while (!b.eof() && !nextTokenIsFast(b, COMMA, R_PAREN)) if (!parenthesized(b, l + 1)) b.advanceLexer();
    return true;
  }

  /** '#if' condition attribute* ('#elseif' ...)* ('#else' attribute*)? '#endif' before a declaration. */
  public static boolean conditionally_compiled_attributes(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = attribute_branch(b, l + 1, COND_IF);
    while (r && attribute_tail(b, l + 1, COND_ELSE_IF, CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE_IF));
    if (r) attribute_tail(b, l + 1, COND_ELSE, CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE);
    r = r && consumeToken(b, COND_END_IF);
    exit_section_(b, m, CONDITIONALLY_COMPILED_ATTRIBUTES, r);
    return r;
  }

  static boolean attribute_tail(PsiBuilder b, int l, IElementType keyword, IElementType type) {
    Marker m = enter_section_(b);
    boolean r = attribute_branch(b, l + 1, keyword);
    exit_section_(b, m, type, r);
    return r;
  }

  static boolean attribute_branch(PsiBuilder b, int l, IElementType keyword) {
    if (!consumeToken(b, keyword)) return false;
    if (keyword != COND_ELSE) directive_disjunction(b, l + 1);
    attributes(b, l + 1);
    return true;
  }

  /** Attributes of a type, with '__owned' and '__shared'. */
  public static boolean type_attributes(PsiBuilder b, int l) {
    boolean r = false;
    while (attribute(b, l + 1) || consumeToken(b, "__owned") || consumeToken(b, "__shared")) r = true;
    return r;
  }

  /** '#if' condition item* ('#elseif' condition item*)* ('#else' item*)? '#endif' around the given items. */
  public static boolean if_directive(PsiBuilder b, int l, Parser item) {
    if (b.getTokenType() != COND_IF) return false;
    Marker m = enter_section_(b, l, _NONE_, IF_DIRECTIVE, null);
    b.advanceLexer();
    directive_condition(b, l + 1);
    directive_branch(b, l + 1, item);
    while (directive_tail(b, l + 1, COND_ELSE_IF, ELSE_IF_DIRECTIVE, item));
    directive_tail(b, l + 1, COND_ELSE, ELSE_DIRECTIVE, item);
    expect(b, l, COND_END_IF, "endif.expected");
    popConditionallyParse(b, l + 1);
    exit_section_(b, l, m, true, false, null);
    return true;
  }

  /** '#elseif' replaces the condition on the stack with its own, '#else' flips it. */
  static boolean directive_tail(PsiBuilder b, int l, IElementType keyword, IElementType type, Parser item) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, keyword);
    if (r && keyword == COND_ELSE) flipConditionallyParse(b, l + 1);
    else if (r) {
      popConditionallyParse(b, l + 1);
      directive_condition(b, l + 1);
    }
    if (r) directive_branch(b, l + 1, item);
    exit_section_(b, m, type, r);
    return r;
  }

  /** The branch's items, or, where the condition is known false, its tokens kept unparsed. */
  static boolean directive_branch(PsiBuilder b, int l, Parser item) {
    if (shouldConditionallyParse(b, l)) items(b, l, BRANCH_END, item);
    else for (int depth = 0; !b.eof() && (depth > 0 || !nextTokenIsFast(b, COND_ELSE_IF, COND_ELSE, COND_END_IF)); anyToken(b, l)) {
      depth += b.getTokenType() == COND_IF ? 1 : b.getTokenType() == COND_END_IF ? -1 : 0;
    }
    return true;
  }

  /** The condition of '#if' / '#elseif', followed by checkDirectiveCondition. */
  public static boolean directive_condition(PsiBuilder b, int l) {
    parseOrError(b, l + 1, SwiftParser::directive_disjunction, "condition.expected");
    return checkDirectiveCondition(b, l + 1);
  }

  static boolean directive_disjunction(PsiBuilder b, int l) {
    return directive_binary(b, l, "||", DIRECTIVE_DISJUNCTION, SwiftParser::directive_conjunction);
  }

  static boolean directive_conjunction(PsiBuilder b, int l) {
    return directive_binary(b, l, "&&", DIRECTIVE_CONJUNCTION, SwiftParser::directive_unary);
  }

  private static boolean directive_binary(PsiBuilder b, int l, String op, IElementType type, Parser operand) {
    Marker m = b.mark();
    if (!operand.parse(b, l + 1)) {
      m.drop();
      return false;
    }
    while (op(b, op)) {
      parseOrError(b, l + 1, operand, "condition.expected");
      m.done(type);
      m = m.precede();
    }
    m.drop();
    return true;
  }

  /** '!' unary | '(' condition ')' | true | false | name '(' ... ')' | flag */
  static boolean directive_unary(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "directive_unary")) return false;
    Marker m = enter_section_(b);
    String name = b.getTokenType() == IDENTIFIER ? b.getTokenText() : null;
    IElementType t = null;
    if (consumeToken(b, EXCL) && parseOrError(b, l + 1, SwiftParser::directive_unary, "condition.expected")) t = DIRECTIVE_NEGATION;
    else if (consumeToken(b, L_PAREN)) {
      parseOrError(b, l + 1, SwiftParser::directive_disjunction, "condition.expected");
      expect(b, l, R_PAREN, "rparen.expected");
      t = DIRECTIVE_PARENTHESIZED_CONDITION;
    }
    else if (consumeToken(b, TRUE) || consumeToken(b, FALSE)) t = DIRECTIVE_BOOLEAN;
    else if (name != null) {
      b.advanceLexer();
      t = isWhiteSpace(b, l) || !parenthesized(b, l + 1) ? DIRECTIVE_FLAG
        : name.equals("swift") || name.equals("compiler") ? DIRECTIVE_LANG_VERSION : name.equals("canImport") ? DIRECTIVE_CAN_IMPORT
        : name.equals("hasAttribute") || name.equals("hasFeature") ? DIRECTIVE_HAS_ATTRIBUTES_CONDITION : DIRECTIVE_CALL;
    }
    exit_section_(b, m, t, t != null);
    return t != null;
  }

  /** The pieces of a comment; parameter names after '- Parameter' or listed under '- Parameters:' are references. */
  static boolean comment(PsiBuilder b, int l) {
    while (!b.eof()) if (!comment_tag(b, l + 1)) b.advanceLexer();
    return true;
  }

  static boolean comment_tag(PsiBuilder b, int l) {
    if (!consumeToken(b, COMMENT_TAG_DELIMITER)) return false;
    while (consumeToken(b, COMMENT_SPACE));
    String tag = b.getTokenType() == COMMENT_IDENTIFIER ? b.getTokenText() : null;
    if (tag == null) return true;
    if (tag.equalsIgnoreCase("parameters")) return anyToken(b, l) && setMultilineParametersTagPresent(b, l);
    boolean single = tag.equalsIgnoreCase("parameter");
    if (single) {
      b.advanceLexer();
      while (consumeToken(b, COMMENT_SPACE));
    }
    if (!single && (!isMultilineParametersTagPresent(b, l) || Character.isUpperCase(tag.charAt(0)))) return resetMultilineParametersTagPresent(b, l);
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, COMMENT_IDENTIFIER);
    exit_section_(b, m, REFERENCE_EXPRESSION, r);
    return true;
  }

  /** '(' tokens with balanced parentheses ')' */
  static boolean parenthesized(PsiBuilder b, int l) {
    if (!consumeToken(b, L_PAREN)) return false;
    while (!b.eof() && b.getTokenType() != R_PAREN) if (!parenthesized(b, l + 1)) b.advanceLexer();
    return expect(b, l, R_PAREN, "rparen.expected");
  }

  /** open item (',' item)* close, as a node of the type (none for null). */
  private static boolean enclosed(PsiBuilder b, int l, IElementType type, IElementType open, Parser item, IElementType close, String key) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, open);
    if (r) {
      list(b, l + 1, item);
      expect(b, l, close, key);
    }
    exit_section_(b, m, type, r);
    return r;
  }

  /** item (',' item)*; a comma with no item after it is let pass. */
  static boolean list(PsiBuilder b, int l, Parser item) {
    if (!item.parse(b, l)) return false;
    while (consumeToken(b, COMMA)) item.parse(b, l);
    return true;
  }

  /** Consumes the token, or reports the bundle message; true either way. */
  static boolean expect(PsiBuilder b, int l, IElementType type, String key) {
    return consumeToken(b, type) || printError(b, l, key);
  }

  /** One-character tokens spelling an operator, e.g. "->" or "==", with nothing between them. */
  static boolean op(PsiBuilder b, String op) {
    Marker m = b.mark();
    for (int i = 0; i < op.length(); i++) {
      if (i > 0 && isWhiteSpace(b, 0) || !consumeToken(b, op.substring(i, i + 1))) {
        m.rollbackTo();
        return false;
      }
    }
    m.drop();
    return true;
  }

  private static boolean word(PsiBuilder b, String text) {
    return b.getTokenType() == IDENTIFIER && text.equals(b.getTokenText());
  }

  public static boolean ws(PsiBuilder b, int l) {
    return SwiftParserExpressions.ws(b, l);
  }

  public static boolean op_char(PsiBuilder b, int l) {
    return SwiftParserExpressions.op_char(b, l);
  }
}
