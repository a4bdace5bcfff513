// Stand-in for the host platform: thrown when an operation cannot be done.
package fleet.com.intellij.util;

public class IncorrectOperationException extends RuntimeException {
  public IncorrectOperationException(String message) {
    super(message);
  }
}
