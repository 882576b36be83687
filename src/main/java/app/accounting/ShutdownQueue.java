/*
 * Collects tasks in a static list. The first push creates the list and registers one shutdown
 * hook, which silences System.out and System.err and then runs the tasks from front to back.
 */
package app.accounting;

import java.io.PrintStream;
import java.util.LinkedList;
import lib.util.Mutex;
import lib.util.MutexGuard;

// Tareas que se ejecutan al cerrarse la JVM.
public class ShutdownQueue {

  private static LinkedList tasks;
  private static final Mutex lock = new Mutex();

  /**
   * Places the task ahead of every task already queued.
   */
  public static void pushFirst(Runnable runnable){

    try (MutexGuard lock3 = lock.enter()){
      if (tasks == null)
        init();
      tasks.addFirst(runnable);
    }
  }
  public static void pushLast(Runnable runnable){

    try (MutexGuard lock3 = lock.enter()){
      if (tasks == null)
        init();
      tasks.addLast(runnable);
    }
  }
  private static void init(){
    
    tasks = new LinkedList();
    final PrintStream supp = new PrintStream(
      new NullOutputStream()
    );

    Runtime.getRuntime().addShutdownHook(
    new Thread(() -> {

      // Supress any log.
      System.setOut(supp);
      System.setErr(supp);

      // Any Throwable from a task is dropped, so the remaining tasks still run.
      for (Runnable task : (LinkedList<Runnable>) tasks){
        try{
          task.run();
        } catch (Throwable ex){
        }
      }
    }));
  }
}
