/*
 * Represents one thread's claim in a LockManager. await blocks on the owner's condition while
 * state is 0 and the node is linked, and signal moves the node to running. unlink drops it from
 * the owner's maps and counters, then passes the freed slot on to queued nodes.
 */
package app.accounting;

import java.util.concurrent.TimeUnit;

public final class WaitNode implements Grant {

  WaitNode(LockManager owner, boolean timed, Thread thread){
    this.owner = owner;
    this.state = 0;
    this.timed = timed;
    this.thread = thread;
  }

  final LockManager owner;

  // Thread dueño del nodo; null una vez desvinculado.
  Thread thread;
  boolean timed;
  // Si está activo, el próximo unlink sólo lo desactiva.
  boolean skipRelease;
  // Estado del nodo
  //
  // 0: Esperando
  // 1: Ejecutando
  // 2: Cancelado
  byte state;

  private boolean waiting;

  final void await(BooleanTask control) throws InterruptedException {
    assert state == 0;
    try{
      waiting = true;

      // Cada 3 segundos consulta al control si debe cancelarse.
      while (state == 0 && isHeld()){
        owner.condition.await(3, TimeUnit.SECONDS);

        if (state == 0 && control != null && control.run()){
          state = 2;
          throw new TransactionCancelledException();
        }
      }

      assert state == 1;
    } finally {
      // Any exit other than being signalled, such as cancellation or an interrupt, unlinks the
      // node.
      if (state != 1)
        unlink();
    }
  }
  private void signal(){
    if (state == 0){
      state = 1;
      owner.condition.signal();
    } else if (state == 2){
      unlink();
      throw new TransactionCancelledException();
    } else {
      unlink();
      throw new AssertionError("Estado: " + state);
    }
  }
  @Override
  public boolean isHeld(){
    return thread != null;
  }
  @Override
  public boolean isShared(){
    return waiting;
  }
  @Override
  public void release(){
    owner.mutex.lock();
    try{
      unlink();
    } finally {
      owner.mutex.unlock();
    }
  }
  protected void unlink(){
    if (! isHeld())
      return;

    // The flag is consumed, so only one unlink is skipped.
    if (skipRelease){
      skipRelease = false;
      return ;
    }

    owner.removeThreadLock(thread);
    owner.nodes.remove(thread);
    thread = null;

    if (timed)
      owner.writeCount--;
    if (state == 1)
      owner.readCount--;

    if (owner.queue == null)
      return;

    // With writeCount 1 and readCount 0, the loop signals the first live queued node, raises
    // readCount to 1 and stops; with writeCount 0 it signals every live node. Cancelled queued
    // nodes are discarded.
    if (state == 2){
      owner.queue.remove(this);
    } else while (! owner.queue.isEmpty() && (
      owner.writeCount == 0 || owner.readCount == 0)
    ){
      WaitNode queued = (WaitNode) owner.queue.removeFirst();
      if (queued.state == 2) ;
      else {
        queued.signal();
        owner.readCount++;
      }
    }
  }
}
