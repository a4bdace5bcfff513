/*
 * Checks the built-in attribute table in three ways: lookup by name, which attributes each
 * declaration kind allows, and how an attribute's argument description validates argument text.
 * MainActor and Published are not in the table, so contains is false and findAttribute returns
 * null for them.
 */
package fleet.com.jetbrains.swift.codeinsight.attributes;

import org.junit.jupiter.api.Test;

import java.util.Set;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class SwiftBuiltInAttributesTest {
  /**
   * Reduces the descriptions valid for a kind to their names, so tests can compare sets without
   * caring about order.
   */
  private static Set<String> names(SwiftAttributeKind kind) {
    return SwiftBuiltInAttributes.validAttributes(kind).stream().map(SwiftAttributeDescription::getName).collect(Collectors.toSet());
  }

  @Test
  void looksUpAttributesByName() {
    assertTrue(SwiftBuiltInAttributes.contains("escaping"));
    assertFalse(SwiftBuiltInAttributes.contains("MainActor"));
    SwiftAttributeDescription available = SwiftBuiltInAttributes.findAttribute("available");
    assertNotNull(available);
    assertFalse(available.getArguments().isOptional());
    // An attribute that takes no arguments, such as discardableResult, has a null argument
    // description rather than an empty one.
    assertNull(SwiftBuiltInAttributes.findAttribute("discardableResult").getArguments());
    assertNull(SwiftBuiltInAttributes.findAttribute("Published"));
  }

  @Test
  void validAttributesDependOnTheKind() {
    // A switch case admits only unknown and a plain parameter admits nothing, while escaping and
    // convention are valid on the parameter's type.
    assertEquals(Set.of("unknown"), names(SwiftAttributeKind.SWITCH));
    assertTrue(names(SwiftAttributeKind.PARAMETER).isEmpty());
    assertTrue(names(SwiftAttributeKind.PARAMETER_TYPE).containsAll(Set.of("escaping", "convention")));
    // _alignment is valid on structs only, and actors accept exactly the class set.
    assertTrue(names(SwiftAttributeKind.STRUCT_DECL).contains("_alignment"));
    assertFalse(names(SwiftAttributeKind.CLASS_DECL).contains("_alignment"));
    assertEquals(names(SwiftAttributeKind.CLASS_DECL), names(SwiftAttributeKind.ACTOR_DECL));
    assertFalse(names(SwiftAttributeKind.OTHER).contains("escaping"));
  }

  @Test
  void argumentsAreChecked() {
    SwiftAttributeArgumentDescription alignment = SwiftBuiltInAttributes.findAttribute("_alignment").getArguments();
    // _alignment takes a number, so "16" passes and "x" fails; available accepts OSX but not
    // macos.
    assertTrue(alignment.isValid("16"));
    assertFalse(alignment.isValid("x"));
    SwiftAttributeArgumentDescription available = SwiftBuiltInAttributes.findAttribute("available").getArguments();
    assertTrue(available.isValid("OSX"));
    assertFalse(available.isValid("macos"));
    // An optional argument list accepts empty text, and _cdecl takes a quoted string literal.
    assertTrue(SwiftBuiltInAttributes.findAttribute("objc").getArguments().isOptional());
    assertTrue(SwiftBuiltInAttributes.findAttribute("objc").getArguments().isValid(""));
    assertTrue(SwiftBuiltInAttributes.findAttribute("_cdecl").getArguments().isValid("\"name\""));
  }
}
