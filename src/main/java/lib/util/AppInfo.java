package lib.util;

/** Datos del programa que muestran la ventana "Acerca de..." y el lanzador. */
public interface AppInfo {

	String getTitle();

	String getVersion();

	String getCopyright();
}
