// Stand-in for the host platform: a language that element types belong to.
package fleet.com.intellij.lang;

public class Language {
  private final String id;

  public Language(String id) {
    this.id = id;
  }

  public String getID() {
    return id;
  }
}
