/*
 * Builds a small window holding a header label, a description label and a progress bar, and lets
 * any thread update it or close it by handing the work to the event dispatch thread. init must run
 * first, because setStatus and stop use the static fields it fills. init and stop block until the
 * dispatch thread has done their work, while setStatus only queues its update.
 */
import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * The launcher's splash window, showing the current {@link Status} while the client is resolved.
 * Its components are only touched on the event dispatch thread.
 */
public class SplashScreen {
    private static JWindow window;
    private static JLabel header;
    private static JLabel description;
    private static JProgressBar progressBar;

    public static void init() throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(() -> {
            header = new JLabel(" ");
            description = new JLabel(" ");
            progressBar = new JProgressBar();

            JPanel panel = new JPanel(new BorderLayout(0, 8));
            panel.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));
            panel.add(header, BorderLayout.NORTH);
            panel.add(description, BorderLayout.CENTER);
            panel.add(progressBar, BorderLayout.SOUTH);

            window = new JWindow();
            window.setContentPane(panel);
            window.setSize(400, 110);
            window.setLocationRelativeTo(null);
            window.setVisible(true);
        });
    }

    public static void setStatus(Status status) {
        SwingUtilities.invokeLater(() -> {
            header.setText(status.getHeader());
            description.setText(status.getDescription());

            long maxProgress = status.getMaxProgress();
            // A maxProgress of zero or less makes the bar indeterminate; otherwise progress is
            // scaled to a fixed maximum of 1000, so 250 of 1000 gives a value of 250, and 250 of
            // 4000 gives 62 after integer division.
            progressBar.setIndeterminate(maxProgress <= 0);
            if (maxProgress > 0) {
                progressBar.setMaximum(1000);
                progressBar.setValue((int) (status.getCurrentProgress() * 1000 / maxProgress));
            }
        });
    }

    public static void stop() throws InterruptedException, InvocationTargetException {
        SwingUtilities.invokeAndWait(() -> window.dispose());
    }
}
