/*
 * Runs chains of runnables in order, each step on either the JavaFX application thread or the
 * Swing event dispatch thread. Each chain is a RunQueue, and a step is posted only after the
 * previous step has finished. Chains run one after another, in the order their go calls were made,
 * through the shared mainQueue, and all queue state is guarded by one lock. onFxThread and
 * onEdtThread post a single step at once; the firstOn methods start a chain that is extended with
 * the thenOn methods and submitted by go.
 */
import java.util.LinkedList;
import java.util.Queue;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

public class UIThreadRunnableQueue {

    /**
     * Holds the chains that have called go, in order; the head is the chain currently posting, and
     * it stays until its last step has run.
     */
    private Queue<RunQueue> mainQueue = new LinkedList<>();
    private final Object lock = new Object();

    public void onFxThread(Runnable runnable) {
        new RunQueue(runnable, ThreadRequirement.FX_APPLICATION_THREAD).go();
    }

    public void onEdtThread(Runnable runnable) {
        new RunQueue(runnable, ThreadRequirement.EVENT_DISPATCH_THREAD).go();
    }

    /**
     * Returns a chain that has not been submitted, so nothing runs until go; a null runnable adds
     * no first step.
     */
    public RunQueue firstOnFxThread(Runnable runnable) {
        return new RunQueue(runnable, ThreadRequirement.FX_APPLICATION_THREAD);
    }

    public RunQueue firstOnEdtThread(Runnable runnable) {
        return new RunQueue(runnable, ThreadRequirement.EVENT_DISPATCH_THREAD);
    }

    private enum ThreadRequirement {
        FX_APPLICATION_THREAD,
        EVENT_DISPATCH_THREAD
    }

    public class RunQueue {

        private boolean gone = false;
        private Queue<UIThreadRunnable> stepQueue = new LinkedList<>();

        private RunQueue(Runnable runnable, ThreadRequirement on) {
            if (runnable!=null) {
                synchronized (lock) {
                    stepQueue.add(new UIThreadRunnable(runnable, on));
                }
            }
        }

        /**
         * Adding after go throws IllegalStateException, because the chain may already be draining.
         */
        public RunQueue thenOnFxThread(Runnable runnable) {
            synchronized (lock) {
                if (gone) {
                    throw new IllegalStateException();
                } else {
                    stepQueue.add(new UIThreadRunnable(runnable, ThreadRequirement.FX_APPLICATION_THREAD));
                }
            }
            return this;
        }

        public RunQueue thenOnEdtThread(Runnable runnable) {
            synchronized (lock) {
                if (gone) {
                    throw new IllegalStateException();
                } else {
                    stepQueue.add(new UIThreadRunnable(runnable, ThreadRequirement.EVENT_DISPATCH_THREAD));
                }
            }
            return this;
        }

        /**
         * Only a non-empty chain is enqueued. It starts posting at once only when it is the sole
         * entry; otherwise the chain ahead of it starts it when that chain finishes.
         */
        public void go() {
            synchronized (lock) {
                gone = true;
                if (stepQueue.size()>0) {
                    mainQueue.add(this);
                    if (mainQueue.size()==1) {
                        tryPostNextRunnable();
                    }
                }
            }
        }

        /**
         * Always called with the lock held. It posts one step whose wrapper re-enters this method
         * under the lock after running, which is what posts the next step.
         */
        private void tryPostNextRunnable() {

            if (stepQueue.size()>0) {

                final UIThreadRunnable next = stepQueue.remove();

                Runnable postStep = new Runnable() {
                    @Override
                    public void run() {
                        // An exception is printed and does not stop the chain, and the finally
                        // block makes sure the next step or chain is still posted.
                        try {
                            next.todo.run();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            synchronized (lock) {
                                tryPostNextRunnable();
                            }
                        }
                    }
                };

                if (next.on == ThreadRequirement.FX_APPLICATION_THREAD) {
                    Platform.runLater(postStep);
                } else if (next.on == ThreadRequirement.EVENT_DISPATCH_THREAD) {
                    SwingUtilities.invokeLater(postStep);
                }

            } else {

                // Removes the head, which is this chain, since only the head chain ever posts
                // steps; the next chain, if any, then starts.
                mainQueue.remove();
                if (mainQueue.size()>0) {
                    mainQueue.peek().tryPostNextRunnable();
                }
            }

        }

        private class UIThreadRunnable {
            Runnable todo;
            ThreadRequirement on;
            private UIThreadRunnable(Runnable todo, ThreadRequirement on) {
                this.todo = todo;
                this.on = on;
            }
        }

    }

}
