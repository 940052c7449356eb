/*
 * Runs at shutdown, as its log lines call it, a shutdown hook. When the RuntimeProperties report a
 * quit, it waits in 400 ms steps until SWTMainWindow.exit is set and then returns without touching
 * the window. Otherwise it checks that the main window and its shell exist and are not disposed.
 * It then closes the shell on the display thread through syncExec.
 */
package obbebex.swt;

import jp.selnolio.logging.Logger;

import org.eclipse.swt.widgets.Display;

import obbebex.RuntimeProperties;

public class SWTShutdown implements Runnable
{

    private final static Logger logger =
        Logger.getLogger(SWTShutdown.class);

    private RuntimeProperties rp;
    private SWTMainWindow main;

    SWTShutdown(SWTMainWindow main, RuntimeProperties rp)
    {
        this.main = main;
        this.rp = rp;
    }

    public void run()
    {
        logger.info("Shutdown hook start.");
        if (this.rp.isQuit()) {
            // Only a change of SWTMainWindow.exit ends this loop. An interrupt is printed and the
            // wait continues.
            while (!SWTMainWindow.exit) {
                try {
                    logger.debug("waiting...");
                    Thread.yield();
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            logger.info("Shutdown hook has been cancelled.");
            return;
        }
        if (this.main == null || this.main.getShell() == null) {
            logger.error("main == null || main.getShell() == null");
            return;
        }
        if (this.main.getShell().isDisposed()) {
            logger.error("Shutdown process quit because main.getShell().isDisposed() returned true.");
            return;
        }
        logger.info("Shutdown hook will dispose main shell.");
        SWTCloseMainWindowAction sdMain = new SWTCloseMainWindowAction(this.main);
        // syncExec blocks until the close has run on the UI thread, so "Shutdown hook end." is
        // logged only afterwards.
        Display.getDefault().syncExec(sdMain);
        logger.info("Shutdown hook end.");
    }

    private static class SWTCloseMainWindowAction implements Runnable
    {
        private SWTMainWindow main;

        SWTCloseMainWindowAction(SWTMainWindow main)
        {
            this.main = main;
        }

        public void run()
        {
            // Quits as the display's close request does, so the close is not turned into an iconify.
            this.main.explicitlyQuit = true;
            this.main.getShell().close();
        }
    }

}
