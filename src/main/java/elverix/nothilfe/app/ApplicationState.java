/*
 * Eagerly created singleton holding one flag that says whether the application is stopped; the
 * flag starts as false until setStopped changes it.
 */
package elverix.nothilfe.app;

/**
 * ApplicationState saves Application state
 */
public class ApplicationState {

    private static ApplicationState ourInstance = new ApplicationState();

    private boolean stopped = false;

    private ApplicationState() {
    }

    public static ApplicationState getInstance() {
        return ourInstance;
    }

    /**
     * @param stopped is application stopped
     */
    public void setStopped(boolean stopped) {
        this.stopped = stopped;
    }

    public boolean getStopped() {
        return this.stopped;
    }
}
