package app.accounting;

import java.io.File;
import java.net.URI;

/** Información del jar en ejecución (nombre, directorio y fecha de modificación),
  * si la clase se ha cargado desde un jar.
  */
public class DataDirectory
{
  private static String jarName;
  private static String jarDir;
  private static long jarModified;

  static
  {
    jarDir = "";
    try
    {
      // Comprobar si la clase se ha cargado desde un JAR: "jar:<url del jar>!/<ruta de la clase>"
      Class clazz = DataDirectory.class;
      final String URLPrefix = "jar:";
      final String classResourcePath = "/" + clazz.getName().replace('.', '/') + ".class";
      // getResource may return null; that exception is caught and the defaults are kept.
      final String classPath = clazz.getResource(classResourcePath).toString();
      final String URLSuffix = "!" + classResourcePath;
      // Only a class loaded from a jar yields a name; otherwise jarName stays null and jarDir
      // stays "".
      if (classPath.startsWith(URLPrefix) && classPath.endsWith(URLSuffix))
      {
        // URL del jar, por ejemplo "file:/ruta/app.jar"
        String jarURL = classPath.substring(URLPrefix.length(), classPath.length() - URLSuffix.length());
        File jarFile = new File(new URI(jarURL));
        String fileName = jarFile.getName();
        String fileDir = jarFile.getParent();
        // jarDir always ends with a separator so a file name can be appended directly.
        if (!fileDir.endsWith(File.separator))
          fileDir += File.separator;
        String jarExt = ".jar";
        assert fileName.toLowerCase().endsWith(jarExt);
        // Removes the ".jar" extension, e.g. "app.jar" gives "app".
        jarName = fileName.substring(0, fileName.length() - jarExt.length());
        jarDir = fileDir;
        jarModified = jarFile.lastModified();
      }
    }
    catch (Exception e) { jarName = null; jarDir = ""; }
  }
  
  private DataDirectory() {}
  
  /** Directorio donde se encuentra el '.jar' en ejecución, o cadena vacía. */
  public static String getJarDir() { return jarDir; }

  /** Nombre del '.jar' en ejecución, si lo hubiere. */
  public static String getJarName() { return jarName; }

  /** Última fecha de modificación del jar. */
  public static long getJarModified() { return jarModified; }
}
