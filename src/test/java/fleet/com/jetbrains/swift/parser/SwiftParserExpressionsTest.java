/*
 * Parser tests for Swift expressions, reusing tree, assertClean and has from
 * SwiftParserStatementsTest through a static import. Each test parses a snippet into rendered tree
 * text. It then either requires that text to hold no ERROR_ELEMENT and every named node type, or
 * it searches the text for error messages and counts node names in it.
 */
package fleet.com.jetbrains.swift.parser;

import org.junit.jupiter.api.Test;

import static fleet.com.jetbrains.swift.parser.SwiftParserStatementsTest.*;
import static org.junit.jupiter.api.Assertions.*;

class SwiftParserExpressionsTest {
  @Test
  void expressions() {
    // One snippet covers many expression forms at once. The test only checks that each node type
    // appears somewhere and that there are no errors; it does not check where each node sits or
    // which line produced it.
    assertClean("""
      let x = a + b * -c ?? d!.e?.f[0](1, label: 2) { $0 }
      let t = c ? 1 : 2
      let y = try? await f() as? Int
      let k = \\Foo.bar
      let s = "v: \\(a + b)"
      let r = #/a+b/#
      let q = /x+/
      let z = [1, 2]; let d = ["a": 1]
      let f = { (a: Int) -> Int in a * 2 }
      foo<Int>(1)
      x is String
      .some(1)
      super.init()
      _ = #stringify(1 + 2)
      let x = if c { 1 } else { 2 }
      """, "COMPLEX_OPERATOR_EXPRESSION", "OPERATOR_REFERENCE_EXPRESSION", "PREFIX_EXPRESSION", "FORCED_VALUE_EXPRESSION",
                "OPTIONAL_CHAINING_EXPRESSION", "SUBSCRIPT_EXPRESSION", "CALL_EXPRESSION", "ARGUMENT_LIST_ITEM", "ARGUMENT_LABEL",
                "TRAILING_CLOSURE_ARGUMENT", "QUESTION_OPERATOR", "COLON_OPERATOR", "TRY_EXPRESSION", "AWAIT_EXPRESSION",
                "AS_OPERATOR", "KEY_PATH_EXPRESSION", "STRING", "SINGLE_LINE_ESCAPED_REGEX", "BARE_SLASH_REGEX",
                "ARRAY_DICTIONARY_EXPRESSION", "DICTIONARY_ITEM", "CLOSURE_EXPRESSION", "PARAMETER_CLAUSE",
                "GENERIC_ARGUMENT_CLAUSE", "IS_OPERATOR", "IMPLICIT_MEMBER_EXPRESSION", "SUPER_EXPRESSION",
                "WILDCARD_EXPRESSION", "MACRO_IDENTIFIER_EXPRESSION", "IF_STATEMENT_OR_EXPRESSION");
  }

  @Test
  void otherPrimaryAndPrefixForms() {
    assertClean("""
      v = x as! T; w = try! g(); h = unsafe p; i = consume q; j = copy r; k = (repeat each s)
      l = { [weak self] a, b in a + b }; m = #selector(foo(_:bar:)); n = #keyPath(Foo.bar); o = #colorLiteral(red: 1)
      p = #dsohandle; r = xs.reduce(0, +); s = [5 of Int]; t = [:]; u = Any.self; y = Self.z; z = &x
      let m = #/
        a+b
        /#
      """, "UNSAFE_EXPRESSION", "CONSUME_EXPRESSION", "COPY_EXPRESSION", "PACK_EXPANSION_EXPRESSION", "PACK_ELEMENT_EXPRESSION",
                "IDENTIFIER_PATTERN", "SELECTOR_EXPRESSION", "ARGUMENT_NAME", "KEY_PATH_STRING_EXPRESSION", "COLOR_LITERAL_EXPRESSION",
                "DSOHANDLE_LITERAL_EXPRESSION", "INLINE_ARRAY_TYPE_EXPRESSION", "QUALIFIED_SELF_EXPRESSION", "ANY_TYPE_EXPRESSION",
                "TYPE_SELF_EXPRESSION", "INOUT_EXPRESSION", "MULTILINE_REGEX");
  }

  @Test
  void operatorSpacing() {
    String tree = assertClean("a-b\nc - d\n-e\nf!\ng...\nh != i", "PREFIX_EXPRESSION", "FORCED_VALUE_EXPRESSION", "POSTFIX_EXPRESSION");
    // Splitting on a name gives one more piece than there are occurrences, so length minus one
    // counts them. The binary lines are a-b, c - d and h != i, three in all, while -e, f! and g...
    // must stay unary prefix, forced-value and postfix forms.
    assertEquals(3, tree.split("COMPLEX_OPERATOR_EXPRESSION").length - 1, tree);
    // A space before the minus but none after makes it a prefix on b. That leaves two expressions
    // on one line, which must be reported.
    assertTrue(tree("a -b").contains("error: ';' or line break expected"));
  }

  @Test
  void genericArgumentsOnlyWhereTheTailAllowsThem() {
    // Neither line may form a GENERIC_ARGUMENT_CLAUSE. One has spaces around its angle brackets
    // and the other runs straight into an identifier, so both must parse as operator chains.
    String tree = assertClean("a < b > (c)\nd<e>f", "COMPLEX_OPERATOR_EXPRESSION");
    assertFalse(has(tree, "GENERIC_ARGUMENT_CLAUSE"), tree);
  }

  @Test
  void errorsAreReportedAndTheParseGoesOn() {
    // There are three broken spots: a regex opened with #/ and never closed, a call left open
    // after a comma, and a plus with no right operand. All three let lines must still give a
    // VARIABLE_DECLARATION each, so the parse recovers after every error.
    String tree = tree("let u = #/abc\nf(1,\nlet n = a +\nlet m = 2");
    assertTrue(tree.contains("UNCLOSED_REGEX"), tree);
    assertTrue(tree.contains("error: Unterminated regex literal: missing closing '/#'"), tree);
    assertTrue(tree.contains("error: ')' expected"), tree);
    assertTrue(has(tree, "EMPTY_EXPRESSION"), tree);
    assertEquals(3, tree.split("VARIABLE_DECLARATION").length - 1, tree);
  }

  @Test
  void trailingClosures() {
    String tree = assertClean("foo { } bar: { }\ng\n{ }", "TRAILING_CLOSURE_ARGUMENT");
    // Exactly two trailing closures are expected. This leaves the braces on the line after g
    // unattached to g.
    assertEquals(2, tree.split("TRAILING_CLOSURE_ARGUMENT").length - 1, tree);
    // A literal such as 1 must not take a trailing closure.
    assertFalse(tree("1 { }").contains("TRAILING_CLOSURE_ARGUMENT"));
  }

  @Test
  void ifConfigInsideAMemberChain() {
    // Each branch of the #if, #elseif and #else blocks continues the member chain started by foo
    // on the line above.
    assertClean("foo\n#if os(iOS)\n  .bar()\n#elseif X\n  .qux\n#else\n  .baz\n#endif", "ROOT_POSTFIX_IF_CONFIG_EXPRESSION",
                "NESTED_POSTFIX_IF_CONFIG_EXPRESSION", "POSTFIX_IF_CONFIG_ELSE_IF", "POSTFIX_IF_CONFIG_ELSE");
  }
}
