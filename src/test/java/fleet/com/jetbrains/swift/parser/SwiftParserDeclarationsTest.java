/*
 * Parses Swift sample text through SwiftParseExample and asserts on the rendered tree, which lists
 * one node per line with its type and its range in brackets, indented by depth. Helpers count
 * nodes by exact type, collect error messages, and reset the global compiler-version provider
 * after each test, because some tests change it to steer #if evaluation. The tests cover
 * declarations, types, accessors, lazy code blocks, fragments, attributes, contextual keywords,
 * comment attachment, error messages and conditional compilation.
 */
package fleet.com.jetbrains.swift.parser;

import fleet.com.intellij.lang.impl.PsiBuilderImpl;
import fleet.com.intellij.openapi.util.Version;
import fleet.com.intellij.psi.LexedTokenSequence;
import fleet.com.intellij.psi.tree.IElementType;
import fleet.com.jetbrains.swift.SwiftCompilerSettings;
import fleet.com.jetbrains.swift.SwiftParserTypes;
import fleet.com.jetbrains.swift.example.SwiftParseExample;
import fleet.com.jetbrains.swift.lang.parser.SwiftLazyCodeBlockElementType;
import fleet.com.jetbrains.swift.lexer.SwiftTokenTypes;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class SwiftParserDeclarationsTest {
  private static String tree(String text) {
    // Parses with a SourceFile context and renders the resulting tree as indented text.
    return SwiftParseExample.render(SwiftParseExample.parse(text, new SwiftParseExample.SourceFile()));
  }

  private static int count(String tree, String type) {
    // Matches only lines holding indentation, the type and then " [", so ATTRIBUTE does not also
    // count CUSTOM_ATTRIBUTE or ATTRIBUTE_ARGUMENT_VALUE lines.
    return (int) Pattern.compile("^ *" + type + " \\[", Pattern.MULTILINE).matcher(tree).results().count();
  }

  private static void assertNodes(String tree, String... types) {
    // The failure message carries the whole tree, so the missing node type can be seen in context.
    for (String type : types) assertTrue(count(tree, type) > 0, type + " in\n" + tree);
  }

  private static List<String> errors(String tree) {
    // Captures the text between "error: " and the last " '" on the same line; the greedy .* cannot
    // run past a line end because DOTALL is off.
    return Pattern.compile("error: (.*) '").matcher(tree).results().map(r -> r.group(1)).toList();
  }

  @AfterEach
  void resetVersion() {
    // Restores the default provider, so a test that switches to 6.0 cannot change which #if branch
    // later tests parse.
    SwiftCompilerSettings.setSwiftVersionProvider(() -> new Version(5, 8, 0));
  }

  @Test
  void declaresEveryKindWithoutErrors() {
    // Puts most declaration kinds in one file, so an error from any of them shows up in the single
    // errors check.
    String tree = tree("""
      import struct Foundation.Date
      @available(iOS 13, *)
      public final class Box<T: Equatable>: Base, P {
        private(set) var count: Int {
          get { return 1 }
          set { }
        }
        init?(value: T) { let x = value }
        subscript(i: Int) -> T { value }
        func map<U>(_ f: @escaping (T) async throws -> U) async rethrows -> [U] where U: P { [] }
        static func ==<V>(lhs: Box, rhs: Box) -> Bool { true }
        deinit {}
      }
      indirect enum Shape: Int { case a = 1, b; case c(Int, label: String) }
      protocol Container { associatedtype Item: Equatable = Int; func f() }
      extension Array: Container where Element == Int {}
      actor Counter {}
      typealias Handler<T> = (T) -> Void
      infix operator +++: ComposePrecedence
      precedencegroup ComposePrecedence { higherThan: AdditionPrecedence
        associativity: left
        assignment: true }
      macro m<T>(_ v: T) -> T = #externalMacro(module: "M", type: "S")
      #warning("w")
      """);
    assertEquals(List.of(), errors(tree));
    assertNodes(tree, "IMPORT_DECLARATION", "CLASS_DECLARATION", "ATTRIBUTE_ARGUMENT_VALUE", "GENERIC_PARAMETER", "VARIABLE_DECLARATION",
                "MODIFIER_BLOCK", "GETTER_CLAUSE", "SETTER_CLAUSE", "IMPLICIT_PARAMETER_SET", "INITIALIZER_DECLARATION", "SUBSCRIPT_DECLARATION",
                "IMPLICIT_GETTER_CLAUSE", "FUNCTION_DECLARATION", "PARAMETER_CLAUSE", "ARGUMENT_LABEL", "ARGUMENT_NAME", "FUNCTION_TYPE_ELEMENT",
                "CONFORMANCE_REQUIREMENT", "OPERATOR_SIGN", "DEINITIALIZER_DECLARATION", "ENUM_DECLARATION", "ENUM_CASE_CLAUSE", "RAW_ENUM_CASE",
                "TAGGED_ENUM_CASE", "PROTOCOL_DECLARATION", "ASSOCIATED_TYPE_DECLARATION", "EXTENSION_DECLARATION", "EQUALITY_REQUIREMENT",
                "ACTOR_DECLARATION", "TYPE_ALIAS_DECLARATION", "OPERATOR_DECLARATION", "PRECEDENCE_CLAUSE", "PRECEDENCE_GROUP_DECLARATION",
                "PRECEDENCE_GROUP_RELATION", "PRECEDENCE_GROUP_ASSOCIATIVITY", "PRECEDENCE_GROUP_ASSIGNMENT", "FREESTANDING_MACRO_DECLARATION");
    // The macro declaration and the #warning line each form a freestanding macro declaration,
    // which gives two.
    assertEquals(2, count(tree, "FREESTANDING_MACRO_DECLARATION"));
    // The class body appears six spaces deep as a LAZY_CODE_BLOCK whose children are the brace,
    // optional whitespace and then the first member, so the lazy block is parsed into real nodes.
    assertTrue(tree.matches("(?s).*\n {6}LAZY_CODE_BLOCK [^\n]*\n {8}L_CURLY[^\n]*\n( {8}WHITE_SPACE[^\n]*\n)? {8}VARIABLE_DECLARATION.*"), tree);
  }

  @Test
  void parsesEveryKindOfType() {
    // Each parameter exercises one type form, from the suppressed ~Copyable constraint and pack
    // expansions to the isolation modifier and the placeholder _.
    String tree = tree("""
      func f<each T, U: ~Copyable>(a: inout Int, b: borrowing U, c: consuming U, d: sending U, e: Int..., g: Int.Type, h: repeat each T,
        i: (x: Int, String)?, j: [String: Int]!, k: some P & Q, m: any P, n: nonisolated(nonsending) () async -> Void, o: [_]) {}
      """);
    assertEquals(List.of(), errors(tree));
    assertNodes(tree, "SUPPRESSED_TYPE_ELEMENT", "INOUT_ISOLATED_TYPE_ELEMENT", "BORROWING_TYPE_ELEMENT", "CONSUMING_TYPE_ELEMENT",
                "SENDING_TYPE_ELEMENT", "ELLIPSIS_TYPE_ELEMENT", "META_TYPE_ELEMENT", "PACK_EXPANSION_TYPE_ELEMENT", "PACK_ELEMENT_TYPE_ELEMENT",
                "OPTIONAL_TYPE_ELEMENT", "TUPLE_TYPE_ELEMENT", "TUPLE_TYPE_ITEM", "IMPLICITLY_UNWRAPPED_OPTIONAL_TYPE_ELEMENT",
                "ARRAY_DICTIONARY_TYPE_ELEMENT", "SOME_TYPE_ELEMENT", "PROTOCOL_COMPOSITION_TYPE_ELEMENT", "ANY_TYPE_ELEMENT",
                "NONISOLATED_TYPE_ELEMENT", "FUNCTION_TYPE_ELEMENT", "PLACEHOLDER_TYPE_ELEMENT");
  }

  @Test
  void accessorsNameTheirImplicitParameters() {
    String tree = tree("""
      var a: Int { mutating get async throws { 1 } nonmutating set(v) {} _read {} _modify {} }
      var b = 0 { willSet {} didSet {} }
      var c: Int { @inline(__always) init { } get { c } }
      var d: Int { get }
      """);
    assertEquals(List.of(), errors(tree));
    assertNodes(tree, "BORROW_CLAUSE", "MUTATE_CLAUSE", "WILL_SET_CLAUSE", "IMPLICIT_PARAMETER_WILL_SET", "DID_SET_CLAUSE",
                "IMPLICIT_PARAMETER_DID_SET", "INIT_CLAUSE", "IMPLICIT_PARAMETER_INIT");
    // Modifiers on accessors get their own modifier blocks, and there are four across these
    // declarations.
    assertEquals(4, count(tree, "MODIFIER_BLOCK"));
    // set(v) names its own parameter, so no implicit set parameter is created.
    assertEquals(0, count(tree, "IMPLICIT_PARAMETER_SET"));
    // The getters of a and c and the bodiless get of d all count.
    assertEquals(3, count(tree, "GETTER_CLAUSE"));
  }

  @Test
  void lazyBlocksReparseOnlyWhenBalancedAndNotTurnedIntoAccessors() {
    // isParsable tells whether the text can be reparsed as a lazy block under the given parent.
    // Under an implicit getter "{ get }" is refused because it would read as an accessor list, a
    // function body accepts it, and the extra } is never balanced.
    assertTrue(parsable(SwiftParserTypes.IMPLICIT_GETTER_CLAUSE, "{ 1 }"));
    assertFalse(parsable(SwiftParserTypes.IMPLICIT_GETTER_CLAUSE, "{ get }"));
    assertTrue(parsable(SwiftParserTypes.FUNCTION_DECLARATION, "{ get }"));
    assertFalse(parsable(SwiftParserTypes.FUNCTION_DECLARATION, "{ } }"));
  }

  private static boolean parsable(IElementType parent, String text) {
    // The whole text is lexed, so isParsable sees every token from index 0 up to the token count.
    LexedTokenSequence tokens = new LexedTokenSequence(SwiftParserDefinition.getLexer(), text);
    return ((SwiftLazyCodeBlockElementType) SwiftParserTypes.LAZY_CODE_BLOCK).isParsable(parent, text, tokens, 0, tokens.getTokenCount());
  }

  @Test
  void fragmentsParseAsFiles() {
    // Both fragment roots must parse a class and a typed let the way a file does.
    for (IElementType root : List.of(SwiftTokenTypes.CODE_FRAGMENT, SwiftTokenTypes.TYPE_CODE_FRAGMENT)) {
      SwiftParserDefinition definition = new SwiftParserDefinition();
      PsiBuilderImpl builder = new PsiBuilderImpl(definition, definition.createLexer(null), "class A {}\nlet x: Int");
      String tree = SwiftParseExample.render(new SwiftParser().parse(root, builder));
      // The rendered tree starts with the requested root type and a space, which shows that parse
      // used that root.
      assertTrue(tree.startsWith(root + " "), tree);
      assertNodes(tree, "CLASS_DECLARATION", "VARIABLE_DECLARATION", "REFERENCE_TYPE_ELEMENT");
    }
  }

  @Test
  void attributesAreBuiltInCustomOrConditional() {
    String tree = tree("""
      @MainActor @Wrapper(x: 1) @_specialize(where T == Int) @objc(foo:) func f() {}
      #if os(iOS)
      @available(iOS 13, *)
      #elseif DEBUG
      @objc
      #else
      @Foo
      #endif
      class A {}
      """);
    assertEquals(List.of(), errors(tree));
    // _specialize, objc(foo:), available and objc are built in, while MainActor, Wrapper and Foo
    // are custom.
    assertEquals(4, count(tree, "ATTRIBUTE"));
    assertEquals(3, count(tree, "CUSTOM_ATTRIBUTE"));
    assertNodes(tree, "ATTRIBUTE_INITIALIZER", "CONDITIONALLY_COMPILED_ATTRIBUTES", "CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE_IF",
                "CONDITIONALLY_COMPILED_ATTRIBUTES_ELSE");
    // @MainActor spans 0 to 9, @Wrapper(x: 1) spans 11 to 24 and "@_specialize(" spans 26 to 38,
    // so the where clause opens the argument value at [39,44).
    assertTrue(tree.contains("ATTRIBUTE_ARGUMENT_VALUE [39,44)\n        WHERE"), tree);
    // An #if between attributes becomes a conditionally compiled attributes node, not an
    // IF_DIRECTIVE.
    assertEquals(0, count(tree, "IF_DIRECTIVE"));
  }

  @Test
  void keywordsNameParametersAndContextualWordsStayNamesElsewhere() {
    String tree = tree("""
      func f(for x: Int, in: Int) -> (in: Int) {}
      class K { class func a() {}; class override var b: Int { 1 } }
      open(url)
      actor.run()
      func g() async throws { async let v = h(); let async = 1; async(x); x.async }
      """);
    assertEquals(List.of(), errors(tree));
    // for at [7,10) is a parameter label, in at [19,21) is a parameter name, and in at [32,39)
    // labels a tuple type item in the return type.
    assertTrue(tree.contains("ARGUMENT_LABEL [7,10)\n          FOR"), tree);
    assertTrue(tree.contains("ARGUMENT_NAME [19,21)\n          IN"), tree);
    assertTrue(tree.contains("TUPLE_TYPE_ITEM [32,39)\n        IN"), tree);
    // f, the class func a and g are the declarations; "class" before func and var is a modifier,
    // and open(url) and actor.run() declare nothing.
    assertEquals(3, count(tree, "FUNCTION_DECLARATION"));
    // In "async let v", async stays an IDENTIFIER token yet starts the variable declaration,
    // because the two share a start offset.
    assertTrue(Pattern.compile("VARIABLE_DECLARATION \\[(\\d+),\\d+\\)\n *IDENTIFIER \\[\\1,\\d+\\) 'async'").matcher(tree).find(), tree);
    assertEquals(3, count(tree, "IDENTIFIER_PATTERN"));
    assertEquals(1, count(tree, "CLASS_DECLARATION"));
    assertEquals(0, count(tree, "ACTOR_DECLARATION"));
  }

  @Test
  void declarationsKeepTheirTrailingComment() {
    String tree = tree("func f() {} // same line\n// next line\n");
    // "func f() {}" is 11 characters and " // same line" is 13, so [0,24) takes in the same-line
    // comment but not the comment on the next line.
    assertTrue(tree.contains("  FUNCTION_DECLARATION [0,24)"), tree);
  }

  @Test
  void missingPiecesAreReportedFromTheBundle() {
    String tree = tree("""
      typealias A =
      func f(x: ) -> [Int: ] {
      @available func g() {}
      @objc;
      class { }; struct S {} var v = 1
      }
      """);
    // The three "Type expected" errors come from the empty alias, the empty x: and the empty
    // dictionary value. The next errors come from bare @available, from @objc followed by ; with
    // nothing to attach to, from a class without a name, and from two declarations on one line.
    assertEquals(List.of("Type expected", "Type expected", "Type expected", "Attribute arguments expected", "Declaration expected",
                         "Name expected", "';' or line break expected"), errors(tree));
    // Each missing type leaves an empty type element in the tree.
    assertEquals(3, count(tree, "EMPTY_TYPE_ELEMENT"));
  }

  @Test
  void directivesParseTheBranchTheCompilerVersionTakes() {
    String text = "#if compiler(>=6)\nlet a = 1\n#else\nfunc b() {}\n#endif\n";
    // Under the default 5.8.0, compiler(>=6) is false, so only the #else function appears; the
    // pair is (variables, functions).
    assertEquals(List.of(0, 1), declarations(tree(text)));
    SwiftCompilerSettings.setSwiftVersionProvider(() -> new Version(6, 0, 0));
    // With 6.0.0 the let branch is taken instead, and swift(>=6) decides the same way.
    assertEquals(List.of(1, 0), declarations(tree(text)));
    String swift = text.replace("compiler", "swift");
    assertEquals(List.of(1, 0), declarations(tree(swift)));
    // Without a SourceFile context, both branches produce declarations.
    assertEquals(List.of(1, 1), declarations(SwiftParseExample.render(SwiftParseExample.parse(swift, null))));
  }

  private static List<Integer> declarations(String tree) {
    // Also asserts that no branch left an error.
    assertEquals(List.of(), errors(tree));
    return List.of(count(tree, "VARIABLE_DECLARATION"), count(tree, "FUNCTION_DECLARATION"));
  }

  @Test
  void elseIfReplacesTheConditionAndNestedDirectivesAreSkippedWhole() {
    String tree = tree("""
      #if (os(iOS) && !DEBUG) || canImport(UIKit) || hasAttribute(x) || false
      let a = 1
      #elseif compiler(>=6)
      let b = 1
      #if X
      #else
      #endif
      #else
      class C {
        #if Y
        func c() {}
        #endif
      }
      #endif
      #sourceLocation(file: "x.swift", line: 1)
      """);
    assertEquals(List.of(), errors(tree));
    assertNodes(tree, "DIRECTIVE_DISJUNCTION", "DIRECTIVE_PARENTHESIZED_CONDITION", "DIRECTIVE_CONJUNCTION", "DIRECTIVE_CALL",
                "DIRECTIVE_NEGATION", "DIRECTIVE_FLAG", "DIRECTIVE_CAN_IMPORT", "DIRECTIVE_HAS_ATTRIBUTES_CONDITION", "DIRECTIVE_BOOLEAN",
                "DIRECTIVE_LANG_VERSION", "ELSE_IF_DIRECTIVE", "ELSE_DIRECTIVE", "LINE_CONTROL_STATEMENT");
    // One variable and one function come out, and the three #if lines give only two IF_DIRECTIVE
    // nodes.
    assertEquals(List.of(1, 1), declarations(tree));
    assertEquals(2, count(tree, "IF_DIRECTIVE"));
  }

  @Test
  void unclosedDirectiveReportsEndifAndTheNextOneStillDecides() {
    String tree = tree("class A {\n#if DEBUG\nlet a = 1\n}\n#if compiler(>=6)\nlet b = 1\n#endif\n");
    // The #if inside class A meets the closing } before any #endif, which is the single error.
    assertEquals(List.of("'#endif' expected"), errors(tree));
    // The later #if compiler(>=6) is still evaluated, as false under 5.8.0, so only one of the two
    // lets is a declaration.
    assertEquals(1, count(tree, "VARIABLE_DECLARATION"));
  }

  @Test
  void commentsReferToTheirParameters() {
    String tree = tree("""
      /// - Parameter x: the value
      /**
       - Parameters:
         - a: first
         - b: second
       - Returns: nothing
       */
      // MARK: - Section
      // text
      """);
    // x, a and b become reference expressions, while Returns and MARK do not.
    assertEquals(3, count(tree, "REFERENCE_EXPRESSION"));
    // "/// - Parameter " is 16 characters long, so x occupies [16,17).
    assertTrue(tree.contains("REFERENCE_EXPRESSION [16,17)\n      COMMENT_IDENTIFIER [16,17) 'x'"), tree);
    // The last line, at [120,127) once the text block's indentation is stripped, stays a plain
    // comment split into begin, space and content.
    assertTrue(tree.contains("  EOL_COMMENT [120,127)\n    EOL_COMMENT_BEGIN [120,122) '//'\n    COMMENT_SPACE [122,123) ' '\n"
                             + "    COMMENT_CONTENT [123,127) 'text'\n"), tree);
  }
}
