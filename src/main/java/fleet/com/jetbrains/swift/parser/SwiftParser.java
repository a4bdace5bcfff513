package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.ASTNode;
import fleet.com.intellij.lang.PsiBuilder;
import fleet.com.intellij.lang.PsiParser;
import fleet.com.intellij.psi.tree.IElementType;

import static fleet.com.jetbrains.swift.SwiftParserTypes.*;
import static fleet.com.jetbrains.swift.parser.SwiftParserUtil.*;

/**
 * SKELETON (the contract between the two parser parts; every body here is a placeholder that the
 * owner of this file replaces): the Swift parser in the generated-parser style. Owner: declarations,
 * types, attributes, directives, comments, file and block structure.
 */
public class SwiftParser implements PsiParser {
  public ASTNode parse(IElementType root, PsiBuilder builder) {
    parseLight(root, builder);
    return builder.getTreeBuilt();
  }

  /** Lazy code block roots parse one braced block, comment roots the comment's pieces, any other root a whole file. */
  public void parseLight(IElementType root, PsiBuilder builder) {
    PsiBuilder.Marker m = builder.mark();
    while (!builder.eof()) builder.advanceLexer();
    m.done(root);
  }

  /** One statement: a declaration, a control statement, an expression, a directive. */
  public static boolean statement(PsiBuilder b, int l) {
    return consumeOneToken(b, l);
  }

  /** Statements separated by ';' or line breaks, until `end` would match (not consumed). */
  public static boolean statement_list(PsiBuilder b, int l, Parser end) {
    return parseDelimiterSeparatedList(b, l, end, SwiftParser::statement);
  }

  /** '{' statements '}' parsed in place as CODE_BLOCK. */
  public static boolean code_block(PsiBuilder b, int l) {
    PsiBuilder.Marker m = fleet.com.intellij.lang.PsiBuilderUtil.parseBlockLazy(b, L_CURLY, R_CURLY, CODE_BLOCK);
    return m != null;
  }

  /** Any type, with its attributes, function types and compositions included. */
  public static boolean type_element(PsiBuilder b, int l) {
    PsiBuilder.Marker m = b.mark();
    if (!consumeToken(b, IDENTIFIER)) { m.drop(); return false; }
    m.done(REFERENCE_TYPE_ELEMENT);
    return true;
  }

  /** '<' type (',' type)* '>' after a type or an expression name. */
  public static boolean generic_argument_clause(PsiBuilder b, int l) {
    return false;
  }

  /** One or more attributes ('@' name arguments?). */
  public static boolean attributes(PsiBuilder b, int l) {
    return false;
  }

  /** '(' parameter (',' parameter)* ')' as functions and closure signatures have it. */
  public static boolean parameter_clause(PsiBuilder b, int l) {
    return false;
  }

  /** 'async'? ('throws' ('(' type ')')? | 'rethrows')? as functions, function types and closures have it. */
  public static boolean function_effects(PsiBuilder b, int l) {
    return true;
  }

  /** '->' type. */
  public static boolean function_result(PsiBuilder b, int l) {
    return false;
  }

  /** '#if' condition item* ('#elseif' condition item*)* ('#else' item*)? '#endif' around the given items. */
  public static boolean if_directive(PsiBuilder b, int l, Parser item) {
    return false;
  }

  /** The condition of '#if' / '#elseif', followed by checkDirectiveCondition. */
  public static boolean directive_condition(PsiBuilder b, int l) {
    return false;
  }

  public static boolean type_attributes(PsiBuilder b, int l) {
    return attributes(b, l);
  }

  // Owned by SwiftParserExpressions until the two parts are joined into this one file.
  public static boolean ws(PsiBuilder b, int l) {
    return SwiftParserExpressions.ws(b, l);
  }

  public static boolean op_char(PsiBuilder b, int l) {
    return SwiftParserExpressions.op_char(b, l);
  }
}
