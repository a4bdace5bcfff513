// Stand-in for the host platform: a logger, writing through java.util.logging.
package fleet.com.intellij.openapi.diagnostic;

public final class Logger {
  private final java.util.logging.Logger logger;

  private Logger(String name) {
    logger = java.util.logging.Logger.getLogger(name);
  }

  public static Logger getInstance(Class<?> type) {
    return new Logger(type.getName());
  }

  public void error(String message) {
    logger.severe(message);
  }
}
