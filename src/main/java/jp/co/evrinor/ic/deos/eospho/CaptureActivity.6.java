package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CaptureActivity extends Activity implements EOSEventListener,
PictureViewSlideView.PictureViewSlideViewI, CaptureReleaseButton.CaptureReleaseButtonI {

	private View MFIndicatorMark;
	private Handler mHandler;

	private View mfCmdIndicatorView;

	Integer mnDispProperty;
	Integer mnReleaseMode;

	private Map<Integer, Integer> relatedBalloon;

	AsyncReleaseTask mAsyncReleaseTask;

	AsyncDownloadRequestTask mAsyncDownloadRequestTask;

	Object cancelObject;

	List<EOSItem> mDownloadThumbnailList;

	public class AsyncReleaseTask extends AsyncTask<Boolean, Void, EOSError> {

		private volatile boolean mfShootInSw1;
		private volatile boolean mfButtonDown = true;
		private int mnReleaseSw;
		private volatile boolean mfMoveInSw1;
		private volatile boolean mfReleaseSw2;

		public AsyncReleaseTask(int inReleaseSw) {
			mnReleaseSw = inReleaseSw;
			mfMoveInSw1 = false;
			mfReleaseSw2 = false;
		}

		void buttonUp() {
			mfButtonDown = false;
		}

		@Override
		protected EOSError doInBackground(Boolean... arg0) {
			EOSError EosErr = null;

			// Minimum priority, since these loops poll every 1 ms.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			// Any other value does nothing. All three paths return null, so onPostExecute always
			// receives null.
			if (mnReleaseSw == 1) {
				EosErr = releaseSw1();
			} else if (mnReleaseSw == 2) {
				EosErr = releaseSw2();
			} else if (mnReleaseSw == 3) {
				EosErr = releaseRec();
			}

			try {
				Thread.sleep(1);
			} catch (Exception e) {
			}

			return EosErr;
		}

		@Override
		protected void onPostExecute(EOSError eosError) {
			mAsyncReleaseTask = null;
		}

		void setMoveInSw1(Boolean ifMoveIn) {
			mfMoveInSw1 = ifMoveIn;
		}

		void setReleaseSw2(Boolean ifReleaseSw2) {
			mfReleaseSw2 = ifReleaseSw2;

		}

		EOSError releaseSw1() {
			mfShootInSw1 = false;

			if (EOSCore.getInstance().getConnectedCamera().getLiveViewState()
					.getRemoteState() == 0) {

				EOSCore.getInstance()
						.getConnectedCamera()
						.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_HALFWAY, true, false,
								new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError eosError) {
										// Error ID 36097 is accepted like 0. Any other error calls
										// buttonUp so the wait loop below ends.
										if (eosError.getErrorID() == 0
												|| eosError.getErrorID() == 36097) {
										} else {
											buttonUp();
										}
									}
								});
			} else {
				EOSCore.getInstance().getConnectedCamera()
						.autofocus(1, false, new EOSCamera.EOSCompleteOperation() {
							@Override
							public void handleComplete(EOSError eosError) {
								if (eosError.getErrorID() == 0
										|| eosError.getErrorID() == 36097) {

								} else {
									buttonUp();
								}
							}
						});
			}

			// Runs while the button is held, a full press is active, or SW2 is requested. It exits
			// only when all three are false, so mfReleaseSw2 must be cleared for the task to end.
			while (mfButtonDown == true || mfShootInSw1 == true || mfReleaseSw2 == true) {

				// mfShootInSw1 is set before sending, so the full press is sent once per
				// transition and not on every 1 ms pass.
				if (mfButtonDown == true && mfShootInSw1 == false
						&& (mfMoveInSw1 == true || mfReleaseSw2 == true)) {

					mfShootInSw1 = true;

					EOSCore.getInstance()
							.getConnectedCamera()
							.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, false,
									false, new EOSCamera.EOSCompleteOperation() {
										@Override
										public void handleComplete(EOSError arg0) {
										}
									});

				} else if (mfButtonDown == false || (mfShootInSw1 == true && mfMoveInSw1 == false
						&& mfReleaseSw2 == false)) {

					mfShootInSw1 = false;

					EOSCore.getInstance()
							.getConnectedCamera()
							.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false,
									new EOSCamera.EOSCompleteOperation() {
										@Override
										public void handleComplete(EOSError arg0) {
										}
									});

				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

			// The remote state is read again, so teardown follows the state current at release,
			// not the one used at 99.
			if (EOSCore.getInstance().getConnectedCamera().getLiveViewState()
					.getRemoteState() == 0) {
				recoveryrReleaseOperation();
			} else {
				autofocusOff();
			}

			return null;
		}

		void autofocusOff() {
			if (EOSCore.getInstance().getConnectedCamera() != null) {
				EOSCore.getInstance().getConnectedCamera()
						.autofocus(0, false, new EOSCamera.EOSCompleteOperation() {
							@Override
							public void handleComplete(EOSError eosError) {
								// While autofocus-off fails with error ID 129 it retries every 200
								// ms on mHandler without limit. Other errors stop it.
								if (eosError.getErrorID() == 129) {
									mHandler.postDelayed(new Runnable() {
										@Override
										public void run() {
											autofocusOff();
										}
									}, 200);
								}
							}

						});
			}
		}

		void releaseSwOff() {
			if (EOSCore.getInstance().getConnectedCamera() != null) {
				EOSCore.getInstance().getConnectedCamera()
						.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_OFF, true, false,
								new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError eosError) {
										if (eosError.getErrorID() == 129) {
											mHandler.postDelayed(new Runnable() {
												@Override
												public void run() {
													releaseSwOff();
												}
											}, 200);
										}
									}

								});
			}

		}

		EOSError releaseSw2() {

			Boolean fAutoFocus = true;
			// Autofocus is skipped for release mode 1, or for mode 0 with display property 3. Both
			// fields unbox here, so mnReleaseMode must be non-null, and so must mnDispProperty
			// when the mode is 0.
			if (mnReleaseMode == 1
					|| (mnReleaseMode == 0 && mnDispProperty == 3)) {
				fAutoFocus = false;
			}

			EOSCore.getInstance().getConnectedCamera()
					.shooting(EOSCamera.EOSShootType.EOS_SHOOT_TYPE_COMPLETELY, fAutoFocus, false,
							new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError eosError) {
									if (eosError.getErrorID() == 0) {

									} else {
										buttonUp();
									}
								}

							});

			// Blocks until buttonUp. A failed shot ends the wait through the callback above.
			while (mfButtonDown == true) {

				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

			recoveryrReleaseOperation();

			buttonUp();

			return null;
		}

		EOSError releaseRec() {
			// Recording starts with 4 and, once the button is released, stops with 0.
			EOSCore.getInstance().getConnectedCamera()
					.record(4, false,
							new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError eosError) {
									if (eosError.getErrorID() == 0) {

									} else {
										buttonUp();
									}
								}
							});

			while (mfButtonDown == true) {

				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}

			EOSCore.getInstance().getConnectedCamera()
					.record(0, false,
							new EOSCamera.EOSCompleteOperation() {
								@Override
								public void handleComplete(EOSError eosError) {
									if (eosError.getErrorID() == 0) {
									} else {
										buttonUp();
									}
								}
							});

			return null;
		}
	}

	public class AsyncDownloadRequestTask extends AsyncTask<Void, Void, EOSError> {

		List<EOSItem> mEosItemList = new ArrayList<EOSItem>();

		AsyncDownloadRequestTask(EOSItem iEosItem) {
			request_decode(iEosItem);
		}

		void request_decode(EOSItem iEosItem) {
			synchronized (mEosItemList) {
				mEosItemList.add(iEosItem);
			}
		}

		volatile EOSItem mRequestEosItem = null;

		EOSError downloadEosCamera(final EOSItem eosItem,
				final EOSCamera.EOSCompleteOperation inOperation) {

			EOSError retError = null;

			final EOSCamera.EOSCompleteOperation myHandler = new EOSCamera.EOSCompleteOperation() {
				@Override
				public void handleComplete(EOSError inError) {
					myHandleComplete(eosItem, inOperation, inError);
				}
			};

			// Pending image downloads are cancelled first. cancelObject must be non-null and is
			// shared as a lock.
			synchronized (cancelObject) {
				retError = EOSCore.getInstance().getConnectedCamera()
						.downloadCancelAll(EOSCamera.EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
			}

			if (retError.getErrorID() != 0) {
				inOperation.handleComplete(retError);
				return retError;
			}

			boolean isEosItemSupported = true;

			synchronized (cancelObject) {
				isEosItemSupported = (((TheApp) getApplication())
						.getEosItemSupportStatus(eosItem) == 1);
			}

			// Unsupported item
			if (!isEosItemSupported) {
				// retError here is the successful cancel result. Calling the completion still
				// clears mRequestEosItem.
				inOperation.handleComplete(retError);
				return retError;
			}

			// RAW (CR2) images are fetched as a preview
			boolean isDownloadPreview = eosItem.getItemName().matches(".*\\.[cC][rR]2.*");

			// The match is case-insensitive and anywhere in the name: "IMG_1.CR2" matches, and so
			// does "a.cr2.jpg".
			if (isDownloadPreview) {
				retError = EOSCore.getInstance().getConnectedCamera()
						.downloadPreview(eosItem, false, myHandler);
			} else {

				if (EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload()
						&& (!eosItem.getIsOtherCamera()) && (!eosItem.getIsTrimming())) {
					retError = EOSCore.getInstance().getConnectedCamera()
							.downloadResizeImage(eosItem, myHandler);
					// On null or error ID 268435977, falls back to a full-size download.
					if (retError == null
							|| retError.getErrorID() == 268435977) {
						retError = EOSCore.getInstance().getConnectedCamera()
								.downloadImage(eosItem, false, myHandler);
					}

				} else {
					retError = EOSCore.getInstance().getConnectedCamera()
							.downloadImage(eosItem, false, myHandler);
				}
			}

			// Error
			if (retError == null || retError.getErrorID() != 0) {
				// Synchronous failures are reported here. On success, completion arrives through
				// myHandler.
				inOperation.handleComplete(retError);
			}

			return retError;
		}

		void myHandleComplete(final EOSItem eosItem, EOSCamera.EOSCompleteOperation inOperation,
				EOSError inError) {
			// A retryable error is handled only while this item is still the current request. The
			// completion runs first so mRequestEosItem is cleared before the item is queued again
			// 2000 ms later; otherwise the duplicate check in doInBackground would skip it. For a
			// stale item, inOperation is not called at all.
			if (((TheApp) getApplication()).needRetryDownloadError(inError.getErrorID())) {
				if (eosItem == mRequestEosItem) {
					inOperation.handleComplete(inError);
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							request_decode(eosItem);
						}
					}, 2000);
				}
			} else {
				inOperation.handleComplete(inError);
			}
		}

		@Override
		protected EOSError doInBackground(Void... arg0) {
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			while (mfLoop) {

				if (mEosItemList.size() > 0) {
					// Thumbnail downloads take precedence, so this waits until
					// mDownloadThumbnailList is empty.
					while (mDownloadThumbnailList.size() > 0) {
						try {
							Thread.sleep(1);
						} catch (Exception e) {
						}
					}

					EOSItem item;
					synchronized (mEosItemList) {
						if (mEosItemList.size() > 0) {
							// Only the newest request is served and the rest are discarded. For
							// example, if A, B and C are queued, only C is downloaded.
							item = mEosItemList.get(mEosItemList.size() - 1);
						} else {
							item = null;
						}
						mEosItemList.clear();
					}

					// Skips an item that is already in flight. mRequestEosItem is cleared by the
					// completion passed below.
					if (item != null && mRequestEosItem != item) {
						if (((TheApp) getApplication()).isCameraConnected() == true) {
							// With display info state 4 nothing is fetched, and because the list
							// was already cleared the request is lost.
							if (EOSCore.getInstance().getConnectedCamera().getDispInfoState() != 4) {
								mRequestEosItem = item;
								downloadEosCamera(mRequestEosItem, new EOSCamera.EOSCompleteOperation() {
									@Override
									public void handleComplete(EOSError arg0) {
										mRequestEosItem = null;
									}
								});
							}
						}
					}
				}
				try {
					Thread.sleep(1);
				} catch (Exception e) {
				}
			}
			return null;
		}

		/**
		 * Volatile so that clearing it from another thread stops the loop.
		 */
		volatile Boolean mfLoop = true;

		@Override
		protected void onPostExecute(EOSError eosError) {
			mAsyncDownloadRequestTask = null;
		}
	}

	/*
	 * 
	 * DriveLens Button (MF) 
	 * 
	 */
	class DriveLensButtonTouchListener implements View.OnTouchListener {

		final static int LONGCLICK_JUDGE_TIME = 1000; // [ms]
		final static int MF_MAX_INTERVAL = 1200; // [ms]
		final static int MF_MIN_INTERVAL = 300; // [ms]
		final static int MF_DEFAULT_INTERVAL = 500; // [ms]

		View clickedView = null;
		View balloon = null;
		int y;
		int defaultViewTop = 0;
		int actionDownY;
		boolean isMoveEnable = false;

		int markDefaultTop = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			y = (int) event.getRawY();
			clickedView = v;
			switch (event.getActionMasked()) {

			case MotionEvent.ACTION_DOWN:

				defaultViewTop = clickedView.getTop();
				markDefaultTop = MFIndicatorMark.getTop();
				actionDownY = y;
				isMoveEnable = false;

				// Every MF button id must be mapped in relatedBalloon. A missing key unboxes null
				// and throws.
				balloon = findViewById(relatedBalloon.get(clickedView.getId()));

				// Set drive direction and step
				switch (v.getId()) {
				case R.id.capture_mf_near3_button:
				case R.id.capture_mf_near2_button:
				case R.id.capture_mf_near1_button:
					drivelensDirection = 0;
					break;
				case R.id.capture_mf_far1_button:
				case R.id.capture_mf_far2_button:
				case R.id.capture_mf_far3_button:
					drivelensDirection = 32768;
					break;
				}
				switch (v.getId()) {
				case R.id.capture_mf_near3_button:
				case R.id.capture_mf_far3_button:
					driveStep = 3;
					break;
				case R.id.capture_mf_near2_button:
				case R.id.capture_mf_far2_button:
					driveStep = 2;
					break;
				case R.id.capture_mf_near1_button:
				case R.id.capture_mf_far1_button:
					driveStep = 1;
					break;
				}

				// Send drive command
				CaptureActivity.this.driveLens(drivelensDirection, driveStep);

				// Start loop to send drive command after LONGCLICK_JUDGE_TIME
				mMFInterval = MF_DEFAULT_INTERVAL;
				isKeepPressed = true;

				// Drops a start that has not run yet, so an earlier press cannot start the repeat
				// thread late.
				if (keepSendingDriveLensCmndProc != null) {
					mHandler.removeCallbacks(keepSendingDriveLensCmndProc);
				}
				keepSendingDriveLensCmndProc = new KeepSendingDriveLensCommand();
				// One step is sent at once. Repeating starts only if the button is still held
				// after 1000 ms.
				mHandler.postDelayed(keepSendingDriveLensCmndProc, LONGCLICK_JUDGE_TIME);

				break;

			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:

				// Stop repeat-mode
				isKeepPressed = false;

				if (isMoveEnable) {
					// Animate the button back to its default position
					int translateValue = defaultViewTop - clickedView.getTop();
					TranslateAnimation animationT = new TranslateAnimation(Animation.ABSOLUTE,
							0.0f, Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
							Animation.ABSOLUTE, translateValue);
					animationT.setDuration(500);
					animationT.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							clickedView.layout(clickedView.getLeft(), defaultViewTop,
									clickedView.getLeft() + clickedView.getWidth(), defaultViewTop
											+ clickedView.getHeight());
							clickedView.setEnabled(true);
							clickedView.setAnimation(null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}

						@Override
						public void onAnimationStart(Animation animation) {
						}
					});

					clickedView.startAnimation(animationT);
					// Disabled during the 500 ms animation and re-enabled when it ends.
					clickedView.setEnabled(false);
				}
				isMoveEnable = false;

				// Hide MF Indicator
				MFIndicatorMark.setVisibility(View.INVISIBLE);

				// Reset layout as default
				int markTop = markDefaultTop;
				MFIndicatorMark.layout(MFIndicatorMark.getLeft(), markTop, MFIndicatorMark.getLeft()
						+ MFIndicatorMark.getWidth(), markTop + MFIndicatorMark.getHeight());

				// Show arrow icon
				findViewById(R.id.capture_mf_arrow_up).setVisibility(View.VISIBLE);
				findViewById(R.id.capture_mf_arrow_down).setVisibility(View.VISIBLE);

				if (balloon.getVisibility() == View.VISIBLE) {
					balloon.setVisibility(View.INVISIBLE);
				}

				// Stop drive command loop
				if (mKeepSendingCmdThread != null) {
					// Interrupt wakes the sleep so repeating stops now, not after up to
					// mMFInterval.
					mKeepSendingCmdThread.interrupt();
				}

				break;

			case MotionEvent.ACTION_MOVE:

				if (!isKeepPressed) {
					return true;
				}

				int oldTop = clickedView.getTop();
				// The view follows the finger and is clamped to half its height either way. With
				// height 90 the range is default ±45 and dragging begins past 90/2/3 = 15 px.
				int currentViweTop = defaultViewTop - (actionDownY - y);
				// Upper limit
				int min = defaultViewTop - clickedView.getHeight() / 2;
				// Lower limit
				int max = defaultViewTop + clickedView.getHeight() / 2;

				// Check move range
				if (currentViweTop < min) {
					currentViweTop = min;
				} else if (max < currentViweTop) {
					currentViweTop = max;
				}

				// Check Enable move
				final int ENABLE_MOVE_HEIGHT = clickedView.getHeight() / 2 / 3;
				if (Math.abs(actionDownY - y) > ENABLE_MOVE_HEIGHT) {
					isMoveEnable = true;
				}

				if (!isMoveEnable || oldTop == currentViweTop) {
					break;
				}

				clickedView.layout(clickedView.getLeft(), currentViweTop, clickedView.getLeft()
						+ clickedView.getWidth(), currentViweTop + clickedView.getHeight());

				// Show MF Indicator
				if (MFIndicatorMark.getVisibility() != View.VISIBLE) {
					MFIndicatorMark.setVisibility(View.VISIBLE);
				}

				// Update MF Indicator using the position is changed
				updateMFIndicator(defaultViewTop - currentViweTop);

				if (balloon.getVisibility() == View.VISIBLE) {
					balloon.setVisibility(View.INVISIBLE);
				}

				break;

			}

			return false;
		}

		/* 
		 * 
		 * Update MF indicator
		 * 
		 */
		void updateMFIndicator(int ButtonMove) {

			// Scales button travel to indicator travel, truncating. With indicator 200, button 90
			// and travel 45, MarkMove is 100.
			final int MarkMove = mfCmdIndicatorView.getHeight() * ButtonMove
					/ clickedView.getHeight();
			MFIndicatorMark.layout(MFIndicatorMark.getLeft(), markDefaultTop - MarkMove,
					MFIndicatorMark.getLeft() + MFIndicatorMark.getWidth(), markDefaultTop
							- MarkMove + MFIndicatorMark.getHeight());

			// Interval update
			final int prev = MF_DEFAULT_INTERVAL;
			int perOffset = 0;
			if (MarkMove > 0) {
				// Dragging up shortens the interval by up to 200 ms per half indicator height, and
				// dragging down lengthens it by up to 700. With height 200, MarkMove 100 gives 300
				// ms and -100 gives 1200 ms. The indicator height must be at least 2.
				perOffset = 200 * MarkMove / (mfCmdIndicatorView.getHeight() / 2);
			} else if (MarkMove == 0) {
				perOffset = 0;
			} else {
				perOffset = 700 * MarkMove / (mfCmdIndicatorView.getHeight() / 2);
			}
			mMFInterval = prev - perOffset;
			mMFInterval = Math.max(mMFInterval, MF_MIN_INTERVAL);
			mMFInterval = Math.min(mMFInterval, MF_MAX_INTERVAL);

			// At a limit, the arrow pointing further that way is hidden.
			if (mMFInterval == MF_MIN_INTERVAL) {
				if (findViewById(R.id.capture_mf_arrow_up).getVisibility() != View.INVISIBLE) {
					findViewById(R.id.capture_mf_arrow_up).setVisibility(View.INVISIBLE);
				}
			} else if (MF_MAX_INTERVAL == mMFInterval) {
				if (findViewById(R.id.capture_mf_arrow_down).getVisibility() != View.INVISIBLE) {
					findViewById(R.id.capture_mf_arrow_down).setVisibility(View.INVISIBLE);
				}
			} else {
				if (findViewById(R.id.capture_mf_arrow_up).getVisibility() != View.VISIBLE) {
					findViewById(R.id.capture_mf_arrow_up).setVisibility(View.VISIBLE);
				}
				if (findViewById(R.id.capture_mf_arrow_down).getVisibility() != View.VISIBLE) {
					findViewById(R.id.capture_mf_arrow_down).setVisibility(View.VISIBLE);
				}
			}
		}

		// Starts the thread that keeps sending the drive command
		KeepSendingDriveLensCommand keepSendingDriveLensCmndProc = null;

		/**
		 * Volatile because the repeat thread reads these.
		 */
		volatile boolean isKeepPressed = true;
		volatile int mMFInterval = MF_DEFAULT_INTERVAL;

		int drivelensDirection = 0;
		int driveStep = 0;
		private Thread mKeepSendingCmdThread = null;

		class KeepSendingDriveLensCommand implements Runnable {
			@Override
			public void run() {
				// If released within 1000 ms this does nothing. The balloon shows only when not
				// dragging.
				if (isKeepPressed) {
					MFIndicatorMark.setVisibility(View.VISIBLE);
					if (!isMoveEnable) {
						balloon.setVisibility(View.VISIBLE);
					}

					// mMFInterval is read on each pass, so dragging changes the repeat rate live.
					mKeepSendingCmdThread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (isKeepPressed) {
								CaptureActivity.this.driveLens(drivelensDirection, driveStep);
								try {
									Thread.sleep(mMFInterval);
								} catch (InterruptedException e) {
									break;
								}
							}
						}
					});
					mKeepSendingCmdThread.start();
				}
			}
		}
	}
}
