package app.accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/*
 * Diálogo modal que se muestra cuando
 * se está ejecutando un proceso
 * el cual se puede o no cancelar.
 * El botón Cerrar no existe
 * y el cierre se hace con la X del marco o el botón Escape.
 */
public abstract class ProgressDialog extends BaseDialog {
    // El mensaje mostrado.
    private DeferredLabel message = new DeferredLabel();
    // La conexión de la instancia de este diálogo.
    private Connection connection;
    // Si el dialog es responsable de crear la conexión.
    private boolean ownConnection;
    // Ejecutando el proceso.
    private volatile boolean running = true;
    // El temporizador para el icono de espera.
    private WaitingTitleTimer worker;

    // La acción que se le asigna este objeto para mostrar progreso.
    final BaseAction context;

    /*
     * Abrir un diálogo del mismo nombre
     * de la acción parámetro.
     * @param action La acción para mostrar el diálogo.
     */
    public ProgressDialog(BaseAction action) {
        // Defaults to the dialog opening its own connection, so init() runs on a connection
        // separate from the action's.
        this (action, true);
    }

    /*
     * Abrir un diálogo del mismo nombre
     * de la acción parámetro.
     * @param action La acción para mostrar el diálogo.
     * @param ownConnection Si el diálogo abre su propia conexión.
     */
    public ProgressDialog(BaseAction action, boolean ownConnection) {
        // The third argument makes the dialog modal, which is why the task is started from a
        // queued event before it is shown.
        super(action.getContext(), action.getTitle(), true);
        this.context = action;
        this.ownConnection = ownConnection;
        // The timer is created here but only started once the task thread is running.
        this.worker = new WaitingTitleTimer(this, action.getTitle());
        // El diálogo no puede ser reducido de tamaño.
        setResizable(false);
        // Label del icono de espera.
        JLabel wait = new JLabel(IconRegistry.waitIcon);
        // The right padding of 8 keeps the wait icon from touching the message text.
        wait.setBorder(new EmptyBorder(0, 0, 0, 8));
        // Botón de cancelar
        ButtonBar button = new CancelButton(this, new String[] { "Cancelar proceso" }, action);
        button.setBorder(new EmptyBorder(10, 0, 0, 0));
        // El área de contenido del diálogo.
        JComponent p = (JComponent) this.getContentPane();
        p.setBorder(new EmptyBorder(10, 12, 10, 12));
        p.add(wait, BorderLayout.WEST);
        p.add(message, BorderLayout.CENTER);
        p.add(button, BorderLayout.SOUTH);
        // Acomodar el tamaño del diálogo, según el tamaño del mensaje del título.
        // Se inicia el texto con una línea de caracteres para calcular el tamaño necesario.
        String text = "12345678901234567890123456789012345678901234567890";
        // The width sample is at least 50 characters, or the title plus 12 characters when longer;
        // a 45-character title gives 57 characters.
        if (text.length() < action.getTitle().length() + 12) {
            text = action.getTitle() + "XXXXXXXXXXXX";
        }
        // The sample text exists only so pack() can measure the width; it is replaced right after
        // packing.
        message.setText(text);
        message.setFont(SwingStyle.boldFont);
        // Packing must happen while the sample text and bold font are set, otherwise the dialog
        // sizes itself to the short placeholder.
        pack();
        message.setText("...");

        // Focus goes to the cancel button once the window opens.
        this.addWindowListener(new OpenListener(this, action, button));

        // Iniciar el proceso.
        SwingStyle.invokeLaterNested(4, () -> {
            // Iniciar la tarea en otro hilo de ejecución.
            this.runTask();
            // Iniciar el temporizador del icono de espera.
            this.worker.start();
            // Mostrar el diálogo.
            showCentered();
        });
    }

    /*
     * Ejecutar el proceso en un nuevo hilo de ejecución.
     * Mientras se ejecuta el proceso,
     * el diálogo estará abierto.
     * El diálogo se cierra cuando el proceso termina
     * o es cancelado.
     */
    private void runTask() {
        // The task runs off the event thread; its standard output feeds the message label and its
        // errors go to the dialog's error stream.
        lib.util.Tasks.runInBackground(new LabelOutputStream(message), this.errStream(), () -> {
            Throwable err = null;

            // Abrir y cerrar recursos para todo el marco.
            try (AutoCloseable rollback = this::rollback) {
                // Abrir recursos que vivirán mientras se ejecute el proceso.
                if (ownConnection) {
                    // The own connection opens inside the try so it is released even if init()
                    // fails.
                    this.connection = context.getContext().connectWithCredentials();
                }

                // Ejecutar el proceso.
                this.init();

                // Cerrar con confirmación del proceso.
                commit();
            } catch (AssertionError | Exception e) {
                // AssertionError is caught as well so a failed assert still closes the dialog and
                // reports the error.
                err = e;
            } finally {
                // Si llegó aquí, el proceso ya no es necesario.
                this.running = false;
                // Ejecutar código del otro hilo de ejecución.
                final Throwable t = err;
                // Error display and disposal must run on the event thread because they touch Swing
                // components.
                EventQueue.invokeLater(() -> {
                    // Mostrar un posible error de la ejecución.
                    if (t != null) {
                        this.handleError(t);
                    }
                    // Detener y cerrar el marco.
                    this.worker.stop();
                    // canClose() returns false once running is false, so only dispose() actually
                    // closes the window.
                    requestClose();
                    dispose();
                });
            }
        });
    }

    /*
     * Mostrar este diálogo modal.
     */
    @Override
    final public void showCentered() {
        super.showCentered();
    }

    /*
     * Obtener la conexión. Se proporciona
     * para obtenerla desde una sola referencia.
     * Si el dialog es responsable de abrir la conexión,
     * entonces, mientras se ejecute el proceso,
     * esta conexión devuelve una instancia.
     *
     * En cambio, cuando el diálogo no es responsable
     * de abrir la conexión, este método devuelve
     * la conexión de la acción que creó el diálogo.
     *
     * @return La conexión a la base de datos, o null.
     */
    final public Connection getConnection() {
        // Returns null until the own connection is open, and again after it has been closed.
        if (connection == null) {
            // Null si la conexión propia no está abierta; si no, la conexión de la acción.
            return ownConnection ? null : context.getContext().getConnection();
        }
        // El diálogo responsable de la conexión.
        return connection;
    }

    /*
     * Ejecutar un rollback sobre la conexión de la acción
     * o cerrar la conexión propia.
     */
    private void rollback() throws SQLException {
        // With a borrowed connection, rollback after a successful commit has no effect; after a
        // failure or a cancel it undoes init()'s work.
        if (!ownConnection) {
            // A dialog without its own connection never assigns the field.
            assert connection == null;
            context.getContext().getConnection().rollback();
        }
        else if (this.connection != null) {
            this.connection.close();
            this.connection = null;
        }
    }

    /*
     * Ejecutar un commit si el proceso no fue cancelado.
     */
    private void commit() throws SQLException {
        // A cancelled process is never committed, so the rollback in the closer discards its work.
        if (running) {
            if (!ownConnection) {
                context.getContext().getConnection().commit();
            }
            else if (this.connection != null) {
                this.connection.commit();
            }
        }
    }

    /*
     * Cancelar el diálogo previniendo que
     * se continue ejecutando init().
     */
    public void cancel() {
        // running is volatile so init() on the task thread sees the cancel without locking.
        this.running = false;
        setMessage("Cancelando...");
    }

    /*
     * Si el diálogo aún está en ejecución.
     */
    public final boolean isRunning() {
        return this.running;
    }

    /*
     * Preguntar al usuario si desea cancelar el diálogo
     * y si es así realizar acciones.
     */
    @Override
    final public boolean canClose() {
        // After a confirmed cancel, the cancel-on-timeout call receives the current connection and
        // the message label.
        if (running) {
            if (Dialogs.confirm(this.context.getContext(), this.context.getTitle(), "¿Desea cancelar el proceso?", " Sí ", " No ", Dialogs.DEFAULT_OPTION)) {
                this.cancel();
                BaseAction.cancelOnTimeout(this.context, this.getConnection(), this.message);
            }
        }
        // No cerrar, el diálogo se cierra al final del proceso.
        return false;
    }

    /*
     * Poner un mensaje que se muestra
     * en el diálogo.
     */
    public final void setMessage(String message) {
        // Once running is false, any new message is replaced by "Cancelando..." so progress output
        // cannot overwrite it.
        if (running) {
            this.message.setText(message);
        }
        else {
            this.message.setText("Cancelando...");
        }
    }

    /*
     * Iniciar el proceso que requiere mostrar el diálogo.
     * Todo lo que se manda a standard output se
     * muestra en el label de texto sin el salto de línea final.
     * ¡Ojo! Este método no se ejecuta en el hilo de ejecución
     * de la ventana principal.
     *
     * Un diálogo creado sin conexión propia toma la conexión
     * desde la acción del mismo.
     */
    public abstract void init() throws IOException, SQLException;
}
