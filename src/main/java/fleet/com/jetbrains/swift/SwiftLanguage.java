package fleet.com.jetbrains.swift;

import fleet.com.intellij.lang.Language;

/**
 * The Swift language that every Swift element type belongs to.
 */
public final class SwiftLanguage extends Language {
  /**
   * The only instance, as the constructor is private; every element type shares it.
   */
  public static final SwiftLanguage INSTANCE = new SwiftLanguage();

  private SwiftLanguage() {
    super("Swift");
  }
}
