/*
 * Runs commands one at a time through a single shared instance, with one worker thread and a queue
 * ordered by command level and guarded by mLock. postCommand and postCommandIfAbsent add commands
 * for the worker started by execute. The worker takes commands from the head and runs them outside
 * the lock, and parks on mNotEmpty while the queue is empty. sendCommand and sendCancelCommand
 * instead run a command on the caller's thread while holding mLock, so posts, removals and the
 * worker's next take wait until they finish. They poll getCurrentCommand, which is guarded by this
 * object's monitor rather than mLock. terminate stops the worker and empties the queue, and
 * removeCommand and tryCancelCommand prune it.
 */
package com.fenrovex.eos;

import android.os.Looper;

import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

    class EOSCommandProcessor implements Runnable {
        /**
         * Created eagerly when the class loads, so getInstance never returns null and every caller
         * shares one queue and one worker.
         */
        private static EOSCommandProcessor sInstance = new EOSCommandProcessor();


        /**
         * Guarded by mLock. Commands with a level stay ahead of any queued command of higher
         * level, and level -1 commands go to the tail.
         */
        private LinkedList<EOSCommand> mQueue = new LinkedList<EOSCommand>();
        private final Lock mLock = new ReentrantLock();
        private final Condition mNotEmpty = mLock.newCondition();
        private boolean mIsActivate;

        /**
         * The worker compares itself with this field on each pass, so nulling or replacing it
         * makes an older worker exit.
         */
        private volatile Thread mProcessor;

        /**
         * Guarded by this object's monitor through the synchronized accessors; a non-null value
         * makes sendCommand and sendCancelCommand wait.
         */
        private EOSCommand mCurrentCommand;

        private EOSCommandProcessor() {
        }

        public static EOSCommandProcessor getInstance() {
            return sInstance;
        }

        /**
         * Starts a worker only when none is registered; after terminate has nulled mProcessor, the
         * next call starts a fresh thread.
         */
        public void execute() {
            if (mProcessor == null) {
                mIsActivate = true;
                mProcessor = new Thread(this);
                mProcessor.start();
            }
        }

        /**
         * Clears the queue and wakes the worker, which exits once it is no longer mProcessor, so a
         * later execute starts exactly one new worker.
         */
        public void terminate() {
            mIsActivate = false;

            synchronized (this) {
                this.notifyAll();
                mProcessor = null;
                mCurrentCommand = null;
            }
            mLock.lock();
            try {
                mQueue.clear();
                mNotEmpty.signalAll();
            } finally {
                mLock.unlock();
            }
        }

        public synchronized EOSCommand getCurrentCommand() {
            return mCurrentCommand;
        }

        public synchronized void setCurrentCommand(EOSCommand inCurrentCommand) {
            mCurrentCommand = inCurrentCommand;
        }

        /**
         * A null list clears the whole queue. Otherwise the running command and each queued
         * command whose exact class name is in the list are asked to cancel, and queued commands
         * that agree are removed. Subclasses of the listed classes do not match.
         */
        public void tryCancelCommand(List<Class<? extends EOSCommand>> inCalssList, Object inParam) {
            mLock.lock();
            try {
                if (inCalssList != null) {
                    synchronized (this) {
                        boolean isCanceled = false;
                        if (mCurrentCommand != null) {
                            final String cmdName = mCurrentCommand.getClass().getName();
                            for (Class<? extends EOSCommand> calss : inCalssList) {
                                String className = calss.getName();
                                if (cmdName.equals(className)) {
                                    isCanceled = mCurrentCommand.tryCancel(inParam);
                                    break;
                                }
                            }
                        }
                        // A successful cancel of the running command ends the call only when
                        // inParam is non-null; with a null inParam the queue is searched as well.
                        if (isCanceled && inParam != null) {
                            return;
                        }
                    }
                    // Still under mLock, so the worker cannot take a command between the check and
                    // its removal.
                    ListIterator<EOSCommand> listIterator = mQueue.listIterator();
                    while (listIterator.hasNext()) {
                        final EOSCommand command = listIterator.next();
                        final String className = command.getClass().getName();
                        for (Class<? extends EOSCommand> calss : inCalssList) {
                            if (className.equals(calss.getName())) {
                                if (command.tryCancel(inParam)) {
                                    listIterator.remove();
                                }
                                break;
                            }
                        }
                    }
                } else {
                    mQueue.clear();
                }
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Only the first queued EOSSetPropertyCommand is compared, because the loop breaks on it
         * whether or not the IDs match. For example, with queued property IDs 5 and then 7, a new
         * command for 7 returns false and a new command for 5 returns true.
         */
        public boolean isSamePropertyID(EOSCommand inCommand) {
            boolean isSamePropertyID = false;

            mLock.lock();
            try {
                if (inCommand.getClass().getName().equals("com.fenrovex.eos.EOSSetPropertyCommand")) {
                    for (EOSCommand command : mQueue) {
                        if (command.getClass().getName().equals("com.fenrovex.eos.EOSSetPropertyCommand")) {
                            if (((EOSSetPropertyCommand) command).getPropertyID() == ((EOSSetPropertyCommand) inCommand).getPropertyID()) {
                                isSamePropertyID = true;
                            }
                            break;
                        }
                    }
                }
            } finally {
                mLock.unlock();
            }
            return isSamePropertyID;
        }

        public void removeCommand(Class<? extends EOSCommand> inCommandClass) {
            removeCommand(inCommandClass, 0);
        }

        /**
         * With a positive limit, the first inMaxQueueSize queued commands of the class are kept
         * and later ones are removed. For example, a limit of 1 with three matches keeps the first
         * and removes the second and third. A limit of zero or less removes all of them, and a
         * null class clears the queue.
         */
        public boolean removeCommand(Class<? extends EOSCommand> inCommandClass, int inMaxQueueSize) {
            boolean isSucceeded = false;

            // Does not wait for the lock: if a sendCommand or another caller holds it, nothing is
            // removed and false is returned.
            if (mLock.tryLock()) {
                try {
                    if (inCommandClass != null) {
                        if (inMaxQueueSize > 0) {
                            long num = 0;
                            ListIterator<EOSCommand> listIterator = mQueue.listIterator();
                            while (listIterator.hasNext()) {
                                EOSCommand command = listIterator.next();
                                if (command.getClass().getName().equals(inCommandClass.getName())) {
                                    ++num;
                                    if (inMaxQueueSize < num) {
                                        listIterator.remove();
                                    }
                                }
                            }
                        } else {
                            ListIterator<EOSCommand> listIterator = mQueue.listIterator();
                            while (listIterator.hasNext()) {
                                EOSCommand command = listIterator.next();
                                if (command.getClass().getName().equals(inCommandClass.getName())) {
                                    listIterator.remove();
                                }
                            }
                        }
                    } else {
                        mQueue.clear();
                    }
                } finally {
                    mLock.unlock();
                }
                isSucceeded = true;
            }

            return isSucceeded;
        }

        /**
         * Adds inCommand only when no queued command has exactly the class name of inCommandClass;
         * a null class always adds. The running command is not checked.
         */
        public void postCommandIfAbsent(Class<? extends EOSCommand> inCommandClass, EOSCommand inCommand, boolean isOperationQueuePriorityVeryLow) {
            boolean isEmptyQueue = true;
            boolean isAbsent = true;
            boolean addedQueue = false;
            mLock.lock();
            try {
                isEmptyQueue = (mQueue.size() == 0);

                // Identify if the queue already has a command of the same class.
                if (inCommandClass != null) {
                    ListIterator<EOSCommand> listIterator = mQueue.listIterator();
                    while (isAbsent && listIterator.hasNext()) {
                        EOSCommand command = listIterator.next();
                        if (command.getClass().getName().equals(inCommandClass.getName())) {
                            isAbsent = false;
                            break;
                        }
                    }
                }
                if (isAbsent) {
                    // A very low priority skips the level ordering, so the command goes to the
                    // tail even ahead of nothing of higher level.
                    if (!isOperationQueuePriorityVeryLow) {
                        final int level = inCommand.getLevel();
                        if (level != -1) {
                            final int count = mQueue.size();
                            for (int i = 0; i < count; ++i) {
                                EOSCommand command = mQueue.get(i);
                                if (command.getLevel() > level) {
                                    inCommand.setIsConcurrent(true);
                                    mQueue.add(i, inCommand);
                                    addedQueue = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!addedQueue) {
                        inCommand.setIsConcurrent(true);
                        mQueue.addLast(inCommand);
                    }
                }
                // The worker waits only when the queue is empty, so a signal is needed only on the
                // empty to non-empty change, and one signal wakes the single worker.
                if (isEmptyQueue && mQueue.size() != 0) {
                    mNotEmpty.signal();
                }
            } finally {
                mLock.unlock();
            }
        }

        /**
         * Does not block: it returns null on an empty queue, and the caller then waits on
         * mNotEmpty.
         */
        private EOSCommand takeCommand() {
            EOSCommand command = null;
            mLock.lock();
            try {
                if (mQueue.size() != 0) {
                    command = mQueue.removeFirst();
                }
            } finally {
                mLock.unlock();
            }
            return command;
        }

        /**
         * Runs inCommand on the caller's thread once no command is current, and returns its error.
         * Holding mLock the whole time stops posts, removals and the worker's next take until it
         * is done.
         */
        public EOSError sendCommand(EOSCommand inCommand) {
            mLock.lock();
            try {
                // Wait for the running command to finish
                while (getCurrentCommand() != null) {
                    // The condition below casts inCommand to EOSCameraCommand whenever its ID is
                    // not EOS_ComID_Command, so a command of another type throws
                    // ClassCastException out of this method.
                    try {
                        Thread.sleep(10L);
                        // On the main thread, poll camera events while waiting
                        if ((Looper.myLooper() == Looper.getMainLooper()) &&
                                (inCommand.mCommandID != EOSCommand.EOS_ComID_Command) &&
                                ((EOSCameraCommand) inCommand).getCamera() != null) {
                            SDK.EdsGetPtpCameraEvent(((EOSCameraCommand) inCommand).getCamera().getCameraRef(), 0xC197);
                        }
                    } catch (InterruptedException e) {}
                }
                // Marked non-concurrent, unlike queued commands, which post and
                // postCommandIfAbsent mark concurrent.
                inCommand.setIsConcurrent(false);
                inCommand.execute();
            } finally {
                mLock.unlock();
                // Runs after the lock is released; off the main thread the caller pauses 10 ms
                // before returning, and on the main thread it returns at once.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e) {}
                }
            }
            return inCommand.getError();
        }

		/**
		 * Retries tryLock every 10 ms, then runs inCommand under the lock. For a non-concurrent
		 * command it waits for the current command to clear. Each retry after a timeout runs
		 * inCommand again.
		 */
		public EOSError sendCancelCommand(EOSCommand inCommand) {
			boolean isLocked = false;
			boolean isTimeout = false;
			do {
				isLocked = mLock.tryLock();
				if (isLocked) {
					try {
						inCommand.execute();
						// A command that is still concurrent after execute returns at once without
						// waiting.
						if(!inCommand.isConcurrent()) {
							long oldTime = System.currentTimeMillis();
							while ((getCurrentCommand() != null)
									&& (isLocked == true) && (isTimeout == false)) {
								try {
									// A running command that must wait until done ends the wait
									// and the outer loop without further retries. It is read once,
									// since the worker may clear it at any time.
									EOSCommand currentCommand = getCurrentCommand();
									if (currentCommand != null && currentCommand.isWaitUntilDone() == true) {
										isTimeout = true;
										continue;
									}

									Thread.sleep(10L);

									if (Looper.myLooper() == Looper.getMainLooper()) {
										if ((inCommand.mCommandID != EOSCommand.EOS_ComID_Command)
												&& ((EOSCameraCommand) inCommand)
												.getCamera() != null) {
											SDK.EdsGetPtpCameraEvent(
													((EOSCameraCommand) inCommand)
													.getCamera().getCameraRef(),
													0xC197);
										}
									} else {
										// The timeout applies only off the main thread. For
										// example, after 1999 ms diff / 1000 is 1 and the wait
										// goes on, while at 2000 ms it is 2, so isLocked turns
										// false and the inner loop ends.
										long currentTime = System.currentTimeMillis();
										long diff = currentTime - oldTime;
										if (2 <= diff / 1000) {
											isLocked = false;
										}
									}
								} catch (InterruptedException e) {
								}
							}
						}
					} finally {
						mLock.unlock();

						// isLocked is false only after a timeout, so the outer loop pauses 100 ms
						// with the lock released and then retries from tryLock.
						if (isLocked == false) {
							try {
								Thread.sleep(100L);
							} catch (InterruptedException e) {
							}
						}
					}
				} else {
					// The lock is held elsewhere, for example by sendCommand, so this waits 10 ms
					// before trying again.
					try {
						Thread.sleep(10L);
					} catch (InterruptedException e) {
					}
				}
			} while((isLocked == false) && (isTimeout == false));

			return inCommand.getError();
		}

        /**
         * Drops inCommand when isSamePropertyID matches. Otherwise the command is marked
         * concurrent and inserted before the first queued command of higher level. For example,
         * with queued levels 1, 1 and 3, a level 2 command lands at index 2, while a level 3 or -1
         * command goes to the tail.
         */
        public void postCommand(EOSCommand inCommand) {
            boolean isEmptyQueue = true;
            boolean addedQueue = false;
            // This check takes and releases mLock on its own, so another post may run between it
            // and the insert below.
            if (!isSamePropertyID(inCommand)) {
                mLock.lock();
                try {
                    isEmptyQueue = (mQueue.size() == 0);

                    inCommand.setIsConcurrent(true);
                    final int level = inCommand.getLevel();
                    if (level != -1) {
                        final int count = mQueue.size();
                        for (int i = 0; i < count; ++i) {
                            EOSCommand command = mQueue.get(i);
                            if (command.getLevel() > level) {
                                mQueue.add(i, inCommand);
                                addedQueue = true;
                                break;
                            }
                        }
                    }
                    if (!addedQueue) {
                        mQueue.addLast(inCommand);
                    }
                    if (isEmptyQueue && mQueue.size() != 0) {
                        mNotEmpty.signal();
                    }
                } finally {
                    mLock.unlock();
                }
            }
        }

        /**
         * Worker loop. It exits once mIsActivate is false or terminate has replaced it.
         */
        @Override
        public void run() {
            while (true) {
                // Checked before each take, so a worker stopped by terminate exits after its
                // current command ends instead of taking another.
                if (!mIsActivate || mProcessor != Thread.currentThread()) {
                    break;
                }

                EOSCommand command = takeCommand();
                if (command == null) { // Wait until a command is queued
                    mLock.lock();
                    try {
                        // Loops to recheck after spurious wakeups. Any exception, including an
                        // interrupt, is swallowed and the loop rechecks whether it may go on.
                        while (mQueue.size() == 0 && mProcessor == Thread.currentThread()) {
                            mNotEmpty.await();
                        }
                    } catch (Exception e) {

                    } finally {
                        mLock.unlock();
                    }
                    continue;
                }

                // Runs outside mLock, so other threads can post, remove or cancel commands while
                // it executes.
                command.execute();
            }
        }
    }
