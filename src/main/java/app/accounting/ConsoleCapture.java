/*
 * Captures printed console text and forwards it line by line to the attached monitor connection as
 * tag-21 strings. Bytes collect in the ByteArrayOutputStream behind this PrintStream under the
 * server lock, and text is dropped while no monitor output is set.
 */
package app.accounting;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import lib.util.Guard;

class ConsoleCapture extends PrintStream {
   private ByteArrayOutputStream buffer;
   /**
    * One-byte buffer reused by write(int) across calls while the server lock is held.
    */
   private final byte[] singleByte;
   /**
    * Set when the last chunk ended with a newline; that newline is held back and written at the
    * start of the next chunk.
    */
   private boolean atLineStart;
   final MonitorServer server;

   ConsoleCapture(MonitorServer server) {
      super(new ByteArrayOutputStream(), false);
      this.singleByte = new byte[1];
      this.server = server;
      // The PrintStream's own target stream, kept with its concrete type so it can be read and
      // reset.
      this.buffer = (ByteArrayOutputStream)this.out;
   }

   @Override
   public void write(int value) {
      Guard guard = this.server.lock.acquire();
      Throwable failure = null;

      try {
         this.singleByte[0] = (byte)value;
         this.write(this.singleByte, 0, 1);
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         if (guard != null) {
            if (failure != null) {
               try {
                  guard.close();
               } catch (Throwable e) {
                  failure.addSuppressed(e);
               }
            } else {
               guard.close();
            }
         }

      }

   }

   @Override
   public void write(byte[] bytes, int offset, int length) {
      Guard guard = this.server.lock.acquire();
      Throwable failure = null;

      try {
         if (this.server.currentOutput == null) {
            return;
         }

         // A held-back newline opens the next line, so every line after the first is sent as a
         // newline followed by its text. For example, after abc\n, writing de\n sends \nde.
         if (this.atLineStart) {
            super.write(10);
            this.atLineStart = false;
         }

         if (bytes[offset + length - 1] == 10) {
            this.atLineStart = true;
            --length;
         }

         if (length > 0) {
            super.write(bytes, offset, length);
         }

         // At a line end the buffered text is sent to the monitor and the buffer emptied; send
         // errors are ignored.
         if (this.atLineStart) {
            try {
               String line = this.buffer.toString();
               this.buffer.reset();
               this.server.currentOutput.writeTag(21);
               this.server.currentOutput.writeString(line);
               this.server.currentOutput.flush();
            } catch (Exception e) {
            }
         }
      } catch (Throwable e) {
         failure = e;
         throw e;
      } finally {
         if (guard != null) {
            if (failure != null) {
               try {
                  guard.close();
               } catch (Throwable e) {
                  failure.addSuppressed(e);
               }
            } else {
               guard.close();
            }
         }

      }

   }
}
