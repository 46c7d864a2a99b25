/*
 * Feeds synthetic PROGRESSED transfer events through the launcher's transfer listener and checks
 * the splash screen's progress bar. It expects the bar to show a quarter when the length is known,
 * to be indeterminate when the length is not known, and to stop showing after stop.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.transfer.TransferEvent;
import org.eclipse.aether.transfer.TransferResource;
import org.junit.jupiter.api.Test;

class SplashScreenTest {
    @Test
    void showsDownloadProgressOrIndeterminateWhenSizeUnknown() throws Exception {
        SplashScreen.init();
        LauncherRepositoryTransferListener listener = new LauncherRepositoryTransferListener();
        TransferResource resource = new TransferResource("", "file:///repo/", "client.jar", null, null);
        TransferEvent.Builder event = new TransferEvent.Builder(new DefaultRepositorySystemSession(), resource)
                .setType(TransferEvent.EventType.PROGRESSED)
                .setTransferredBytes(250);

        // The builder and the resource are reused, so each build picks up the content length set
        // just before it; 250 of 1000 bytes is expected to read as 0.25.
        resource.setContentLength(1000);
        listener.transferProgressed(event.build());
        // An empty task waits for the updates that setStatus queued with invokeLater, since the
        // dispatch thread runs events in order.
        SwingUtilities.invokeAndWait(() -> { });
        JProgressBar bar = findProgressBar(Window.getWindows());
        assertFalse(bar.isIndeterminate());
        assertEquals(0.25, bar.getPercentComplete(), 0.001);

        resource.setContentLength(-1);
        listener.transferProgressed(event.build());
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(bar.isIndeterminate());

        SplashScreen.stop();
        assertFalse(bar.isShowing());
    }

    /**
     * Searches the window trees depth first for the first progress bar, returning null when there
     * is none.
     */
    private static JProgressBar findProgressBar(Component[] components) {
        for (Component component : components) {
            if (component instanceof JProgressBar) {
                return (JProgressBar) component;
            }
            if (component instanceof Container) {
                JProgressBar bar = findProgressBar(((Container) component).getComponents());
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }
}
