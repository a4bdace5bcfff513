/*
 * Checks that the compiler version comes from a replaceable static provider that is asked again on
 * every query, and that bare-slash regex support begins exactly at Swift 5.7.
 */
package fleet.com.jetbrains.swift;

import fleet.com.intellij.openapi.util.Version;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class SwiftCompilerSettingsTest {
  @AfterEach
  void restoreDefault() {
    // The provider is static state shared by every test, so each test ends with 5.8.0 put back in
    // place.
    SwiftCompilerSettings.setSwiftVersionProvider(() -> new Version(5, 8, 0));
  }

  @Test
  void providerSetLaterIsAskedOnEachCall() {
    AtomicInteger minor = new AtomicInteger(6);
    SwiftCompilerSettings.setSwiftVersionProvider(() -> new Version(5, minor.get(), 0));
    assertFalse(SwiftCompilerSettings.isCompilerVersion(5, 7));
    // The same lambda now yields 5.7.0, so the second check flips only if the version is not
    // cached between calls.
    minor.set(7);
    assertTrue(SwiftCompilerSettings.isCompilerVersion(5, 7));
    assertEquals(7, SwiftCompilerSettings.getCompilerVersion().minor);
  }

  @Test
  void bareSlashRegexFromSwift57() {
    assertFalse(SwiftCompilerSettings.supportsBareSlashRegex(new Version(5, 6, 0)));
    // 5.6 is just below the threshold and 5.7 is on it.
    assertTrue(SwiftCompilerSettings.supportsBareSlashRegex(new Version(5, 7, 0)));
  }
}
