/*
 * Parser tests for Swift statements, plus the helpers the expression tests share. tree parses text
 * through SwiftParseExample and renders the result as text. assertClean fails on any ERROR_ELEMENT
 * in that text or on any expected type that has does not find, and it returns the text for further
 * checks.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.jetbrains.swift.example.SwiftParseExample;
import org.junit.jupiter.api.Test;

import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class SwiftParserStatementsTest {
  static String tree(String text) {
    return SwiftParseExample.render(SwiftParseExample.parse(text, null));
  }

  /** The tree holds each type and no error element. */
  static String assertClean(String text, String... types) {
    String tree = tree(text);
    // The error check is a plain substring search, so it matches the name anywhere, not only as a
    // node line.
    assertFalse(tree.contains("ERROR_ELEMENT"), tree);
    for (String type : types) assertTrue(has(tree, type), type + " missing in\n" + tree);
    return tree;
  }

  static boolean has(String tree, String type) {
    // Matches a type only as a node name at the start of a rendered line, after indentation and
    // before a space and an opening bracket. With (?m), ^ matches at every line start. So
    // has(tree, "STRING") does not match a MULTILINE_STRING line. The type goes into the regex
    // unescaped, so it must hold no regex metacharacters.
    return Pattern.compile("(?m)^ *" + type + " \\[").matcher(tree).find();
  }

  @Test
  void controlStatements() {
    assertClean("""
      outer: for x in xs where x > 1 { continue outer }
      while let v = next() { break }
      repeat { i += 1 } while i < 3
      if let a = b, case .c(let n) = d, #available(iOS 13, *) { } else if e { } else { }
      guard x else { return }
      switch v {
      case .a, .b: fallthrough
      case let .c(n) where n > 1: break
      case is Int: break
      case let x as Int: print(x)
      @unknown default: break
      }
      do { try f() } catch let e as E { throw e } catch { }
      defer { close() }
      for try await case let x? in s { }
      """, "LABELED_STATEMENT", "FOR_IN_STATEMENT", "CONTINUE_STATEMENT", "WHILE_STATEMENT", "OPTIONAL_BINDING_VARIABLE",
                "BREAK_STATEMENT", "REPEAT_WHILE_STATEMENT", "IF_STATEMENT_OR_EXPRESSION", "CASE_CONDITION", "AVAILABILITY_CONDITION",
                "EXPRESSION_CONDITION", "GUARD_STATEMENT", "RETURN_STATEMENT", "SWITCH_STATEMENT_OR_EXPRESSION", "CASE_LABEL",
                "ENUM_CASE_PATTERN", "FALLTHROUGH_STATEMENT", "VALUE_BINDING_PATTERN", "TUPLE_PATTERN", "IDENTIFIER_PATTERN",
                "IS_PATTERN", "AS_PATTERN", "DEFAULT_LABEL", "DO_CATCH_STATEMENT", "THROW_STATEMENT", "DEFER_STATEMENT",
                "OPTIONAL_PATTERN");
  }

  @Test
  void headBraceOpensTheBodyUnlessAClosureContinuesTheHead() {
    // A brace right after a statement head opens the body, so none of these four heads may yield a
    // closure.
    String tree = assertClean("if a == b { }\nwhile f { }\nswitch v { }\nfor x in xs { }", "CODE_BLOCK");
    assertFalse(has(tree, "CLOSURE_EXPRESSION"), tree);
    // Here the braces after contains form a trailing closure inside the condition, and the second
    // pair of braces is still the body.
    assertClean("if xs.contains { $0 > 1 } { }", "TRAILING_CLOSURE_ARGUMENT", "CODE_BLOCK");
    assertClean("let v = f { 1 }", "TRAILING_CLOSURE_ARGUMENT");
  }

  @Test
  void asInsidePatternsBelongsToThePattern() {
    String tree = assertClean("""
      switch v {
      case x as Int: break
      case (let a as Int, 1): break
      }
      if case y as Int = z { }
      do { } catch E.a, E.b(let m) where m > 1 { }
      """, "AS_PATTERN", "EXPRESSION_PATTERN", "CATCH");
    // as inside case patterns and inside an if case must give AS_PATTERN, never AS_OPERATOR. The
    // let line below checks that plain expressions still get the operator.
    assertFalse(has(tree, "AS_OPERATOR"), tree);
    assertClean("let w = x as Int", "AS_OPERATOR");
  }

  @Test
  void assignmentIsNoOperatorInAnExpressionPattern() {
    String tree = assertClean("if case 1 = x { }", "CASE_CONDITION", "EXPRESSION_PATTERN");
    // In if case 1 = x the = splits pattern from value, so no operator expression may appear. As a
    // statement, x = 1 must still be one.
    assertFalse(has(tree, "COMPLEX_OPERATOR_EXPRESSION"), tree);
    assertClean("x = 1", "COMPLEX_OPERATOR_EXPRESSION");
  }

  @Test
  void bindingThatNamesNothingIsReported() {
    String tree = tree("switch v {\ncase let .a: break\ncase .b: break\n}");
    assertTrue(tree.contains("error: Pattern binding a name expected"), tree);
    // let .a binds no name. It must give exactly one error element, and both case labels must
    // still parse.
    assertEquals(1, tree.split("ERROR_ELEMENT").length - 1, tree);
    assertEquals(2, tree.split("CASE_LABEL").length - 1, tree);
  }

  @Test
  void forWithoutInIsReported() {
    String tree = tree("for x { }\nlet y = 1");
    assertTrue(tree.contains("error: 'in' expected"), tree);
    // The declaration after the broken for loop must still be found, so the parse goes on past the
    // missing in.
    assertTrue(has(tree, "VARIABLE_DECLARATION"), tree);
  }
}
