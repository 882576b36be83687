package app.accounting;

import java.io.PrintStream;

import lib.util.Diagnostics;
import lib.util.GuardedPrintStream;

/**
 * Output of the main window. While a guarded task runs (see Diagnostics.runSafelyTo) the window
 * shows the busy indicator; its text goes to the console. Cancelling runs the cancel action (for
 * instance, ending the database session), whose errors go to the window's error stream.
 */
public class WaitingPrintStream extends GuardedPrintStream {

  /**
   * The busy indicator is tied to this window for the whole life of the stream.
   */
  private final ApplicationWindow window;
  private final PrintStream errors;
  private Runnable cancelAction;

  public WaitingPrintStream(ApplicationWindow window, PrintStream errors) {
    // The console under System.out: System.out itself forwards to the window's stream while
    // the window's work runs, which would write back here.
    super(lib.util.DelegatingPrintStream.resolve(System.out));
    this.window = window;
    this.errors = errors;
  }

  /**
   * A null action leaves cancel with only the base behaviour.
   */
  public void setCancelAction(Runnable action) {
    cancelAction = action;
  }

  @Override
  public void runGuarded(Runnable action) {
    // The indicator is hidden in finally, so it goes away even when the guarded action throws.
    BusyIndicator busy = new BusyIndicator(window);
    busy.show();
    try {
      super.runGuarded(action);
    } finally {
      busy.hide();
    }
  }

  @Override
  public void cancel() {
    // The base cancel runs first, then the cancel action. The action's errors, assertion errors
    // included, are printed to the error stream instead of being thrown out of cancel.
    super.cancel();
    if (cancelAction != null) {
      try {
        cancelAction.run();
      } catch (AssertionError | Exception e) {
        Diagnostics.printErrorTo(errors, e);
      }
    }
  }
}
