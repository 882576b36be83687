/*
 * Keeps a set of used names and answers whether a name, bare or with a FRM_, INF_ or PRO_ prefix,
 * is still free.
 */
package app.accounting;

public class NameRegistry {

  public NameRegistry() {
  }
  
  private java.util.HashSet names = new java.util.HashSet();
  
  public void clear() {
    names.clear();
  }
  
  public void add(String name) {
    names.add(name);
  }
   
  public boolean isFormFree(String name) {
    return isFree("FRM_" + name);
  }
  
  public boolean isInfFree(String name) {
    return isFree("INF_" + name);
  }
  
  public boolean isProFree(String name) {
    return isFree("PRO_" + name);
  }
  
  public boolean isFree(String name) {
    // Only the query is upper-cased, so a name must be added in upper case to be found; for
    // example, after add("FRM_X"), isFormFree("x") is false.
    return !names.contains(name.toUpperCase());
  }

}
