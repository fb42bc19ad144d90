/*
 * Shows the items of the connected camera's item database as an expandable list, grouped by
 * shooting date, folder or rating, either one item per row or three per row in a grid. The user
 * can select items to save to external storage or to delete from the camera. onResume starts two
 * worker threads. One drains mRegistList, binding recycled row views to their group and item
 * indices off the UI thread. The other drains mItemDecodeList, decoding downloaded thumbnails into
 * each item's AdditionalItemParameter and posting a redraw. SDK events in handleEvent rebuild
 * mListEx through updateListView, and the save and delete AsyncTasks set mfAsyncLinkOperation so
 * those rebuilds are skipped until their post-processing clears it.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCamera.EOSCancelTarget;
import com.fenrovex.eos.EOSCamera.EOSCompleteOperation;
import com.fenrovex.eos.EOSCamera.EOSLockType;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSEvent;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSItem;
import com.fenrovex.eos.EOSItemDatabase;
import com.fenrovex.eos.EOSStorageInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Passed to InitEDSDK in onResume and to ExitEDSDK in onPause. handleEvent reacts to
 * disconnection, display-state, database, thumbnail and item-content events.
 */
public class ThumbViewActivity2 extends Activity implements EOSEventListener {
	/**
	 * Static, so it is shared by every instance of this activity. It is non-null only while the
	 * wait dialog for building the camera item database is showing. It is cleared by onPause or
	 * when handleEvent sees database init complete or target changed.
	 */
	static private Dialog	mWaitDialog = null;

	ExpandableListView	mThumbListView;

	/**
	 * DISP_THUMB_LIST or DISP_THUMB_GRID. It is reloaded from preferences in onResume (default
	 * grid) and saved in onPause. In grid mode each child row holds three items, so item index n
	 * sits on child row n/3.
	 */
	int		mnDispListType = 1;
															// Thumbnail List Type
	final int DISP_THUMB_LIST = 0;							// Thumnail list view (List)
	final int DISP_THUMB_GRID = 1;							// Thumnail list view (Thumbnill) ※Default

	/**
	 * Set in onResume from the boolean preference keyScreenLayoutPriority: true gives
	 * DISP_LAYOUT_HORZ, false gives DISP_LAYOUT_VERT. It chooses row heights and text offsets and
	 * is not written back in onPause.
	 */
	int		mnDispListLayout = 0;
															// Thumbnail List type
	final int DISP_LAYOUT_HORZ = 0;							// Thumbnail layout->Horizontal priority(Device specs, for Tablet)
	final int DISP_LAYOUT_VERT = 1;							// Thumbnail layout->Vertical priority(Device specs, for Phone)

	// Selected index of the jump dialog list
	int					mnSingleChoiceItems;

	/**
	 * Chooses how updateListView forms groups. It changes only through the sort dialog and is kept
	 * across pauses through preferences.
	 */
	int		mnSortType = 0;
															// Sort order
	final int SORT_TYPE_DATE = 0;							//	Date order ※Default
	final int SORT_TYPE_FOLDER = 1;							//	Folder order
	final int SORT_TYPE_RATING = 2;							//	Rating order
	/**
	 * SORT_ORDER_UP maps to the database's low-to-high order and SORT_ORDER_DOWN to high-to-low.
	 * The same direction is used for the order of the groups and for the sort inside each group.
	 */
	int		mnSortOrder = 1;
															// Sort order
	final int SORT_ORDER_UP = 0;							//	Up order
	final int SORT_ORDER_DOWN = 1;							//	Down order ※Default

	/**
	 * Created in onResume and set to null in onPause. Callbacks that may run later, such as the
	 * decode thread's posted refresh and thumbnail download completions, check it for null before
	 * notifying.
	 */
	ThumbListViewAdapter			mThumbListViewAdapter;	// Adapter

	/**
	 * updateListView replaces this with a new list instead of editing it in place. Each group map
	 * uses the keys "Title" and "ItemList", and all readers look these exact keys up.
	 */
	List<Map<String,Object>>		mListEx = new ArrayList<Map<String,Object>>();			// (List<Map<group>>)
															// - group(Map<Entry>)
															//		- title(String)
															//		- itemlist(List<Item>)
															//			- item(EOSItem)

	private String	mAVUnitString;							//	Aperture unit
	/**
	 * Pattern for SimpleDateFormat in ThumbItemView.setItem, read from resources in onCreate.
	 */
	private String	mShootDateFormat;						// Shooting date format
	final int		SHARE_MODE_NONE = 0;					//	For no share mode ※Default
	final int		SHARE_MODE_DELETE = 1;					//	For share mode ※Delete
	final int		SHARE_MODE_DOWNLOAD = 2;				//	For share mode ※Save
	/**
	 * In SHARE_MODE_NONE a tap opens the picture view. In the other two modes the toolbar shows
	 * cancel plus the delete or save button, and a tap toggles the item's selection in
	 * clickedItem.
	 */
	int				mnShareMode = 0;						//  Selected share mode
	/**
	 * Counts items selected through clickedItem. When it moves between 0 and 1, the delete and
	 * save buttons switch between their disabled and enabled looks. layoutShareMode and both
	 * tasks' post-processing reset it to 0.
	 */
	int				mnShareCount = 0;						//  Number of selected items
	private Context	mContext;

	/**
	 * The icons below are decoded again on each onResume and drawn by ThumbItemView.
	 */
	Bitmap	mbmpCheck;										// Check mark icon
	Bitmap	mbmpMovie;										// Movie Icon
	Bitmap	mBmpGPS;										// GPS Icon
	Bitmap	mbmpQuestion;									// For thumb draw error icon
	Bitmap	mbmpDownload;									// download status icon
	Bitmap	mbmpPictInfoISO;								//	For ISO icon
	Bitmap	mbmpPictInfoExposure;							//	For exposure icon
	/**
	 * Nine-patch drawn 8 pixels outside each grid thumbnail before the bitmap itself.
	 */
	NinePatchDrawable		mdrawableShadow;				//	For shadow
	
	/**
	 * Created on the UI thread in onCreate. Worker threads and touch handling post adapter
	 * refreshes and clickedItem calls through it so they run on that thread.
	 */
	private Handler mHandler = null;						// handler

	/**
	 * Set true by each async task's constructor and false in its executePostProcessing. While it
	 * is true, handleEvent ignores the database and item add/remove events, so mListEx is not
	 * rebuilt in the middle of a save or delete.
	 */
	private Boolean		mfAsyncLinkOperation	= false;	// for checking now executing async operation
	/**
	 * Queue of row bindings filled by getChildView through registEntry and consumed by threadFunc.
	 * Every access is synchronized on the list object itself.
	 */
	List<ThumbListEntry>	mRegistList = new ArrayList<ThumbListEntry>();

	private Thread		mItemRegistThread;
	/**
	 * Volatile because the UI thread clears it in onPause while both worker loops read it on their
	 * own threads. It ends both loops at once.
	 */
	private volatile boolean mfItemRegistLoop;

	private Thread		mItemDecodeThread;
	/**
	 * Items whose thumbnail file should be decoded, appended by handleEvent and drained by the
	 * decode thread. Access is synchronized on this list.
	 */
	List<EOSItem>	mItemDecodeList = new ArrayList<EOSItem>();
	/**
	 * The Async task of downloading to save process.
	 */
	volatile AsyncDownloadOperation mSaveToTask = null;

	/**
	 * The Async task of delete process.
	 */
	volatile AsyncDeleteOperation mDeleteTask = null;
	
    /** isInShowingAlert */
	private boolean isInShowingAlert = false;

	// Result codes of the download operation
	private final int ERR_SDK_ERROR = -1;
	private final int ERR_NO_ERROR = 0;
	/**
	 * Only ERR_FILE_WRITE and ERR_STORAGE_LOW produce an alert in executePostProcessing. Cancel,
	 * unsupported image and SDK errors end the batch silently.
	 */
	private final int ERR_UI_CANCELD = 1;
	private final int ERR_FILE_WRITE = 2;
	private final int ERR_UNSUPPORTED_IMAGE = 3;
	private final int ERR_STORAGE_LOW = 4;

	/*-----------------------------------------------------------------------------*
	 * Event Function
	 *-----------------------------------------------------------------------------*/
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Wires every toolbar button. The list adapter is created later in onResume, so these
		// handlers rely on onResume having run before any click arrives.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.thumb_view_2);
		mContext = this;

		mHandler = new Handler();

		// The hardware-acceleration window flag is only requested above API level 10.
		if (Build.VERSION.SDK_INT > 10) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		mAVUnitString = getResources().getString(R.string.picview_av_unit);
		mShootDateFormat = getResources().getString(R.string.file_shootingdate_format);

		// Return button
		((ImageButton)findViewById(R.id.btn_return_back)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Button of Thumbnail List Type
		// Thumbnail List : Grid
		((ImageButton)findViewById(R.id.btn_thumb_grid_view)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switches the view to only when the list view
				if (mnDispListType == DISP_THUMB_LIST) {
					((ImageView)findViewById(R.id.list_type_segment_image)).setImageResource(R.drawable.segment_select_left);	// Switch the segment image
					
					// Get the position information of the child items(index) that is displayed in the list view.
					long nSelection = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
					// The first visible position is read before mnDispListType changes, because it
					// is still a list-mode child index. In the grid, list child n lies on row n/3,
					// so list child 7 becomes grid row 2.
					int nSelectGroup = ExpandableListView.getPackedPositionGroup(nSelection);
					int nSelectChild = ExpandableListView.getPackedPositionChild(nSelection);
					int nSelectType = ExpandableListView.getPackedPositionType(nSelection);
					// Switch to the image view
					mnDispListType = DISP_THUMB_GRID;
					// Set of background color of each list
					mThumbListView.setBackgroundColor(((mnDispListType == DISP_THUMB_LIST) ? Color.rgb(255,255,255) : getResources().getColor(R.color.image_back)));
					// Notify that is required draw data to Adapter
					mThumbListViewAdapter.notifyDataSetChanged();
					// Move the the list view to display the item that is displayed before switching of Thumbnail List View
					if (nSelectType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
						mThumbListView.setSelectedChild(nSelectGroup, nSelectChild/3, true);
					else if (nSelectType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
						mThumbListView.setSelectedGroup(nSelectGroup);
				}
			}
		});
		// Thumbnail List : List
		((ImageButton)findViewById(R.id.btn_thumb_list_view)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switches the view to only when the Image view
				if (mnDispListType == DISP_THUMB_GRID) {
					// Switches to List View
					((ImageView)findViewById(R.id.list_type_segment_image)).setImageResource(R.drawable.segment_select_right);	// Switch the segment image
					// Get the position information of the child items(index) that is displayed in the list view.
					long nSelection = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
					// Reverse of the grid switch: grid row n starts with item 3n, so grid row 2
					// becomes list child 6. Only group and child positions are restored; a header
					// at the top selects its group.
					int nSelectGroup = ExpandableListView.getPackedPositionGroup(nSelection);
					int nSelectChild = ExpandableListView.getPackedPositionChild(nSelection);
					int nSelectType = ExpandableListView.getPackedPositionType(nSelection);
					// Switch to the List view
					mnDispListType = DISP_THUMB_LIST;
					// Set of background color of each list
					mThumbListView.setBackgroundColor(((mnDispListType == DISP_THUMB_LIST) ? Color.rgb(255,255,255) : getResources().getColor(R.color.image_back)));
					// Notify that is required draw data to Adapter
					mThumbListViewAdapter.notifyDataSetChanged();
					// Move the the list view to display the item that is displayed before switching of Thumbnail List View
					if (nSelectType == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
						mThumbListView.setSelectedChild(nSelectGroup, nSelectChild*3, true);
					else if (nSelectType == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
						mThumbListView.setSelectedGroup(nSelectGroup);
				}
			}
		});

		// Share Mode
		ImageButton btnThumbShare = (ImageButton)findViewById(R.id.btn_thumb_share);
		// In no-share mode a chooser offers save (index 0) and delete (index 1), and any other
		// index leaves SHARE_MODE_NONE. Pressing the button while a share mode is active leaves
		// that mode.
		btnThumbShare.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Switches the mode to only when the non-selecting mode
				if (mnShareMode == SHARE_MODE_NONE) {
					// Create an array including " Save " and " Delete ".
					CharSequence items[] = { getString(R.string.tv_action_download_btn_txt), getString(R.string.tv_action_delete_btn_txt)};
					// The negative button's listener is empty, so cancelling the chooser leaves
					// the mode unchanged.
					AlertDialog.Builder builder = new AlertDialog.Builder(ThumbViewActivity2.this);
					builder.setNegativeButton(R.string.alert_dialog_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
					});
					// Select save or delete
			    	builder.setItems(items,
			    			new DialogInterface.OnClickListener() {
			    				public void onClick(DialogInterface dialog, int item) {
		    						// Change the share mode
			    					mnShareMode = (item == 0) ? SHARE_MODE_DOWNLOAD : ((item == 1) ? SHARE_MODE_DELETE : SHARE_MODE_NONE);
			    					// If the "delete" operation is selected
			    					if (mnShareMode == SHARE_MODE_DELETE) {
	    								// Delete mode is refused with alert 3 when storage is
	    								// write protected, alert 4 when the camera's show-limited
	    								// mode is not EOS_SHOW_LIMITED_MODE_ALL, or alert 8 when
	    								// getCtgFileState() is EOS_CtgFileState_Building. The
	    								// checks run in that order, so only the first failing one
	    								// is shown.
	    								boolean fOK = true;
	    								// Deleting is not possible when the storage is write protected
	    								if (((TheApp)getApplication()).isStorageWriteProtected()) {
	    					            	TheApp.displayAlertDialog(ThumbViewActivity2.this, 3);
	    									fOK = false;
	    								} else if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().getShowLimitedMode() != EOSCamera.EOS_SHOW_LIMITED_MODE_ALL) {
	    										TheApp.displayAlertDialog(ThumbViewActivity2.this, 4);
	    										fOK = false;
	    								} else if (EOSCore.getInstance().getConnectedCamera() != null && EOSCore.getInstance().getConnectedCamera().getCtgFileState() == EOSCamera.EOS_CtgFileState_Building){
	    									TheApp.displayAlertDialog(ThumbViewActivity2.this, 8);
	    									fOK = false;
	    								}
		    							if (fOK == false) {
		    								// If you can't do it, return to mode that isn't a selected.
		    								mnShareMode = SHARE_MODE_NONE;
		    							}
			    					} else if (mnShareMode == SHARE_MODE_DOWNLOAD) {
			    						// Save mode needs writable external storage (alert 6
			    						// otherwise) with space above the required size (alert 7
			    						// otherwise). The same two checks run again when the save
			    						// button is pressed and before each item is downloaded.
			    						boolean fOK = true;
			    						// Saving needs a writable storage with enough space
			    						if (((TheApp)getApplication()).isExternalStorageWritable()) {
			    							if(((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize() == false) {
			    								TheApp.displayAlertDialog(ThumbViewActivity2.this, 7);
			    								fOK = false;
			    							}
			    						} else {
			    							TheApp.displayAlertDialog(ThumbViewActivity2.this, 6);
			    							fOK = false;
			    						}
			    						if (fOK == false) {
			    							// If you can't do it, return to mode that isn't a selected.
			    							mnShareMode = SHARE_MODE_NONE;
			    						}
			    					}
									// Set of the now mode
			    					layoutShareMode();
			    				}
			    			}).show();
				} else {
					// When it is in selection mode, return to non-selecting status on the operation of the button
					mnShareMode = SHARE_MODE_NONE;
					// Set of NowMode
					layoutShareMode();
				}
			}
		});
		// cancel Button
		Button btnThumbcancel = (Button)findViewById(R.id.btn_thumb_cancel);
		// Leaving a share mode through layoutShareMode also clears every selection.
		btnThumbcancel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// On the operation of push cancel button, return the selection of all item
				mnShareMode = SHARE_MODE_NONE;
				// Set of now mode.
				layoutShareMode();
			}
		});
		// delete Button
		Button btnThumbdelete = (Button)findViewById(R.id.btn_thumb_delete);
		btnThumbdelete.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Ask for confirmation before deleting
				if (mnShareCount > 0 && !isInShowingAlert) {
					// Nothing happens with no items selected. isInShowingAlert keeps a second tap
					// from stacking another confirmation while one is open.
					final AlertDialog.Builder alertDialog = new AlertDialog.Builder(ThumbViewActivity2.this);
					// Title of message.
					alertDialog.setMessage(R.string.alert_dialog_delete_picture);
					// Push the "Cancel" button.
					alertDialog.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							isInShowingAlert = false;
						}
					});
					// Push the "OK" button. 
					alertDialog.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
		    				// Perform an asynchronous processing delete if else second pressed
		    				if ((mDeleteTask == null) || (mDeleteTask.getStatus() == AsyncTask.Status.FINISHED)) {
								// The constructor runs here on the UI thread, collecting the
								// selected items and showing the wait dialog before execute()
								// starts the background deletion.
								mDeleteTask = new AsyncDeleteOperation();
								mDeleteTask.execute();
								isInShowingAlert = false;
		    				}
		                }
					});
					alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							isInShowingAlert = false;
						}
					});
					alertDialog.create();
					alertDialog.show();
					isInShowingAlert = true;
				}
			}
		});
		// download Button
		Button btnThumbdown = (Button)findViewById(R.id.btn_thumb_download);
		btnThumbdown.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Save when the button is pressed
				if (mnShareCount > 0) {
					// Save reruns the storage checks because space can change between entering
					// save mode and pressing the button.
					boolean fOK = true;
					// Confirm and then save when the storage is active
					if (((TheApp)getApplication()).isExternalStorageWritable()) {
						if(((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize() == false) {
							// Not enough available storage size
							TheApp.displayAlertDialog(ThumbViewActivity2.this, 7); 
							fOK = false;
						}
					} else {
						// The storage is not writable
						TheApp.displayAlertDialog(ThumbViewActivity2.this, 6);
						fOK = false;
					}
					if (fOK == true) {
						// Perform an asynchronous processing of Save if was unable to do save operation twice
						if ((mSaveToTask == null) || (mSaveToTask.getStatus() == AsyncTask.Status.FINISHED)) {
							mSaveToTask = new AsyncDownloadOperation();
							mSaveToTask.execute();
						}
					} 
				}
			}
		});
		// Sort Button
		ImageButton btnThumbSort = (ImageButton)findViewById(R.id.btn_thumb_sort);
		btnThumbSort.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Popup Dialog on press of sort button
				displaySortDialog();
			}
		});
		// Jump button
		ImageButton btnThumbJump = (ImageButton)findViewById(R.id.btn_thumb_jump);
		// The jump dialog opens only when at least one item exists, and lists the group titles in
		// mListEx order.
		btnThumbJump.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
	    		// When the number of items is not 0, Jump to the popup of the dialog
				if (getListIetmCount() > 0) {
					// Create a Array list of group titles
					List<String> listItems = new ArrayList<String>();
					for (Map<String,Object> mapEntry : mListEx) {
						listItems.add((String)mapEntry.get("Title"));
					}
					// Convert Array list to Array
					CharSequence[] str_items = listItems.toArray(new CharSequence[listItems.size()]);
					// Get the group currently displayed at the top
					long nSelection = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
					// Only the group part of the packed position is used to preselect the dialog
					// row. A header or a child at the top of the view both give their group.
					int nSelectGroup = ExpandableListView.getPackedPositionGroup(nSelection);
					int nSelectChild = ExpandableListView.getPackedPositionChild(nSelection);
					int nSelectType = ExpandableListView.getPackedPositionType(nSelection);
					// Set the selection number to be the selection of dialogue in the previous selection
					mnSingleChoiceItems = nSelectGroup;
					// mnSingleChoiceItems holds the highlighted choice and is applied only when OK
					// is pressed; cancel keeps the list where it is.
					AlertDialog.Builder builder = new AlertDialog.Builder(ThumbViewActivity2.this);
					builder.setSingleChoiceItems(str_items, mnSingleChoiceItems,
						new DialogInterface.OnClickListener() {
			    			public void onClick(DialogInterface dialog, int which) {
			    				// Store the selection number
			       				mnSingleChoiceItems = which;
			    			}
			    	    });
	    	    	// if  cancelled
	    	    	builder.setNegativeButton(R.string.alert_dialog_cancel,
	    				new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    					}
	    			});
	    	    	// if  OK pushed
	    	        builder.setPositiveButton(R.string.alert_dialog_ok,
	    	            new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int whichButton) {
	    						// Move the the list view to the selected group
	    						mThumbListView.setSelectedGroup(mnSingleChoiceItems);
	    					}
	    			});
	    	        builder.show();
				}
			}
		});

		//Create the ExpandableListView
		mThumbListView = (ExpandableListView)findViewById(R.id.thumb_listview);
		// See ExpandableListView do not display the Divider(boundary of each item)
		mThumbListView.setDividerHeight(0);
		// Whether can select item of lists
		mThumbListView.setItemsCanFocus(false);
		// Can select only one 
		mThumbListView.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
		// Group to consume that everything like click
		mThumbListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Returning true consumes group clicks, so groups cannot be collapsed by tapping.
			// updateListView expands every group after each rebuild.
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		// Remove group indicator
		mThumbListView.setGroupIndicator(null);
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		((TheApp)getApplication()).notifyActivityResumed();
		// Get a predetermined set of GUI data(saved with onPause)
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Defaults match the field initialisers: grid view, date sort, descending order.
		mnDispListType = sPref.getInt("keyThumbnailDispListType", DISP_THUMB_GRID);
		mnDispListLayout = ((sPref.getBoolean("keyScreenLayoutPriority", true)) ? DISP_LAYOUT_HORZ : DISP_LAYOUT_VERT);
		mnSortType = sPref.getInt("keyThumbnailSortType", SORT_TYPE_DATE);
		mnSortOrder = sPref.getInt("keyThumbnailSortOrder", SORT_ORDER_DOWN);

		// The flag is raised before either thread starts, so both loops keep running until onPause
		// lowers it. Both queues are emptied first so no entries from the previous session are
		// processed.
		mfItemRegistLoop = true;
		synchronized (mRegistList) {
			mRegistList.clear();
		}
		// Each pass calls threadFunc, which binds one queued row view or sleeps 1 ms when the
		// queue is empty.
		mItemRegistThread = new Thread(new Runnable() {
			public void run() {
				while (mfItemRegistLoop) {
					threadFunc();
				}
			}
		});
		mItemRegistThread.start();
		// Lowered priority for both workers, set just after start.
		mItemRegistThread.setPriority(4);
			
		synchronized (mItemDecodeList) {
			mItemDecodeList.clear();
		}
		mItemDecodeThread = new Thread(new Runnable() {
			public void run() {
				while (mfItemRegistLoop) {
					EOSItem item = null;
					synchronized (mItemDecodeList) {
						if (mItemDecodeList.size() > 0) {
							// Takes the oldest queued item and removes every copy of it, so an
							// item queued several times is decoded once. The lock is released
							// before decoding.
							item =	mItemDecodeList.get(0);
							while (mItemDecodeList.indexOf(item) != -1)
								mItemDecodeList.remove(mItemDecodeList.indexOf(item));
						}
					}
					// Items whose getItemSupport() is NG get no thumbnail. They are drawn with the
					// question icon instead.
					if ((item != null) && (item.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG)) {
						// Items without an AdditionalItemParameter are not decoded.
						// getItemThumbnail returns null when decoding fails, which clears the
						// stored thumbnail.
						final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(item);
						if (param != null) {							
							Bitmap bitmap = getItemThumbnail(item, null);
							param.setThumb(bitmap);
						}

						// Adapter refreshes must run on the UI thread, so one is posted to
						// mHandler. checkRedrawListView lets this skip the post only when the item
						// is found outside the visible rows.
						if (checkRedrawListView(item)) {
							mHandler.post(new Runnable() {
								public void run() {
									if (mThumbListViewAdapter != null)
										mThumbListViewAdapter.notifyDataSetChanged();
								}
							});
						}
					}
					// Sleeps 1 ms between passes so an empty queue does not spin at full speed.
					try {
						Thread.sleep(1);
					} catch (InterruptedException e) {
						System.out.println(e);
					}
				}
			}
		});
		mItemDecodeThread.start();
		mItemDecodeThread.setPriority(4);

		// Initialize the EOS SDK
		((TheApp) this.getApplication()).InitEDSDK(this);

		//Read icon
		mbmpCheck = BitmapFactory.decodeResource(getResources(), R.drawable.item_check);
		mbmpMovie = BitmapFactory.decodeResource(getResources(), R.drawable.item_movie);
		mBmpGPS = BitmapFactory.decodeResource(getResources(), R.drawable.detail_gps);
		mbmpQuestion = BitmapFactory.decodeResource(getResources(), R.drawable.question);
		mbmpDownload =BitmapFactory.decodeResource(getResources(), R.drawable.item_downloaded);
		mbmpPictInfoISO = BitmapFactory.decodeResource(getResources(), R.drawable.picinfo_icon_iso);
		mbmpPictInfoExposure = BitmapFactory.decodeResource(getResources(), R.drawable.picinfo_icon_exposure);
		mdrawableShadow = (NinePatchDrawable)getResources().getDrawable(R.drawable.prev_shadow);
		// Each list background colour setting
		mThumbListView.setBackgroundColor(((mnDispListType == DISP_THUMB_LIST) ? Color.rgb(255,255,255) : getResources().getColor(R.color.image_back)));
		// make ListViewAdapter
		mThumbListViewAdapter = new ThumbListViewAdapter(this);
		// set of MakeListViewAdapter
		mThumbListView.setAdapter(mThumbListViewAdapter);
		// Set the list type segment image
		((ImageView)findViewById(R.id.list_type_segment_image)).setImageResource(((mnDispListType == DISP_THUMB_LIST) ? R.drawable.segment_select_right : R.drawable.segment_select_left));
		
		// The screen needs a connected camera that is not in manual cleaning; otherwise the
		// activity finishes at once.
		if (((TheApp)getApplication()).isCameraConnected() && !((TheApp)getApplication()).isCameraInManualCleaning()) {
			EOSCamera eosCamera = EOSCore.getInstance().getConnectedCamera();
			if (eosCamera != null) {
				if (eosCamera.getCameraItemDatabase() == null) {
					// Builds the database for the first storage in getStorageInfoList(), so that
					// list must not be empty. An error ID of 0 means the build started; any other
					// value finishes the activity.
					EOSError error = eosCamera.initCameraItemDatabase(eosCamera.getStorageInfoList().get(0));
					if (error.getErrorID() == 0) {
						// The static field keeps a second wait dialog from opening if one is
						// already up. The dialog cannot be cancelled, and it stays until
						// handleEvent or onPause dismisses it.
						if (mWaitDialog == null) {
							// Does not return to the screen by a dialog until database construction is finished
							mWaitDialog = new Dialog(this, R.style.NoTitleNoBackDialog);
							mWaitDialog.setContentView(R.layout.dialog_wait);
							mWaitDialog.setCancelable(false);
							mWaitDialog.show();
						}
					} else {
						//Return to original screen when fails in generation of data
						finish();
					}
				} else {
					// When the database already exists, the list is built immediately instead of
					// waiting for an event.
					updateListView();
				
					//  Move to the item that was shown in PictureViewActivity.
					int nLiItem = 0;
					// mnPictureTag carries the tag of the item last shown in PictureViewActivity;
					// -1 means none. Every matching item calls ensureVisible, because the loop
					// does not stop at the first match.
					int nResultTag = ((TheApp) getApplication()).mnPictureTag;
					if ((mListEx != null) && (nResultTag != -1)) {
						for (Map<String, Object> mapEntry : mListEx) {
							List<EOSItem> listEntry = (List<EOSItem>) mapEntry.get("ItemList");
							if (listEntry != null) {
								for (EOSItem itemEntry : listEntry) {
									if (itemEntry.getTag() == nResultTag) {
										ensureVisible(nLiItem, listEntry.indexOf(itemEntry));
									}
								}
							}
							// Incremented after every group, including those without an ItemList,
							// so nLiItem always equals the group index passed to ensureVisible.
							nLiItem++;
						}
					}
				}
			}

			String strTitle = EOSCore.getInstance().getConnectedCamera().getCameraName();
			((TextView)findViewById(R.id.textTitle)).setText(strTitle);
		} else {
			// if Camera connection stopped, finish Activity
			finish();
		}

		//  Reset the picture tag.
		((TheApp) getApplication()).mnPictureTag = -1;
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		// Delete when the camera connection is cut off and WaitDialog remains
		if (mWaitDialog != null) {
			// Dismissed here because the static dialog would otherwise outlive this activity
			// instance if the database event never arrives.
			mWaitDialog.dismiss();
			mWaitDialog = null;
		}

		// Stop the worker threads
		mfItemRegistLoop = false;
		// The queues are emptied after the flag drops, so each loop finds nothing more to do. join
		// then waits for the pass in progress before the thread references are dropped.
		synchronized (mRegistList) {
			mRegistList.clear();
		}
		synchronized (mItemDecodeList) {
			mItemDecodeList.clear();
		}
		try {
			mItemRegistThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mItemRegistThread = null;
		try {
			mItemDecodeThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mItemDecodeThread = null;

		// A running save is cancelled, then the UI thread waits in 10 ms steps until
		// doInBackground sets its finish flag. Post-processing then runs at once with
		// ERR_UI_CANCELD, resetting the dialog, selections and keep-screen-on flag before the
		// pause. isDoneFinishProc makes any later call do nothing.
		if (mSaveToTask != null) {
			if (mSaveToTask.getStatus() !=  AsyncTask.Status.FINISHED) {
				mSaveToTask.downloadCancelClickedProcedure();
				while (mSaveToTask.isFinishDoInBackgroundProc() == false) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				}
				mSaveToTask.executePostProcessing(ERR_UI_CANCELD);
				mSaveToTask.cancel(true);
			}
		}
		// A running delete is cancelled and post-processed at once. doInBackground checks
		// isCancelled() before each item, so it stops before the next item.
		if (mDeleteTask != null) {
			if (mDeleteTask.getStatus() !=  AsyncTask.Status.FINISHED) {
				mDeleteTask.cancel(true);
				mDeleteTask.executePostProcessing();
			}
		}

		// Cancels every outstanding SDK download, including thumbnail requests made by
		// ThumbItemView.setItem.
		if (((TheApp)getApplication()).isCameraConnected()) {
			// Cancel the uncompleted downloads
			EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCancelTarget.EOS_CANCEL_TARGET_ALL, true, null);
		}

		// Delete the image cache of all items
		if ( (((TheApp)getApplication()).isCameraConnected()) && (mListEx != null) ) {
			// Cached images of all listed items are dropped so the SDK cache does not hold them
			// after leaving the screen.
			for (Map<String,Object> mapEntry : mListEx) {
				List<EOSItem> listEntry = (List<EOSItem>)mapEntry.get("ItemList");
				if (listEntry != null) {
					for (EOSItem itemEntry : listEntry) {
						EOSCore.getInstance().getConnectedCamera().deleteCacheItem(itemEntry, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
					}
				}
			}
		}

		// Exit the EOS SDK
		((TheApp) this.getApplication()).ExitEDSDK(this);
	
		// Set the state of GUI (to recover at the start of Activity)
		// Save the value in a predetermined set of GUI data to be stored
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Only list type, sort type and sort order are persisted; the layout priority is only
		// read, never written here.
		SharedPreferences.Editor sEditor = sPref.edit();
		sEditor.putInt("keyThumbnailDispListType", mnDispListType);
		sEditor.putInt("keyThumbnailSortType", mnSortType);
		sEditor.putInt("keyThumbnailSortOrder", mnSortOrder);
		// Preservation
		sEditor.commit();
		
		// Set now mode
		mnShareMode = SHARE_MODE_NONE;
		// Must run before the adapter is set to null, because layoutShareMode calls
		// notifyDataSetChanged on it.
		layoutShareMode();

		// Delete list view (clearly)
		mThumbListView.setAdapter((ExpandableListAdapter)null);
		mThumbListView.setBackgroundColor(getResources().getColor(R.color.image_back));
		mThumbListViewAdapter = null;

		// Notify that the activity is paused
		((TheApp)getApplication()).notifyActivityPaused();
		
		super.onPause();
	}

	/* (非 Javadoc)
	 * @see android.app.Activity#dispatchKeyEvent(android.view.KeyEvent)
	 */
	public boolean dispatchKeyEvent(KeyEvent event){
		if(event.getAction() == KeyEvent.ACTION_DOWN) {
			switch(event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				// The BACK key leaves the selection mode first
				if (mnShareMode != SHARE_MODE_NONE) {
					// BACK first leaves a share mode and consumes the key. Outside a share mode
					// the key goes on to the default handling.
					mnShareMode = SHARE_MODE_NONE;
					layoutShareMode();
					return true;
				}
				break;
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	/*-----------------------------------------------------------------------------*
	 *   EOS Camera SDK Event Function 
	 *-----------------------------------------------------------------------------*/
	public void handleEvent(EOSEvent.EventType eventType, Object object, EOSEvent eosEvent) {
		// Disconnection ends the screen; onPause then does the cleanup.
		if (eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_CAMERA_DISCONNECTED) {
			finish();
		} else if (eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DISPSTATE_CHANGED) {
			// Finish when the camera display state changes to 24
			Integer nData = (Integer)(eosEvent.getEventArg());
			// Only the display-state value 24 finishes the activity; other values are ignored.
			if (nData.intValue() == 24) {
				finish();
			}
		} else if (	(eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE) ||
						(eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_TARGET_CHANGED) ||
						(eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_INFO_CHANGED) ||
						(eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_ADDED) ||
						(eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_REMOVED) ||
						(eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_STORAGE_FORMATED) ) { 
			// Skip list updates while an async operation is running
			if (!mfAsyncLinkOperation) {
				// Correct the target storage
				if (eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE) {
					// After the first database build, the target storage is switched to the first
					// storage that reports isStorageInCamera(). Storage entries that are null are
					// skipped.
					EOSCamera eosCamera = EOSCore.getInstance().getConnectedCamera();
					if (eosCamera != null) {
						EOSItemDatabase itemDatabase = eosCamera.getCameraItemDatabase();
						if (itemDatabase != null) {
							for (EOSStorageInfo storageInfo : eosCamera.getStorageInfoList()) {
								if ((storageInfo != null) && (storageInfo.isStorageInCamera())){
									itemDatabase.changeTargetStorage(storageInfo);
									break;
								}
							}
						}
					}
				}

				// Set the change notification filter of the database
				if ( (((TheApp)getApplication()).isCameraConnected()) && (EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase() != null) )
					EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase().setFilterNotifyChangeInfo(16);

				// Before this rebuild the database notification filter is set to 16. Each of the
				// six database and item events leads to a full rebuild of mListEx, unless an async
				// operation is running.
				updateListView();

				// Delete a dialog and return to normal AP function because database construction is finished.
				if (((eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_INIT_COMPLETE) || (eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DATABASE_TARGET_CHANGED)) &&
						(mWaitDialog != null)) {
					// Only init-complete and target-changed end the wait shown by onResume; the
					// other four events leave it up.
					mWaitDialog.dismiss();
					mWaitDialog = null;
				}
			}
		} else if (eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_DOWNLOAD_THUMBNAIL) {
			// A missing event argument is ignored.
			EOSData.EOSDownloadThumbnail	 downloadThuumbnail = (EOSData.EOSDownloadThumbnail)eosEvent.getEventArg();
			if (downloadThuumbnail != null) {
				final Bitmap bitmap = downloadThuumbnail.getImage();
				if (bitmap != null) {
					// With orientation 1 the SDK's bitmap is stored as is. For any orientation the
					// item is also queued for the decode thread, which reloads the file and
					// rotates it through getItemThumbnail.
					if( downloadThuumbnail.getItem().getOrientation() == 1 ){
						final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(downloadThuumbnail.getItem());
						if (param != null) {
							param.setThumb(bitmap);
						}
					}
				}
		
				// indexOfEOSItem keeps the item from being queued twice while it waits.
				synchronized (mItemDecodeList) {
					if (((TheApp)getApplication()).indexOfEOSItem(mItemDecodeList, downloadThuumbnail.getItem()) == -1) {
						mItemDecodeList.add(downloadThuumbnail.getItem());
					}
				}
			}
		} else if (eosEvent.getEventID() == EOSEvent.EventID.EOS_EVENT_ITEM_CONTENT_CHANGED) {
			// Changed content drops the cached thumbnail and image, so the next bind decodes
			// again.
			EOSItem item = (EOSItem)eosEvent.getEventArg();
			if (item != null) {
				final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(item);
				if (param != null) {
					param.setThumb(null);
				}

				// Delete the cached image
				EOSCore.getInstance().getConnectedCamera().deleteCacheItem(item, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);

				// Update Screen
				if (mnSortType == SORT_TYPE_RATING) {
					// Update all due to the change of the order of display.
					updateListView();
				} else {
					// Under rating sort a changed rating can move an item to another group, so the
					// whole list is rebuilt. Other sorts only redraw.
					if (mThumbListViewAdapter != null)
						mThumbListViewAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	/*-----------------------------------------------------------------------------*
	 * Local Function  
	 *-----------------------------------------------------------------------------*/
	boolean checkRedrawListView(EOSItem item) {
		// Returns false only when the item is found in mListEx and lies before the first or after
		// the last visible row; a null or missing item returns true. Example in the grid: visible
		// rows run from group 1 row 2 to group 2 row 0, and the item is index 10 of group 2. It
		// maps to row 3, which is past row 0, so the result is false.
		boolean fReturn = true;

		if (item == null) {
		} else {
			// Get position and Group and child of the first and last of the list view element displayed 
			long nSelectionF = mThumbListView.getExpandableListPosition(mThumbListView.getFirstVisiblePosition());
			int nSelectGroupF = ExpandableListView.getPackedPositionGroup(nSelectionF);
			int nSelectChildF = ExpandableListView.getPackedPositionChild(nSelectionF);
			// When a group header is the first or last visible row, it counts as child row 0 of
			// that group.
			if ((nSelectGroupF != -1) && (nSelectChildF == -1)) {
				// If only the group is visible, count it as child 0.
				nSelectChildF = 0;
			}
			long nSelectionL = mThumbListView.getExpandableListPosition(mThumbListView.getLastVisiblePosition());
			int nSelectGroupL = ExpandableListView.getPackedPositionGroup(nSelectionL);
			int nSelectChildL = ExpandableListView.getPackedPositionChild(nSelectionL);
			if ((nSelectGroupL != -1) && (nSelectChildL == -1)) {
				// If only the group is visible, count it as child 0.
				nSelectChildL = 0;
			}

			//  Search the position of the item
			int nPos = -1;
			// nLiItem is incremented only after a group is fully searched and the item is not in
			// it. The break skips the increment, so on a hit nLiItem is the item's group index.
			int nLiItem = 0;
			if (mListEx != null) {
				for (Map<String, Object> mapEntry : mListEx) {
					List<EOSItem> listEntry = (List<EOSItem>) mapEntry.get("ItemList");
					if (listEntry != null) {
						for (EOSItem itemEntry : listEntry) {
							if (item.equals(itemEntry)) {
								nPos = listEntry.indexOf(itemEntry);
								// Grid rows hold three items, so item index 10 becomes row 3.
								if (mnDispListType == DISP_THUMB_GRID) {
									nPos = nPos/3;
								}
								break;
							}
						}
						if (nPos != -1)
							break;
					}
					nLiItem++;
				}
			}
			//	Redraw only when the item is within the visible range
			if ((nPos != -1) && (nSelectGroupF != -1) && (nSelectGroupL != -1)) {
				// A group outside the first-to-last visible range is off screen. Inside it, rows
				// are compared only at the boundary groups.
				if ((nLiItem < nSelectGroupF) || (nLiItem > nSelectGroupL)) {
					fReturn = false;
				} else {
					if ((nLiItem == nSelectGroupF) && (nPos < nSelectChildF)) {
						fReturn = false;
					} else if ((nLiItem == nSelectGroupL) && (nPos > nSelectChildL)) {
						fReturn = false;
					}
				}
			}
		}
		
		return fReturn;
	}

	/**
	 * Share mode display processing
	 */
	void layoutShareMode () {
		// Every call clears all selections and resets mnShareCount. Entering, leaving or
		// re-entering a mode therefore starts with nothing selected, and the delete and save
		// buttons start in their grey, disabled look.
		if (mnShareMode == SHARE_MODE_NONE) {
			findViewById(R.id.thumbview_listtype_layout).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_thumb_share).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_thumb_sort).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_thumb_jump).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_thumb_cancel).setVisibility(View.GONE);
			findViewById(R.id.btn_thumb_delete).setVisibility(View.GONE);
			findViewById(R.id.btn_thumb_download).setVisibility(View.GONE);
			if (((TheApp)getApplication()).isCameraConnected()) {
				String strTitle = EOSCore.getInstance().getConnectedCamera().getCameraName();
				((TextView)findViewById(R.id.textTitle)).setText(strTitle);
			}
		} else {
			findViewById(R.id.thumbview_listtype_layout).setVisibility(View.GONE);
			findViewById(R.id.btn_thumb_share).setVisibility(View.GONE);
			findViewById(R.id.btn_thumb_sort).setVisibility(View.GONE);
			findViewById(R.id.btn_thumb_jump).setVisibility(View.GONE);
			findViewById(R.id.btn_thumb_cancel).setVisibility(View.VISIBLE);
			if (mnShareMode == SHARE_MODE_DELETE) {
				((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
				((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91,91,91));
				((Button)findViewById(R.id.btn_thumb_delete)).setVisibility(View.VISIBLE);
				((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
				((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91,91,91));
				((Button)findViewById(R.id.btn_thumb_download)).setVisibility(View.GONE);
				((TextView)findViewById(R.id.textTitle)).setText(R.string.msg_delete_mode);
			} else if (mnShareMode == SHARE_MODE_DOWNLOAD) {
				((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
				((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91,91,91));
				((Button)findViewById(R.id.btn_thumb_delete)).setVisibility(View.GONE);
				((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
				((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91,91,91));
				((Button)findViewById(R.id.btn_thumb_download)).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textTitle)).setText(R.string.msg_save_mode);
			}
		}

		// Delete all item selection statuses
		mnShareCount = 0;
		((TheApp)getApplication()).ClearParamSelectAll();
		// Needs the adapter created in onResume.
		mThumbListViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Returns null for a negative or too-large group index or a missing map. Callers such as
	 * getChildrenCount treat null as an empty group.
	 */
	List<EOSItem> getEOSItemList (int inGroup) {
		List<EOSItem> listEntry = null;

		if (mListEx != null) {
			if ((0 <= inGroup) && (inGroup < mListEx.size())) {
				Map<String,Object> mapEntry = mListEx.get(inGroup);
				if (mapEntry != null) {
					listEntry = (List<EOSItem>)mapEntry.get("ItemList");
				}
			}
		}
		
		return listEntry;
	}
	/**
	 * Returns null for any index outside the group, including the -1 used for empty grid slots.
	 * Drawing and click code can therefore pass slot indices unchecked.
	 */
	EOSItem getEOSItem (int inGroup, int inItem) {
		EOSItem item = null;
		
		List<EOSItem> listEntry = getEOSItemList(inGroup);
		if (listEntry != null) {
			if ((0 <= inItem) && (inItem < listEntry.size())) {
				item = listEntry.get(inItem);
			}
		}
		
		return item;
	}

	/**
	 * Always builds a fresh group list from the item database. Without a connected camera or a
	 * database the list becomes empty.
	 */
	void updateListView () {
		List<Map<String,Object>> listEx = new ArrayList<Map<String,Object>>();
		if (((TheApp)getApplication()).isCameraConnected() && (EOSCore.getInstance().getConnectedCamera() != null) ) {
			EOSItemDatabase itemDatabase = EOSCore.getInstance().getConnectedCamera().getCameraItemDatabase();
			if (itemDatabase != null) {
				// Build the groups for the selected sort type
				switch (mnSortType) {
				case SORT_TYPE_DATE:
					{
						// Date groups come from the database's year-month-day info. Each group's
						// items are sorted by file number first, then by shooting date, both in
						// the chosen direction.
						EOSItemDatabase.EOSItemDatabaseInfo dbInfo = itemDatabase.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DATE_YEAR_MONTH_DAY,
																	((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW));
						List<Object> infoList = dbInfo.getInfoList();
						for (Object object : infoList) {
							EOSItemDatabase.EOSDateInfo dateInfo = (EOSItemDatabase.EOSDateInfo)object;
							Map<String,Object> mapEntry = new HashMap<String,Object>();
							List<EOSItem> itemList = itemDatabase.getItemListDate(dateInfo.getYear(), dateInfo.getMonth(), dateInfo.getDay());
							// Perform sorting of the file number
							itemDatabase.sortItemListFileNumber(((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW), itemList);
							// Perform sorting of the shooting date
							itemDatabase.sortItemListDate(((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW), itemList);
							// Titles zero-pad month and day to two digits and the year to four,
							// joined by slashes.
							mapEntry.put("Title", String.format("%04d/%02d/%02d", dateInfo.getYear(), dateInfo.getMonth(), dateInfo.getDay()));
							mapEntry.put("ItemList", itemList);
							listEx.add(mapEntry);
						}
					}
					break;
				case SORT_TYPE_FOLDER:
					{
						// Folder groups take the folder name as title, and their items are sorted
						// by file number only.
						EOSItemDatabase.EOSItemDatabaseInfo dbInfo = itemDatabase.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_DIRECTORY,
																	((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW));
						List<Object> infoList = dbInfo.getInfoList();

						for (Object elementOfInfoList : infoList) {
							EOSItemDatabase.EOSFolderInfo folderInfo = (EOSItemDatabase.EOSFolderInfo)elementOfInfoList;
							Map<String,Object> mapEntry = new HashMap<String,Object>();
							List<EOSItem> itemList = itemDatabase.getItemListFolder(folderInfo.getName());
							// Perform sorting of the file number
							itemDatabase.sortItemListFileNumber(((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW), itemList);
							mapEntry.put("Title", folderInfo.getName());
							mapEntry.put("ItemList", itemList);
							listEx.add(mapEntry);
						}
					}
					break;
				case SORT_TYPE_RATING:
					{
						EOSItemDatabase.EOSItemDatabaseInfo dbInfo = itemDatabase.getDatabaseInfo(EOSItemDatabase.DatabaseInfoType.EOS_DATABASE_INFO_RATING,
																	((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW));
						List<Object> infoList = dbInfo.getInfoList();

						for (Object elementOfInfoList : infoList) {
							EOSItemDatabase.EOSRatingInfo ratingInfo = (EOSItemDatabase.EOSRatingInfo)elementOfInfoList;
							int n_res_id;
							// A rating of none, or any value not listed, uses the rarting_0 title.
							switch (ratingInfo.getRating()) {
							case EOS_RATING_VALUE_NONE:
							default:
								n_res_id = R.string.rarting_0;
								break;
							case EOS_RATING_VALUE_1:
								n_res_id = R.string.rarting_1;
								break;
							case EOS_RATING_VALUE_2:
								n_res_id = R.string.rarting_2;
								break;
							case EOS_RATING_VALUE_3:
								n_res_id = R.string.rarting_3;
								break;
							case EOS_RATING_VALUE_4:
								n_res_id = R.string.rarting_4;
								break;
							case EOS_RATING_VALUE_5:
								n_res_id = R.string.rarting_5;
								break;
							}
							Map<String,Object> mapEntry = new HashMap<String,Object>();
							// Items of each rating group are ordered by sortItemListRating in the
							// chosen direction.
							List<EOSItem> itemList = itemDatabase.getItemListRating(ratingInfo.getRating());
							// Perform sorting of the shooting rating
							itemDatabase.sortItemListRating(((mnSortOrder == SORT_ORDER_UP) ? EOSItemDatabase.DatabaseOrder.EOS_ORDER_LOW_TO_HIGH : EOSItemDatabase.DatabaseOrder.EOS_ORDER_HIGH_TO_LOW), itemList);
							mapEntry.put("Title", getResources().getString(n_res_id));
							mapEntry.put("ItemList", itemList);
		    				listEx.add(mapEntry);
						}
					}
					break;
				}
			}
		}

		// Remove groups that have no items
		if (mListEx != null) {
			// Removing an entry shifts the rest left, so the index steps back to recheck the same
			// slot. With item counts [3,0,0,2], index 1 is removed twice and the loop ends with
			// [3,2].
			for (int nIndex = 0; nIndex < listEx.size(); nIndex++) {
				Map<String,Object> mapEntry = listEx.get(nIndex);
				List<EOSItem> listEntry = (List<EOSItem>)mapEntry.get("ItemList");
				if (listEntry != null) {
					if (listEntry.size() == 0) {
						listEx.remove(nIndex);
						nIndex--;
					}
				}
			}
		}
		
		// The new list is published first, then the registration queue is cleared. Pending
		// bindings that carry indices for the old list are dropped.
		mListEx = listEx;
		synchronized (mRegistList) {
			mRegistList.clear();
		}
		// Requires the adapter created in onResume.
		mThumbListViewAdapter.notifyDataSetChanged();
		
		// Groups are expanded after every rebuild because group clicks are consumed and nothing
		// else expands them.
		for (int nIndex = 0; nIndex < mListEx.size(); nIndex++)
			mThumbListView.expandGroup(nIndex); 
	}

	void registEntry(ThumbListEntry entry) {
		synchronized (mRegistList) {
			// Keeps at most one pending entry per row view. Older entries for the same view are
			// removed before the new one is appended, so a recycled view is bound to its newest
			// position.
			for (int nIndex = 0; nIndex < mRegistList.size(); nIndex++) {
				if (mRegistList.get(nIndex).mItemView == entry.mItemView) {
					mRegistList.remove(nIndex);
					nIndex--;
				}
			}
			mRegistList.add(entry);
		}
	}

	void threadFunc() {

		ThumbListEntry entry = null;
		synchronized (mRegistList) {
			if ((mRegistList != null) && (mRegistList.size() > 0)) {
				// Uses the view of the oldest entry, then removes every entry for that view while
				// keeping the last one seen, which is the newest binding.
				entry = mRegistList.get(0);
				for (int nIndex = 0; nIndex < mRegistList.size(); nIndex++) {
					if (mRegistList.get(nIndex).mItemView == entry.mItemView) {
						entry = mRegistList.get(nIndex);
						mRegistList.remove(nIndex);
						nIndex--;
					}
				}
			}
		}
		
		if (entry != null) {
			final ThumbItemView itemView = entry.mItemView;
			final int nGroup = entry.mnGroup;
			final int nItem1 = entry.mnItem1;
			final int nItem2 = entry.mnItem2;
			final int nItem3 = entry.mnItem3;
			// List mode uses the two-argument setItem, which also fills the text fields; the grid
			// passes three slot indices.
			if (mnDispListType == DISP_THUMB_LIST)
				itemView.setItem(nGroup, nItem1);
			else
				itemView.setItem(nGroup, nItem1, nItem2, nItem3);
			// postInvalidate is used because this runs on the worker thread, not the UI thread.
			itemView.postInvalidate();
		} else {
			// Idle briefly to reduce CPU usage
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				System.out.println(e);
			}
		}
	}

	Bitmap getItemThumbnail(EOSItem item, Bitmap iThumb) {
		Bitmap bmpReturn = null;
	
		Bitmap bmpThumb = iThumb;
		if (bmpThumb == null) {
			try {
				// With no bitmap passed in, the file at getThumbnailPath() is decoded. An
				// OutOfMemoryError is caught, leaving null, so the method returns null instead of
				// throwing.
				bmpThumb = BitmapFactory.decodeFile(item.getThumbnailPath());
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		if (bmpThumb != null) {
			// Rotate a Bitmap.
			Matrix mtx = new Matrix();
			// Orientation 3 turns the bitmap 180 degrees, 6 turns it 90, and 8 turns it 270. Every
			// other value leaves it unrotated.
			switch (item.getOrientation()) {
			case 3:
		    	mtx.postRotate(180);
		    	break;
		    case 6:
		    	mtx.postRotate(90);
		    	break;
		    case 8:
		    	mtx.postRotate(270);
		    	break;
		    default:
		    	mtx.postRotate(0);
		    	break;
		    }
			if ((item.getOrientation() == 3) || (item.getOrientation() == 6) || (item.getOrientation() == 8)) {
				// A rotation creates a new bitmap and recycles the source, so a caller-supplied
				// iThumb must not be used afterwards. A 160x120 thumbnail with orientation 6 comes
				// back as 120x160.
				bmpReturn = Bitmap.createBitmap(bmpThumb, 0, 0, bmpThumb.getWidth(), bmpThumb.getHeight(), mtx, true);
				bmpThumb.recycle();
			} else {
				// No rotation because not rotation orientation.
				bmpReturn = bmpThumb;
			}
		}
	
		return bmpReturn;
	}

	void clickedItem(View view, int nGroup, int nItem) {
		final EOSItem item = getEOSItem(nGroup, nItem);
		if (item != null) {
			// Runs on the UI thread, posted from ThumbItemView.onTouchEvent. Outside share mode
			// only supported items open the picture view; unsupported ones ignore the tap.
			if (mnShareMode == SHARE_MODE_NONE) {
				// Only for supported items
				if (item.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG) {
					// Display the picture view
					StartPictureViewActivity(nGroup, nItem);
				}
			} else {
				// Items without an AdditionalItemParameter cannot be selected and are not redrawn.
				final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(item);
				if (param != null) {
					// An item can be selected only when its thumbnail is loaded or when
					// getItemSupport() is NG. Movies, NG items and CRW files are refused in
					// save mode; these are the same items drawListViewThumb hatches there.
					if (param.getSelect() == AdditionalItemParameter.SW_PARAM_OFF) {
						// Select only when the thumbnail exists or the item is unsupported
						if ((param.getThumb() != null) || (item.getItemSupport() == EOSItem.EOS_ITEM_SUPPORT_NG)) {
							// The file type text from getFileTypeDescription is compared with
							// "CRW" ignoring case.
							StringBuffer dispFileType = new StringBuffer();
							((TheApp)getApplication()).getFileTypeDescription(item, dispFileType);
							String fileExtension = new String(dispFileType);
							// Save mode refuses movies, unsupported items and CRW files with alert
							// 0. Delete mode asks canDeleteEOSItem and shows the alert type
							// returned by getAlertTypeForCannotDeleteEOSItem.
							if ((mnShareMode == SHARE_MODE_DOWNLOAD) && ((item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) || (item.getItemSupport() == EOSItem.EOS_ITEM_SUPPORT_NG) || fileExtension.equalsIgnoreCase("CRW"))) {
								// Movies, unsupported items and CRW files cannot be saved
								TheApp.displayAlertDialog(ThumbViewActivity2.this, 0);
							} else if (	(mnShareMode == SHARE_MODE_DELETE) &&
										(((TheApp)getApplication()).canDeleteEOSItem(item) == false) ) {
								// Error message during item deletion
								TheApp.displayAlertDialog(ThumbViewActivity2.this, ((TheApp)getApplication()).getAlertTypeForCannotDeleteEOSItem(item));
							} else {
								// Turn on the selected items
								param.setSelect(AdditionalItemParameter.SW_PARAM_ON);
								// When it is first selected item, make it possible to operate the button control
								if (mnShareCount == 0) {
									((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_selector);
									((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(255,255,255));
									((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_selector);
									((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(0,0,0));
								}
								
								// The buttons are enabled before the count rises from 0 to 1, so
								// they switch look exactly on the first selection.
								mnShareCount++;
							}
						}
					} else if (param.getSelect() == AdditionalItemParameter.SW_PARAM_ON) {
						// Send the temporary selected select status off
						param.setSelect(AdditionalItemParameter.SW_PARAM_OFF);
						// Deselecting the last item returns the buttons to their grey look.
						mnShareCount--;
						if (mnShareCount == 0) {
							//操作不能にする
							((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
							((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91,91,91));
							((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
							((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91,91,91));
						}
					}
					// Only this row view is redrawn, not the whole list.
					view.invalidate();
				}
			}
		}
	}

	/**
	 * Shift to picture view  Activity
	 *
	 * @param nGroup Groupindex
	 * @param nItem Itemindex
	 */
	void StartPictureViewActivity(int nGroup, int nItem) {
		// Display the picture view   
		if (((TheApp) getApplication()).isCameraConnected()) {
			// The item is handed over through the application's mnPictureTag instead of the
			// intent. onResume later reads it back to scroll to that item, then resets it to -1.
			final EOSItem item = getEOSItem(nGroup, nItem);
			if (item != null) {
				final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(item);
				if (param != null) {
					((TheApp) getApplication()).mnPictureTag = item.getTag();
					Intent intent = new Intent(this, PictureViewActivity.class);
					startActivityForResult(intent, 0);
				}
			}
		}
	}

	void ensureVisible(final int inGroup, final int inChild) { 
		if (mThumbListView != null) {
				int nIndex = 0;
				// Converts an item index to a row: itself in list mode, index/3 in the grid. The
				// row above it is then selected, so the item appears one row below the top. Rows 0
				// select the group header. Grid item 7 is row 2, so child row 1 is selected.
				if (mnDispListType == DISP_THUMB_LIST)
					nIndex = inChild;
				else
					nIndex = inChild/3;
				if (nIndex < 1)
					mThumbListView.setSelectedGroup(inGroup);
				else
					mThumbListView.setSelectedChild(inGroup, nIndex - 1, true);
		}
	}
	
	/**
	 * Showing a Sort Dialog
	 */
	void displaySortDialog() {
		// Set Dialog
		final Dialog dialog = new Dialog(this, R.style.NoTitleDialog);
		// The dialog starts from the current order and type. The pending order is kept as the
		// segment image's tag, so the order buttons change only the tag and image until OK.
		dialog.setContentView(R.layout.picture_view_sort_dialog);
		
		// Set the SortOrder response
		((ImageView)dialog.findViewById(R.id.sort_order_segment_image)).setImageResource(((mnSortOrder == SORT_ORDER_DOWN) ? R.drawable.segment_select_left : R.drawable.segment_select_right));	// Switch the segment image
		// Hold the selection of the earlier order list
		dialog.findViewById(R.id.sort_order_segment_image).setTag(mnSortOrder);
		((RadioGroup)dialog.findViewById(R.id.radioTypeGroup)).check(((mnSortType == SORT_TYPE_FOLDER) ? R.id.radioTypeFolder : ((mnSortType == SORT_TYPE_RATING) ? R.id.radioTypeRating : R.id.radioTypeDate)));
		
		// set of Order Down Button  
		((ImageButton)dialog.findViewById(R.id.order_down_imagebutton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The tag is the boxed SORT_ORDER constant that OK later unboxes.
				dialog.findViewById(R.id.sort_order_segment_image).setTag(SORT_ORDER_DOWN);
				((ImageView)dialog.findViewById(R.id.sort_order_segment_image)).setImageResource(R.drawable.segment_select_left);	// Switch the segment image
			}
		});		
		// set of Order Up Button  
		((ImageButton)dialog.findViewById(R.id.order_up_imagebutton)).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dialog.findViewById(R.id.sort_order_segment_image).setTag(SORT_ORDER_UP);
				((ImageView)dialog.findViewById(R.id.sort_order_segment_image)).setImageResource(R.drawable.segment_select_right);	// Switch the segment image
			}
		});
		
		// Set the button
		((Button)dialog.findViewById(R.id.dialog_ok_button)).setOnClickListener(new OnClickListener(){
			public void onClick(View v) {                
				// Get the Type
				RadioGroup rgType = (RadioGroup)dialog.findViewById(R.id.radioTypeGroup);
				// Get the Order
				int nNewOrder = (Integer)dialog.findViewById(R.id.sort_order_segment_image).getTag();
				int nNewType = ((rgType.getCheckedRadioButtonId() == R.id.radioTypeFolder) ? SORT_TYPE_FOLDER : ((rgType.getCheckedRadioButtonId() == R.id.radioTypeRating) ? SORT_TYPE_RATING : SORT_TYPE_DATE)); 
				
				// The list is rebuilt only when order or type actually changed. Dismissing the
				// dialog any other way leaves both unchanged.
				if ((mnSortOrder != nNewOrder) || (mnSortType != nNewType)) {
					mnSortOrder = nNewOrder;
					mnSortType = nNewType;
					
					// Rebuild the list
					updateListView();
				}
				
				// Finish Dialog
				dialog.dismiss();
			}
		});
		
		// Display Dialog
		dialog.show();
	}

	int getListIetmCount() {
		int nItemCount = 0;

		// Sums the ItemList sizes of all groups; returns 0 when mListEx is null or empty.
		if ((mListEx != null) && (mListEx.size() > 0)) {
			for (Map<String,Object> mapEntry : mListEx) {
				List<EOSItem> listEntry = (List<EOSItem>)mapEntry.get("ItemList");
				if (listEntry != null) {
	           		nItemCount += listEntry.size();
				}
	       }
	       return nItemCount;
		}
		return nItemCount;
	}
	
	/*==================================================================================*
	 * CLASS	   : ThumbListViewAdapter
	 * PARENT	  : BaseExpandableListAdapter
	 *==================================================================================*/
	public class ThumbListViewAdapter extends BaseExpandableListAdapter implements EOSEventListener, Runnable {
		// Each row view holds its content view with the id R.id.textTitle,
		// which getGroupView() and getChildView() look up and fill.

		// itemViewHolder 
		private class ThumbViewHolder {
			/**
			 * Tag on each row records the display type and layout the view was built for. A
			 * recycled view whose tag differs is thrown away and rebuilt instead of reused.
			 */
			int	mnViewType;
			int	mnViewLayout;
		}

		// Constructor
		public ThumbListViewAdapter(Activity activity) {
			super();
		}

		@Override // Whether the IDs are stable
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public int getGroupCount() {
	        return (mListEx == null) ? 0 : mListEx.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// In grid mode items are packed three per row, rounding up: 7 items give (7+2)/3 = 3
			// rows. The last group gets one more row whose three slots are all past the item
			// count, giving an empty row after the final items.
			List<EOSItem> listEntry = getEOSItemList(groupPosition);
			int	nReturn = ((listEntry == null) ? 0 : listEntry.size()); 
			if (mnDispListType == DISP_THUMB_GRID) {
				nReturn = (nReturn + 2)/3;
				if (groupPosition == (mListEx.size() - 1))
					nReturn++;				
			}
			return nReturn;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable through the list; ThumbItemView.onTouchEvent detects
			// taps itself.
			return false;
		}

		@Override
		// Group row view showing the group title
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ThumbViewHolder layoutHolder;

			if (convertView != null) {
				layoutHolder = (ThumbViewHolder)convertView.getTag();
				// Group views are rebuilt only when the display type changes; their 45-unit height
				// is the same in both layouts.
				if (layoutHolder.mnViewType != mnDispListType) {
					convertView = null;
				}
			}

			if (convertView == null) {
				int nHeight = (mnDispListType == DISP_THUMB_LIST) ? MyUtilLib.scrDPI(45) : MyUtilLib.scrDPI(45);
				int nColor = ((mnDispListType == DISP_THUMB_LIST) ? Color.rgb(255,255,255) : getResources().getColor(R.color.image_back));

				LinearLayout fragmentLayout = new LinearLayout(mContext);
				fragmentLayout.setBackgroundColor(nColor);
				ThumbSectionView sectionView = new ThumbSectionView(mContext);
				// The section view reuses the id R.id.textTitle so the lookup below finds it in
				// both new and recycled rows.
				sectionView.setId(R.id.textTitle);
				fragmentLayout.addView(sectionView, LinearLayout.LayoutParams.MATCH_PARENT, nHeight);
				convertView = fragmentLayout;

				layoutHolder = new ThumbViewHolder();
				layoutHolder.mnViewType = mnDispListType;
				layoutHolder.mnViewLayout = mnDispListLayout;
				convertView.setTag(layoutHolder);
			}
					
			ThumbSectionView sectionView = (ThumbSectionView)convertView.findViewById(R.id.textTitle);
			sectionView.setText((String)mListEx.get(groupPosition).get("Title"));
			
			return convertView;
		}

		@Override
		// Item row view
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ThumbViewHolder layoutHolder;

			if (convertView != null) {
				layoutHolder = (ThumbViewHolder)convertView.getTag();
				// Child rows are rebuilt when either type or layout changes, because their height
				// depends on both.
				if ((layoutHolder.mnViewType != mnDispListType) || (layoutHolder.mnViewLayout != mnDispListLayout)) {
					convertView = null;
				}
			}

			if (convertView == null) {
				// get Color
				int nColor = (mnDispListType == DISP_THUMB_LIST) ? Color.rgb(255,255,255) : getResources().getColor(R.color.image_back);
				// Row heights through scrDPI: list 94 for horizontal or 141 for vertical, grid 72
				// for horizontal or 104 for vertical.
				int nHeight = (mnDispListType == DISP_THUMB_LIST) ? ((mnDispListLayout == DISP_LAYOUT_HORZ) ? MyUtilLib.scrDPI(94) : MyUtilLib.scrDPI(141)) : ((mnDispListLayout == DISP_LAYOUT_HORZ) ? MyUtilLib.scrDPI(72) : MyUtilLib.scrDPI(104)); 
							
				LinearLayout fragmentLayout = new LinearLayout(mContext);
				fragmentLayout.setBackgroundColor(nColor);
				ThumbItemView itemView = new ThumbItemView(mContext);
				itemView.setId(R.id.textTitle);
				fragmentLayout.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, nHeight);
				convertView = fragmentLayout;

				layoutHolder = new ThumbViewHolder();
				layoutHolder.mnViewType = mnDispListType;
				layoutHolder.mnViewLayout = mnDispListLayout;
				convertView.setTag(layoutHolder);
			}
					
		    // No binding happens here. An entry is queued for the registration thread, so a
		    // just-recycled row keeps drawing its earlier content until that thread calls setItem.
		    ThumbItemView itemView = (ThumbItemView)convertView.findViewById(R.id.textTitle);
		    
			if (mnDispListType == DISP_THUMB_LIST) {
				// In list mode the child position is the item index itself, and the other two
				// slots are passed as 0.
				ThumbListEntry	entry = new ThumbListEntry(itemView, groupPosition, childPosition, 0, 0);
				registEntry(entry);
			} else {
				int nCount;
				List<EOSItem> listEntry = getEOSItemList(groupPosition);
				if (listEntry != null) {
					nCount = listEntry.size();
				} else {
					nCount = 0;
				}
				
				// Slots past the group's end are -1. With 7 items, row 2 gets 6, -1 and -1.
				int nItem1 = ((childPosition*3 + 0) < nCount) ? childPosition*3 + 0 : -1; 
				int nItem2 = ((childPosition*3 + 1) < nCount) ? childPosition*3 + 1 : -1; 
				int nItem3 = ((childPosition*3 + 2) < nCount) ? childPosition*3 + 2 : -1; 
				
				ThumbListEntry	entry = new ThumbListEntry(itemView, groupPosition, nItem1, nItem2, nItem3);
				registEntry(entry);
			}
			
			return convertView;
		}

		/*-----------------------------------------------------------------------------*
		 * EOS Event Function
		 *-----------------------------------------------------------------------------*/
		public void handleEvent(EOSEvent.EventType type, Object object, EOSEvent event) {
		}

		@Override
		public void run() {
		}
	}

	/**
	 * One pending binding for a row view: its group and up to three item indices, with -1 for
	 * empty grid slots. Only mnItem1 is used in list mode.
	 */
	class ThumbListEntry {
		ThumbItemView mItemView;
		int mnGroup;
		int mnItem1;
		int mnItem2;
		int mnItem3;

		ThumbListEntry(ThumbItemView iItemView, int inGroup, int inItem1, int inItem2, int inItem3) {
			mItemView = iItemView;
			mnGroup = inGroup;
			mnItem1 = inItem1;
			mnItem2 = inItem2;
			mnItem3 = inItem3;
		}
	}

	/**
	 * Group header drawn by hand. It shows a bold label 17 scaled units from the left and a rule
	 * along the bottom edge, black on white in list mode and white in the grid.
	 */
	class ThumbSectionView extends View {
		String	mstrLabel;
		int		mnViewType = 0;
		public ThumbSectionView(Context context) {
	    	super(context);
			setText("");
	    }

		public void setText(String str) {
			// A null title is stored as an empty string so onDraw never draws null.
			mstrLabel = new String((str == null) ? "" : str);
			invalidate();
		}
	  
		@Override
		public void onDraw(Canvas canvas) {
			int nWidth = getWidth();
			int nHeight = getHeight();
			
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setTextSize(MyUtilLib.scrDPI(15));
			paintText.setTypeface(Typeface.DEFAULT_BOLD);
			paintText.setTextAlign(Paint.Align.LEFT);
			FontMetrics fontMetrics = paintText.getFontMetrics();

			Paint paintLine = new Paint();
			paintLine.setStyle(Paint.Style.STROKE);
			paintLine.setStrokeWidth(2);
			if (mnDispListType == DISP_THUMB_LIST) {
				paintText.setColor(Color.rgb(0, 0, 0));
				paintLine.setColor(Color.rgb(90,90,90));
				// Subtracting the negative ascent moves the baseline down by the font's ascent.
				// The tops of the letters therefore sit scrDPI(22) above the bottom edge.
				canvas.drawText(mstrLabel, MyUtilLib.scrDPI(17), nHeight - MyUtilLib.scrDPI(22) - fontMetrics.ascent, paintText);

			} else {
				paintText.setColor(Color.rgb(255, 255, 255));
				paintLine.setColor(Color.rgb(90,90,90));
				canvas.drawText(mstrLabel, MyUtilLib.scrDPI(17), nHeight - MyUtilLib.scrDPI(22) - fontMetrics.ascent, paintText);
			}
			// Draw boundary at the bottom of the cell
			canvas.drawLine(0, nHeight - 2 + 1, nWidth, nHeight - 2 + 1, paintLine);
		}
	} 

	/**
	 * Row view that draws one item in list mode or up to three in the grid. setItem runs on the
	 * registration thread and onDraw on the UI thread, and drawLock keeps each setItem block and
	 * onDraw from interleaving.
	 */
	class ThumbItemView extends View {
		final int ITEM_TYPE_STILL = 1;
		final int ITEM_TYPE_MOVIE = 2;
		final int ITEM_TYPE_OTHER = 0;
		
		Object	drawLock = new Object();

		/**
		 * Touch state: the slot 0 to 2 pressed and where, or -1 when no tap is in progress.
		 */
		int	m_start_item = -1;
		float m_start_px = -1, m_start_py = -1;
		int	m_click_item = -1;
		
		int		mnViewType = 0;

		int		mnGroup = -1;
		int[]	mnItem = new int[3];
		int		mnItem1;
		int		mnItem2;
		int		mnItem3;
		int		mnItemType;
		Boolean mfSupported1;
		String	mstrItemName;
		String	mstrItemFormat;
		String	mstrItemDate;
		String	mstrItemTv;
		String	mstrItemAv;
		String	mstrItemISO;
		String	mstrItemExp;
		String	mstrItemRaring;
		String	mstrItemMovieTime;
		Bitmap	mbmpThumb1;
		RectF	mrcThumb1;
		Boolean mfSupported2;
		Bitmap	mbmpThumb2;
		RectF	mrcThumb2;
		Boolean mfSupported3;
		Bitmap	mbmpThumb3;
		RectF	mrcThumb3;
		Bitmap[]	mbmpThumb = new Bitmap[3];

		public ThumbItemView(Context context) {
	    	super(context);
	    	clearItem();
	    }

		/**
		 * Resets every slot to -1 and every text to empty, so a new view draws nothing until
		 * setItem binds it.
		 */
		public void clearItem() {
			mnViewType = 0;

			mnGroup = -1;
			mnItem1 = -1;
			mnItem2 = -1;
			mnItem3 = -1;
			mnItemType = -1;
			mstrItemName = "";
			mstrItemFormat = "";
			mstrItemDate = "";
			mstrItemTv = "";
			mstrItemAv = "";
			mstrItemISO = "";
			mstrItemExp = "";
			mstrItemRaring = "";
			mstrItemMovieTime = "";
			mfSupported1 = true;
			mfSupported2 = true;
			mfSupported3 = true;
			mbmpThumb1 = null;
			mbmpThumb2 = null;
			mbmpThumb3 = null;
			mrcThumb1 = null;
			mrcThumb2 = null;
			mrcThumb3 = null;
			mnItem = new int[3];
			mbmpThumb = new Bitmap[3];
		}
		/**
		 * List-mode binding. It fills the text fields under drawLock, then calls the three-slot
		 * form with slots 2 and 3 empty. If the item is gone nothing changes and the view keeps
		 * its old content.
		 */
		public void setItem(int inGroup, int inItem) {
			EOSItem item = getEOSItem(inGroup, inItem);
			if (item != null) {
				synchronized (drawLock) {
					int nType = ITEM_TYPE_OTHER;
					if (item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL)
						nType = ITEM_TYPE_STILL;
					else if (item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE)
						nType = ITEM_TYPE_MOVIE;
					mnItemType = nType;
					mstrItemName = item.getItemName();
					// Strips the extension after the last dot, so "A.JPG" becomes "A"; the name is
					// expected to contain a dot.
					mstrItemName = mstrItemName.substring(0, mstrItemName.lastIndexOf('.'));
					StringBuffer dispFileType = new StringBuffer();
					((TheApp)getApplication()).getFileTypeDescription(item, dispFileType);
					mstrItemFormat = new String(dispFileType);
					if (item.getShootingTime() != null) {
						// The shooting time is formatted in UTC, with the formatter given the
						// calendar's zone, so it is not shifted to the device's time zone.
						Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
						calendar.setTimeInMillis(item.getShootingTime().getTime());
						SimpleDateFormat dateFormat = new SimpleDateFormat(mShootDateFormat);
						dateFormat.setTimeZone(calendar.getTimeZone());
						mstrItemDate = dateFormat.format(calendar.getTime());
					} else {
						mstrItemDate = "";
					}
					mstrItemTv = item.getTv();
					mstrItemAv = item.getAv();
					mstrItemISO = item.getISO();
					mstrItemExp = item.getExpComp();
					mstrItemMovieTime = item.getMovieDuration();
					String strRating;
					switch (item.getRating()) {
					case EOS_RATING_VALUE_NONE:
						strRating = "";
						break;
					case EOS_RATING_VALUE_1:
						strRating = getResources().getString(R.string.rarting_1);
						break;
					case EOS_RATING_VALUE_2:
						strRating = getResources().getString(R.string.rarting_2);
						break;
					case EOS_RATING_VALUE_3:
						strRating = getResources().getString(R.string.rarting_3);
						break;
					case EOS_RATING_VALUE_4:
						strRating = getResources().getString(R.string.rarting_4);
						break;
					case EOS_RATING_VALUE_5:
						strRating = getResources().getString(R.string.rarting_5);
						break;
					default:
						strRating = "";
						break;
					}
					mstrItemRaring = strRating;
					// Stills drop the movie duration, and other items drop Tv, Av, ISO and
					// exposure. The null checks below then turn these into empty strings.
					if (item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
						mstrItemMovieTime = null;
					} else {
						mstrItemTv = null;
						mstrItemAv = null;
						mstrItemISO = null;
						mstrItemExp = null;
					}
		
					mstrItemName = (mstrItemName == null) ? "" : mstrItemName;
					mstrItemFormat = (mstrItemFormat == null) ? "" : mstrItemFormat;
					mstrItemDate = (mstrItemDate == null) ? "" : mstrItemDate;
					mstrItemTv = (mstrItemTv == null) ? "" : mstrItemTv;
					// A present aperture is prefixed with mAVUnitString read in onCreate.
					mstrItemAv = (mstrItemAv == null) ? "" : new StringBuilder().append(ThumbViewActivity2.this.mAVUnitString).append(mstrItemAv).toString();							
					mstrItemISO = (mstrItemISO == null) ? "" : mstrItemISO;
					mstrItemExp = (mstrItemExp == null) ? "" : mstrItemExp;
					mstrItemRaring = (mstrItemRaring == null) ? "" : mstrItemRaring;
					mstrItemMovieTime = (mstrItemMovieTime == null) ? "" : mstrItemMovieTime;
				}
	
				// The list view shows its single item in slot 1.
				setItem(inGroup, inItem, -1, -1);
				
			}
		}
		public void setItem(int inGroup, int inItem1, int inItem2, int inItem3) {

			synchronized (drawLock) {
				mnGroup = inGroup;
				mnItem1 = inItem1;
				mnItem2 = inItem2;
				mnItem3 = inItem3;

				// For each slot, -1 or an unknown item gives no bitmap and counts as supported. An
				// unsupported item gets no bitmap, so drawListViewThumb shows the question icon.
				for (int nIndex = 0; nIndex < 3; nIndex++) {
					EOSItem item = null;
					boolean fSupported = true;
					Bitmap bmpThumb = null;
		
					int nItem;
					if (nIndex == 0) {
						nItem = inItem1;
					} else if (nIndex == 1) {
						nItem = inItem2;
					} else {
						nItem = inItem3;
					}
					
					if (nItem != -1) {
						item = getEOSItem(inGroup, nItem);
						if (item != null) {
							if (item.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG) {
								fSupported = true;
							} else {
								fSupported = false;
							}
		
							if (item.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG) {
								// A thumbnail download is requested only while the download state
								// is NONE, so repeated binds of the same item do not request it
								// again.
								if ((item.getDownloadStateThumbnail() == EOSItem.DownloadState.EOS_DOWNLOAD_STATE_NONE) && (((TheApp)getApplication()).isCameraConnected())) {
									// The thumbnail download request has not been even entered still
									EOSCore.getInstance().getConnectedCamera().downloadThumbnail(item, false, new EOSCamera.EOSCompleteOperation() {
										public void handleComplete(EOSError error) {
											// A failed request refreshes the adapter so the row is
											// redrawn.
											if ((error.getErrorID() != 0) && (mThumbListViewAdapter != null)) {
												mThumbListViewAdapter.notifyDataSetChanged();
											}
										}
									});
								}
								final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(item);
								if (param != null) {
									bmpThumb = param.getThumb();
									// A thumbnail already on disk but not yet cached is decoded
									// here on the registration thread. It is stored in the item
									// parameter so later binds reuse it.
									if ((bmpThumb == null) && (item.getThumbnailPath() != null)) {
										bmpThumb = getItemThumbnail(item, null);
										param.setThumb(bmpThumb);
									}
								}
							}
						}
					}

					if (nIndex == 0) {
						mfSupported1 = fSupported;
						mbmpThumb1 = bmpThumb;
					} else if (nIndex == 1) {
						mfSupported2 = fSupported;
						mbmpThumb2 = bmpThumb;
					} else if (nIndex == 2) {
						mfSupported3 = fSupported;
						mbmpThumb3 = bmpThumb;
					}
				}
			}

		}

		/**
		 * Draws one thumbnail into rectIO. For a real bitmap it shrinks rectIO in place to the
		 * drawn image's bounds, so the overlays and the caller's stored hit rectangle follow the
		 * image.
		 */
		private void drawListViewThumb(Canvas canvas, RectF rectIO, EOSItem item, Bitmap bmpThumb, boolean isSupportedItem) {
			final AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(item);
			if (param != null) {
				if (isSupportedItem == false) {
					Paint paintFill = new Paint();
					paintFill.setStyle(Paint.Style.FILL);
					paintFill.setColor(Color.rgb(200, 200, 200));
					canvas.drawRect(rectIO, paintFill);

					Matrix matrix = new Matrix();
					RectF	rectP = new RectF(0, 0, mbmpQuestion.getWidth(), mbmpQuestion.getHeight()); 
					RectF	rectF = new RectF(rectIO);
					// Unsupported items get a grey box with the question icon, inset by a sixth of
					// the row height on every side.
					rectF.inset(rectIO.height()/6, rectIO.height()/6);
					matrix.setRectToRect(rectP, rectF, Matrix.ScaleToFit.CENTER);
					canvas.drawBitmap(mbmpQuestion, matrix, null);
				} else if (bmpThumb != null) {
					Matrix matrix = new Matrix();
					RectF	rectP = new RectF(0, 0, bmpThumb.getWidth(), bmpThumb.getHeight()); 
					RectF	rectF = new RectF(rectIO);
					Matrix.ScaleToFit stf = Matrix.ScaleToFit.CENTER;
					if (mnDispListType == DISP_THUMB_LIST) {
						// Fill the frame when the thumbnail aspect is close to 3:2
						float fxy = (bmpThumb.getWidth()*2.0f)/(bmpThumb.getHeight()*3.0f);
						if (	(mnDispListLayout == DISP_LAYOUT_HORZ) &&
								(0.98 < fxy) && (fxy < 1.02) ) {
							stf = Matrix.ScaleToFit.FILL;
						} else {
							stf = Matrix.ScaleToFit.CENTER;
						}
					}
					matrix.setRectToRect(rectP, rectF, stf);
					matrix.mapRect(rectP);
					// rectP has been mapped through the matrix to the image's on-screen bounds,
					// and rectIO takes them over.
					rectIO.set(rectP);
					if (mnDispListType == DISP_THUMB_GRID) {
						// In the grid the shadow is drawn 8 pixels outside the image, before the
						// bitmap so it stays underneath.
						Rect npdBounds = new Rect((int)rectP.left - 8, (int)rectP.top - 8, (int)rectP.right + 8, (int)rectP.bottom + 8);
						mdrawableShadow.setBounds(npdBounds);
						mdrawableShadow.draw(canvas);
					}
					canvas.drawBitmap(bmpThumb, matrix, null);
				}

				RectF rectFrame = new RectF(rectIO);
				if (mnDispListType == DISP_THUMB_GRID) {
					// In the grid the selection veil and hatch also cover a 3-unit margin around
					// the image.
					rectFrame.inset(-MyUtilLib.scrDPI(3),-MyUtilLib.scrDPI(3));
				}

				// The GPS icon is drawn only for stills with GPS data, and the movie icon for
				// movies, both along the bottom edge.
				if (item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
					if (item.getGps() != null) {
						canvas.drawBitmap(mBmpGPS, rectIO.left, rectIO.bottom - mBmpGPS.getHeight() - MyUtilLib.scrDPI(4), null);
					}
				} else if (item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE) {
					canvas.drawBitmap(mbmpMovie, rectIO.left + MyUtilLib.scrDPI(4), rectIO.bottom - mbmpMovie.getHeight() - MyUtilLib.scrDPI(4), null);
				}

				// download icon
				if (param.getDownloadStatus() == AdditionalItemParameter.SW_PARAM_ON) {
					// The download icon at the top right marks items saved by
					// AsyncDownloadOperation.
					canvas.drawBitmap(mbmpDownload, rectIO.right - mbmpDownload.getWidth() - MyUtilLib.scrDPI(4), rectIO.top + MyUtilLib.scrDPI(4), null);
				}

				// Image covering if item is selected and draw the check icon
				if (param.getSelect() == AdditionalItemParameter.SW_PARAM_ON) {
					Paint paintBox = new Paint();
					paintBox.setStyle(Paint.Style.FILL);
					paintBox.setColor(Color.argb(128, 255, 255, 255));
					// A half-transparent white veil plus the check icon marks selected items.
					canvas.drawRect(rectFrame, paintBox);
					canvas.drawBitmap(mbmpCheck, rectIO.right - mbmpCheck.getWidth() - MyUtilLib.scrDPI(4), rectIO.bottom - mbmpCheck.getHeight() - MyUtilLib.scrDPI(4), null);
				}
				// Judge forbidden items and hatch
				// and DISPLAY it (save & Delete).
				StringBuffer dispFileType = new StringBuffer();
				((TheApp)getApplication()).getFileTypeDescription(item, dispFileType);
				String fileExtension = new String(dispFileType);
				boolean fHatching = false;
				// In delete mode only supported, write-protected items are hatched. In save mode
				// movies and items whose type description is CRW are hatched.
				if ((mnShareMode == SHARE_MODE_DELETE) && isSupportedItem && (item.getIsWriteProtect() == true)) {
					fHatching = true;
				} else if ((mnShareMode == SHARE_MODE_DOWNLOAD) && (item.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_MOVIE)) {
					fHatching = true;
				} else if ((mnShareMode == SHARE_MODE_DOWNLOAD) && fileExtension.equalsIgnoreCase("CRW")) {
					fHatching = true;
				}				
				//	Hatching 
				if (fHatching) {
					Paint paintBox = new Paint();
					paintBox.setStyle(Paint.Style.FILL);
					paintBox.setColor(Color.argb(128, 255, 255, 255));
					canvas.drawRect(rectFrame, paintBox);
					
					Paint paintLine = new Paint();
					paintLine.setAntiAlias(true);
					paintLine.setStyle(Paint.Style.STROKE);
					paintLine.setStrokeWidth(2);
					paintLine.setColor(Color.BLACK);
					// The hatch is a veil plus one diagonal from top-left to bottom-right.
					canvas.drawLine(rectFrame.left, rectFrame.top, rectFrame.right, rectFrame.bottom, paintLine);
				}
			}
		}

		@Override
		public void onDraw(Canvas canvas) {

			synchronized (drawLock) {
				int nWidth = getWidth();
				int nHeight = getHeight();
	
				// List mode puts the thumbnail in a scrDPI(141)-wide box at the left, with text
				// from x = 146 units. In the horizontal layout the text rows start at 4, 21, 38,
				// 58 and 76 units from the top; in the vertical layout at 29, 46, 63, 83 and 101.
				if (mnDispListType == DISP_THUMB_LIST) {
					int nWi = MyUtilLib.scrDPI(141),
						nHi = nHeight;
					int nVOffset = ((mnDispListLayout == DISP_LAYOUT_HORZ) ? 114 : 89); //list size information for photo view
					
					Paint paintText = new Paint();
					paintText.setAntiAlias(true);
					paintText.setTextSize(MyUtilLib.scrDPI(15));
					paintText.setColor(Color.rgb(0, 0, 0));
					paintText.setTextAlign(Paint.Align.LEFT);
					FontMetrics fontMetrics = paintText.getFontMetrics();
					paintText.setTypeface(Typeface.DEFAULT_BOLD);
					canvas.drawText(mstrItemName, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(118 - nVOffset) - fontMetrics.ascent, paintText);
					canvas.drawText(mstrItemFormat, MyUtilLib.scrDPI(226), MyUtilLib.scrDPI(118 - nVOffset) - fontMetrics.ascent, paintText);
					paintText.setTypeface(Typeface.DEFAULT);
					canvas.drawText(mstrItemDate, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(135 - nVOffset) - fontMetrics.ascent, paintText);
					if (mnItemType == ITEM_TYPE_STILL) {
						// Tv, Av, ISO and exposure are drawn only for supported stills; movies
						// show their duration instead.
						if (mfSupported1) {
							canvas.drawText(mstrItemTv, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(152 - nVOffset) - fontMetrics.ascent, paintText);
							canvas.drawText(mstrItemAv, MyUtilLib.scrDPI(210), MyUtilLib.scrDPI(152 - nVOffset) - fontMetrics.ascent, paintText);
							canvas.drawBitmap(mbmpPictInfoISO, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(170 - nVOffset), null);
							canvas.drawText(mstrItemISO, MyUtilLib.scrDPI(170), MyUtilLib.scrDPI(172 - nVOffset) - fontMetrics.ascent, paintText);
							canvas.drawBitmap(mbmpPictInfoExposure, MyUtilLib.scrDPI(234), MyUtilLib.scrDPI(170 - nVOffset), null);
							canvas.drawText(mstrItemExp, MyUtilLib.scrDPI(258), MyUtilLib.scrDPI(172 - nVOffset) - fontMetrics.ascent, paintText);
						}
					} else if (mnItemType == ITEM_TYPE_MOVIE) {
						canvas.drawText(mstrItemMovieTime, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(152 - nVOffset) - fontMetrics.ascent, paintText);
					}
					// The rating line uses the smaller 13-unit size, so the font metrics are read
					// again.
					paintText.setTextSize(MyUtilLib.scrDPI(13));
					fontMetrics = paintText.getFontMetrics();
					canvas.drawText(mstrItemRaring, MyUtilLib.scrDPI(146), MyUtilLib.scrDPI(190 - nVOffset) - fontMetrics.ascent, paintText);
					
					Paint paintThumb = new Paint();
					Rect  rc = new Rect(0, 0, nWi, nHi);
					paintThumb.setColor(getResources().getColor(R.color.image_back));
					canvas.drawColor(Color.argb(0, 0, 0, 0));
					// Fills the thumbnail box with the image_back colour before the thumbnail is
					// drawn over it.
					canvas.drawRect(rc, paintThumb);
					
					// Render items
					EOSItem item = null;
					boolean fSupported = mfSupported1;
					Bitmap bmpThumb = mbmpThumb1;
					item = getEOSItem(mnGroup, mnItem1);
					if (item != null) {
						RectF rectIO = new RectF(rc);
						// mrcThumb1 is the same object that drawListViewThumb shrinks, so it ends
						// up as the image's bounds used for hit testing.
						mrcThumb1 = rectIO;
						drawListViewThumb(canvas, rectIO, item, bmpThumb, fSupported);
					}
					
					// Draw boundary at the bottom of the cell
					Paint paintLine = new Paint();
					paintLine.setStyle(Paint.Style.STROKE);
					paintLine.setStrokeWidth(2);
					paintLine.setColor(Color.rgb(225,225,225));
					canvas.drawLine(0, nHeight - 2 + 1, nWidth, nHeight - 2 + 1, paintLine);
				} else if (mnDispListType == DISP_THUMB_GRID) {
					// Spaces three 96-unit cells with four equal gaps: left, two between, right.
					// If scrDPI(96) is 96 and the width is 360, the gap is (360-288)/4 = 18, so
					// cells start at x = 18, 132 and 246.
					int nSpace = Math.max(0, ((nWidth - MyUtilLib.scrDPI(96)*3)/4));
					for (int nIndex = 0; nIndex < 3; nIndex++) {
						EOSItem item = null;
						boolean fSupported = true;
						Bitmap bmpThumb = null;
						
						int nItem;
						if (nIndex == 0) {
							nItem = mnItem1;
						} else if (nIndex == 1) {
							nItem = mnItem2;
						} else {
							nItem = mnItem3;
						}
	
						if (nItem != -1) {
							// Each cell starts scrDPI(8) from the top and ends 4 pixels short of
							// the bottom.
							Rect rc = new Rect(0, 0, MyUtilLib.scrDPI(96), nHeight - MyUtilLib.scrDPI(8) - 4);
							rc.offset((MyUtilLib.scrDPI(96) + nSpace)*nIndex + nSpace, MyUtilLib.scrDPI(8));
	
							if (nIndex == 0) {
								fSupported = mfSupported1;
								bmpThumb = mbmpThumb1;
							} else if (nIndex == 1) {
								fSupported = mfSupported2;
								bmpThumb = mbmpThumb2;
							} else {
								fSupported = mfSupported3;
								bmpThumb = mbmpThumb3;
							}

							// Render items
							item = getEOSItem(mnGroup, nItem);
		
							if (item != null) {
								RectF rectIO = new RectF(rc);
								drawListViewThumb(canvas, rectIO, item, bmpThumb, fSupported);
								// Hit rectangles are stored only after drawing, when they hold the
								// shrunken image bounds.
								if (nIndex == 0) {
									mrcThumb1 = rectIO;
								} else if (nIndex == 1) {
									mrcThumb2 = rectIO;
								} else if (nIndex == 2) {
									mrcThumb3 = rectIO;
								}
							}
						}
					}
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Detects taps itself. A press records which slot was hit, a move of 16 or more scaled
			// units sideways or 8 vertically cancels the tap, and a release within those limits
			// posts clickedItem. It always returns true so the row keeps receiving the gesture.
			float	px = event.getX(),
					py = event.getY();
			
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			default:
				break;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				m_start_item = -1;
				m_start_px = -1;
				m_start_py = -1;
				// In list mode any press on a bound row counts as slot 0.
				if (mnDispListType == DISP_THUMB_LIST) {
					if (mnItem1 != -1) {
						m_start_item = 0;
						m_start_px = px;
						m_start_py = py;
					}
				} else {
					for (int nIndex = 0; nIndex < 3; nIndex++) {
						int nItem;
						if (nIndex == 0) {
							nItem = mnItem1;
						} else if (nIndex == 1) {
							nItem = mnItem2;
						} else {
							nItem = mnItem3;
						}
						if (nItem != -1) {
							RectF rcThumb;
							if (nIndex == 0) {
								rcThumb = mrcThumb1;
							} else if (nIndex == 1) {
								rcThumb = mrcThumb2;
							} else {
								rcThumb = mrcThumb3;
							}
							// A slot has no hit rectangle until onDraw has drawn it, so a press
							// before the first draw hits nothing.
							if (rcThumb != null) {
								// The hit box is the image widened by 12 pixels sideways and 4
								// vertically; when boxes overlap, the later slot wins.
								if (	(rcThumb.left - 12 <= px) && (px < rcThumb.right + 12) &&
										(rcThumb.top - 4 <= py) && (py < rcThumb.bottom + 4) ) {
									m_start_item = nIndex;
									m_start_px = px;
									m_start_py = py;
								}
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				if (m_start_item != -1) {
					if ((Math.abs(px - m_start_px) < MyUtilLib.scrDPI(16)) && (Math.abs(py - m_start_py) < MyUtilLib.scrDPI(8))) {
						// click event
						m_click_item = (m_start_item == 0 ? mnItem1 : (m_start_item == 1 ? mnItem2 : mnItem3));

						// The item index is taken at release time and the click runs on the UI
						// thread through the activity's handler.
						mHandler.post(new Runnable() {
							public void run() {
								clickedItem(ThumbItemView.this, mnGroup, m_click_item);
							}
						});
					}
					m_start_item = -1;
					m_start_px = -1;
					m_start_py = -1;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (m_start_item != -1) {
					if ((Math.abs(px - m_start_px) >= MyUtilLib.scrDPI(16)) || (Math.abs(py - m_start_py) >= MyUtilLib.scrDPI(8))) {
						// move event (cancel click)
						m_start_item = -1;
					}
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				// A cancelled gesture drops the pending tap without a click.
				m_start_item = -1;
				break;
			}
		
			return true;
		}	    
	}

	/**
	 *  class for DeleteOperation dealing with AsyncTask.
	 */
	public class AsyncDeleteOperation extends AsyncTask<Void, Void, String> {
	    ProgressBar mProgressBar;
		/**
		 * Filled once in the constructor from the selection at that moment.
		 */
		private List<EOSItem> maEosItem = new ArrayList<EOSItem>();
		/**
		 * Makes executePostProcessing run its body once, whether onPause or onPostExecute calls it
		 * first.
		 */
		private volatile boolean isDoneFinishProc = false;
	    private String		mstrError = "";
	    volatile Boolean	mfCancel;
	    private Dialog		progressDialog;
	    private String		myDebugString;
	    
		/**
		 * Runs on the UI thread that creates it. It sets mfAsyncLinkOperation at once and collects
		 * every selected item across all groups. It shows the cancel-less wait dialog only if
		 * something was selected.
		 */
		public AsyncDeleteOperation() {
    		mfAsyncLinkOperation = true;
    		mfCancel = false;
    		myDebugString = "";
        	// Make a deleted object.
        	if ( (EOSCore.getInstance().getConnectedCamera() != null) && (EOSCore.getInstance().getConnectedCamera().isConnected()) && (mListEx != null) ) {
            		for (Map<String,Object> mapEntry : mListEx) {
            			List<EOSItem> listEntry = (List<EOSItem>)mapEntry.get("ItemList");
            			if (listEntry != null) { 
                			for (EOSItem itemEntry : listEntry) {
                				AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(itemEntry);
                				if (param != null) { 
                    				if (param.getSelect() == AdditionalItemParameter.SW_PARAM_ON) {
                    					maEosItem.add(itemEntry);
                    				}
                    			}
                			}
                		}
                	}
        	}

        	// Show a wait dialog while deleting
        	if (maEosItem.size() > 0) {
	    		progressDialog = new Dialog(ThumbViewActivity2.this, R.style.NoTitleNoBackDialog);
				progressDialog.setContentView(R.layout.dialog_wait);
				progressDialog.setCancelable(false);
				progressDialog.show();
        	}
        }

		@Override
		protected String doInBackground(Void... dumy) {
	        int nThreadError = 0;
	        // Deletion runs at minimum priority.
	        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	        
	        if (maEosItem.size() > 0) {
	        	// Locking the camera
	    		if (((TheApp) getApplication()).isCameraConnected()) {
	    			// A failed lock sets the error, so no item is deleted, but unlocking is still
	    			// tried below.
	    			EOSError error = EOSCore.getInstance().getConnectedCamera().lock();
	        		if (error.getErrorID() != 0) {
						nThreadError = -1;
	        		}
	    		}

	        	int nIndex = 0;
				// The loop stops after the first item whose deletion chain hit an error.
				// Cancellation is checked before each item.
				while ((nThreadError == 0) && (nIndex < maEosItem.size())) {
					// Exit because cancel event happened 
					if (mfCancel || isCancelled())
					{
						mfCancel = true;
						break;
					}
	
					EOSItem item = maEosItem.get(nIndex);				
					if (item != null) {
						// Delete the item and its group items in the camera
						while (item != null) {
							// Deletes the item, then every item reached through getGroupItem()
							// until it returns null. An error is recorded but the chain is still
							// followed to its end.
							EOSError error = EOSCore.getInstance().getConnectedCamera().deleteItem(item, true, null);
							if (error.getErrorID() != 0) {
    		        			myDebugString = String.format("Camera delete error(0x%x).", error.getErrorID());
								nThreadError = -1;
							}
							item = item.getGroupItem();
						}
					}
					
					nIndex++;
				}
			
	        	// Sleep 0.5sec after deleting
				if ((nThreadError == 0) && !mfCancel)
					try { Thread.sleep(500); } catch (InterruptedException e) {}
	
				// Unlocking the camera
	    		if (((TheApp) getApplication()).isCameraConnected()) {
		        	// After a clean run the thread waits 0.5 s before unlocking. The camera is
		        	// unlocked whenever it is still connected, even after an error or cancel.
		        	EOSCore.getInstance().getConnectedCamera().unlock(EOSLockType.EOS_LOCK_TYPE_NOMAL);
	    		}
        	}
            
            return mstrError;
		}
		
    	@Override
    	protected void onCancelled() {
    		// A cancelled task only drops its reference here; onPause has already run
    		// executePostProcessing.
    		mDeleteTask = null;
    	}

		@Override
		protected void onPostExecute(final String istrError) {
			// Post-processing is followed by clearing mDeleteTask, so the next OK can start a new
			// task.
			executePostProcessing();

    		mDeleteTask = null;
		}
	
		/**
		 * Dismisses the wait dialog, reopens handleEvent's list rebuilds, clears all selections
		 * and greys out both buttons.
		 */
		public void executePostProcessing() {
			if (!isDoneFinishProc) {
	    		if (progressDialog != null) {
	    			progressDialog.dismiss();
	    			progressDialog = null;
	    		}
		
				// Open the key
	    		mfAsyncLinkOperation = false;
			
		    	// Clear all the selection status
	    		((TheApp)getApplication()).ClearParamSelectAll();
	    		// The list is rebuilt at the end because handleEvent skipped database events
	    		// during the delete. The rebuild removes the deleted items from the view.
	    		mnShareCount = 0;
				((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
				((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91,91,91));
				((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
				((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91,91,91));
				
			    // Update the list
			    updateListView();		
				
				// Set last, so a second call from onPause or onPostExecute does nothing.
				isDoneFinishProc = true;
			}
		}
	}

	/**
	 *  class for saving   dealing with AsyncTask.
	 */
	public class AsyncDownloadOperation extends AsyncTask<Void, Void, Integer> {
	    /**
	     * Cleared before each SDK request and set by its completion callback or by an immediate
	     * error. downloadItem polls it.
	     */
	    volatile Boolean	mfEndOfThread;
	    /**
	     * Written by completion callbacks on another thread and read by downloadItem once the
	     * matching wait ends.
	     */
	    volatile int		errThread = ERR_NO_ERROR;
	    private List<EOSItem> maEosItem = new ArrayList<EOSItem>();
	    /**
	     * Set as the last step of doInBackground. onPause waits for it, and setProgress stops
	     * updating the dialog once it is set.
	     */
	    private volatile boolean	mIsFinishDoInBackgroundProc = false;
	    private volatile boolean	isDoneFinishProc = false;
	    /**
	     * Created in the constructor on the UI thread, so progress updates posted here run there.
	     */
	    private Handler				mHandler = new Handler();
	    private String				mstrError = "";
	    volatile Boolean			mfCancel;
	    private AlertDialog			progressDialog;
	    private String				myDebugString;

		ProgressBar mProgressBar;

		/**
		 * コンストラクタ
		 */
		public AsyncDownloadOperation() {
    		// Sets mfAsyncLinkOperation and keeps the screen on until executePostProcessing clears
    		// the flag. Only selected stills are collected, so selected movies are never
    		// downloaded.
    		mfAsyncLinkOperation = true;
    		mfCancel = false;
    		myDebugString = "";

    		// Keep the device alive.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        	// Collect the selected still items
        	if ( (EOSCore.getInstance().getConnectedCamera() != null) && (EOSCore.getInstance().getConnectedCamera().isConnected()) && (mListEx != null) ) {
            		for (Map<String,Object> mapEntry : mListEx) {
            			List<EOSItem> listEntry = (List<EOSItem>)mapEntry.get("ItemList");
            			if (listEntry != null) { 
                			for (EOSItem itemEntry : listEntry) {
                				if (itemEntry.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
                					AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(itemEntry);
                					if (param != null) { 
                						if (param.getSelect() == AdditionalItemParameter.SW_PARAM_ON) {
                        					maEosItem.add(itemEntry);
                        				}
                        			}
                    			}
                			}
                		}
                	}
        	}

        	// Show the progress dialog when there are items to download
        	if (maEosItem.size() > 0) {
        		// Build the progress dialog.
                AlertDialog.Builder builderDialog = new AlertDialog.Builder(ThumbViewActivity2.this);
                // The null listener is replaced after show() by one set on the button itself.
                // Pressing Cancel then runs downloadCancelClickedProcedure instead of closing the
                // dialog.
                builderDialog.setNegativeButton(R.string.alert_dialog_cancel, null);
                LayoutInflater layoutInflater = 
                    (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View view = layoutInflater.inflate(R.layout.dialog_download, null);
                builderDialog.setView(view);
                builderDialog.setCancelable(false);
                progressDialog = builderDialog.create();
            	progressDialog.show();
            	// getButton needs the dialog to be shown first, which is why this follows show().
            	progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						downloadCancelClickedProcedure();
					}
				});

				// Cancel the download with the BACK key
				progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
	            	@Override
	            	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
	            		// BACK cancels the download like the Cancel button and is consumed, so the
	            		// dialog stays open until post-processing.
	            		if (event.getAction() == KeyEvent.ACTION_DOWN) {
	            			switch (event.getKeyCode()) {
							case KeyEvent.KEYCODE_BACK:
								downloadCancelClickedProcedure();
								return true;
							}
	            		}
	            		return false;
	            	}
				});

            	((TextView)progressDialog.findViewById(R.id.text_progress)).setText("");
                // The wait indicator stays hidden until a cancel is requested.
                progressDialog.findViewById(R.id.downloaddlg_wait_progress).setVisibility(View.INVISIBLE);
            	mProgressBar = (ProgressBar)progressDialog.findViewById(R.id.progressBar);
           		// The bar counts items, from 0 up to the number selected.
           		mProgressBar.setMax(maEosItem.size());
           		mProgressBar.setProgress(0);
        	}
        }

		@Override
		protected Integer doInBackground(Void... dumy) {
	        int nThreadError = ERR_NO_ERROR;
	        // One path slot per item. Slots of items that were not saved stay null.
	        String[] files = new String[maEosItem.size()];
	        String[] mimetype = new String[maEosItem.size()];
	        StringBuffer strbuf = new StringBuffer();
	        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
	        
	        if (maEosItem.size() > 0) {

	        	// Locking the camera
	        	if (((TheApp) getApplication()).isCameraConnected()) {
	    			// A failed lock skips all downloads but still unlocks below.
	    			EOSError error = EOSCore.getInstance().getConnectedCamera().lock();
	        		if (error.getErrorID() != 0) {
	        			nThreadError = ERR_SDK_ERROR;
	        		}
	        	}

	        	// Cancel the previous downloading
	        	if ((nThreadError == ERR_NO_ERROR) && (((TheApp) getApplication()).isCameraConnected())) {
	        		// Pending image downloads are cancelled before the batch starts.
	        		EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
	        	}

	        	if (nThreadError == ERR_NO_ERROR) {
		        	// Download and save the file
		        	int nIndex = 0;
					// The batch stops at the first item whose result is not ERR_NO_ERROR, or when
					// mfCancel is set.
					while ((nThreadError == ERR_NO_ERROR) && (nIndex < maEosItem.size()) && !mfCancel) {
						// if you receive the cancel even, jump out
						if (isCancelled()) {
							// AsyncTask cancellation is turned into ERR_UI_CANCELD and the same
							// cancel steps as the button.
							mfCancel = true;
							nThreadError = ERR_UI_CANCELD;
							
							// exec cancel procedure immediately
							downloadCancelClickedProcedure();
							break;
						}

						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
						}			
						// strbuf receives the saved file path and is emptied after each success,
						// so every slot gets only its own path.
						nThreadError = downloadItem(nIndex, maEosItem.get(nIndex), strbuf);
						if (nThreadError == ERR_NO_ERROR) {
							files[nIndex] = new String(strbuf);
							mimetype[nIndex] = new String("image/jpeg");
							strbuf.delete(0, strbuf.length());
						}
						nIndex++;
					}
					// Saved files are passed to the media scanner as image/jpeg. This runs after
					// the loop whatever the outcome.
					MediaScannerConnection.scanFile(ThumbViewActivity2.this, files, mimetype, null);
	        	}

            	// Sleep 0.5 second
    			if (nThreadError == ERR_NO_ERROR)
    				try { Thread.sleep(500); } catch (InterruptedException e) {}

	    		// After a clean run the thread waits 0.5 s. The camera is unlocked whenever it is
	    		// still connected.
	    		if (((TheApp) getApplication()).isCameraConnected()) {
	            	// Unlocking the camera
	            	EOSCore.getInstance().getConnectedCamera().unlock(EOSLockType.EOS_LOCK_TYPE_NOMAL);
	    		}
        	}

            // Set just before returning, after every SDK call of the batch has finished.
            mIsFinishDoInBackgroundProc = true;
            
            return nThreadError;
		}
		
    	@Override
    	protected void onCancelled() {
    		// A cancelled task only drops its reference; onPause has already post-processed it.
    		mSaveToTask = null;
    	}

		@Override
		protected void onPostExecute(final Integer inError) {
			// Post-processing is followed by clearing mSaveToTask, so the save button can start a
			// new task.
			executePostProcessing(inError);

			mSaveToTask = null;
		}

		/**
		 * Body runs once, guarded by isDoneFinishProc. It dismisses the progress dialog, reopens
		 * list rebuilds and clears every selection and button state.
		 */
		public void executePostProcessing(final Integer inError) {
			if (!isDoneFinishProc) {
	    		if (progressDialog != null) {
	    			progressDialog.dismiss();
	    			progressDialog = null;
	    		}
	    		
				// Open the key
	    		mfAsyncLinkOperation = false;
			
		    	// Clear all the selection status
	    		((TheApp)getApplication()).ClearParamSelectAll();
	    		// Selections were cleared item by item in downloadItem; this clears any left over,
	    		// such as after an early stop.
	    		mnShareCount = 0;
				((Button)findViewById(R.id.btn_thumb_delete)).setBackgroundResource(R.drawable.rating_btn_red2_non);
				((Button)findViewById(R.id.btn_thumb_delete)).setTextColor(Color.rgb(91,91,91));
				((Button)findViewById(R.id.btn_thumb_download)).setBackgroundResource(R.drawable.save_btn_non);
				((Button)findViewById(R.id.btn_thumb_download)).setTextColor(Color.rgb(91,91,91));
	
		    	// Screen refresh
				mThumbListViewAdapter.notifyDataSetChanged();
				
				// Display an error message
				switch (inError) {
				// Only ERR_FILE_WRITE (alert 9) and ERR_STORAGE_LOW (alert 7) show a message;
				// every other code stays silent.
				case ERR_NO_ERROR:
					break;
				case ERR_UI_CANCELD:
					// do nothing when user canceled downloading
					break;
				case ERR_FILE_WRITE:
					TheApp.displayAlertDialog(ThumbViewActivity2.this, 9);
					break;
				case ERR_UNSUPPORTED_IMAGE:
					break;
				case ERR_STORAGE_LOW:
					TheApp.displayAlertDialog(ThumbViewActivity2.this, 7);
					break;
				default:
					break;
				}
		
				// Release device alive
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				// Set last so a repeated call from onPause or onPostExecute does nothing.
				isDoneFinishProc = true;
			}
		}

		/**
		 * Phase 0 is posted before an item starts, 1 when it is eligible to save (which also shows
		 * its thumbnail), and 2 after it is saved with val = index + 1. For the third item the
		 * text reads 2/N, then 3/N.
		 */
		void setProgress(final int index, final int val, final EOSItem eosItem) {
			Runnable r = new Runnable() {
				public void run() {
					// Checked again on the UI thread because the runnable may run after the
					// background work has ended.
					if (mIsFinishDoInBackgroundProc == false) {
						if (index == 1) {
							Bitmap bitmap = ((TheApp)getApplication()).getItemThumbnail(eosItem);
							if (bitmap != null) {
								((ImageView)progressDialog.findViewById(R.id.imageView)).setImageBitmap(bitmap);
							}
						}
						((TextView)progressDialog.findViewById(R.id.text_progress)).setText(String.format("%d/%d", val, mProgressBar.getMax()));
						mProgressBar.setProgress(val);
					}
				}
			};

			if (mIsFinishDoInBackgroundProc == false) {
				mHandler.post(r);
			}
		}
		/**
		 * Downloading items
		 * @param inIndex Index of the item
		 * @param eosItem The object to download
		 * @param outFilePath File path of download completion
		 * @return Error code
		 */
		int downloadItem(int inIndex, EOSItem eosItem, StringBuffer outFilePath) {
			// Runs on the background thread. Each SDK request is asynchronous: mfEndOfThread is
			// cleared, the request is issued, and the thread polls every 10 ms until the callback
			// or an immediate error sets it, or mfCancel is set. The item's selection is cleared
			// at the end whatever the result.
			int nError = ERR_NO_ERROR;

			// According the criteria judgment whether save or not
			if (((TheApp)getApplication()).isExternalStorageAvailableSizeOverRequiredSize() == false) {
				// When it does not have enough space
				nError = ERR_STORAGE_LOW;
			} else {
				// Free space is checked again before every item, so the batch stops with
				// ERR_STORAGE_LOW once space runs out.
				nError = ERR_NO_ERROR;
			}
			
			// Progress notice
			setProgress(0, inIndex, eosItem);
		
			// Perform downloading per item
			if (nError == ERR_NO_ERROR) {
				// Only stills are downloaded; any other type returns ERR_NO_ERROR without saving.
				if (eosItem.getItemType() == EOSItem.ItemType.EOS_ITEM_TYPE_STILL) {
					// while thumbnail isn't downloaded yet
					if ((eosItem.getThumbnailPath() == null) && (eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_NG)) {
						// A supported still with no thumbnail on disk first has its thumbnail
						// downloaded.
						mfEndOfThread = false;
						EOSError error = EOSCore.getInstance().getConnectedCamera().downloadThumbnail(eosItem, false, new EOSCompleteOperation() {
							public void handleComplete(EOSError error) {
								if (error.getErrorID() != 0) {
									if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
										errThread = ERR_UI_CANCELD;
									} else {
										myDebugString = String.format("Camera downloadThumbnail error(0x%x).", error.getErrorID());
										errThread = ERR_SDK_ERROR;
									}
								}
								mfEndOfThread = true;
							}
						});
						// An error returned at once sets the end flag itself, because no callback
						// will arrive.
						if (error.getErrorID() != 0) {
							mfEndOfThread = true;
							if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
								nError = ERR_UI_CANCELD;
							} else {
								nError = ERR_SDK_ERROR;
								myDebugString = String.format("Camera downloadThumbnail error(0x%x).", error.getErrorID());
							}
						}

						// Returns when the callback fires or a cancel is requested.
						while (!mfCancel && !mfEndOfThread) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {}
						}
		
						// A callback error is used only if the request itself succeeded.
						if (nError == ERR_NO_ERROR) {
							nError = errThread;
						}

						// A cancel during the wait counts as ERR_UI_CANCELD even when the request
						// succeeded.
						if ((nError == ERR_NO_ERROR) && mfCancel) {
							nError = ERR_UI_CANCELD;
						}
					}

					// Only viewable items can be saved
					if (nError == ERR_NO_ERROR) {
						// Only items whose getItemSupport() is OK are saved. Any other value ends
						// the batch with ERR_UNSUPPORTED_IMAGE, which shows no message.
						if (eosItem.getItemSupport() != EOSItem.EOS_ITEM_SUPPORT_OK) {
							nError = ERR_UNSUPPORTED_IMAGE;
						}
					}

					// Progress notice
					if (nError == ERR_NO_ERROR) {
						setProgress(1, inIndex, eosItem);
					}

					// Set when the resize download is not used or fails with the one fallback
					// error.
					boolean doNormalDL = false;
					// Download for Image view (or regular)
					if (nError == ERR_NO_ERROR) {
						// The end flag is cleared here and, if needed, again for the normal
						// download; the single wait below covers whichever request was issued
						// last.
						mfEndOfThread = false;
						// A name containing ".cr2" in any letter case gets its preview downloaded
						// instead of the full image; "X.cr2" matches.
						boolean isRaw = (eosItem.getItemName().matches(".*\\.[cC][rR]2.*"));
						if (isRaw) {
							// For RAW images, download the preview
							EOSError error = EOSCore.getInstance().getConnectedCamera().downloadPreview(eosItem, false, new EOSCompleteOperation() {
								public void handleComplete(EOSError error) {
									if (error.getErrorID() != 0) {
										if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
											errThread = ERR_UI_CANCELD;
										} else {
											myDebugString = String.format("Camera downloadPreview error(0x%x).", error.getErrorID());
											errThread = ERR_SDK_ERROR;
										}
									}
									mfEndOfThread = true;
								}
							});
							// An immediate preview error ends the item; no fallback is tried.
							if (error.getErrorID() != 0) {
								mfEndOfThread = true;
								if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
									nError = ERR_UI_CANCELD;
								} else {
									nError = ERR_SDK_ERROR;
									myDebugString = String.format("Camera downloadPreview error(0x%x).", error.getErrorID());
								}
							}
						} else {
							EOSError error = null;
							// Use resize download when the camera supports it and the item is neither from another camera nor trimmed
							if ((EOSCore.getInstance().getConnectedCamera().getIsSupportResizeDownload() == true) && (eosItem.getIsOtherCamera() == false) && (!eosItem.getIsTrimming())) { 
								// Resize download is used only when the camera supports it and the
								// item is neither from another camera nor trimmed.
								error = EOSCore.getInstance().getConnectedCamera().downloadResizeImage(eosItem, new EOSCompleteOperation() {
									public void handleComplete(EOSError error) {
										if (error.getErrorID() != 0) {
											if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
												errThread = ERR_UI_CANCELD;
											} else {
												myDebugString = String.format("Camera downloadResizeImage error(0x%x).", error.getErrorID());
												errThread = ERR_SDK_ERROR;
											}
										}
										mfEndOfThread = true;
									}
								});
								if (error.getErrorID() != 0) {
									mfEndOfThread = true;
									// Fall back to the normal download for this error
									if(error.getErrorID() ==  268435977){
										// Error ID 268435977 switches to the normal download
										// instead of failing the item. Other errors end it.
										nError = ERR_NO_ERROR;
										doNormalDL = true;
									} else if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
										nError = ERR_UI_CANCELD;
									} else {
										nError = ERR_SDK_ERROR;
									}
								}
							} else {
								// Cameras without resize support, or items from another camera or
								// trimmed, go straight to the normal download.
								doNormalDL = true;
							}
	
						}

						// do normal download when camera does not support resize download 
						if ((nError == ERR_NO_ERROR) && (doNormalDL)) {
							// The end flag is cleared again because the failed resize attempt set
							// it.
							mfEndOfThread = false;
							EOSError error = EOSCore.getInstance().getConnectedCamera().downloadImage(eosItem, false, new EOSCompleteOperation() {
								public void handleComplete(EOSError error) {
									if (error.getErrorID() != 0) {
										if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
											errThread = ERR_UI_CANCELD;
										} else {
											myDebugString = String.format("Camera downloadImage error(0x%x).", error.getErrorID());
											errThread = ERR_SDK_ERROR;
										}
									}
									mfEndOfThread = true;
								}
							});
							if (error.getErrorID() != 0) {
								mfEndOfThread = true;
								if (((TheApp)getApplication()).isEOSErrorCancelError(error.getErrorID()) == true) {
									nError = ERR_UI_CANCELD;
								} else {
									myDebugString = String.format("Camera downloadImage error(0x%x).", error.getErrorID());
									nError = ERR_SDK_ERROR;
								}
							}
						}
						
						// The same cancellable wait as for the thumbnail, covering the preview,
						// resize or normal request.
						while (!mfCancel && !mfEndOfThread) {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {}
						}

						// A callback error is used only if the request itself succeeded, and a
						// cancel during the wait overrides success below.
						if (nError == ERR_NO_ERROR) {
							nError = errThread;
						}

						if ((nError == ERR_NO_ERROR) && mfCancel) {
							nError = ERR_UI_CANCELD;
						}
					}

					// Save the file and write EXIF
					if ((nError == ERR_NO_ERROR) && (eosItem.getImagePath() != null)) {
						// Saving happens only when the download left an image path on the item.
						File dstFolder = null;
						// Files go to a folder built by createFolderPath under external storage
						// from mStrCameraName; a null path counts as a write error.
						String folderPath = TheApp.createFolderPath(Environment.getExternalStorageDirectory().toString(), ((TheApp)getApplication()).mStrCameraName);
						if (folderPath != null) {
							dstFolder = new File(folderPath);
							// A missing folder is created and checked again; an existing folder
							// must be writable.
							if (dstFolder.exists() == false) {
								dstFolder.mkdirs();
								if (dstFolder.exists() == false) {
									nError = ERR_FILE_WRITE;
								}
							} else if (dstFolder.canWrite() == true) {
								nError = ERR_NO_ERROR;
							} else {
								nError = ERR_FILE_WRITE;
							}
						} else {
							nError = ERR_FILE_WRITE;
						}
						
						if (nError == ERR_NO_ERROR) {
							// The destination file path comes from createDownloadFilePath for this
							// item.
							String strDstFilePath = new String(TheApp.createDownloadFilePath(dstFolder.getAbsolutePath(), eosItem));

							// Any non-zero result from saveDecodeResizeImage becomes
							// ERR_FILE_WRITE, which ends the batch with alert 9.
							nError = ((TheApp)getApplication()).saveDecodeResizeImage(eosItem, strDstFilePath, true);
							if (nError != ERR_NO_ERROR) { 
								// Any save failure is reported as a write error
								nError = ERR_FILE_WRITE;
							}

							// Only after a successful save are EXIF tags written, the download
							// status set and the path returned.
							if (nError == ERR_NO_ERROR) {
								((TheApp)getApplication()).writeExifTag(eosItem, strDstFilePath);
								
								// Set download status to completed status
								AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
								if (param != null) {
									param.setDownloadStatus(AdditionalItemParameter.SW_PARAM_ON);
								}
								
								// Return the path name
								outFilePath.append(strDstFilePath);
							}
						}

						// Delete the cached image
						if (((TheApp)getApplication()).isCameraConnected()) {
							// The SDK's cached image is dropped after saving, whether or not the
							// write succeeded.
							EOSCore.getInstance().getConnectedCamera().deleteCacheItem(eosItem, EOSCamera.EOSDeleteTarget.EOS_DELETE_TARGET_IMAGE);
						}
					}
				}
			}
		
			// Selection is cleared for every item that reaches this point, saved or not.
			AdditionalItemParameter param = ((TheApp)getApplication()).getItemParam(eosItem);
			if (param != null) {
				// Turn the selection status off.
				param.setSelect(AdditionalItemParameter.SW_PARAM_OFF);
			}

			// Progress notice
			if (nError == ERR_NO_ERROR) {
				// Progress advances only for saved items, so on a failure the bar stops at the
				// failed item.
				setProgress(2, inIndex + 1, eosItem);
			}

			// Returns ERR_NO_ERROR even for a non-still item or one without an image path, so the
			// batch continues.
			return nError;
		}

		/**
		 *  Canceling clicked procedure
		 */
		void downloadCancelClickedProcedure() {
			// Cancel SDK
			mfCancel = true;
			// mfCancel is set first so every polling loop in downloadItem ends at its next 10 ms
			// check; then the SDK image downloads are cancelled. It is called from the Cancel
			// button, the BACK key, onPause and doInBackground.
			if (((TheApp) getApplication()).isCameraConnected()) {
				EOSCore.getInstance().getConnectedCamera().downloadCancelAll(EOSCancelTarget.EOS_CANCEL_TARGET_IMAGE, true, null);
			}

			// Dialog display change
    		progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			// Cancel is disabled and the wait indicator shown until post-processing closes the
			// dialog.
			progressDialog.findViewById(R.id.downloaddlg_wait_progress).setVisibility(View.VISIBLE);
		}
		
		/**
		 * Polled by onPause, which waits for this to turn true before post-processing the task.
		 */
		public boolean isFinishDoInBackgroundProc() {
			return mIsFinishDoInBackgroundProc;
		}
	}
	
}
