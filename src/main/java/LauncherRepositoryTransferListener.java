/*
 * Turns resolver transfer callbacks into splash-screen download progress and console logging.
 * Start and progress events set a Downloading status showing bytes so far against the resource's
 * content length. Initiation, corruption and failure events are printed, along with the stack
 * trace of any attached exception, while success does nothing. Launcher installs a single instance
 * on its session.
 */
import org.eclipse.aether.transfer.TransferCancelledException;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferListener;

public class LauncherRepositoryTransferListener implements TransferListener {

    @Override
    public void transferInitiated(TransferEvent event) throws TransferCancelledException {
        System.out.println("Transfer init");
        System.out.println("event = " + event);
    }

    @Override
    public void transferStarted(TransferEvent event) throws TransferCancelledException {
        // At start the transferred count is normally zero; getContentLength returns -1 when the
        // length is unknown, and that value is passed to maxProgress unchanged.
        String description = event.getResource().getResourceName();

        SplashScreen.setStatus(
                Status.builder()
                        .header("Downloading")
                        .description(description)
                        .currentProgress(event.getTransferredBytes())
                        .maxProgress(event.getResource().getContentLength())
                        .build()
        );
    }

    @Override
    public void transferProgressed(TransferEvent event) throws TransferCancelledException {
        // Called repeatedly as bytes arrive; each call builds a new Status instead of updating the
        // previous one.
        String description = event.getResource().getResourceName();

        SplashScreen.setStatus(
                Status.builder()
                        .header("Downloading")
                        .description(description)
                        .currentProgress(event.getTransferredBytes())
                        .maxProgress(event.getResource().getContentLength())
                        .build()
        );
    }

    @Override
    public void transferCorrupted(TransferEvent event) throws TransferCancelledException {
        System.err.println("Transfer corrupted");
        System.err.println("event = " + event);
        // The event may carry no exception, so it is checked before printing.
        Exception exception = event.getException();

        if (exception != null) {
            exception.printStackTrace();
        }
    }

    /**
     * Completion leaves the last progress status on screen until the next transfer or main
     * replaces it.
     */
    @Override
    public void transferSucceeded(TransferEvent event) {
    }

    @Override
    public void transferFailed(TransferEvent event) {
        System.err.println("Transfer failed");
        System.err.println("event = " + event);
        // A failure is only logged here; the resolver still reports it to the caller, which ends
        // main.
        Exception exception = event.getException();

        if (exception != null) {
            exception.printStackTrace();
        }
    }
}
