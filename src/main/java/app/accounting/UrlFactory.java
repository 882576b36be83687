/*
 * Builds URL objects from text. toUrl goes through URI parsing. createUrl attaches a custom stream
 * handler, using URL.of found by reflection when Diagnostics.isJava20OrLater holds and the method
 * exists, and otherwise the URL constructor that takes a handler.
 */
package app.accounting;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLStreamHandler;

import lib.util.Diagnostics;
import lombok.SneakyThrows;

public class UrlFactory {
  private static final Method ofMethod = findUrlOf();

  private static Method findUrlOf() {
    if (!Diagnostics.isJava20OrLater) return null;
    try {
      return URL.class.getMethod("of", URI.class, URLStreamHandler.class);
    } catch (NoSuchMethodException | SecurityException e) {
      return null;
    }
  }

  @SneakyThrows
  public static URL toUrl(String spec) {
    try {
      return new URI(spec).toURL();
    } catch (URISyntaxException e) {
      // A URISyntaxException is rethrown as a MalformedURLException with the same message and
      // stack trace; @SneakyThrows lets it escape undeclared.
      MalformedURLException e2 = new MalformedURLException(
          Diagnostics.messageOf(e));
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
  }

  @SneakyThrows
  public static URL createUrl(String spec, URLStreamHandler handler) {
    if (ofMethod == null) return new URL(null, spec, handler);
    try {
      // Reflection failures, including exceptions thrown inside URL.of and wrapped in
      // InvocationTargetException, are converted by Diagnostics.toRuntimeException.
      return (URL)ofMethod.invoke(null, new URI(spec), handler);
    } catch (IllegalAccessException | IllegalArgumentException
        | InvocationTargetException e) {
      throw Diagnostics.toRuntimeException(e);
    } catch (URISyntaxException e) {
      MalformedURLException e2 = new MalformedURLException(
          Diagnostics.messageOf(e));
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
  }
}
