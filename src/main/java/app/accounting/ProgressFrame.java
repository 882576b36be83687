package app.accounting;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.swing.JComponent;
import javax.swing.border.EmptyBorder;

/*
 * Marco que muestra progreso del proceso mientras se está ejecutando.
 * Al intentar cerrar el marco se pregunta
 * si se desea cancelar el proceso o seguir ejecutándolo.
 */
public abstract class ProgressFrame extends DesktopFrame {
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
     * Abrir un marco del mismo nombre
     * de la acción parámetro.
     * @param action La acción para mostrar el marco.
     */
    public ProgressFrame(BaseAction action) {
        // Defaults to the frame opening its own connection.
        this(action, true);
    }

    /*
     * Abrir un marco del mismo nombre
     * de la acción parámetro.
     * @param action La acción para mostrar el marco.
     * @param ownConnection Si el marco abre su propia conexión.
     */
    public ProgressFrame(BaseAction action, boolean ownConnection) {
        super(action.getTitle());

        this.context = action;
        this.ownConnection = ownConnection;
        this.worker = new WaitingTitleTimer(this, action.getTitle());

        this.setFrameIcon(IconRegistry.frameIcon);
        // The frame is added to the desktop before packing and before the process starts.
        action.getContext().getDesktop().add(this);

        // El área de contenido del marco.
        JComponent p = (JComponent) this.getContentPane();
        p.setBorder(new EmptyBorder(10, 12, 10, 12));
        p.add(message, BorderLayout.CENTER);
        // Acomodar el tamaño del marco, según el tamaño del mensaje del título.
        // Se inicia el texto con una línea de caracteres para calcular el tamaño necesario.
        String text = "12345678901234567890123456789012345678901234567890";
        // Same width sample as the dialog: at least 50 characters, or the title plus 12
        // characters.
        if (text.length() < action.getTitle().length() + 12) {
            text = action.getTitle() + "XXXXXXXXXXXX";
        }
        message.setText(text);
        message.setFont(SwingStyle.boldFont);
        // Packing happens while the sample text and bold font are set, so the frame fits the title
        // width.
        pack();
        message.setText("...");

        // Iniciar el proceso.
        SwingStyle.invokeLaterNested(4, () -> {
            // Iniciar la tarea en otro hilo de ejecución.
            this.runTask();
            // Iniciar el temporizador del icono de espera.
            this.worker.start();
            // Mostrar el marco.
            restore();
        });
    }

    /*
     * Ejecutar el proceso en un nuevo hilo de ejecución.
     * Mientras se ejecuta el proceso,
     * el marco estará abierto.
     * El marco se cierra cuando el proceso termina
     * o es cancelado.
     */
    private void runTask() {
        // The task runs off the event thread; its standard output feeds the message label.
        lib.util.Tasks.runInBackground(new LabelOutputStream(message), this.getErrorOutput(), () -> {
            Throwable err = null;

            // Abrir y cerrar recursos para todo el marco.
            try (AutoCloseable rollback = this::rollback) {
                // Abrir recursos que vivirán mientras se ejecute el proceso.
                if (ownConnection) {
                    this.connection = context.getContext().connectWithCredentials();
                }

                // Ejecutar el proceso.
                this.runProcess();

                // Cerrar con confirmación del proceso.
                commit();
            } catch (AssertionError | Exception e) {
                // AssertionError is caught as well so a failed assert still closes the frame.
                err = e;
            } finally {
                // Si llegó aquí, el proceso ya no es necesario.
                this.running = false;
                // Ejecutar código del otro hilo de ejecución.
                final Throwable t = err;
                // Error display and disposal must run on the event thread.
                EventQueue.invokeLater(() -> {
                    // Mostrar un posible error de la ejecución.
                    if (t != null) {
                        this.handleError(t);
                    }
                    // Detener y cerrar el marco.
                    this.worker.stop();
                    closeWindow();
                    dispose();
                });
            }
        });
    }

    /*
     * Obtener la conexión. Se proporciona
     * para obtenerla desde una sola referencia.
     * Si el marco es responsable de abrir la conexión,
     * entonces, mientras se ejecute el proceso,
     * esta conexión devuelve una instancia.
     *
     * En cambio, cuando el marco no es responsable
     * de abrir la conexión, este método devuelve
     * la conexión de la acción que creó el marco.
     *
     * @return La conexión a la base de datos, o null.
     */
    final public Connection getConnection() {
        // Returns null before the own connection opens and after it is closed.
        if (connection == null) {
            // Null si la conexión propia no está abierta; si no, la conexión de la acción.
            return ownConnection ? null : context.getContext().getConnection();
        }
        // El marco responsable de la conexión.
        return connection;
    }

    /*
     * Ejecutar un rollback sobre la conexión de la acción
     * o cerrar la conexión propia.
     */
    private void rollback() throws SQLException {
        // After a commit the rollback undoes nothing; after a failure or a cancel it discards the
        // work.
        if (!ownConnection) {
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
        // No commit after a cancel, so the closer's rollback or close discards the work.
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
     * Cancelar el marco previniendo que
     * se continue ejecutando runProcess().
     */
    public void cancel() {
        // The volatile flag lets runProcess() on the task thread see the cancel.
        this.running = false;
        setMessage("Cancelando...");
    }

    /*
     * Si el marco aún está en ejecución.
     */
    public final boolean isRunning() {
        return this.running;
    }

    /*
     * Preguntar al usuario si desea cancelar el proceso
     * y si es así realizar acciones.
     */
    @Override
    final public boolean mayClose() {
        // Always returns false; a confirmed answer only cancels, and the frame closes at the end
        // of runTask.
        if (running) {
            if (Dialogs.confirm(this.context.getContext(), this.context.getTitle(), "¿Desea cancelar el proceso?", " Sí ", " No ", Dialogs.DEFAULT_OPTION)) {
                this.cancel();
                BaseAction.cancelOnTimeout(this.context, this.getConnection(), this.message);
            }
        }
        // No cerrar, el marco se cierra al final del proceso.
        return false;
    }

    /*
     * Poner un mensaje que se muestra
     * en el marco.
     */
    public final void setMessage(String message) {
        // Once stopped, new messages are replaced by "Cancelando...".
        if (running) {
            this.message.setText(message);
        }
        else {
            this.message.setText("Cancelando...");
        }
    }

    /*
     * Iniciar el proceso que requiere mostrar el marco.
     * Todo lo que se manda a standard output se
     * muestra en el label de texto sin el salto de línea final.
     * ¡Ojo! Este método no se ejecuta en el hilo de ejecución
     * de la ventana principal.
     *
     * Un marco creado sin conexión propia toma la conexión
     * desde la acción del mismo.
     */
    public abstract void runProcess() throws IOException, InterruptedException, InvocationTargetException, SQLException;
}
