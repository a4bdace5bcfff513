/*
 * Builds the Swift syntax tree through PsiBuilder markers: parse hands the root type to
 * parseLight, which picks the entry rule, and every rule takes the builder b and a nesting level l
 * that recursion_guard_ checks. Rules return whether they matched; a section opened by
 * enter_section_ and closed by exit_section_ becomes a node of the given type on success and
 * rewinds its tokens on failure, which lets a caller try alternatives in order. Missing pieces are
 * reported with printError and parsing goes on, often with an empty placeholder node. State kept
 * on the builder by SwiftParserUtil, such as whether trailing closures are allowed, the #if
 * condition stack, pattern counting and the '- Parameters:' flag, is set by one rule and read by
 * rules deeper down.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiBuilder.Marker;
import fleet.com.intellij.lang.PsiParser;
import fleet.com.intellij.openapi.util.text.StringUtil;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.lang.parser.SwiftLazyCodeBlockElementType;
import fleet.com.jetbrains.swift.lang.parser.SwiftLazyCommentElementType;

import java.util.Map;
import java.util.Set;

import static fleet.com.jetbrains.swift.SwiftParserTypes.*;
import static fleet.com.jetbrains.swift.lexer.SwiftTokenTypes.*;
import static fleet.com.jetbrains.swift.parser.SwiftParserUtil.*;
import static java.util.Map.entry;

/**
 * The Swift parser in the generated-parser style: file and block structure, statement dispatch and lists,
 * declarations, types, attributes, generics, accessors, lazy blocks, #if directives and comment roots, then
 * statements, conditions, patterns and expressions.
 */
public class SwiftParser implements PsiParser {
  /**
   * declaration() looks up the current token here; values without their own branch there (class,
   * struct, enum, protocol, extension) go to type_declaration. Both `var` and `let` give
   * VARIABLE_DECLARATION, and HASH gives the freestanding macro type.
   */
  private static final Map<IElementType, IElementType> DECLARATIONS = Map.ofEntries(
    entry(IMPORT, IMPORT_DECLARATION), entry(CLASS, CLASS_DECLARATION), entry(STRUCT, STRUCT_DECLARATION),
    entry(ENUM, ENUM_DECLARATION), entry(PROTOCOL, PROTOCOL_DECLARATION), entry(EXTENSION, EXTENSION_DECLARATION),
    entry(TYPEALIAS, TYPE_ALIAS_DECLARATION), entry(ASSOCIATEDTYPE, ASSOCIATED_TYPE_DECLARATION), entry(FUNC, FUNCTION_DECLARATION),
    entry(INIT, INITIALIZER_DECLARATION), entry(DEINIT, DEINITIALIZER_DECLARATION), entry(VAR, VARIABLE_DECLARATION),
    entry(LET, VARIABLE_DECLARATION), entry(SUBSCRIPT, SUBSCRIPT_DECLARATION), entry(OPERATOR, OPERATOR_DECLARATION),
    entry(PRECEDENCEGROUP, PRECEDENCE_GROUP_DECLARATION), entry(CASE, ENUM_CASE_CLAUSE), entry(HASH, FREESTANDING_MACRO_DECLARATION));
  /**
   * Contextual words lexed as IDENTIFIER and accepted by modifier() by their text; the keyword
   * modifiers are checked there by token type instead.
   */
  private static final Set<String> MODIFIERS = Set.of("open", "package", "final", "override", "mutating", "nonmutating", "convenience",
    "required", "optional", "dynamic", "lazy", "weak", "unowned", "indirect", "prefix", "postfix", "infix", "nonisolated", "isolated",
    "distributed", "consuming", "borrowing", "__consuming", "async");
  /**
   * Keyed by token text; `inout` and `repeat` are keyword tokens and `~` is an OPERATOR_HEAD,
   * which is why type_body checks those token types before looking the text up.
   */
  private static final Map<String, IElementType> PREFIX_TYPES = Map.ofEntries(
    entry("some", SOME_TYPE_ELEMENT), entry("any", ANY_TYPE_ELEMENT), entry("inout", INOUT_ISOLATED_TYPE_ELEMENT),
    entry("isolated", INOUT_ISOLATED_TYPE_ELEMENT), entry("borrowing", BORROWING_TYPE_ELEMENT), entry("consuming", CONSUMING_TYPE_ELEMENT),
    entry("sending", SENDING_TYPE_ELEMENT), entry("nonisolated", NONISOLATED_TYPE_ELEMENT), entry("repeat", PACK_EXPANSION_TYPE_ELEMENT),
    entry("each", PACK_ELEMENT_TYPE_ELEMENT), entry("~", SUPPRESSED_TYPE_ELEMENT));
  /**
   * The accessor word's text to its clause type; `init` is the INIT keyword token, so accessor()
   * checks INIT as well as IDENTIFIER.
   */
  private static final Map<String, IElementType> ACCESSORS = Map.of("get", GETTER_CLAUSE, "set", SETTER_CLAUSE, "_read", BORROW_CLAUSE,
    "_modify", MUTATE_CLAUSE, "willSet", WILL_SET_CLAUSE, "didSet", DID_SET_CLAUSE, "init", INIT_CLAUSE);
  /**
   * When one of these accessors has no parameter clause, accessor() puts an empty node of the
   * mapped type right after its keyword; get, _read and _modify get none.
   */
  private static final Map<IElementType, IElementType> IMPLICIT_PARAMETERS = Map.of(SETTER_CLAUSE, IMPLICIT_PARAMETER_SET,
    WILL_SET_CLAUSE, IMPLICIT_PARAMETER_WILL_SET, DID_SET_CLAUSE, IMPLICIT_PARAMETER_DID_SET, INIT_CLAUSE, IMPLICIT_PARAMETER_INIT);
  /**
   * Attributes inside a precedencegroup body; unlike the operator clauses below, `assignment` here
   * takes a value such as `true`.
   */
  private static final Map<String, IElementType> OPERATOR_ATTRIBUTES = Map.of("higherThan", PRECEDENCE_GROUP_RELATION,
    "lowerThan", PRECEDENCE_GROUP_RELATION, "associativity", PRECEDENCE_GROUP_ASSOCIATIVITY, "assignment", PRECEDENCE_GROUP_ASSIGNMENT);
  /**
   * Clauses of the older braced operator body, e.g. `{ associativity left precedence 140 }`;
   * `assignment` there takes no value.
   */
  private static final Map<String, IElementType> OPERATOR_CLAUSES = Map.of("associativity", ASSOCIATIVITY_CLAUSE,
    "precedence", PRECEDENCE_CLAUSE, "assignment", ASSIGNMENT_CLAUSE);
  /**
   * Names after '#' with a node type of their own; hash_expression turns any other name into
   * MACRO_IDENTIFIER_EXPRESSION.
   */
  private static final Map<String, IElementType> HASH_EXPRESSIONS = Map.of(
    "selector", SELECTOR_EXPRESSION, "keyPath", KEY_PATH_STRING_EXPRESSION, "colorLiteral", COLOR_LITERAL_EXPRESSION,
    "imageLiteral", IMAGE_LITERAL_EXPRESSION, "fileLiteral", FILE_LITERAL_EXPRESSION, "dsohandle", DSOHANDLE_LITERAL_EXPRESSION);
  /**
   * Only looks at the token, so the brace is left for the caller's expect.
   */
  private static final Parser CURLY_END = (b, l) -> b.getTokenType() == R_CURLY;
  /**
   * Ends an #if branch at the next directive keyword, or at a '}' that closes the block around the
   * directive.
   */
  private static final Parser BRANCH_END = (b, l) -> nextTokenIsFast(b, COND_ELSE_IF, COND_ELSE, COND_END_IF, R_CURLY);

  public ASTNode parse(IElementType root, PsiBuilder builder) {
    parseLight(root, builder);
    return builder.getTreeBuilt();
  }

  /** Lazy code block roots parse one braced block, comment roots the comment's pieces, any other root a whole file. */
  public void parseLight(IElementType t, PsiBuilder b) {
    // The root marker spans every token, so the whole tree hangs under t.
    Marker m = enter_section_(b, 0, _NONE_, t, null);
    if (t instanceof SwiftLazyCodeBlockElementType) braced_statements(b, 1);
    else if (t instanceof SwiftLazyCommentElementType) comment(b, 1);
    else statement_list(b, 1, SwiftParserUtil::eof);
    while (consumeOneToken(b, 1));
    // By now consumeOneToken has taken whatever the entry rule left, so the root closes over the
    // rest of the input.
    exit_section_(b, 0, m, true, false, null);
  }

  /** One statement: a declaration, a control statement, an expression, a directive. */
  public static boolean statement(PsiBuilder b, int l) {
    // Returns false once the nesting level l grows too deep, which stops unbounded recursion on
    // malformed input.
    if (!recursion_guard_(b, l, "statement")) return false;
    // Tried in this order: `#sourceLocation` before declarations because both may start with '#',
    // declarations before expressions, and as a last resort one token is consumed, so a token no
    // rule accepts still moves the list forward.
    return line_control_statement(b, l + 1) || declaration(b, l + 1) || if_directive(b, l + 1, SwiftParser::statement)
           || control_statement(b, l + 1) || expression(b, l + 1)
           || consumeAttributes(b, l + 1, SwiftParser::attributes) || consumeOneToken(b, l + 1);
  }

  /** Statements separated by ';' or line breaks, until `end` would match (not consumed). */
  public static boolean statement_list(PsiBuilder b, int l, Parser end) {
    // items passes `end` through; the list also stops at eof.
    return items(b, l, end, SwiftParser::statement);
  }

  /** A member of a type body: a declaration or a directive around members. */
  public static boolean member(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "member")) return false;
    // Like statement() but without control statements and expressions, and #if branches recurse
    // into member rather than statement.
    return line_control_statement(b, l + 1) || declaration(b, l + 1) || if_directive(b, l + 1, SwiftParser::member)
           || consumeAttributes(b, l + 1, SwiftParser::attributes) || consumeOneToken(b, l + 1);
  }

  private static boolean items(PsiBuilder b, int l, Parser end, Parser item) {
    // Adding eof to the stop condition keeps an unclosed brace from looping past the end of input.
    return parseDelimiterSeparatedList(b, l, (b1, l1) -> b1.eof() || end.parse(b1, l1), item);
  }

  /** '{' statements '}' parsed in place as CODE_BLOCK. */
  public static boolean code_block(PsiBuilder b, int l) {
    // On failure exit_section_ rewinds, so no CODE_BLOCK is left without its '{'.
    Marker m = enter_section_(b);
    boolean r = braced_statements(b, l + 1);
    exit_section_(b, m, CODE_BLOCK, r);
    return r;
  }

  static boolean braced_statements(PsiBuilder b, int l) {
    // Fails without consuming when no '{' follows, so body() can report lbrace.expected.
    if (!consumeToken(b, L_CURLY)) return false;
    // Closures are allowed again inside the braces, even when the block belongs to a statement
    // whose condition turned them off.
    doWithClosureAllowed(b, l + 1, (b1, l1) -> statement_list(b1, l1, CURLY_END));
    // A missing '}' is reported, but the block still counts as parsed.
    return expect(b, l, R_CURLY, "rbrace.expected");
  }

  /** '#' 'sourceLocation' '(' arguments? ')' */
  public static boolean line_control_statement(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // Both parts must match, else the section rewinds and a `#name` falls to the declaration and
    // expression rules.
    boolean r = consumeToken(b, HASH) && consumeToken(b, "sourceLocation");
    // Missing parentheses are reported, yet the statement node is still made.
    if (r && !parenthesized(b, l + 1)) printError(b, l, "lparen.expected");
    exit_section_(b, m, LINE_CONTROL_STATEMENT, r);
    return r;
  }

  /** Attributes and modifiers, then the declaration its keyword starts; bound with its trailing comments. */
  public static boolean declaration(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "declaration")) return false;
    Marker m = enter_section_(b);
    // Attributes and modifiers are parsed inside the declaration's marker, so they end up in its
    // node.
    attributes(b, l + 1);
    while (modifier(b, l + 1));
    IElementType t = b.eof() ? null : DECLARATIONS.get(b.getTokenType());
    // Any IDENTIFIER replaces t: `actor` and `macro` start declarations, every other name means no
    // declaration here.
    if (b.getTokenType() == IDENTIFIER) t = word(b, "actor") ? ACTOR_DECLARATION : word(b, "macro") ? FREESTANDING_MACRO_DECLARATION : null;
    // Each branch consumes its keyword itself. A `deinit` body is optional. '#' and `macro` share
    // FREESTANDING_MACRO_DECLARATION: macro_declaration needs the word `macro`, so for '#' it
    // fails and freestanding_macro_declaration is tried.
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
    // With r false (or t null) the attributes and modifiers read above are rewound too, so
    // statement() can try its next alternative, and consumeAttributes can later take attributes
    // that stand alone.
    exit_section_(b, m, t, r);
    // Only a declaration that produced a node gets the right-edge binder for its trailing
    // comments.
    if (r) m.setCustomEdgeTokenBinders(null, TRAILING_COMMENTS_BINDER);
    return r;
  }

  /** Access levels (with '(set)'), static, class before a declaration, and the contextual modifier words. */
  public static boolean modifier(PsiBuilder b, int l) {
    IElementType t = b.getTokenType();
    Marker m = enter_section_(b);
    // Keyword modifiers are matched by token type, contextual ones by IDENTIFIER text from
    // MODIFIERS.
    boolean r = nextTokenIsFast(b, STATIC, PRIVATE, FILEPRIVATE, INTERNAL, PUBLIC, CLASS) || t == IDENTIFIER && MODIFIERS.contains(b.getTokenText());
    if (r) b.advanceLexer();
    // Only a '(' glued to the modifier is its argument, as in `private(set)`; after a space the
    // parentheses are left alone.
    if (r && !isWhiteSpace(b, l)) parenthesized(b, l + 1);
    // `class` is a modifier only when a declaration keyword or another modifier follows. In `class
    // func f()` it is one; in `class Foo {` the name follows, r turns false, the section rewinds
    // and `class` is read again as the CLASS keyword of a class declaration.
    if (r && t == CLASS) r = nextTokenIsFast(b, FUNC, VAR, LET, SUBSCRIPT, STATIC, PRIVATE, FILEPRIVATE, INTERNAL, PUBLIC)
                             || b.getTokenType() == IDENTIFIER && MODIFIERS.contains(b.getTokenText());
    // No node of its own: the modifier's tokens stay directly in the declaration node.
    exit_section_(b, m, null, r);
    return r;
  }

  /** 'import' kind? path; the path names modules and, last, a declaration or an operator. */
  public static boolean import_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, IMPORT)) return false;
    // An import kind such as `struct` in `import struct Mod.Thing` is taken as a plain token.
    if (nextTokenIsFast(b, TYPEALIAS, STRUCT, CLASS, ENUM, PROTOCOL, LET, VAR, FUNC)) b.advanceLexer();
    // Without a first path component nothing more is parsed and the error is reported.
    if (!import_name(b, l + 1)) return printError(b, l, "name.expected");
    while (consumeToken(b, DOT)) parseOrError(b, l + 1, SwiftParser::import_name, "name.expected");
    // True even when a later component is missing; parseOrError has reported it.
    return true;
  }

  static boolean import_name(PsiBuilder b, int l) {
    // The last component may be an operator, as in `import func Mod.==`.
    return consumeToken(b, IDENTIFIER) || operator_sign(b, l + 1);
  }

  /** class, struct, enum, protocol, actor or extension with generics, inheritance, where clause and members. */
  public static boolean type_declaration(PsiBuilder b, int l) {
    // The kind is read before the keyword is consumed, since only the current token tells it.
    boolean extension = b.getTokenType() == EXTENSION, actor = word(b, "actor");
    b.advanceLexer();
    // `actor` not followed by a name is no declaration; the false result makes declaration()
    // rewind, so the word can be read as an expression.
    if (actor && b.getTokenType() != IDENTIFIER) return false;
    // An extension names a type (e.g. `Array.Element`), other kinds a plain name.
    if (extension) type_or_empty(b, l + 1);
    else expect(b, l, IDENTIFIER, "name.expected");
    generic_parameter_clause(b, l + 1);
    inheritance_clause(b, l + 1);
    generic_where_clause(b, l + 1);
    // Without '{' the declaration ends here with an error and no members.
    if (!consumeToken(b, L_CURLY)) return printError(b, l, "lbrace.expected");
    items(b, l + 1, CURLY_END, SwiftParser::member);
    return expect(b, l, R_CURLY, "rbrace.expected");
  }

  static boolean inheritance_clause(PsiBuilder b, int l) {
    // Types separated by commas; list() lets a trailing comma pass.
    return consumeToken(b, COLON) && list(b, l + 1, SwiftParser::type_or_empty);
  }

  public static boolean typealias_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, TYPEALIAS)) return false;
    expect(b, l, IDENTIFIER, "name.expected");
    generic_parameter_clause(b, l + 1);
    // The type is parsed only after '=', whose absence expect reports.
    if (expect(b, l, EQUAL, "eq.expected")) type_or_empty(b, l + 1);
    generic_where_clause(b, l + 1);
    return true;
  }

  public static boolean associatedtype_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, ASSOCIATEDTYPE)) return false;
    expect(b, l, IDENTIFIER, "name.expected");
    inheritance_clause(b, l + 1);
    // Unlike typealias, the '=' default is optional and its absence is no error.
    if (consumeToken(b, EQUAL)) type_or_empty(b, l + 1);
    generic_where_clause(b, l + 1);
    return true;
  }

  /** 'func' name generics? signature where? body? */
  public static boolean function_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, FUNC)) return false;
    // A name is an IDENTIFIER or operator characters, as in `func ==<T>(...)`, where operator_name
    // stops before `<T`.
    if (!consumeToken(b, IDENTIFIER)) parseOrError(b, l + 1, SwiftParser::operator_name, "name.expected");
    generic_parameter_clause(b, l + 1);
    signature(b, l + 1);
    generic_where_clause(b, l + 1);
    // The body is optional, as in protocol requirements, so its result is ignored.
    parseBlockLazy(b, l + 1);
    return true;
  }

  /** Adjacent operator characters as OPERATOR_SIGN, ending before a '<' that opens generic parameters ('==<T>'). */
  static boolean operator_name(PsiBuilder b, int l) {
    // The _COLLAPSE_ section turns the consumed tokens into one OPERATOR_SIGN leaf.
    Marker m = enter_section_(b, l, _COLLAPSE_, OPERATOR_SIGN, null);
    boolean r = false;
    // The first operator token is always taken; later ones only when glued to it and not a '<'
    // right before a name. For `==<T>` both '=' are taken and the loop stops at '<', leaving `<T>`
    // for generic_parameter_clause; rawLookup(1) sees whitespace too, so `< T` would not stop it.
    while (OPERATORS.contains(b.getTokenType()) && (!r || !isWhiteSpace(b, l) && !(b.getTokenType() == LESS && b.rawLookup(1) == IDENTIFIER))) {
      b.advanceLexer();
      r = true;
    }
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  /** 'init' ('?' | '!')? generics? signature where? body? */
  public static boolean initializer_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, INIT)) return false;
    // `init?` and `init!` need the mark glued to the keyword; after a space it is left for later
    // rules.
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
    // Subscripts take accessors rather than a plain body; none is needed.
    accessor_block(b, l + 1);
    return true;
  }

  /** 'macro' name generics? signature ('=' expression)? where? */
  public static boolean macro_declaration(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // `macro` is matched by text and must be followed by a name, else the section rewinds and
    // declaration() tries freestanding_macro_declaration.
    boolean r = consumeToken(b, "macro") && consumeToken(b, IDENTIFIER);
    if (r) {
      generic_parameter_clause(b, l + 1);
      signature(b, l + 1);
      // The definition after '=' is any expression.
      if (consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParser::expression, "expression.expected");
      generic_where_clause(b, l + 1);
    }
    exit_section_(b, m, null, r);
    return r;
  }

  /** '#' name generic arguments? arguments? trailing closure? standing alone as a declaration. */
  public static boolean freestanding_macro_declaration(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, HASH) && consumeToken(b, IDENTIFIER);
    // Generic arguments and argument list count only when glued to the name.
    if (r && !isWhiteSpace(b, l)) generic_argument_clause(b, l + 1);
    if (r && !isWhiteSpace(b, l) && b.getTokenType() == L_PAREN) argument_list(b, l + 1);
    // A trailing closure on the same line is parsed through expression, starting at its '{'.
    if (r && b.getTokenType() == L_CURLY && !isLineFeed(b, l)) expression(b, l + 1);
    // Only a use that ends its line or is followed by ';', '}' or a directive keyword is a
    // declaration; otherwise the section rewinds and statement() reads the tokens as an
    // expression, e.g. `#m(x) + 1`.
    r = r && (isLineFeed(b, l) || nextTokenIsFast(b, SEMICOLON, R_CURLY, COND_ELSE_IF, COND_ELSE, COND_END_IF));
    exit_section_(b, m, null, r);
    return r;
  }

  /** ('var' | 'let') binding (',' binding)* */
  public static boolean variable_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, VAR) && !consumeToken(b, LET)) return false;
    // A keyword with no binding after it is reported; `var a = 1, b = 2` yields two bindings.
    return list(b, l + 1, SwiftParser::pattern_binding) || printError(b, l, "pattern.expected");
  }

  /** pattern (with its type annotation) ('=' expression)? accessors?; after an initializer only observers may follow. */
  static boolean pattern_binding(PsiBuilder b, int l) {
    if (!pattern(b, l + 1)) return false;
    // Without an initializer, a brace may hold accessors or an implicit getter body; both are
    // optional.
    if (!consumeToken(b, EQUAL)) return accessor_block(b, l + 1) || true;
    parseOrError(b, l + 1, SwiftParser::expression, "expression.expected");
    // After an initializer only a brace starting like an accessor list is taken;
    // implicit_getter_clause is not tried here.
    return modifier_block(b, l + 1) || true;
  }

  static boolean accessor_block(PsiBuilder b, int l) {
    // modifier_block is tried first, so a brace that starts with an accessor word becomes
    // MODIFIER_BLOCK and any other brace an implicit getter.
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
    // The _AND_ section only looks ahead: exit_section_ gives back the '{' and the word after it,
    // which is why the next section consumes the '{' again.
    Marker m = enter_section_(b, l, _AND_);
    // Accepted starts are '@', `init`, an accessor name or `mutating`/`nonmutating`: `{ get set }`
    // qualifies, `{ return x }` does not.
    boolean r = consumeToken(b, L_CURLY) && (nextTokenIsFast(b, AT, INIT) || b.getTokenType() == IDENTIFIER
      && (ACCESSORS.containsKey(b.getTokenText()) || word(b, "mutating") || word(b, "nonmutating")));
    exit_section_(b, l, m, r, false, null);
    m = enter_section_(b);
    // The block is parsed only when the lookahead succeeded; braced_items skips tokens that are no
    // accessor.
    r = r && braced_items(b, l + 1, SwiftParser::accessor);
    exit_section_(b, m, MODIFIER_BLOCK, r);
    return r;
  }

  /** attributes? modifiers? ('get' | 'set' | '_read' | '_modify' | 'willSet' | 'didSet' | 'init') ('(' name ')')? effects body? */
  public static boolean accessor(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    attributes(b, l + 1);
    while (consumeToken(b, "mutating") || consumeToken(b, "nonmutating") || consumeToken(b, "__consuming") || consumeToken(b, "consuming"));
    // INIT's text `init` is also an ACCESSORS key, so both token types are looked up.
    IElementType t = nextTokenIsFast(b, IDENTIFIER, INIT) ? ACCESSORS.get(b.getTokenText()) : null;
    if (t != null) {
      b.advanceLexer();
      // For `set { }` an empty IMPLICIT_PARAMETER_SET node is placed after `set`; `set(v) { }`
      // gets a PARAMETER_CLAUSE instead.
      if (IMPLICIT_PARAMETERS.containsKey(t) && !parameter_clause(b, l + 1)) b.mark().done(IMPLICIT_PARAMETERS.get(t));
      while (consumeToken(b, "initializes") || consumeToken(b, "accesses")) parenthesized(b, l + 1);
      function_effects(b, l + 1);
      parseBlockLazy(b, l + 1);
    }
    // Without an accessor word the section rewinds the attributes and modifiers, and braced_items
    // consumes one token as junk.
    exit_section_(b, m, t, t != null);
    return t != null;
  }

  /** 'case' (name (tuple type | '=' expression)?) (',' ...)* */
  public static boolean enum_case_clause(PsiBuilder b, int l) {
    if (!consumeToken(b, CASE)) return false;
    // `case a, b(Int), c = 1` gives one clause with three cases.
    return list(b, l + 1, SwiftParser::enum_case) || printError(b, l, "name.expected");
  }

  static boolean enum_case(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // A tuple right after the name makes the case tagged; a tagged case takes no raw value.
    boolean r = consumeToken(b, IDENTIFIER), tagged = r && tuple_type(b, l + 1);
    if (r && !tagged && consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParser::expression, "expression.expected");
    exit_section_(b, m, tagged ? TAGGED_ENUM_CASE : RAW_ENUM_CASE, r);
    return r;
  }

  /** ('prefix' | 'infix' | 'postfix') 'operator' sign (':' group) or the old '{' clauses '}' */
  public static boolean operator_declaration(PsiBuilder b, int l) {
    // The fixity word before `operator` was already consumed by modifier() as one of the
    // MODIFIERS.
    if (!consumeToken(b, OPERATOR)) return false;
    parseOrError(b, l + 1, SwiftParser::operator_sign, "operator.expected");
    Marker m = enter_section_(b);
    // The new form `: Group` wraps the colon and the names after it in a PRECEDENCE_CLAUSE;
    // without a colon the empty section leaves no node.
    boolean r = consumeToken(b, COLON);
    if (r) list(b, l + 1, (b1, l1) -> consumeToken(b1, IDENTIFIER));
    exit_section_(b, m, PRECEDENCE_CLAUSE, r);
    // Only when no ':' form was found is the older braced form tried.
    if (!r && b.getTokenType() == L_CURLY) braced_items(b, l + 1, (b1, l1) -> operator_attribute(b1, l1, OPERATOR_CLAUSES));
    return true;
  }

  public static boolean precedence_group_declaration(PsiBuilder b, int l) {
    if (!consumeToken(b, PRECEDENCEGROUP)) return false;
    expect(b, l, IDENTIFIER, "name.expected");
    // The braces are required; when they are missing, lbrace.expected is reported.
    return braced_items(b, l + 1, (b1, l1) -> operator_attribute(b1, l1, OPERATOR_ATTRIBUTES)) || printError(b, l, "lbrace.expected");
  }

  /** name ':'? value (',' value)*, typed by its name; 'assignment' of an operator takes no value. */
  static boolean operator_attribute(PsiBuilder b, int l, Map<String, IElementType> kinds) {
    // Only IDENTIFIER tokens whose text is a key of kinds start an attribute.
    IElementType t = b.getTokenType() == IDENTIFIER ? kinds.get(b.getTokenText()) : null;
    if (t == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    // The colon is optional because the older operator clauses have none.
    consumeToken(b, COLON);
    // Values are names, booleans or decimal numbers, separated by commas: `higherThan: A, B` is
    // one PRECEDENCE_GROUP_RELATION with two names.
    if (t != ASSIGNMENT_CLAUSE) list(b, l + 1, (b1, l1) -> nextTokenIsFast(b1, IDENTIFIER, TRUE, FALSE, DECIMAL_LITERAL) && anyToken(b1, l1));
    exit_section_(b, m, t, true);
    return true;
  }

  /** '{' (item | junk)* '}' */
  static boolean braced_items(PsiBuilder b, int l, Parser item) {
    if (!consumeToken(b, L_CURLY)) return false;
    while (!b.eof() && b.getTokenType() != R_CURLY) if (!item.parse(b, l + 1)) consumeOneToken(b, l + 1);
    // A missing '}' is reported, but the items read so far are kept.
    return expect(b, l, R_CURLY, "rbrace.expected");
  }

  /** parameters effects result? as functions, initializers, subscripts and macros have them. */
  static boolean signature(PsiBuilder b, int l) {
    // A missing parameter clause is reported, and effects and result are still parsed.
    if (!parameter_clause(b, l + 1)) printError(b, l, "lparen.expected");
    function_effects(b, l + 1);
    function_result(b, l + 1);
    return true;
  }

  /** '(' parameter (',' parameter)* ')' as functions and closure signatures have it. */
  public static boolean parameter_clause(PsiBuilder b, int l) {
    // For `()` list() finds no parameter and the ')' closes an empty clause.
    return enclosed(b, l, PARAMETER_CLAUSE, L_PAREN, SwiftParser::parameter, R_PAREN, "rparen.expected");
  }

  /** attributes? (label? name) (':' type)? ('=' expression)? */
  public static boolean parameter(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    attributes(b, l + 1);
    // Failure here rewinds the attributes parsed above.
    boolean r = parameter_names(b, l + 1);
    // The type is optional, as closure parameters like `(a, b)` have none.
    if (r && consumeToken(b, COLON)) type_or_empty(b, l + 1);
    if (r && consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParser::expression, "expression.expected");
    exit_section_(b, m, PARAMETER, r);
    return r;
  }

  /** A name as ARGUMENT_NAME, or a label then a name as ARGUMENT_LABEL and ARGUMENT_NAME; keywords allowed. */
  static boolean parameter_names(PsiBuilder b, int l) {
    if (!PARAMETER_NAMES.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    // A second name means the first one was the argument label: `from start: Int` gives
    // ARGUMENT_LABEL `from` and ARGUMENT_NAME `start`, while `x: Int` gives only ARGUMENT_NAME
    // `x`.
    if (PARAMETER_NAMES.contains(b.getTokenType())) {
      exit_section_(b, m, ARGUMENT_LABEL, true);
      m = enter_section_(b);
      b.advanceLexer();
    }
    exit_section_(b, m, ARGUMENT_NAME, true);
    return true;
  }

  /** ('async' | 'throws' ('(' type ')')? | 'rethrows')* as functions, function types and closures have it. */
  public static boolean function_effects(PsiBuilder b, int l) {
    // Effects are taken in any order and any number. A `throws` with no '(' after it ends the
    // inner condition as true and the loop goes on; `throws(MyError)` also reads the thrown type.
    while (consumeToken(b, "async") || consumeToken(b, "reasync") || consumeToken(b, RETHROWS)
           || consumeToken(b, THROWS) && (!consumeToken(b, L_PAREN) || type_or_empty(b, l + 1) && expect(b, l, R_PAREN, "rparen.expected")));
    // Always true, so callers can chain it with &&.
    return true;
  }

  /** '->' type. */
  public static boolean function_result(PsiBuilder b, int l) {
    // The lexer makes one token of each operator character, so op() rebuilds `->` from a glued '-'
    // and '>'.
    return op(b, "->") && type_or_empty(b, l + 1);
  }

  /** '<' generic parameter (',' ...)* '>' */
  public static boolean generic_parameter_clause(PsiBuilder b, int l) {
    // No node of its own: the GENERIC_PARAMETER nodes attach to the declaration being parsed.
    return enclosed(b, l, null, LESS, SwiftParser::generic_parameter, MORE, "more.expected");
  }

  /** ('each' | 'let')? name (':' type)? */
  public static boolean generic_parameter(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // `each T` declares a pack, `let N: Int` a value parameter.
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
    // `T: P` gives a conformance, `T == U` an equality; anything else leaves t null and the
    // section rewinds.
    IElementType t = !type_element(b, l + 1) ? null : consumeToken(b, COLON) ? CONFORMANCE_REQUIREMENT : op(b, "==") ? EQUALITY_REQUIREMENT : null;
    // In `N == 3` the number is consumed as a token and no type is parsed after it.
    if (t != null && !(t == EQUALITY_REQUIREMENT && NUMBERS.contains(b.getTokenType()) && anyToken(b, l))) type_or_empty(b, l + 1);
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
    // An empty node where the type should be keeps the tree's shape for later readers of it.
    b.mark().done(EMPTY_TYPE_ELEMENT);
    return printError(b, l, "type.expected");
  }

  /** prefix-word type | postfix type ('&' postfix type)* (effects '->' type)? */
  static boolean type_body(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "type_body")) return false;
    // The text is looked up only for tokens that can spell a prefix word: `some P` gives
    // SOME_TYPE_ELEMENT.
    IElementType prefix = nextTokenIsFast(b, IDENTIFIER, INOUT, REPEAT, OPERATOR_HEAD) ? PREFIX_TYPES.get(b.getTokenText()) : null;
    if (prefix != null) {
      Marker m = enter_section_(b);
      b.advanceLexer();
      // A glued '(' after `nonisolated` is taken as its argument.
      if (prefix == NONISOLATED_TYPE_ELEMENT && !isWhiteSpace(b, l)) parenthesized(b, l + 1);
      // `each` and `~` apply to one postfix type; the other words take a whole type, so `some P &
      // Q` puts the composition under SOME_TYPE_ELEMENT.
      boolean r = prefix == PACK_ELEMENT_TYPE_ELEMENT || prefix == SUPPRESSED_TYPE_ELEMENT ? postfix_type(b, l + 1) : type_element(b, l + 1);
      exit_section_(b, m, prefix, r);
      // On failure the section rewinds the word, and it is parsed below as an ordinary type name.
      if (r) return true;
    }
    // m marks the first operand so a composition or function type can later wrap it.
    Marker m = b.mark();
    if (!postfix_type(b, l + 1)) {
      m.drop();
      return false;
    }
    // A second '&' right after the first means `&&`, which is no composition.
    if (b.getTokenType() == AND && b.rawLookup(1) != AND) {
      while (b.getTokenType() == AND && b.rawLookup(1) != AND) {
        b.advanceLexer();
        parseOrError(b, l + 1, SwiftParser::postfix_type, "type.expected");
      }
      m.done(PROTOCOL_COMPOSITION_TYPE_ELEMENT);
      // precede() opens a marker before the finished composition, so it can become the argument of
      // a function type below.
      m = m.precede();
    }
    // Effects belong to the type only when '->' follows; otherwise rollbackTo gives them back,
    // e.g. to a declaration's signature.
    Marker effects = b.mark();
    function_effects(b, l + 1);
    if (op(b, "->")) {
      effects.drop();
      // The result is parsed recursively, so `A -> B -> C` nests as FUNCTION(A, FUNCTION(B, C)).
      type_or_empty(b, l + 1);
      // The node spans from the first operand, often a TUPLE_TYPE_ELEMENT, through the effects and
      // arrow to the result.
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
    // Suffixes count only when glued: `Int ?` stops after `Int`.
    while (!isWhiteSpace(b, l)) {
      // `Type` and `Protocol` are matched by text after the dot; any other name makes a member
      // reference.
      IElementType t = consumeToken(b, QUESTION_MARK) ? OPTIONAL_TYPE_ELEMENT : consumeToken(b, EXCL) ? IMPLICITLY_UNWRAPPED_OPTIONAL_TYPE_ELEMENT
        : op(b, "...") ? ELLIPSIS_TYPE_ELEMENT : !consumeToken(b, DOT) ? null
        : consumeToken(b, "Type") || consumeToken(b, "Protocol") ? META_TYPE_ELEMENT : REFERENCE_TYPE_ELEMENT;
      if (t == null) break;
      // `Swift.Array<Int>`: the member name is required, and glued generic arguments follow it.
      if (t == REFERENCE_TYPE_ELEMENT && expect(b, l, IDENTIFIER, "name.expected") && !isWhiteSpace(b, l)) generic_argument_clause(b, l + 1);
      m.done(t);
      // Each suffix wraps everything before it: `Int?.Type` gives META(OPTIONAL(Int)).
      m = m.precede();
    }
    // The last marker opened by precede() was never closed and is dropped.
    m.drop();
    return true;
  }

  /** name generic arguments? | '_' | 'Any' | 'Self' | tuple | '[' type (':' type)? ']' */
  static boolean primary_type(PsiBuilder b, int l) {
    if (b.getTokenType() == L_PAREN) return tuple_type(b, l + 1);
    Marker m = enter_section_(b);
    // `_` is an IDENTIFIER, so it is checked before the name case.
    IElementType t = word(b, "_") ? PLACEHOLDER_TYPE_ELEMENT : nextTokenIsFast(b, IDENTIFIER, ANY, CLASS_SELF) ? REFERENCE_TYPE_ELEMENT
      : b.getTokenType() == L_BRACKET ? ARRAY_DICTIONARY_TYPE_ELEMENT : null;
    if (t != null) b.advanceLexer();
    // `Array<Int>` takes generic arguments, `Array <Int>` does not.
    if (t == REFERENCE_TYPE_ELEMENT && !isWhiteSpace(b, l)) generic_argument_clause(b, l + 1);
    // `[T]` and `[K: V]` share one node type; the colon tells them apart.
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
    // Also used for enum associated values and for the argument list of a function type like
    // `(Int, String) -> Void`.
    return enclosed(b, l, TUPLE_TYPE_ELEMENT, L_PAREN, SwiftParser::tuple_type_item, R_PAREN, "rparen.expected");
  }

  /** (name name? ':')? type ('=' expression)? */
  static boolean tuple_type_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // Names are tried tentatively: without a colon after them the section rewinds, and `Int` or
    // `Foo.Bar` is parsed again as a type.
    Marker names = enter_section_(b);
    boolean named = PARAMETER_NAMES.contains(b.getTokenType()) && anyToken(b, l);
    // A second name makes the pair label and name, as in `(_ x: Int)`.
    if (named && PARAMETER_NAMES.contains(b.getTokenType())) b.advanceLexer();
    named = named && consumeToken(b, COLON);
    exit_section_(b, names, null, named);
    // After a label the type is required and reported when missing; an unlabeled item may fail, as
    // in `()`.
    boolean r = named ? type_or_empty(b, l + 1) : type_element(b, l + 1);
    if (r && consumeToken(b, EQUAL)) parseOrError(b, l + 1, SwiftParser::expression, "expression.expected");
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
    // Both checks look at the name token right after '@', before it is consumed.
    boolean builtIn = r && isBuiltInAttribute(b, l), needsArguments = builtIn && attributeNeedsParentheses(b, l);
    if (builtIn) {
      b.advanceLexer();
      // A built-in attribute's arguments count only when glued; their absence is an error only for
      // attributes that need them.
      if ((isWhiteSpace(b, l) || !attribute_arguments(b, l + 1)) && needsArguments) printError(b, l, "attribute.arguments.expected");
    }
    else if (r && !postfix_type(b, l + 1)) printError(b, l, "name.expected");
    else if (r && !isWhiteSpace(b, l) && b.getTokenType() == L_PAREN) {
      // `@Wrapper(x: 1)` puts its glued argument list in an ATTRIBUTE_INITIALIZER.
      Marker initializer = enter_section_(b);
      argument_list(b, l + 1);
      exit_section_(b, initializer, ATTRIBUTE_INITIALIZER, true);
    }
    // r is false only when no '@' was found, and then nothing has been consumed.
    exit_section_(b, m, builtIn ? ATTRIBUTE : CUSTOM_ATTRIBUTE, r);
    return r;
  }

  /** '(' argument (',' argument)* ')'; an argument starts with its ATTRIBUTE_ARGUMENT_VALUE, e.g. 'iOS' of 'iOS 13'. */
  static boolean attribute_arguments(PsiBuilder b, int l) {
    // `@available(iOS 13, *)`: `iOS` and `*` each become an ATTRIBUTE_ARGUMENT_VALUE, and `13` is
    // kept as a plain token of the first argument.
    return enclosed(b, l, null, L_PAREN, SwiftParser::attribute_argument, R_PAREN, "rparen.expected");
  }

  static boolean attribute_argument(PsiBuilder b, int l) {
    if (b.eof() || nextTokenIsFast(b, COMMA, R_PAREN)) return false;
    Marker m = enter_section_(b);
    // A string value covers the whole literal up to its end token.
    if (consumeToken(b, ISTRING_BEGIN)) while (!b.eof() && !consumeToken(b, ISTRING_END)) b.advanceLexer();
    else if (!parenthesized(b, l + 1)) b.advanceLexer();
    exit_section_(b, m, ATTRIBUTE_ARGUMENT_VALUE, true);
    while (!b.eof() && !nextTokenIsFast(b, COMMA, R_PAREN)) if (!parenthesized(b, l + 1)) b.advanceLexer();
    // The rest of the argument up to ',' or ')' stays as plain tokens, nested parentheses kept
    // balanced.
    return true;
  }

  /** '#if' condition attribute* ('#elseif' ...)* ('#else' attribute*)? '#endif' before a declaration. */
  public static boolean conditionally_compiled_attributes(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean r = attribute_branch(b, l + 1, COND_IF);
    while (r && attribute_tail(b, l + 1, COND_ELSE_IF, CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE_IF));
    if (r) attribute_tail(b, l + 1, COND_ELSE, CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE);
    // An #if that holds anything other than attributes never reaches its #endif here, so the
    // section rewinds and if_directive parses it around statements or members.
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
    // `#else` has no condition. directive_disjunction is called directly, so this branch does not
    // touch the condition stack that if_directive pops.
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
    // directive_condition leaves an entry on the condition stack that popConditionallyParse
    // removes below.
    directive_condition(b, l + 1);
    directive_branch(b, l + 1, item);
    while (directive_tail(b, l + 1, COND_ELSE_IF, ELSE_IF_DIRECTIVE, item));
    // At most one `#else` follows the `#elseif` branches.
    directive_tail(b, l + 1, COND_ELSE, ELSE_DIRECTIVE, item);
    expect(b, l, COND_END_IF, "endif.expected");
    popConditionallyParse(b, l + 1);
    // The node is made even when `#endif` is missing; expect has reported it.
    exit_section_(b, l, m, true, false, null);
    return true;
  }

  /** '#elseif' replaces the condition on the stack with its own, '#else' flips it. */
  static boolean directive_tail(PsiBuilder b, int l, IElementType keyword, IElementType type, Parser item) {
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, keyword);
    // `#else` flips the current entry instead of parsing a condition.
    if (r && keyword == COND_ELSE) flipConditionallyParse(b, l + 1);
    else if (r) {
      // `#elseif` pops the previous condition before pushing its own.
      popConditionallyParse(b, l + 1);
      directive_condition(b, l + 1);
    }
    if (r) directive_branch(b, l + 1, item);
    exit_section_(b, m, type, r);
    return r;
  }

  /** The branch's items, or, where the condition is known false, its tokens kept unparsed. */
  static boolean directive_branch(PsiBuilder b, int l, Parser item) {
    // A branch is parsed as items only when shouldConditionallyParse says so.
    if (shouldConditionallyParse(b, l)) items(b, l, BRANCH_END, item);
    else for (int depth = 0; !b.eof() && (depth > 0 || !nextTokenIsFast(b, COND_ELSE_IF, COND_ELSE, COND_END_IF)); anyToken(b, l)) {
      // Skipped tokens track nested #if depth so an inner `#else` or `#endif` does not end this
      // branch. With the condition false, in `#if A x #if B y #endif z #else` the depth goes 1 at
      // the inner `#if`, back to 0 at its `#endif`, and the loop stops at the outer `#else`.
      depth += b.getTokenType() == COND_IF ? 1 : b.getTokenType() == COND_END_IF ? -1 : 0;
    }
    return true;
  }

  /** The condition of '#if' / '#elseif', followed by checkDirectiveCondition. */
  public static boolean directive_condition(PsiBuilder b, int l) {
    parseOrError(b, l + 1, SwiftParser::directive_disjunction, "condition.expected");
    // checkDirectiveCondition runs after the condition's tokens are consumed.
    return checkDirectiveCondition(b, l + 1);
  }

  static boolean directive_disjunction(PsiBuilder b, int l) {
    // `||` binds looser than `&&`: `a && b || c` gives DISJUNCTION(CONJUNCTION(a, b), c).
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
    // Left-associative through done and precede: `a || b || c` gives DISJUNCTION(DISJUNCTION(a,
    // b), c). op() needs the two characters glued, so `| |` is no operator.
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
    // The name is read before any token is consumed.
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
      // A name glued to '(' is call-like and typed by the name: `swift(>=5.9)` gives
      // DIRECTIVE_LANG_VERSION, `os(iOS)` DIRECTIVE_CALL. A bare name, or one with a space before
      // '(', is a flag such as `DEBUG`.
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
    // Tokens that start no tag are consumed one by one.
    return true;
  }

  static boolean comment_tag(PsiBuilder b, int l) {
    // The comment lexer emits this delimiter for the '-' before a tag and the '-' of `MARK: -`.
    if (!consumeToken(b, COMMENT_TAG_DELIMITER)) return false;
    while (consumeToken(b, COMMENT_SPACE));
    String tag = b.getTokenType() == COMMENT_IDENTIFIER ? b.getTokenText() : null;
    // `- ` with no word after it, as after `MARK:`, is consumed and nothing more.
    if (tag == null) return true;
    // `- Parameters:` consumes its word and sets the flag, so names in later `- x:` lines become
    // references.
    if (tag.equalsIgnoreCase("parameters")) return anyToken(b, l) && setMultilineParametersTagPresent(b, l);
    boolean single = tag.equalsIgnoreCase("parameter");
    if (single) {
      // The `Parameter` word and the spaces after it are skipped, so the current token is the
      // parameter's name.
      b.advanceLexer();
      while (consumeToken(b, COMMENT_SPACE));
    }
    // Other tags are names only while the flag is set and the tag starts lowercase. After `-
    // Parameters:`, `- x: text` makes x a REFERENCE_EXPRESSION, while `- Returns:` clears the flag
    // and stays plain.
    if (!single && (!isMultilineParametersTagPresent(b, l) || Character.isUpperCase(tag.charAt(0)))) return resetMultilineParametersTagPresent(b, l);
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, COMMENT_IDENTIFIER);
    // The reference wraps the name token; for `- x:` that is the tag word itself.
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
    // r is false only when the opening token is missing, and then nothing is consumed.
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
      // Each character is matched by token text, and every one after the first must be glued: `->`
      // passes, `- >` is rolled back.
      if (i > 0 && isWhiteSpace(b, 0) || !consumeToken(b, op.substring(i, i + 1))) {
        m.rollbackTo();
        return false;
      }
    }
    m.drop();
    return true;
  }

  /** A contextual keyword: an IDENTIFIER with this text. */
  private static boolean word(PsiBuilder b, String text) {
    // Contextual keywords are lexed as IDENTIFIER, so their text is compared.
    return b.getTokenType() == IDENTIFIER && text.equals(b.getTokenText());
  }

  // Statements, conditions, patterns and expressions.

  /** Labeled, for-in, while, repeat-while, if, guard, switch, do-catch, break, continue, fallthrough, return, throw, defer. */
  public static boolean control_statement(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "control_statement")) return false;
    // Labeled statements come first; a name without ':' and a labelable statement makes that rule
    // rewind.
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
    // In `outer: for x in xs {}` the label and the loop share one node; anything else rewinds, and
    // the name is parsed again as an expression.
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
    // Closures are deprioritized in the head so the '{' after `for x in items` opens the body
    // instead of a trailing closure.
    boolean r = consumeToken(b, FOR) && doWithClosureDeprioritized(b, l + 1, SwiftParser::for_in_head) && body(b, l + 1);
    exit_section_(b, m, FOR_IN_STATEMENT, r);
    return r;
  }

  // for_in_pattern 'in' expression ('where' expression)?, tried only when an 'in' follows
  static boolean for_in_head(PsiBuilder b, int l) {
    // When no 'in' is found ahead, the pattern is not parsed and in.expected is reported.
    if (!checkInKeywordExistsFast(b, l + 1)) return printError(b, l, "in.expected");
    parseOrError(b, l + 1, SwiftParser::for_in_pattern, "pattern.expected");
    if (!consumeToken(b, IN)) return printError(b, l, "in.expected");
    // An optional `where` filter may follow: `for x in xs where x > 0`.
    return expression_or_empty(b, l + 1) && where_clause(b, l + 1);
  }

  // 'try'? 'await' plain_for_in_pattern | plain_for_in_pattern
  public static boolean for_in_pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<try await for in pattern>");
    consumeToken(b, TRY);
    // `try` and `await` are consumed inside the section; if `await` is missing, or `in` follows it
    // right away (a variable named `await`), the section rewinds and the plain pattern is tried
    // from the start.
    boolean r = consumeToken(b, "await") && !nextTokenIs(b, IN) && plain_for_in_pattern(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r || plain_for_in_pattern(b, l + 1);
  }

  // 'case'? pattern (':' type)?
  public static boolean plain_for_in_pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<plain for in pattern>");
    consumeToken(b, CASE);
    // `for case let x? in xs` and `for x: Int in xs` both pass through typed_pattern.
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
    // `repeat` must be followed directly by '{'; otherwise the section rewinds and `repeat` can
    // become a pack expansion expression.
    boolean r = consumeToken(b, REPEAT) && nextTokenIs(b, L_CURLY) && body(b, l + 1);
    // A missing `while` is reported but the statement is kept.
    r = r && (consumeToken(b, WHILE) ? expression_or_empty(b, l + 1) : printError(b, l, "while.expected"));
    exit_section_(b, m, REPEAT_WHILE_STATEMENT, r);
    return r;
  }

  // 'if' condition_clause body ('else' (if_statement | body))?
  public static boolean if_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IF)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IF) && condition_clause(b, l + 1) && body(b, l + 1);
    // `else if` nests another if node; a plain `else` takes a body.
    if (r && consumeToken(b, ELSE) && !if_statement(b, l + 1)) body(b, l + 1);
    exit_section_(b, m, IF_STATEMENT_OR_EXPRESSION, r);
    return r;
  }

  // 'guard' condition_clause 'else' body
  public static boolean guard_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, GUARD)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, GUARD) && condition_clause(b, l + 1);
    // A missing `else` is reported and the body is still parsed.
    r = r && (consumeToken(b, ELSE) || printError(b, l, "else.expected")) && body(b, l + 1);
    exit_section_(b, m, GUARD_STATEMENT, r);
    return r;
  }

  // 'switch' expression '{' switch_case* '}'
  public static boolean switch_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, SWITCH)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, SWITCH);
    // The subject is parsed with closures deprioritized so the '{' starts the cases; a missing
    // subject becomes an EMPTY_EXPRESSION.
    r = r && (doWithClosureDeprioritized(b, l + 1, SwiftParser::expression) || empty_expression(b, l + 1));
    r = r && (consumeToken(b, L_CURLY) ? doWithClosureAllowed(b, l + 1, SwiftParser::switch_cases)
                                       && expect(b, l, R_CURLY, "rbrace.expected") : printError(b, l, "lbrace.expected"));
    exit_section_(b, m, SWITCH_STATEMENT_OR_EXPRESSION, r);
    return r;
  }

  static boolean switch_cases(PsiBuilder b, int l) {
    while (!b.eof() && !nextTokenIs(b, R_CURLY)) {
      // Tokens that start no case are consumed one at a time.
      if (!switch_case(b, l + 1)) consumeOneToken(b, l + 1);
    }
    return true;
  }

  // case_label | default_label | '#if' around cases
  static boolean switch_case(PsiBuilder b, int l) {
    boolean r = case_label(b, l + 1);
    if (!r) r = default_label(b, l + 1);
    // #if around cases recurses into switch_case, so its branches hold case labels.
    if (!r) r = if_directive(b, l + 1, SwiftParser::switch_case);
    return r;
  }

  // attributes? 'case' case_item (',' case_item)* case_body
  public static boolean case_label(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // label_attributes is always true; when no `case` follows, the section rewinds the attributes
    // so default_label can read `@unknown default:`.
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
    attributes(b, l + 1);
    return true;
  }

  // ':' statements up to the next label
  static boolean case_body(PsiBuilder b, int l) {
    // Without a colon no statements are parsed for the case.
    if (!consumeToken(b, COLON)) return printError(b, l, "colon.expected");
    statement_list(b, l + 1, SwiftParser::case_end);
    return true;
  }

  // a label, the end of the switch, or a directive line before a label (lookahead only)
  static boolean case_end(PsiBuilder b, int l) {
    // A case body ends at the next label, an attribute before one, the switch's '}' or a directive
    // keyword.
    if (nextTokenIs(b, CASE) || nextTokenIs(b, DEFAULT) || nextTokenIs(b, R_CURLY) || nextTokenIs(b, AT)
        || nextTokenIs(b, COND_ELSE) || nextTokenIs(b, COND_ELSE_IF) || nextTokenIs(b, COND_END_IF)) return true;
    // For `#if`, the directive line is skipped and the check repeats on the next line, so `#if
    // os(iOS)` followed by `case .a:` ends the previous body while `#if DEBUG` followed by
    // `print(x)` does not.
    if (!consumeToken(b, COND_IF)) return false;
    while (!isLineFeed(b, l)) b.advanceLexer();
    return case_end(b, l);
  }

  // pattern ('where' expression)?
  public static boolean case_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<case item>");
    // pattern_or_empty puts an EMPTY_PATTERN in place of a missing pattern.
    boolean r = pattern_or_empty(b, l + 1) && where_clause(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // pattern ('where' expression)?
  public static boolean catch_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<catch item>");
    // The pattern is required here, so `catch {` has no item and catch_items returns true with
    // none.
    boolean r = pattern_item(b, l + 1) && where_clause(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  static boolean where_clause(PsiBuilder b, int l) {
    // True without `where`; after it an expression or an EMPTY_EXPRESSION follows.
    return !consumeToken(b, WHERE) || expression_or_empty(b, l + 1);
  }

  // 'do' function_effects body ('catch' catch_items body)*
  public static boolean do_catch_statement(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DO)) return false;
    Marker m = enter_section_(b);
    // function_effects is always true, so `do throws(E) {` and `do {` both go on to the body.
    boolean r = consumeToken(b, DO) && function_effects(b, l + 1) && body(b, l + 1);
    while (r && consumeToken(b, CATCH)) {
      // Closures are deprioritized in the catch patterns so the '{' opens the catch body.
      doWithClosureDeprioritized(b, l + 1, SwiftParser::catch_items);
      body(b, l + 1);
    }
    exit_section_(b, m, DO_CATCH_STATEMENT, r);
    return r;
  }

  // (catch_item (',' catch_item)*)?
  static boolean catch_items(PsiBuilder b, int l) {
    if (catch_item(b, l + 1)) {
      while (consumeToken(b, COMMA)) parseOrError(b, l + 1, SwiftParser::catch_item, "pattern.expected");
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
    // `throw` needs a value or gets an EMPTY_EXPRESSION; `return` takes one only if present.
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
    // Closures are off while the conditions are read, so in `if x {` the brace opens the body.
    return doWithClosureDeprioritized(b, l + 1, SwiftParser::condition_list) || printError(b, l, "condition.expected");
  }

  // condition (',' condition)*
  public static boolean condition_list(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<condition clause>");
    boolean r = condition(b, l + 1);
    while (r && consumeToken(b, COMMA)) parseOrError(b, l + 1, SwiftParser::condition, "condition.expected");
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  public static boolean condition(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<condition>");
    // Availability and case conditions start with distinct tokens; bindings are tried before plain
    // expressions.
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
    r = r && expect(b, l, R_PAREN, "rparen.expected");
    exit_section_(b, m, AVAILABILITY_CONDITION, r);
    return r;
  }

  // 'case' pattern '=' expression; its unnamed frame stands between <condition> and <pattern>
  public static boolean case_condition(PsiBuilder b, int l) {
    if (!nextTokenIs(b, CASE)) return false;
    Marker m = enter_section_(b, l, _NONE_, CASE_CONDITION, null);
    boolean r = consumeToken(b, CASE) && pattern_or_empty(b, l + 1);
    // `if case .some(let x) = opt`: the '=' is required and its absence reported.
    r = r && (consumeToken(b, EQUAL) ? expression_or_empty(b, l + 1) : printError(b, l, "eq.expected"));
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ('let' | 'var') pattern ('=' expression)?
  public static boolean optional_binding_condition(PsiBuilder b, int l) {
    if (!nextTokenIs(b, LET) && !nextTokenIs(b, VAR)) return false;
    Marker m = enter_section_(b);
    boolean r = (consumeToken(b, LET) || consumeToken(b, VAR)) && parseOrError(b, l + 1, SwiftParser::pattern, "pattern.expected");
    // The shorthand `if let x` has no '='.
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
    // The _LEFT_ section wraps the pattern node just before it, so `x: Int` becomes
    // TYPE_ANNOTATED_PATTERN holding the pattern and the type.
    Marker m = enter_section_(b, l, _LEFT_, TYPE_ANNOTATED_PATTERN, null);
    boolean r = consumeToken(b, COLON) && type_or_empty(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  static boolean pattern_or_empty(PsiBuilder b, int l) {
    if (pattern_item(b, l + 1)) return true;
    printError(b, l, "pattern.expected");
    // An empty section at the current position leaves an EMPTY_PATTERN where the pattern is
    // missing.
    Marker m = enter_section_(b);
    exit_section_(b, m, EMPTY_PATTERN, true);
    return true;
  }

  // a primary pattern and its 'as' type / '?' suffixes, in a "<pattern>" section
  public static boolean pattern_item(PsiBuilder b, int l) {
    if (!recursion_guard_(b, l, "pattern_item")) return false;
    Marker m = enter_section_(b, l, _NONE_, "<pattern>");
    // `_` is an IDENTIFIER, so the wildcard is checked before any name rule.
    boolean r = word(b, "_") && token_node(b, IDENTIFIER, WILDCARD_PATTERN);
    if (!r) r = value_binding_pattern(b, l + 1);
    if (!r) r = tuple_pattern(b, l + 1);
    // Enum case patterns come before identifier patterns, so a name followed by `.case` is read as
    // a qualified case.
    if (!r) r = enum_case_pattern(b, l + 1);
    if (!r) r = is_pattern(b, l + 1);
    // Names bind only inside `let`/`var`; elsewhere a bare name falls to expression_pattern.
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
    // binding.name.expected is reported when doCountingPatterns fails for the pattern after the
    // keyword.
    boolean r = doCountingPatterns(b, l + 1, SwiftParser::pattern_item) || printError(b, l, "binding.name.expected");
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // a name inside 'let'/'var' or a for-in pattern
  public static boolean identifier_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IDENTIFIER) || !checkIsInsideValueBinding(b, l + 1)) return false;
    // incPatternCount adds this name to the count doCountingPatterns checks.
    return token_node(b, IDENTIFIER, IDENTIFIER_PATTERN) && incPatternCount(b, l + 1);
  }

  // '(' (tuple_pattern_item (',' tuple_pattern_item)*)? ')'
  public static boolean tuple_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_PAREN)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, L_PAREN);
    // `()` is an empty tuple pattern.
    if (!nextTokenIs(b, R_PAREN)) {
      do r = tuple_pattern_item(b, l + 1); while (r && consumeToken(b, COMMA));
    }
    // Without ')' the section rewinds with no error, and expression_pattern can read the tokens
    // instead.
    r = r && consumeToken(b, R_PAREN);
    exit_section_(b, m, TUPLE_PATTERN, r);
    return r;
  }

  // (label ':')? pattern
  public static boolean tuple_pattern_item(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, "<tuple pattern item>");
    // label_colon rewinds when no colon follows, so `(x: let a, _)` and `(let a, _)` both work.
    label_colon(b, l + 1);
    boolean r = pattern_item(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (IDENTIFIER ('.' name)*)? '.' name tuple_pattern? -- a qualified case needs its tuple: .some(let x), E.c(1)
  public static boolean enum_case_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, DOT) && !nextTokenIs(b, IDENTIFIER)) return false;
    Marker m = enter_section_(b);
    boolean qualified = consumeToken(b, IDENTIFIER);
    boolean r = consumeToken(b, DOT) && member_name(b, l + 1);
    while (r && qualified && consumeToken(b, DOT)) r = member_name(b, l + 1);
    // A qualified case needs its tuple: `E.c(1)` passes, while `E.c` alone fails and rewinds to be
    // read as an expression pattern; `.c` alone passes.
    r = r && (tuple_pattern(b, l + 1) || !qualified);
    exit_section_(b, m, ENUM_CASE_PATTERN, r);
    return r;
  }

  // 'is' type
  public static boolean is_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IS)) return false;
    Marker m = enter_section_(b);
    boolean r = consumeToken(b, IS) && type_or_empty(b, l + 1);
    exit_section_(b, m, IS_PATTERN, r);
    return r;
  }

  // pattern 'as' type
  public static boolean as_pattern(PsiBuilder b, int l) {
    if (!nextTokenIs(b, AS)) return false;
    // The _LEFT_ section makes the earlier pattern the left side of `as`, as in `case let x as
    // Int`.
    Marker m = enter_section_(b, l, _LEFT_, AS_PATTERN, null);
    boolean r = consumeToken(b, AS) && type_or_empty(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // pattern '?', no space between
  public static boolean optional_pattern(PsiBuilder b, int l) {
    // Only a glued '?' makes `let x?` an optional pattern.
    if (!nextTokenIs(b, QUESTION_MARK) || isWhiteSpace(b, l)) return false;
    Marker m = enter_section_(b, l, _LEFT_, OPTIONAL_PATTERN, null);
    boolean r = consumeToken(b, QUESTION_MARK);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // an expression matched with ~=; names inside it do not count as bound
  public static boolean expression_pattern(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, EXPRESSION_PATTERN, "<expression pattern>");
    // Names inside this expression are not counted as bound.
    boolean r = doWithoutCountingPatterns(b, l + 1, SwiftParser::expression);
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
    // try and await take the whole rest, binary chain included: `try a + b` puts `a + b` under
    // TRY_EXPRESSION. Otherwise one operand is read and its chain is optional.
    if (!r && (r = prefix_expression(b, l + 1))) complex_operator_expression(b, l + 1);
    return r;
  }

  // 'try' ('?' | '!')? expression_body
  public static boolean try_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, TRY)) return false;
    Marker m = enter_section_(b, l, _NONE_, TRY_EXPRESSION, "<try expression>");
    boolean r = consumeToken(b, TRY);
    // `try?` and `try!` need the mark glued.
    if (!isWhiteSpace(b, l) && !consumeToken(b, QUESTION_MARK)) consumeToken(b, EXCL);
    r = r && (expression_body(b, l + 1) || empty_expression(b, l + 1));
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // ('await' | 'unsafe') expression_body on the same line
  public static boolean effect_expression(PsiBuilder b, int l) {
    IElementType type = word(b, "await") ? AWAIT_EXPRESSION : word(b, "unsafe") ? UNSAFE_EXPRESSION : null;
    if (type == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    // The operand must be on the same line; otherwise the section rewinds and `await` is read as a
    // plain name.
    boolean r = !isLineFeed(b, l) && expression_body(b, l + 1);
    exit_section_(b, m, type, r);
    return r;
  }

  // binary_expression+ after an operand, as one flat chain (precedence is left to later folding)
  public static boolean complex_operator_expression(PsiBuilder b, int l) {
    // The _LEFT_ section wraps the operand parsed before it. The chain stays flat: `a + b * c`
    // gives one node holding a, +, b, *, c, since no binary piece makes a node of its own.
    Marker m = enter_section_(b, l, _LEFT_, COMPLEX_OPERATOR_EXPRESSION, "<complex operator expression>");
    boolean r = binary_expression(b, l + 1);
    while (r && binary_expression(b, l + 1)) ;
    exit_section_(b, l, m, r, false, null);
    // With no binary piece r is false and the section rewinds, leaving the operand alone.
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
    boolean r = as_operator(b, l + 1) && type_or_empty(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // 'as' ('?' | '!')?, unless a pattern owns the 'as'
  public static boolean as_operator(PsiBuilder b, int l) {
    Marker m = enter_section_(b, l, _NONE_, AS_OPERATOR, "<as operator>");
    // Inside a pattern the `as` belongs to as_pattern, so it is refused here.
    boolean r = !isAsOperatorInPattern(b, l + 1) && consumeToken(b, AS);
    // `as?` and `as!` need the mark glued.
    if (r && !isWhiteSpace(b, l) && !consumeToken(b, QUESTION_MARK)) consumeToken(b, EXCL);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // 'is' type
  public static boolean is_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, IS)) return false;
    Marker m = enter_section_(b, l, _NONE_, "<is expression>");
    boolean r = token_node(b, IS, IS_OPERATOR) && type_or_empty(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // '?' expression ':' operand, the '?' a lone character after a space
  static boolean ternary_expression(PsiBuilder b, int l) {
    // A ternary '?' has whitespace before it and no operator character right after it, so `x?`
    // stays optional chaining and `a ?? b` an infix operator.
    if (!nextTokenIs(b, QUESTION_MARK) || !isWhiteSpaceLeft(b, l) || OPERATORS.contains(b.rawLookup(1))) return false;
    token_node(b, QUESTION_MARK, QUESTION_OPERATOR);
    expression_or_empty(b, l + 1);
    // `c ? x : y` adds QUESTION_OPERATOR, x, COLON_OPERATOR and y to the flat chain; the branch
    // after ':' is a single operand, and the chain continues after it.
    return token_node(b, COLON, COLON_OPERATOR) ? operand_or_empty(b, l + 1) : printError(b, l, "colon.expected");
  }

  // operator spaced alike on both sides, then an operand; a lone '=' is no operator inside an expression pattern
  static boolean infix_expression(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType())) return false;
    // Inside an expression pattern a lone '=' is left for the enclosing rule: in `if case x = y`
    // the pattern stops before '='. `==` still counts, as its second '=' follows.
    if (nextTokenIs(b, EQUAL) && !OPERATORS.contains(b.rawLookup(1)) && !checkNotInExpressionPattern(b, l + 1)) return false;
    boolean spaced = isWhiteSpaceLeft(b, l);
    Marker m = enter_section_(b);
    // Spacing must match on both sides: `a + b` and `a+b` are infix, `a +b` fails and rewinds.
    boolean r = operator_reference_expression(b, l + 1) && spaced == isWhiteSpaceRight(b, l + 1) && operand_or_empty(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  static boolean operand_or_empty(PsiBuilder b, int l) {
    boolean r = try_expression(b, l + 1);
    if (!r) r = effect_expression(b, l + 1);
    if (!r) r = prefix_expression(b, l + 1);
    // Only an operand is read; the enclosing chain loop picks up the next operator.
    return r || empty_expression(b, l + 1);
  }

  // a missing operand, reported
  public static boolean empty_expression(PsiBuilder b, int l) {
    // The error is reported and an empty node is left at the current position.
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
    // `&x` needs no space after '&'; `& x` fails and rewinds.
    boolean r = consumeToken(b, AND) && !isWhiteSpace(b, l) && postfix_expression(b, l + 1);
    exit_section_(b, m, INOUT_EXPRESSION, r);
    return r;
  }

  // operator with no space after it, then the operand: -c, !flag
  public static boolean prefix_operator_expression(PsiBuilder b, int l) {
    if (!OPERATORS.contains(b.getTokenType())) return false;
    Marker m = enter_section_(b);
    // `-x` and `!flag` parse; with a space after the operator the section rewinds.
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
    // A lone '.' is never an operator sign; it is rolled back for member access.
    if (first == DOT && n == 1) {
      m.rollbackTo();
      return false;
    }
    // collapse turns the joined characters into one OPERATOR_SIGN leaf.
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
    // `.self` is tried before member references, so `x.self` gives QUALIFIED_SELF_EXPRESSION.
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
    // Each member wraps what came before: `a.b.c` gives REF(REF(REF(a), b), c).
    Marker m = enter_section_(b, l, _LEFT_, REFERENCE_EXPRESSION, null);
    boolean r = consumeToken(b, DOT) && member_name(b, l + 1) && reference_tail(b, l + 1);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // (argument_list trailing_closures? | trailing_closures) on the operand's line
  public static boolean call_expression(PsiBuilder b, int l) {
    // A '(' or '{' on the next line starts no call: `foo` then `(x)` on a new line are two things.
    if (!nextTokenIs(b, L_PAREN) && !nextTokenIs(b, L_CURLY) || isLineFeed(b, l)) return false;
    // Whether a trailing closure may follow is settled before anything is consumed.
    boolean closuresAllowed = no_closure_tail_after_literal(b, l + 1);
    Marker m = enter_section_(b, l, _LEFT_, CALL_EXPRESSION, null);
    boolean r = argument_list(b, l + 1);
    // `foo { }` is a call with only a trailing closure; `foo(x) { }` has both.
    r = closuresAllowed && trailing_closures(b, l + 1) || r;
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
    // '{' on the same line and closures allowed; conditions turn them off so `if x {` opens the
    // body.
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
    // Without ':' or a closure the section rewinds and the label is left.
    boolean r = argument_label(b, l + 1) && consumeToken(b, COLON) && closure_expression(b, l + 1);
    exit_section_(b, m, TRAILING_CLOSURE_ARGUMENT, r);
    return r;
  }

  // '[' arguments ']' on the operand's line
  public static boolean subscript_expression(PsiBuilder b, int l) {
    // A '[' on a new line is no subscript.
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
    // For '!' the next raw token must not be an operator character, so `x!=y` keeps `!=`; '?'
    // needs '.', '[' or '(' right after, as in `x?.y` or `x?[0]`; '.' is allowed for both, as in
    // `x!.y`.
    return next == DOT || (t == EXCL ? !OPERATORS.contains(next) : next == L_BRACKET || next == L_PAREN);
  }

  // operator glued to the operand and spaced after it: x...
  public static boolean postfix_operator_expression(PsiBuilder b, int l) {
    // Glued on the left and spaced on the right, as in `x... `; '?' is left to optional chaining
    // and the ternary.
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
    // `foo` followed by `#if DEBUG .bar() #endif` continues the member chain across the directive.
    boolean r = consumeToken(b, COND_IF) && postfix_if_condition(b, l + 1) && nested_postfix_if_config_expression(b, l + 1);
    // Each `#elseif` or `#else` may be followed by one branch.
    while (r && (postfix_if_config_else_if(b, l + 1) || token_node(b, COND_ELSE, POSTFIX_IF_CONFIG_ELSE))) {
      nested_postfix_if_config_expression(b, l + 1);
    }
    r = r && consumeToken(b, COND_END_IF);
    exit_section_(b, l, m, r, false, null);
    return r;
  }

  // the directive's condition; its compile-time value is not used here
  static boolean postfix_if_condition(PsiBuilder b, int l) {
    // The condition's entry is popped right away: every branch is parsed, whatever the condition.
    return directive_condition(b, l + 1) && popConditionallyParse(b, l + 1);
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
    // Prefix words are tried before plain references because they are IDENTIFIER words too:
    // `consume x`.
    if (!r) r = prefix_word_expression(b, l + 1);
    if (!r) r = reference_expression(b, l + 1);
    if (!r) r = implicit_member_expression(b, l + 1);
    if (!r) r = parenthesized_expression(b, l + 1);
    if (!r) r = array_dictionary_expression(b, l + 1);
    // A '{' is a closure only while closures are allowed.
    if (!r) r = nextTokenIs(b, L_CURLY) && isClosureAllowed(b, l + 1) && closure_expression(b, l + 1);
    if (!r) r = hash_expression(b, l + 1);
    if (!r) r = key_path_expression(b, l + 1);
    if (!r) r = bare_slash_regex(b, l + 1);
    if (!r) r = escaped_regex(b, l + 1);
    if (!r) r = unclosed_regex(b, l + 1);
    // if and switch also serve as expressions.
    if (!r) r = if_statement(b, l + 1);
    if (!r) r = switch_statement(b, l + 1);
    return r;
  }

  // number | string | 'true' | 'false' | 'nil' | '#file' and the like
  public static boolean literal_expression(PsiBuilder b, int l) {
    IElementType t = b.getTokenType();
    if (!LITERALS.contains(t) && !ISTRING_BEGIN_TOKENS.contains(t)) return false;
    Marker m = enter_section_(b);
    // Strings are parsed piece by piece; other literals are one token.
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
      // The lexer emits ISTRING_ESCAPE for the `\` of `\(` and lexes the '(' as code, so
      // argument_list reads the interpolated expression.
      if (consumeToken(b, ISTRING_ESCAPE)) argument_list(b, l + 1);
      else b.advanceLexer();
    }
    // An unterminated string is reported but still becomes a STRING node.
    if (ISTRING_END_TOKENS.contains(b.getTokenType())) b.advanceLexer();
    else printError(b, l, "unterminated.string");
    exit_section_(b, m, STRING, true);
    return true;
  }

  // 'self' | 'Self' | 'super' | 'Any' | '_'
  public static boolean keyword_expression(PsiBuilder b, int l) {
    return token_node(b, INSTANCE_SELF, INSTANCE_SELF_EXPRESSION) || token_node(b, CLASS_SELF, TYPE_SELF_EXPRESSION)
           || token_node(b, SUPER, SUPER_EXPRESSION) || token_node(b, ANY, ANY_TYPE_EXPRESSION)
           || word(b, "_") && token_node(b, IDENTIFIER, WILDCARD_EXPRESSION);
  }

  // ('consume' | 'copy' | '_borrow' | 'each') name... | 'repeat' operand, the operand on the same line
  public static boolean prefix_word_expression(PsiBuilder b, int l) {
    IElementType type = nextTokenIs(b, REPEAT) ? PACK_EXPANSION_EXPRESSION : word(b, "each") ? PACK_ELEMENT_EXPRESSION
                        : word(b, "consume") ? CONSUME_EXPRESSION : word(b, "copy") ? COPY_EXPRESSION
                        : word(b, "_borrow") ? BORROW_EXPRESSION : null;
    if (type == null) return false;
    Marker m = enter_section_(b);
    b.advanceLexer();
    // The operand must be on the same line, and except after `repeat` it must start with a name or
    // `self`: `copy(x)` fails and rewinds, to be read as a call to a function named copy.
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
    // Generic arguments are taken only when glued and the lookahead agrees, so `a < b` stays a
    // comparison while `foo<Int>(x)` gets them.
    if (nextTokenIs(b, LESS) && !isWhiteSpace(b, l) && checkParenthBalanceAndTailForGenericArgs(b, l + 1)) {
      generic_argument_clause(b, l + 1);
    }
    // Argument names are optional, and their result is ignored.
    argument_names(b, l + 1);
    return true;
  }

  // '(' (name ':')+ ')'
  static boolean argument_names(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_PAREN)) return false;
    Marker m = enter_section_(b);
    // Every item must be `name:`; in `foo(x)` the section rewinds and call_expression reads the
    // arguments instead, while `foo(_:bar:)` keeps them.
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
    // function_type_tail runs before the section closes, so `(Int) -> Void` used as a value
    // becomes FUNCTION_TYPE_EXPRESSION.
    exit_section_(b, m, function_type_tail(b, l + 1) ? FUNCTION_TYPE_EXPRESSION : PARENTHESIZED_EXPRESSION, r);
    return r;
  }

  static boolean function_type_tail(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // function_effects is always true; without '->' the section rewinds any effects it read.
    boolean r = function_effects(b, l + 1) && function_result(b, l + 1);
    exit_section_(b, m, null, r);
    return r;
  }

  // '[' (':' | array_items)? ']'; '[' count 'of' type ']' is an inline array type
  public static boolean array_dictionary_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_BRACKET)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, L_BRACKET);
    // `[:]` is an empty dictionary; array_items is true only for the inline array form.
    boolean inline = !consumeToken(b, COLON) && doWithClosureAllowed(b, l + 1, SwiftParser::array_items);
    expect(b, l, R_BRACKET, "rbracket.expected");
    // The node is made even when ']' is missing.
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
      // Only right after the first item does `of` make `[3 of Int]` an inline array type.
      if (first && consumeToken(b, "of")) return type_or_empty(b, l + 1);
      dictionary_item(b, l + 1);
      // A trailing comma is accepted: in `[1, 2,]` the loop stops at ']'.
      if (!consumeToken(b, COMMA)) break;
    }
    return false;
  }

  // key ':' value
  public static boolean dictionary_item(PsiBuilder b, int l) {
    if (!nextTokenIs(b, COLON)) return false;
    // The _LEFT_ section makes the key parsed before it part of DICTIONARY_ITEM.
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
    // A signature is parsed only when an 'in' lies ahead, as in `{ x in x * 2 }`.
    if (checkInKeywordExistsFast(b, l + 1)) closure_signature(b, l + 1);
    doWithClosureAllowed(b, l + 1, SwiftParser::closure_statements);
    expect(b, l, R_CURLY, "rbrace.expected");
    // The closure node is made even without its '}'.
    exit_section_(b, m, CLOSURE_EXPRESSION, true);
    return true;
  }

  static boolean closure_statements(PsiBuilder b, int l) {
    statement_list(b, l + 1, SwiftParser::r_curly);
    return true;
  }

  static boolean r_curly(PsiBuilder b, int l) {
    return consumeToken(b, R_CURLY);
  }

  // attributes? capture_list? (parameter_clause | pattern (',' pattern)*)? effects result? 'in'
  static boolean closure_signature(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    attributes(b, l + 1);
    capture_list(b, l + 1);
    // Either a parameter clause like `(a: Int, b)` or bare patterns like `a, b`.
    if (!parameter_clause(b, l + 1) && pattern(b, l + 1)) {
      while (consumeToken(b, COMMA) && pattern(b, l + 1)) ;
    }
    function_effects(b, l + 1);
    function_result(b, l + 1);
    // Without `in` the section rewinds everything, and the tokens are read as statements.
    boolean r = consumeToken(b, IN);
    exit_section_(b, m, null, r);
    return r;
  }

  // '[' capture_item (',' capture_item)* ']'
  static boolean capture_list(PsiBuilder b, int l) {
    if (!nextTokenIs(b, L_BRACKET)) return false;
    Marker m = enter_section_(b);
    // `[weak self, x = y]`; without ']' the section rewinds.
    boolean r = consumeToken(b, L_BRACKET) && capture_item(b, l + 1);
    while (r && consumeToken(b, COMMA)) r = capture_item(b, l + 1);
    r = r && consumeToken(b, R_BRACKET);
    exit_section_(b, m, null, r);
    return r;
  }

  // ('weak' | 'unowned' ('(' IDENTIFIER ')')?)? (IDENTIFIER | 'self') ('=' expression)?
  static boolean capture_item(PsiBuilder b, int l) {
    // `unowned(unsafe) x` skips the parenthesized word; `weak self` just consumes `weak`.
    if ((consumeToken(b, "weak") || consumeToken(b, "unowned")) && consumeToken(b, L_PAREN)) {
      consumeToken(b, IDENTIFIER);
      consumeToken(b, R_PAREN);
    }
    // The captured name becomes an IDENTIFIER_PATTERN.
    boolean r = token_node(b, IDENTIFIER, IDENTIFIER_PATTERN) || token_node(b, INSTANCE_SELF, IDENTIFIER_PATTERN);
    return r && (!consumeToken(b, EQUAL) || expression_or_empty(b, l + 1));
  }

  // '#' name: #selector(...), #keyPath(...), playground literals, #dsohandle, else a macro
  public static boolean hash_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, HASH)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, HASH);
    // Names outside HASH_EXPRESSIONS are macros.
    IElementType type = nextTokenIs(b, IDENTIFIER) ? HASH_EXPRESSIONS.getOrDefault(b.getTokenText(), MACRO_IDENTIFIER_EXPRESSION) : null;
    boolean r = type != null && consumeToken(b, IDENTIFIER);
    // A macro gets glued generic arguments and argument names; its call arguments come later from
    // postfix_tail.
    if (r && type == MACRO_IDENTIFIER_EXPRESSION) reference_tail(b, l + 1);
    else if (r && type != DSOHANDLE_LITERAL_EXPRESSION) r = argument_list(b, l + 1);
    exit_section_(b, m, type, r);
    return r;
  }

  // '\' postfix_expression: \Foo.bar, \.baz?.count
  public static boolean key_path_expression(PsiBuilder b, int l) {
    if (!nextTokenIs(b, BACKSLASH)) return false;
    Marker m = enter_section_(b);
    // `\Foo.bar` and `\.baz?.count`: the leading '.' is read by implicit_member_expression.
    boolean r = consumeToken(b, BACKSLASH) && postfix_expression(b, l + 1);
    exit_section_(b, m, KEY_PATH_EXPRESSION, r);
    return r;
  }

  public static boolean bare_slash_regex(PsiBuilder b, int l) {
    if (!nextTokenIs(b, BARE_SLASH_REGEX_BEGIN)) return false;
    Marker m = enter_section_(b);
    consumeToken(b, BARE_SLASH_REGEX_BEGIN);
    while (consumeToken(b, REGEX_CONTENT)) ;
    // Without its end token the section rewinds, leaving the tokens to later rules.
    boolean r = consumeToken(b, BARE_SLASH_REGEX_END);
    exit_section_(b, m, BARE_SLASH_REGEX, r);
    return r;
  }

  // '#/' content '/#', MULTILINE_REGEX when a line break is inside
  public static boolean escaped_regex(PsiBuilder b, int l) {
    if (!nextTokenIs(b, REGEX_BEGIN)) return false;
    // The offset is taken before REGEX_BEGIN is consumed, so the newline check covers the whole
    // regex.
    int start = b.getCurrentOffset();
    Marker m = enter_section_(b);
    consumeToken(b, REGEX_BEGIN);
    while (consumeToken(b, REGEX_CONTENT)) ;
    // The check runs only when REGEX_END follows, so an unclosed regex is never called multiline.
    boolean multiline = nextTokenIs(b, REGEX_END) && StringUtil.contains(b.getOriginalText(), start, b.getCurrentOffset(), '\n');
    // Without REGEX_END the section rewinds and unclosed_regex is tried next.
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
    doWithClosureAllowed(b, l + 1, SwiftParser::argument_items);
    // The expected message matches the closer.
    return expect(b, l, close, close == R_PAREN ? "rparen.expected" : "rbracket.expected");
  }

  static boolean argument_items(PsiBuilder b, int l) {
    while (!nextTokenIs(b, R_PAREN) && !nextTokenIs(b, R_BRACKET)) {
      // A token that starts no argument is reported and ends the list; a trailing comma ends it at
      // the closer.
      if (!argument(b, l + 1)) return printError(b, l, "expression.expected");
      if (!consumeToken(b, COMMA)) break;
    }
    return true;
  }

  // (label ':')? (expression | operator)
  public static boolean argument(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    boolean labeled = label_colon(b, l + 1);
    // `label:` with nothing after it gets an EMPTY_EXPRESSION; an unlabeled empty argument fails.
    boolean r = expression(b, l + 1) || operator_argument(b, l + 1) || labeled && empty_expression(b, l + 1);
    exit_section_(b, m, ARGUMENT_LIST_ITEM, r);
    return r;
  }

  // an operator passed as a value: reduce(0, +)
  static boolean operator_argument(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // An operator is a value only when followed directly by ',' or ')', as in `reduce(0, +)`.
    boolean r = operator_reference_expression(b, l + 1) && (nextTokenIs(b, COMMA) || nextTokenIs(b, R_PAREN));
    exit_section_(b, m, null, r);
    return r;
  }

  // argument_label ':'
  static boolean label_colon(PsiBuilder b, int l) {
    Marker m = enter_section_(b);
    // Without the colon the section rewinds the label.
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

  // token t as a node of its own
  static boolean token_node(PsiBuilder b, IElementType t, IElementType node) {
    if (!nextTokenIs(b, t)) return false;
    Marker m = enter_section_(b);
    // The token is wrapped in its own node of type node.
    consumeToken(b, t);
    exit_section_(b, m, node, true);
    return true;
  }
}
