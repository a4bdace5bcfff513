/*
 * Looks up localized Swift messages from one resource bundle, loaded once when the class
 * initializes, and hands key and parameters to BundleHelper.
 */
package fleet.com.jetbrains.swift;

import fleet.com.intellij.util.BundleHelper;

import java.util.ResourceBundle;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public final class SwiftLanguageBundle {
  @NonNls public static final String BUNDLE = "messages.fleet.SwiftLanguageBundle";
  /**
   * Loaded eagerly, so a missing bundle fails class initialization rather than the first message
   * call.
   */
  private final static ResourceBundle INSTANCE = ResourceBundle.getBundle(BUNDLE);

  private SwiftLanguageBundle() {
  }

  @NotNull
  @Nls
  public static String message(@NotNull String key, Object @NotNull ... params) {
    // Parameters are passed through unchanged for BundleHelper to insert.
    return BundleHelper.message(INSTANCE, key, params);
  }
}
