/*
 * Checks that the factory maps exactly three names to lazy element types that print as those
 * names. Any other name is rejected with an IllegalArgumentException whose message is the name.
 */
package fleet.com.jetbrains.swift.lang.parser;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class SwiftLazyElementTypeFactoryTest {
  @Test
  void makesTheThreeLazyTypesByName() {
    assertInstanceOf(SwiftLazyCodeBlockElementType.class, SwiftLazyElementTypeFactory.getType("LAZY_CODE_BLOCK"));
    assertInstanceOf(SwiftLazyEolCommentElementType.class, SwiftLazyElementTypeFactory.getType("EOL_COMMENT"));
    assertInstanceOf(SwiftLazyBlockCommentElementType.class, SwiftLazyElementTypeFactory.getType("BLOCK_COMMENT"));
    assertEquals("BLOCK_COMMENT", SwiftLazyElementTypeFactory.getType("BLOCK_COMMENT").toString());
  }

  @Test
  void unknownNameThrowsWithTheName() {
    // CODE_BLOCK is not LAZY_CODE_BLOCK, so it counts as unknown here.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> SwiftLazyElementTypeFactory.getType("CODE_BLOCK"));
    assertEquals("CODE_BLOCK", e.getMessage());
  }
}
