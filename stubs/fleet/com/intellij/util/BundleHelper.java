// Stand-in for the host platform: message lookup in resource bundles.
package fleet.com.intellij.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public final class BundleHelper {
  private BundleHelper() {
  }

  /** The bundle's text for key, formatted with MessageFormat when params are given. */
  public static String message(ResourceBundle bundle, String key, Object... params) {
    String text = bundle.getString(key);
    return params.length == 0 ? text : MessageFormat.format(text, params);
  }
}
