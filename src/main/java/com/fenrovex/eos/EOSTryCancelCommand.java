/*
 * Asks EOSCommandProcessor to cancel commands of the listed classes for one item. The command is
 * built through Builder. Whether it runs concurrently is fixed at construction from execSync.
 * execute either runs mTask inline or hands it to a new single-thread executor. Errors from the
 * cancel attempt are stored in mError.
 */
package com.fenrovex.eos;

import android.os.Handler;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class EOSTryCancelCommand extends EOSCameraCommand {
    private final EOSItem mItem;
    private final List<Class<? extends EOSCommand>> mCalssList;

    /**
     * Resets mError before each run and skips the cancel request once the command is cancelled.
     * notifyCompletion receives true only when the command runs synchronously.
     */
    protected final Runnable mTask = new Runnable() {
        @Override
        public void run() {
            mError = EOSError.NOERR;

            if (!isCancel()) {
                executeCommand();
            }

            notifyCompletion(!isConcurrent());
        }
    };

    private EOSTryCancelCommand(Builder builder) {
        super(builder.camera, builder.handler);

        mItem = builder.item;
        mCalssList = builder.calssList;

        // execSync true means not concurrent. The Builder default of false leaves the command
        // concurrent.
        mIsConcurrent.set(!builder.execSync);
    }

    /**
     * Empty so that the mode chosen in the Builder cannot be changed later.
     */
    @Override
    public void setIsConcurrent(boolean isConcurrent) {
    }

    @Override
    public void executeCommand() {
        try {
            EOSCommandProcessor.getInstance().tryCancelCommand(mCalssList, mItem);

        } catch (EOSException e) {
            mError = e.getError();

        } catch (Exception e) {
            mError = EOSError.UNKNOWNERROR;
        }
    }

    /**
     * The executor runs this one task. shutdown lets the task finish and then lets the executor's
     * thread end.
     */
    @Override
    public void execute() {
        if (isConcurrent()) {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(mTask);
            executor.shutdown();
        } else {
            mTask.run();
        }
    }

    /**
     * The item and class list stay null unless set, and execSync defaults to false.
     */
    public static class Builder {
        private final EOSCamera camera;
        private final Handler handler;

        private EOSItem item;
        private List<Class<? extends EOSCommand>> calssList;
        private boolean execSync;

        public Builder(EOSCamera camera, Handler handler) {
            this.camera = camera;
            this.handler = handler;
        }

        public Builder setItem(EOSItem item) {
            this.item = item;
            return this;
        }

        public Builder setCalssList(List<Class<? extends EOSCommand>> calssList) {
            this.calssList = calssList;
            return this;
        }

        public Builder setExecSync(boolean execSync) {
            this.execSync = execSync;
            return this;
        }

        public EOSTryCancelCommand build() {
            return new EOSTryCancelCommand(this);
        }
    }
}
