/*
 * Checks that a bundle message fills its placeholder with the argument, so "##" becomes the
 * closing '/##'.
 */
package fleet.com.jetbrains.swift;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SwiftLanguageBundleTest {
  @Test
  void formatsParameters() {
    assertEquals("Unterminated regex literal: missing closing '/##'", SwiftLanguageBundle.message("unterminated.regex", "##"));
  }
}
