package app.accounting;

import lib.util.Diagnostics;

/** Lanza la aplicación. */
public class Launcher
{

/**
 * Starts this application.
 * @param argument Command-line arguments, passed on to UpdateFrame.
 */
public static void main(String[] argument)
{
 // The caller is recorded before the frame starts.
 Diagnostics.recordCaller();
 UpdateFrame.main(argument);
}

}
