/*
 * Names the Swift file and code-fragment element types and groups the lexer and parser types from
 * SwiftParserTypes into TokenSet constants, so other code can test a token or node kind with one
 * membership check instead of listing types. Larger sets are built from smaller ones with
 * TokenSet.orSet (union) and TokenSet.andNot (difference), so adding a type to a base set such as
 * KEYWORDS or COMMENTS also changes every set derived from it. As interface fields the constants
 * are implicitly public, static and final and are initialized in textual order, so a set can only
 * be composed from sets declared above it.
 */
package fleet.com.jetbrains.swift.lexer;

import fleet.com.intellij.psi.tree.IFileElementType;
import fleet.com.intellij.psi.tree.TokenSet;
import fleet.com.jetbrains.swift.lang.parser.SwiftCodeFragmentType;
import fleet.com.jetbrains.swift.lang.parser.SwiftFileElementType;

import static fleet.com.intellij.psi.StringEscapesTokenTypes.STRING_LITERAL_ESCAPES;
import static fleet.com.intellij.psi.TokenType.BAD_CHARACTER;
import static fleet.com.intellij.psi.TokenType.ERROR_ELEMENT;
import static fleet.com.intellij.psi.TokenType.WHITE_SPACE;
import static fleet.com.jetbrains.swift.SwiftParserTypes.*;

public interface SwiftTokenTypes {
  /**
   * Element type of a whole Swift file; IFileElementType is the platform's type for a file's root
   * node.
   */
  public static final IFileElementType SWIFT_FILE = new SwiftFileElementType();
  /**
   * Both fragment types are built from the same class with different names, and TYPE_CODE_FRAGMENT
   * also passes the TYPE_FRAGMENT parser type as a second argument, so the two differ in more than
   * their label.
   */
  public static final IFileElementType CODE_FRAGMENT = new SwiftCodeFragmentType("CODE_FRAGMENT");
  public static final IFileElementType TYPE_CODE_FRAGMENT = new SwiftCodeFragmentType("TYPE_FRAGMENT", TYPE_FRAGMENT);

  /**
   * Comments as whole units, as opposed to COMMENT_CONTENTS and the begin and end tokens below,
   * which are the pieces inside a comment.
   */
  public static final TokenSet COMMENTS = TokenSet.create(EOL_COMMENT, BLOCK_COMMENT, SHEBANG_COMMENT);
  public static final TokenSet COMMENT_BEGIN_TOKENS = TokenSet.create(BLOCK_COMMENT_BEGIN, EOL_COMMENT_BEGIN);
  /**
   * The inner leaves of a comment's text; together with COMMENT_EDGE_TOKENS they make up the
   * comment leaves that the *_LEAVES_* sets below combine.
   */
  public static final TokenSet COMMENT_CONTENTS = TokenSet.create(COMMENT_CONTENT, COMMENT_SPACE, COMMENT_IDENTIFIER, COMMENT_COLON, COMMENT_TAG_DELIMITER);
  /**
   * The begin tokens and BLOCK_COMMENT_END: every token at the edge of a comment.
   */
  public static final TokenSet COMMENT_EDGE_TOKENS = TokenSet.orSet(COMMENT_BEGIN_TOKENS, TokenSet.create(BLOCK_COMMENT_END));
  /**
   * Reuses the platform's own whitespace set rather than a Swift-specific one.
   */
  public static final TokenSet WHITESPACES = TokenSet.WHITE_SPACE;
  public static final TokenSet COMMENTS_WHITESPACES = TokenSet.orSet(COMMENTS, WHITESPACES);
  /**
   * Leaf-level counterpart of COMMENTS_WHITESPACES: it matches the pieces inside and at the edges
   * of a comment, not the whole COMMENTS tokens.
   */
  public static final TokenSet COMMENT_LEAVES_WHITESPACES = TokenSet.orSet(COMMENT_CONTENTS, COMMENT_EDGE_TOKENS, WHITESPACES);
  /**
   * Adds the platform ERROR_ELEMENT and BAD_CHARACTER types to comments and whitespace; the next
   * set does the same at the comment-leaf level, using the WHITE_SPACE token directly instead of
   * the WHITESPACES set.
   */
  public static final TokenSet COMMENTS_WHITESPACES_ERRORS = TokenSet.orSet(COMMENTS, TokenSet.create(WHITE_SPACE, ERROR_ELEMENT, BAD_CHARACTER));
  public static final TokenSet COMMENT_LEAVES_WHITESPACES_ERRORS = TokenSet.orSet(COMMENT_CONTENTS, COMMENT_EDGE_TOKENS, TokenSet.create(WHITE_SPACE, ERROR_ELEMENT, BAD_CHARACTER));

  /**
   * Holds the opening delimiters of both the single-line and the multiline form, so callers need
   * not test each; the end set below mirrors it.
   */
  public static final TokenSet ISTRING_BEGIN_TOKENS = TokenSet.create(ISTRING_BEGIN, IMULTILINE_STRING_BEGIN);
  public static final TokenSet ISTRING_END_TOKENS = TokenSet.create(ISTRING_END, IMULTILINE_STRING_END);

  /**
   * Joins the platform's STRING_LITERAL_ESCAPES with the Swift escape tokens; ISTRING_CONTENTS
   * then adds plain ISTRING_CONTENT, giving every kind these sets place between a string's
   * delimiters.
   */
  public static final TokenSet ISTRING_ESCAPES = TokenSet.orSet(STRING_LITERAL_ESCAPES, TokenSet.create(ISTRING_ESCAPE_SEQUENCE, ISTRING_ESCAPE));
  public static final TokenSet ISTRING_CONTENTS = TokenSet.orSet(ISTRING_ESCAPES, TokenSet.create(ISTRING_CONTENT));

  /**
   * Each form pairs the shared contents with its own begin and end tokens, and ISTRINGS is their
   * union: the contents plus all four delimiters. For example ISTRING_CONTENT is in both form
   * sets, while IMULTILINE_STRING_END is only in ISTRINGS_MULTILINE.
   */
  public static final TokenSet ISTRINGS_SINGLELINE = TokenSet.orSet(ISTRING_CONTENTS, TokenSet.create(ISTRING_BEGIN, ISTRING_END));
  public static final TokenSet ISTRINGS_MULTILINE = TokenSet.orSet(ISTRING_CONTENTS, TokenSet.create(IMULTILINE_STRING_BEGIN, IMULTILINE_STRING_END));
  public static final TokenSet ISTRINGS = TokenSet.orSet(ISTRINGS_SINGLELINE, ISTRINGS_MULTILINE);
  /**
   * Regex delimiters come in two kinds, REGEX_* and BARE_SLASH_REGEX_*; these two sets hold both
   * kinds, whereas IMULTILINE_REGEX holds only the REGEX_* begin, content and end tokens.
   */
  public static final TokenSet REGEX_END_TOKENS = TokenSet.create(REGEX_END, BARE_SLASH_REGEX_END);
  public static final TokenSet REGEX_BEGIN_TOKENS = TokenSet.create(REGEX_BEGIN, BARE_SLASH_REGEX_BEGIN);
  public static final TokenSet IMULTILINE_REGEX = TokenSet.create(REGEX_BEGIN, REGEX_CONTENT, REGEX_END);
  /**
   * Built from ISTRINGS alone, so it has exactly the same members; no regex token is included.
   */
  public static final TokenSet ALL_STRINGS = TokenSet.orSet(ISTRINGS);

  /**
   * Numeric literal token kinds: integer literals in each base plus decimal and hexadecimal
   * floating-point literals; it feeds LITERALS and EQUALITY_REQUIREMENT_OPERANDS.
   */
  public static final TokenSet NUMBERS = TokenSet.create(BINARY_LITERAL, DECIMAL_LITERAL, HEXADECIMAL_LITERAL, FLOATING_POINT_LITERAL_DEC, FLOATING_POINT_LITERAL_HEX, HEXADECIMAL_LITERAL, OCTAL_LITERAL);

  /**
   * Keyword tokens; IDENTIFIERS_AND_KEYWORDS and every name set derived from it inherit these, so
   * adding a keyword here also makes it a member of the parameter, argument and reference name
   * sets below unless that set removes it.
   */
  public static final TokenSet KEYWORDS = TokenSet.create(CLASS, DEINIT, ENUM, EXTENSION, FUNC, IMPORT, INIT, LET, PROTOCOL, STATIC,
                                                          STRUCT, SUBSCRIPT, TYPEALIAS, VAR, BREAK, CASE, CONTINUE, DEFAULT, DO,
                                                          ELSE, FALLTHROUGH, IF, IN, FOR, RETURN, SWITCH, WHERE, WHILE,
                                                          AS, IS, SUPER, INSTANCE_SELF, CLASS_SELF, OPERATOR, PRIVATE, FILEPRIVATE,
                                                          INTERNAL, PUBLIC, INOUT, FALSE, TRUE, NIL, REPEAT, GUARD, THROWS, RETHROWS, CATCH, TRY, DEFER, THROW,
                                                          ASSOCIATEDTYPE, ANY,
                                                          PRECEDENCEGROUP);

  /**
   * Nominal type and extension declarations; reused by TYPE_DECLARATIONS, CONTAINER_DECLARATIONS
   * and CODE_BLOCK_ITEMS.
   */
  public static final TokenSet CLASSES = TokenSet.create(CLASS_DECLARATION, ACTOR_DECLARATION, PROTOCOL_DECLARATION, STRUCT_DECLARATION, ENUM_DECLARATION, EXTENSION_DECLARATION);

  /**
   * Holds declaration node kinds: function, initializer, variable and subscript declarations.
   */
  public static final TokenSet ABI_ATTRIBUTE_ARGUMENTS = TokenSet.create(FUNCTION_DECLARATION, INITIALIZER_DECLARATION, VARIABLE_DECLARATION, SUBSCRIPT_DECLARATION);
  public static final TokenSet TYPE_DECLARATIONS = TokenSet.orSet(CLASSES, TokenSet.create(TYPE_ALIAS_DECLARATION, ASSOCIATED_TYPE_DECLARATION));
  public static final TokenSet TYPE_DECLARATIONS_AND_FUNCTIONS = TokenSet.orSet(TYPE_DECLARATIONS, TokenSet.create(FUNCTION_DECLARATION));

  public static final TokenSet CONTAINER_DECLARATIONS = TokenSet.orSet(CLASSES, TokenSet.create(PRECEDENCE_GROUP_DECLARATION, OPERATOR_DECLARATION));

  public static final TokenSet NAME_PATTERNS = TokenSet.create(IDENTIFIER_PATTERN, WILDCARD_PATTERN);

  /**
   * Every type-element node kind and the base of EQUALITY_REQUIREMENT_OPERANDS;
   * COVARIANT_TYPE_ELEMENTS, OWNERSHIP_MODIFIERS and SUPER_TYPES each pick a subset of it.
   */
  public static final TokenSet TYPE_ELEMENTS = TokenSet.create(REFERENCE_TYPE_ELEMENT, TUPLE_TYPE_ELEMENT, PLACEHOLDER_TYPE_ELEMENT, ELLIPSIS_TYPE_ELEMENT, FUNCTION_TYPE_ELEMENT,
                                                               ARRAY_DICTIONARY_TYPE_ELEMENT, PROTOCOL_COMPOSITION_TYPE_ELEMENT, OPTIONAL_TYPE_ELEMENT, IMPLICITLY_UNWRAPPED_OPTIONAL_TYPE_ELEMENT,
                                                               INOUT_ISOLATED_TYPE_ELEMENT, META_TYPE_ELEMENT, SOME_TYPE_ELEMENT, ANY_TYPE_ELEMENT, EMPTY_TYPE_ELEMENT, SUPPRESSED_TYPE_ELEMENT,
                                                               BORROWING_TYPE_ELEMENT, CONSUMING_TYPE_ELEMENT,  PACK_EXPANSION_TYPE_ELEMENT, PACK_ELEMENT_TYPE_ELEMENT, SENDING_TYPE_ELEMENT,
                                                               NONISOLATED_TYPE_ELEMENT);

  /**
   * Mixes type-element nodes with number literal tokens, so one membership check accepts either a
   * type or a numeric literal as an operand.
   */
  public static final TokenSet EQUALITY_REQUIREMENT_OPERANDS = TokenSet.orSet(TYPE_ELEMENTS, NUMBERS);
  public static final TokenSet COVARIANT_TYPE_ELEMENTS = TokenSet.create(REFERENCE_TYPE_ELEMENT, OPTIONAL_TYPE_ELEMENT, IMPLICITLY_UNWRAPPED_OPTIONAL_TYPE_ELEMENT, TUPLE_TYPE_ELEMENT);
  public static final TokenSet OWNERSHIP_MODIFIERS = TokenSet.create(BORROWING_TYPE_ELEMENT, CONSUMING_TYPE_ELEMENT);

  /**
   * COMMENT_IDENTIFIER is included, so an identifier inside a comment counts as a name for any
   * check against this set or the sets derived from it.
   */
  public static final TokenSet IDENTIFIERS = TokenSet.create(IDENTIFIER, OPERATOR_SIGN, COMMENT_IDENTIFIER);
  public static final TokenSet IDENTIFIERS_AND_KEYWORDS = TokenSet.orSet(IDENTIFIERS, KEYWORDS);
  /**
   * Worked through: IDENTIFIERS_AND_KEYWORDS contains INOUT through KEYWORDS, andNot removes it
   * here, and PARAMETER_NAMES_WITH_INOUT adds it back, so the latter has the same members as
   * IDENTIFIERS_AND_KEYWORDS while being a separate set.
   */
  public static final TokenSet PARAMETER_NAMES = TokenSet.andNot(IDENTIFIERS_AND_KEYWORDS, TokenSet.create(INOUT));
  public static final TokenSet PARAMETER_NAMES_WITH_INOUT = TokenSet.orSet(PARAMETER_NAMES, TokenSet.create(INOUT));

  /**
   * Same base as PARAMETER_NAMES but also subtracts DEFAULT, so neither DEFAULT nor INOUT is a
   * member.
   */
  public static final TokenSet TRAILING_CLOSURE_ARGUMENT_NAMES = TokenSet.andNot(IDENTIFIERS_AND_KEYWORDS, TokenSet.create(DEFAULT, INOUT));

  /**
   * An alias: the very same TokenSet instance as IDENTIFIERS, so both always match the same types.
   */
  public static final TokenSet MEMBER_DECLARATION_NAMES = IDENTIFIERS;

  /**
   * Bare identifiers plus the two self keywords; unlike IMPLICIT_REFERENCE_NAMES it takes no other
   * keyword.
   */
  public static final TokenSet NON_QUALIFIED_REFERENCE_NAMES = TokenSet.orSet(IDENTIFIERS, TokenSet.create(CLASS_SELF, INSTANCE_SELF));
  /**
   * Widens identifiers and keywords with DECIMAL_LITERAL, so a decimal literal token is a member
   * where a reference name is checked; REFERENCE_NAMES further adds EMPTY_NAME, one of the
   * EMPTY_ELEMENTS kinds.
   */
  public static final TokenSet IMPLICIT_REFERENCE_NAMES = TokenSet.orSet(IDENTIFIERS_AND_KEYWORDS, TokenSet.create(DECIMAL_LITERAL));
  public static final TokenSet REFERENCE_NAMES = TokenSet.orSet(IMPLICIT_REFERENCE_NAMES, TokenSet.create(EMPTY_NAME));

  /**
   * Narrower than IDENTIFIERS: COMMENT_IDENTIFIER and all keywords are left out.
   */
  public static final TokenSet IMPORT_PATH_NAMES = TokenSet.create(IDENTIFIER, OPERATOR_SIGN);
  public static final TokenSet PLAYGROUND_LITERAL_EXPRESSIONS = TokenSet.create(COLOR_LITERAL_EXPRESSION, IMAGE_LITERAL_EXPRESSION, FILE_LITERAL_EXPRESSION);
  /**
   * Both the root and the nested postfix if-config forms; POSTFIX_EXPRESSIONS lists only the root
   * one, while EXPRESSIONS and REFERENCE_CHAIN_EXPRESSIONS take both through this set.
   */
  public static final TokenSet POSTFIX_IF_CONFIG_EXPRESSION = TokenSet.create(ROOT_POSTFIX_IF_CONFIG_EXPRESSION, NESTED_POSTFIX_IF_CONFIG_EXPRESSION);
  /**
   * REFERENCE_EXPRESSION appears here and in POSTFIX_EXPRESSIONS; the union in EXPRESSIONS simply
   * contains it once.
   */
  public static final TokenSet PRIMARY_EXPRESSIONS = TokenSet.create(WILDCARD_EXPRESSION, LITERAL_EXPRESSION, INSTANCE_SELF_EXPRESSION, TYPE_SELF_EXPRESSION, REFERENCE_EXPRESSION,
                                                                     ARRAY_DICTIONARY_EXPRESSION, SUPER_EXPRESSION, CLOSURE_EXPRESSION, PARENTHESIZED_EXPRESSION, FUNCTION_TYPE_EXPRESSION,
                                                                     IMPLICIT_MEMBER_EXPRESSION, IMPLICIT_SELF_EXPRESSION, SELECTOR_EXPRESSION, KEY_PATH_STRING_EXPRESSION, ANY_TYPE_EXPRESSION,
                                                                     COLOR_LITERAL_EXPRESSION, IMAGE_LITERAL_EXPRESSION, FILE_LITERAL_EXPRESSION, DSOHANDLE_LITERAL_EXPRESSION, MACRO_IDENTIFIER_EXPRESSION,
                                                                     CONSUME_EXPRESSION, COPY_EXPRESSION, PACK_EXPANSION_EXPRESSION, PACK_ELEMENT_EXPRESSION, INLINE_ARRAY_TYPE_EXPRESSION, UNSAFE_EXPRESSION, BORROW_EXPRESSION);

  public static final TokenSet POSTFIX_EXPRESSIONS = TokenSet.create(FORCED_VALUE_EXPRESSION, OPTIONAL_CHAINING_EXPRESSION, POSTFIX_EXPRESSION, CALL_EXPRESSION, REFERENCE_EXPRESSION,
                                                                     QUALIFIED_SELF_EXPRESSION, ROOT_POSTFIX_IF_CONFIG_EXPRESSION, SUBSCRIPT_EXPRESSION);

  /**
   * The widest expression set: the four groups above plus prefix, try, await, key-path, operator
   * and regex forms. IF_STATEMENT_OR_EXPRESSION and SWITCH_STATEMENT_OR_EXPRESSION are members of
   * both this set and STATEMENTS.
   */
  public static final TokenSet EXPRESSIONS = TokenSet.orSet(PLAYGROUND_LITERAL_EXPRESSIONS, POSTFIX_IF_CONFIG_EXPRESSION, PRIMARY_EXPRESSIONS, POSTFIX_EXPRESSIONS,
                                                            TokenSet.create(INOUT_EXPRESSION, PREFIX_EXPRESSION, IF_STATEMENT_OR_EXPRESSION, SWITCH_STATEMENT_OR_EXPRESSION, EMPTY_EXPRESSION,
                                                                            OPERATOR_REFERENCE_EXPRESSION, COMPLEX_OPERATOR_EXPRESSION, TRY_EXPRESSION, KEY_PATH_EXPRESSION,
                                                                            AWAIT_EXPRESSION, BARE_SLASH_REGEX, UNCLOSED_REGEX, SINGLE_LINE_ESCAPED_REGEX, MULTILINE_REGEX));

  /**
   * Compared with POSTFIX_EXPRESSIONS it leaves out POSTFIX_EXPRESSION and adds EMPTY_EXPRESSION
   * and the nested postfix if-config form.
   */
  public static final TokenSet REFERENCE_CHAIN_EXPRESSIONS = TokenSet.orSet(POSTFIX_IF_CONFIG_EXPRESSION, TokenSet.create(FORCED_VALUE_EXPRESSION, OPTIONAL_CHAINING_EXPRESSION,
                                                                                                                          CALL_EXPRESSION, REFERENCE_EXPRESSION,
                                                                                                                          QUALIFIED_SELF_EXPRESSION,
                                                                                                                          SUBSCRIPT_EXPRESSION, EMPTY_EXPRESSION));

  /**
   * Any expression plus DICTIONARY_ITEM, so array elements and key-value items pass the same
   * check.
   */
  public static final TokenSet ARRAY_DICTIONARY_CONTENTS = TokenSet.orSet(EXPRESSIONS, TokenSet.create(DICTIONARY_ITEM));

  public static final TokenSet PATTERNS = TokenSet.create(AS_PATTERN, WILDCARD_PATTERN, IDENTIFIER_PATTERN, VALUE_BINDING_PATTERN,
                                                          TUPLE_PATTERN, ENUM_CASE_PATTERN, IS_PATTERN, EXPRESSION_PATTERN, OPTIONAL_PATTERN, TYPE_ANNOTATED_PATTERN);

  public static final TokenSet IMPLICIT_PARAMETERS = TokenSet.create(IMPLICIT_PARAMETER_SET, IMPLICIT_PARAMETER_DID_SET, IMPLICIT_PARAMETER_WILL_SET, IMPLICIT_PARAMETER_INIT);
  public static final TokenSet ARGUMENTS = TokenSet.create(ARGUMENT_LIST_ITEM, TRAILING_CLOSURE_ARGUMENT);
  /**
   * Single-character operator tokens such as DOT, EQUAL and QUESTION_MARK are grouped with
   * OPERATOR_HEAD; OPERATORS further adds OPERATOR_CHAR.
   */
  public static final TokenSet OPERATOR_HEAD_TOKEN = TokenSet.create(DOT, EQUAL, LESS, MORE, AND, MINUS, EXCL, OPERATOR_HEAD, QUESTION_MARK);
  public static final TokenSet OPERATORS = TokenSet.orSet(OPERATOR_HEAD_TOKEN, TokenSet.create(OPERATOR_CHAR));

  public static final TokenSet MODIFIERS = TokenSet.create(GETTER_CLAUSE, SETTER_CLAUSE, BORROW_CLAUSE, MUTATE_CLAUSE, DID_SET_CLAUSE, WILL_SET_CLAUSE, INIT_CLAUSE);
  /**
   * A subset of MODIFIERS: of its seven clauses, the getter, borrow and mutate clauses are the
   * three left out.
   */
  public static final TokenSet MODIFIERS_WITH_OPTIONAL_PARAMETER = TokenSet.create(SETTER_CLAUSE, WILL_SET_CLAUSE, DID_SET_CLAUSE, INIT_CLAUSE);

  /**
   * Container declarations, every expression kind, the control-flow statements and the remaining
   * declarations and directives; CONTAINER_DECLARATIONS supplies CLASSES plus precedence-group and
   * operator declarations.
   */
  public static final TokenSet STATEMENTS = TokenSet.orSet(CONTAINER_DECLARATIONS, EXPRESSIONS,
                                                           TokenSet.create(LABELED_STATEMENT, FOR_IN_STATEMENT, WHILE_STATEMENT, REPEAT_WHILE_STATEMENT,
                                                                           IF_STATEMENT_OR_EXPRESSION, SWITCH_STATEMENT_OR_EXPRESSION, GUARD_STATEMENT, DO_CATCH_STATEMENT, BREAK_STATEMENT,
                                                                           CONTINUE_STATEMENT, FALLTHROUGH_STATEMENT, RETURN_STATEMENT, THROW_STATEMENT, DEFER_STATEMENT,
                                                                           VARIABLE_DECLARATION, FUNCTION_DECLARATION, SUBSCRIPT_DECLARATION, INITIALIZER_DECLARATION, TYPE_ALIAS_DECLARATION, IMPORT_DECLARATION,
                                                                           LINE_CONTROL_STATEMENT, IF_DIRECTIVE, FREESTANDING_MACRO_DECLARATION));

  /**
   * Uses the platform WHITE_SPACE token directly rather than the WHITESPACES set; the next set
   * adds every comment kind.
   */
  public static final TokenSet SEMICOLON_AND_WHITESPACE = TokenSet.create(SEMICOLON, WHITE_SPACE);
  public static final TokenSet SEMICOLON_WHITESPACE_AND_COMMENTS = TokenSet.orSet(SEMICOLON_AND_WHITESPACE, COMMENTS);

  public static final TokenSet REQUIREMENTS = TokenSet.create(EQUALITY_REQUIREMENT, CONFORMANCE_REQUIREMENT);

  public static final TokenSet BOOLEAN_LITERAL = TokenSet.create(TRUE, FALSE);
  public static final TokenSet MAGIC_LITERALS = TokenSet.create(FILE, FILE_PATH, FILE_ID, LINE, COLUMN, FUNCTION);
  /**
   * Union of numeric, boolean and magic literal tokens with STRING and NIL; the
   * interpolated-string tokens from ISTRINGS are not part of it.
   */
  public static final TokenSet LITERALS = TokenSet.orSet(NUMBERS, BOOLEAN_LITERAL, MAGIC_LITERALS, TokenSet.create(STRING, NIL));

  /**
   * Directive node kinds, kept apart from DIRECTIVE_CHILDREN, which holds the COND_* kinds.
   */
  public static final TokenSet DIRECTIVES = TokenSet.create(IF_DIRECTIVE, ELSE_DIRECTIVE, ELSE_IF_DIRECTIVE);
  public static final TokenSet DIRECTIVE_CHILDREN = TokenSet.create(COND_IF, COND_ELSE_IF, COND_ELSE, COND_END_IF);
  public static final TokenSet DIRECTIVE_CALLS = TokenSet.create(DIRECTIVE_CALL, DIRECTIVE_LANG_VERSION, DIRECTIVE_CAN_IMPORT, DIRECTIVE_HAS_ATTRIBUTES_CONDITION);
  /**
   * Every condition form: the call-like kinds from DIRECTIVE_CALLS plus flags, boolean literals,
   * conjunction, disjunction, negation and parentheses.
   */
  public static final TokenSet DIRECTIVE_CONDITIONS = TokenSet.orSet(DIRECTIVE_CALLS, TokenSet.create(DIRECTIVE_FLAG, DIRECTIVE_CONJUNCTION, DIRECTIVE_DISJUNCTION, DIRECTIVE_NEGATION, DIRECTIVE_PARENTHESIZED_CONDITION, DIRECTIVE_BOOLEAN));
  public static final TokenSet DIRECTIVE_STATEMENTS = TokenSet.create(LINE_CONTROL_STATEMENT);
  /**
   * The attribute-directive tail kinds are shared: the next set adds the opening
   * CONDITIONALLY_COMPILED_ATTRIBUTES, and CONDITIONALLY_COMPILED_DIRECTIVES_TAIL joins them with
   * the ELSE and ELSE_IF directives.
   */
  public static final TokenSet CONDITIONALLY_COMPILED_ATTRIBUTES_TAIL_DIRECTIVES = TokenSet.create(CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE, CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE_IF);
  public static final TokenSet CONDITIONALLY_COMPILED_ATTRIBUTES_DIRECTIVES = TokenSet.orSet(TokenSet.create(CONDITIONALLY_COMPILED_ATTRIBUTES), CONDITIONALLY_COMPILED_ATTRIBUTES_TAIL_DIRECTIVES);
  public static final TokenSet CONDITIONALLY_COMPILED_DIRECTIVES_TAIL = TokenSet.orSet(TokenSet.create(ELSE_DIRECTIVE, ELSE_IF_DIRECTIVE), CONDITIONALLY_COMPILED_ATTRIBUTES_TAIL_DIRECTIVES);

  /**
   * The directives (#if, #elseif, #else) are included here. They are mixed in with statements and
   * comments.
   */
  public static final TokenSet STATEMENTS_AND_COMMENTS_AND_DIRECTIVES = TokenSet.orSet(STATEMENTS, COMMENTS, DIRECTIVES);

  /**
   * Function-like members, also reused by CODE_BLOCK_ITEMS.
   */
  public static final TokenSet CLASS_CHILDREN_METHOD_LIKE = TokenSet.create(FUNCTION_DECLARATION, INITIALIZER_DECLARATION, DEINITIALIZER_DECLARATION);
  /**
   * Comments are members of this set, so a filter by it returns them alongside the declarations of
   * a type body.
   */
  public static final TokenSet CLASS_CHILDREN = TokenSet.orSet(CLASS_CHILDREN_METHOD_LIKE, TYPE_DECLARATIONS, COMMENTS, TokenSet.create(VARIABLE_DECLARATION, SUBSCRIPT_DECLARATION, ENUM_CASE_CLAUSE, FREESTANDING_MACRO_DECLARATION));

  /**
   * Includes CLOSURE_EXPRESSION and MODIFIER_BLOCK; CODE_BLOCKS below holds only the two
   * code-block kinds.
   */
  public static final TokenSet BLOCKS = TokenSet.create(CODE_BLOCK, LAZY_CODE_BLOCK, CLOSURE_EXPRESSION, MODIFIER_BLOCK);
  public static final TokenSet SWITCH_LABELS = TokenSet.create(CASE_LABEL, DEFAULT_LABEL);
  public static final TokenSet OPERATOR_CHILDREN = TokenSet.orSet(COMMENTS, TokenSet.create(ASSOCIATIVITY_CLAUSE, PRECEDENCE_CLAUSE, ASSIGNMENT_CLAUSE));
  public static final TokenSet CONDITION_CLAUSES = TokenSet.create(AVAILABILITY_CONDITION, OPTIONAL_BINDING_VARIABLE, CASE_CONDITION, EXPRESSION_CONDITION);

  public static final TokenSet TERNARY_OPERATOR_PARTS = TokenSet.create(QUESTION_OPERATOR, COLON_OPERATOR);
  /**
   * Extends the ternary parts with the IS and AS operator nodes.
   */
  public static final TokenSet BUILT_IN_OPERATORS = TokenSet.orSet(TERNARY_OPERATOR_PARTS, TokenSet.create(IS_OPERATOR, AS_OPERATOR));
  public static final TokenSet PRECEDENCE_GROUP_ATTRIBUTES = TokenSet.create(PRECEDENCE_GROUP_ASSIGNMENT, PRECEDENCE_GROUP_ASSOCIATIVITY, PRECEDENCE_GROUP_RELATION);
  /**
   * IDENTIFIER plus CLASS, STATIC and the four access keywords; of these only IDENTIFIER is not in
   * KEYWORDS.
   */
  public static final TokenSet DECLARATION_SPECIFIER_TOKENS = TokenSet.create(IDENTIFIER, CLASS, PRIVATE, PUBLIC, STATIC, INTERNAL, FILEPRIVATE);
  public static final TokenSet OPTIONAL_SUFFIX = TokenSet.create(QUESTION_MARK, EXCL);
  public static final TokenSet THROWS_KEYWORDS = TokenSet.create(THROWS, RETHROWS);
  public static final TokenSet ATTRIBUTE_KINDS = TokenSet.create(ATTRIBUTE, CUSTOM_ATTRIBUTE, ATTRIBUTE_INITIALIZER);

  public static final TokenSet CODE_BLOCKS = TokenSet.create(CODE_BLOCK, LAZY_CODE_BLOCK);
  /**
   * The empty node kinds for an expression, type, pattern or name; EMPTY_EXPRESSION and EMPTY_NAME
   * also appear in the expression and reference-name sets above.
   */
  public static final TokenSet EMPTY_ELEMENTS = TokenSet.create(EMPTY_EXPRESSION, EMPTY_TYPE_ELEMENT, EMPTY_PATTERN, EMPTY_NAME);

  public static final TokenSet ENUM_CASES = TokenSet.create(RAW_ENUM_CASE, TAGGED_ENUM_CASE);
  public static final TokenSet SUPER_TYPES = TokenSet.create(REFERENCE_TYPE_ELEMENT, PROTOCOL_COMPOSITION_TYPE_ELEMENT, SUPPRESSED_TYPE_ELEMENT);
  /**
   * Keyword tokens IF, ELSE, GUARD and WHILE, all of which are also in KEYWORDS.
   */
  public static final TokenSet OPTIONAL_BINDING_PREFIXES = TokenSet.create(IF, ELSE, GUARD, WHILE);

  public static final TokenSet PACK_EXPANSIONS = TokenSet.create(PACK_EXPANSION_TYPE_ELEMENT, PACK_EXPANSION_EXPRESSION);
  public static final TokenSet PACK_ELEMENTS = TokenSet.create(PACK_ELEMENT_TYPE_ELEMENT, PACK_ELEMENT_EXPRESSION);
  /**
   * Each of element and expansion has a type form and an expression form, so this union has four
   * members.
   */
  public static final TokenSet PACK_ELEMENT_TYPES = TokenSet.orSet(PACK_ELEMENTS, PACK_EXPANSIONS);

  /**
   * Groups CLASSES, the method-like kinds, subscripts and precedence-group declarations.
   */
  public static final TokenSet CODE_BLOCK_ITEMS = TokenSet.orSet(CLASSES, CLASS_CHILDREN_METHOD_LIKE,
                                                                 TokenSet.create(SUBSCRIPT_DECLARATION,
                                                                                 PRECEDENCE_GROUP_DECLARATION));

  /**
   * Every directive condition kind plus the platform whitespace set.
   */
  public static final TokenSet POSTFIX_IF_CONFIG_FORBIDDEN_TOKENS = TokenSet.orSet(DIRECTIVE_CONDITIONS, WHITESPACES);

  /**
   * The else, else-if and end-if kinds of the postfix if-config form; COND_END_IF is shared with
   * DIRECTIVE_CHILDREN.
   */
  public static final TokenSet POSTFIX_IF_CONFIG_STOP_TOKENS = TokenSet.create(POSTFIX_IF_CONFIG_ELSE, POSTFIX_IF_CONFIG_ELSE_IF, COND_END_IF);
}
