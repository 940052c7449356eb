/*
 * Daemon thread that checks its own thread group (subgroups included) once a second and calls
 * System.exit(0) after it has repeatedly found itself the only thread left. An interrupt ends the
 * watch without exiting.
 */
package obbebex;

import jp.selnolio.logging.Logger;

/**
 * スレッドグループ内のスレッドが自身だけの状態が続いたらアプリケーションを終了させる。
 * */
public class DeathGazer extends Thread {
    private static final Logger logger;

    public DeathGazer() {
        setName("DeathGazer");
        setDaemon(true);
    }

    public void run() {
        try {
            int count = 0;
            for (;;) {
                int appThCount = getApplicationThreadCount();

                if (appThCount == 1) {
                    //この状態が続いたら終了処理する。
                    if (count >= 3) {
                        exit();
                    }
                    // The lone count must be seen four checks in a row (count reaching 3), plus
                    // the one-second delay in exit, before the process ends.
                    count++;
                } else {
                    count = 0;
                }

                logger.info("Watching...");
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            logger.error("Interrupted while quitting.", ex);
            return;
        }
    }

    private int getApplicationThreadCount() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        // enumerate returns at most 4, which is enough to tell one thread from several.
        Thread[] ths = new Thread[4];
        return g.enumerate(ths, true);
    }

    private void exit() throws InterruptedException {
        logger.info("Application will exit after 1 second.");
        Thread.sleep(1000);
        System.exit(0);
    }

    static {
        logger = Logger.getLogger(DeathGazer.class);
    }

}
