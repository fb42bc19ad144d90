/*
 * A horizontal slider for one camera capture property, built on a Gallery. setProperty fills three
 * parallel lists from the property's available values, draws one background strip with a tick and
 * label per value, and selects the camera's current value. Each gallery cell uses as its
 * background the slice of that strip at its position. Scroll selections are debounced by an
 * AsyncTask: the camera is written only after 500 ms with no new selection, and if the write fails
 * the slider is reset to the camera's value through the handler. mnSelect, the lists and
 * asyncUpdateOperation are shared by these paths.
 */
package jp.co.evrinor.ic.deos.eospho;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenrovex.eos.EOSCamera;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSError;
import com.fenrovex.eos.EOSProperty;

import java.util.ArrayList;
import java.util.List;

public class CapturePropertySlider extends FrameLayout
{
	Context mContext;
	private Handler mHandler;

	/**
	 * Index into the lists, so the same index as the gallery position; it moves only once a
	 * debounced selection settles, not on every scroll step.
	 */
	int mnSelect;					//（描画上）選択中の位置
	SliderGalleryAdapter mSliderGalleryAdapter;
	Integer mnPropertyId;			//現在のプロパティ
	EOSProperty mEOSProperty;		//現在のプロパティ
	/**
	 * The three lists are parallel: entry i of each refers to entry i of the property's available
	 * list.
	 */
	List<Integer> maItemValueList;			//プロパティリスト（値）
	List<String> maItemShortStringList;		//プロパティリスト（短い文字列）
    List<String> maItemLongStringList;		//プロパティリスト（長い文字列）
    
	/**
	 * One cell per value, laid out left to right; null when there are no values or no width.
	 */
	Bitmap mSliderBitmap;	//背景画像

	//要調整
	final int ITEM_WIDTH_TV = 20;	//幅
	final int ITEM_WIDTH_AV = 18;	//幅
	final int ITEM_WIDTH_EXP = 24;	//幅
	final int ITEM_WIDTH_ISO = 36;	//幅
	/**
	 * Stays 0 until setProperty meets one of the four handled property IDs; for any other ID it
	 * keeps the last width set.
	 */
	int mnItemWidth = 0;
	
	private final int CAMERA_ACCESS_DELAY_MS = 500;			//最後の操作後、カメラへ変更を送るまでの待ち時間（この間に操作した場合は待ち直す）
	/**
	 * Only the wait runs in the background; all camera and view work is in onPostExecute on the UI
	 * thread. While a task runs, new selections go into mnParam and push the deadline back instead
	 * of starting another task.
	 */
	public class AsyncUpdateOperation extends AsyncTask<Integer, Void, Void>
	{
		/**
		 * Both fields are written from the UI thread and read by the background loop, hence
		 * volatile.
		 */
		volatile long nStartTime;	//最後にカメラに触った時刻
		volatile int mnParam;		//変更しようと上パラメータ

		@Override protected Void doInBackground(Integer... params)
		{
			updateCurrentTime(params[0]);

			// Polls every 10 ms until 500 ms after the last update; with selections at t=0 and
			// t=300 the wait ends near t=800.
			while (System.currentTimeMillis()<nStartTime + CAMERA_ACCESS_DELAY_MS) {
				try { Thread.sleep(10); } catch (Exception e) {}
			}
			return null;
		}
		
		void updateCurrentTime(Integer nPos)
		{
			mnParam = nPos; //selectされる前に変化する場合もあるので
			nStartTime = System.currentTimeMillis();
		}
		
		@Override protected void onPostExecute(Void result)
		{
			// Cleared first so the next selection starts a fresh task; setProperty also reads this
			// field to tell whether a scroll is in progress.
			asyncUpdateOperation = null;
			// Only the final position counts: a scroll that comes back to the starting item sends
			// nothing.
			if (mnSelect != mnParam) {
				mnSelect = mnParam;
				updateSelectText();
				// 現在の設定値とちがっていれば
				if (EOSCore.getInstance().getConnectedCamera()!=null && EOSCore.getInstance().getConnectedCamera().isConnected()) {	// 制御可能状態の時
					if (mEOSProperty.getAvailList() != null && mEOSProperty.getAvailList().size() > 0) {
						if (mnSelect < mEOSProperty.getAvailList().size()) {
							// Compares values, not indexes, so a setting the camera already has is
							// not written again; property data and list entries must be Integers.
							if (((Integer) mEOSProperty.getData()).intValue() != ((Integer) mEOSProperty.getAvailList().get(mnSelect)).intValue()) {
								// 実際に変更を行う。
								final Object param = mEOSProperty.getAvailList().get(mnSelect);
								if (param!=null) {
									EOSCore.getInstance().getConnectedCamera().setPropertyData(
											EOSProperty.newInstanceProperty(mEOSProperty.getPropertyID(), EOSProperty.EOSDataType.EOS_DATA_TYPE_UINT32, param),
											false,
											new EOSCamera.EOSCompleteOperation() {
												@Override
												public void handleComplete(EOSError e) {
													if (e.getErrorID() == 0) {
														// 正常に成功している場合は何もしない。
													} else {
														// カメラの制御に失敗していた場合、正しい状態に戻す
														mHandler.post(new Runnable() {
															@Override
															public void run() {
																// Rereads whatever mEOSProperty holds when the post
																// runs, which may be a newer property set by
																// setProperty.
																refrectCameraProperty();
															}
														});
													}
												}
											});
								}
							}
						}
					}

				}
			}
		}
	};
	AsyncUpdateOperation asyncUpdateOperation = null;

	
	public class SliderGalleryAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return maItemValueList.size();									// 可変調整
		}

		@Override
		public Object getItem(int position)
		{
			// The long label is what updateSelectText shows for the chosen item.
			return maItemLongStringList.get(position);	// String
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Uses the same cell size as createSliderBackBitmap, so each slice lines up with one
			// drawn cell.
			final int wi = MyUtilLib.scrDPI(mnItemWidth);	//固定値
			final int hi = MyUtilLib.scrDPI(46);			//固定値

			if (convertView == null) {
				convertView = new View(mContext);
				convertView.setLayoutParams(new Gallery.LayoutParams(wi, hi));
			}

			// A new bitmap is built on every call, even for a recycled convertView; none while
			// no item width is set.
			Bitmap bmpBackground = (wi > 0) ? Bitmap.createBitmap(wi, hi, Bitmap.Config.ARGB_8888) : null;
			if (bmpBackground!=null) {
				//画像からclip
				if (mSliderBitmap!=null) {
					Canvas c = new Canvas(bmpBackground);
					Rect rcSrc = new Rect(0,0,wi,hi);
					Rect rcDst = new Rect(0,0,wi,hi);
					// Moves the source rectangle to this position's cell; with cells 40 px wide,
					// position 3 copies x from 120 to 160.
					rcSrc.offset(wi * position, 0);
					c.drawBitmap(mSliderBitmap, rcSrc, rcDst, null);
				}
				convertView.setBackgroundDrawable(new BitmapDrawable(bmpBackground));
			}

			return convertView;
		}
	}

	public CapturePropertySlider(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		this.mContext = ctx;
		mHandler = new Handler();

		// The lists are created here so adapter calls before the first setProperty see empty lists
		// rather than null.
		mSliderGalleryAdapter = new SliderGalleryAdapter();
		{
			mnPropertyId = 0;
			mEOSProperty = null;
			maItemValueList = new ArrayList<Integer>();
			maItemShortStringList = new ArrayList<String>();
	        maItemLongStringList = new ArrayList<String>();
		}
		
        //// レイアウト作成 ////
    	LayoutInflater lif = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View rootlayout = lif.inflate(R.layout.capture_property_slider, null);
    	addView(rootlayout);

    	//Gallery設定
        Gallery hg = (Gallery)rootlayout.findViewById(R.id.capture_property_slider_gallery);
        // No gap and no animation, so neighbouring slices form one unbroken strip and the
        // selection moves at once.
        hg.setSpacing(0);
        hg.setAnimationDuration(0);
        hg.setAdapter(mSliderGalleryAdapter);
        hg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Also fires for setSelection calls made in code; those that land on mnSelect
				// start no task.
				execAsyncPositionChange(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
        });
	}

	//**
	//**	選択位置の変更を、操作が止まってからカメラ値に反映する
	//**
	void execAsyncPositionChange(int nPos)
	{
		// A task starts only when none is running and the position differs from mnSelect;
		// otherwise the running task just takes the new position and restarts its wait.
		if (asyncUpdateOperation == null) {
			if (mnSelect != nPos) {
				asyncUpdateOperation = new AsyncUpdateOperation();
				asyncUpdateOperation.execute(nPos);
			}
		} else {
			asyncUpdateOperation.updateCurrentTime(nPos);
		}
	}

	//**
	//**	選択したテキストを更新する
	//**
	void updateSelectText()
	{
		// Shows the long label in brackets, so a label X reads "[ X ]".
		String str = (String)mSliderGalleryAdapter.getItem(mnSelect);
		if (str!=null) {
			((TextView) findViewById(R.id.capture_property_slider_item_text)).setText("[ " + (String) mSliderGalleryAdapter.getItem(mnSelect) + " ]");
		}
	}

	//**	element clear
	void clear()
	{
		mEOSProperty = null;
		mnPropertyId = 0;
		mnSelect = 0;
		maItemValueList.clear();
		maItemShortStringList.clear();
		maItemLongStringList.clear();
	}

	//**
	//**	setProperty
	//**
	void setProperty(EOSProperty iProperty)
	{
		//クリア
		clear();

		mEOSProperty = iProperty;
		mnPropertyId = iProperty.getPropertyID();

		//比較 かつ setLongString
		for (int i = 0; i < iProperty.getAvailList().size(); i++) {
			maItemValueList.add((Integer)iProperty.getAvailList().get(i));
			maItemShortStringList.add(PropertyTable.getPropertyValueSliderString(iProperty.getPropertyID(), (Integer) iProperty.getAvailList().get(i)));
			maItemLongStringList.add(PropertyTable.getPropertyValueStringLong(iProperty.getPropertyID(), (Integer) iProperty.getAvailList().get(i)));
			// If the current value is not in the list, mnSelect stays at the first entry.
			if (((Integer) iProperty.getData()).intValue() == ((Integer) iProperty.getAvailList().get(i)).intValue()) mnSelect = i;	// set default position for gallery
		}
		// Keeps mnSelect within the list; for an empty list max(0, -1) gives 0.
		mnSelect = Math.max(0, Math.min(maItemValueList.size()-1, mnSelect));

		//背景画像設定
		int nID = 0;
		// Only these four IDs set an icon and a cell width; for any other ID nID stays 0.
		switch (iProperty.getPropertyID()) {
			case PropertyTable.PROP_TV	:nID=R.drawable.set_tv;mnItemWidth = ITEM_WIDTH_TV;break;
			case PropertyTable.PROP_AV	:nID=R.drawable.set_av;mnItemWidth = ITEM_WIDTH_AV;break;
			case PropertyTable.PROP_ISO	:nID=R.drawable.set_iso;mnItemWidth = ITEM_WIDTH_ISO;break;
			case PropertyTable.PROP_EXP_COMP	:nID=R.drawable.set_comp;mnItemWidth = ITEM_WIDTH_EXP;break;
		}
		((ImageView) findViewById(R.id.capture_property_slider_item_image)).setImageResource(nID);

		//背景画像生成
		createSliderBackBitmap();
		//選択した文字列を更新
		updateSelectText();

		//非対話の場合、GalleryのselectionをmnSelect位置に変更
		if (asyncUpdateOperation==null) {
			((Gallery) findViewById(R.id.capture_property_slider_gallery)).setSelection(mnSelect);
		}

		// Makes the gallery rebuild its cells so they cut slices from the new strip.
		mSliderGalleryAdapter.notifyDataSetChanged();
	}

	//**	背景画像の生成
	void createSliderBackBitmap()
	{
		//**	スライダー領域生成
		int nCount = maItemValueList.size();
		int wi = MyUtilLib.scrDPI(mnItemWidth);	//固定値
		int hi = MyUtilLib.scrDPI(46);			//固定値
		// No items, or no item width yet: there is no strip to draw.
		if (wi * nCount == 0) {
			mSliderBitmap = null;
			return;
		}
		// One cell per value, so the strip is wi * nCount wide and hi tall.
		mSliderBitmap = Bitmap.createBitmap(wi * nCount, hi, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mSliderBitmap);

		// Fills with fully transparent pixels, so anything not drawn shows what lies behind the
		// cell.
		c.drawColor(Color.argb(0, 0, 0, 0));
		for (int i=0;i<nCount;++i) {
			drawSingleItem(c, i, wi*i, 0, wi, hi, nCount);
		}
	}
	
	//1要素をDrawする
	void drawSingleItem(Canvas c, int nIndex, int px, int py, int wi, int hi, int nTotal)
	{
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);

		// Values with an empty short label get only a thin grey tick; labelled values get a
		// thicker white tick and their text.
		if (maItemShortStringList.get(nIndex).isEmpty()) {
			paint.setColor(Color.rgb(128, 128, 128));
			paint.setStrokeWidth(2.0f);
		} else {
			// テキスト
			paint.setColor(Color.rgb(255, 255, 255));
			paint.setStrokeWidth(3.0f);

			//setupText
			Paint paintText = new Paint();
			paintText.setAntiAlias(true);
			paintText.setTextSize(MyUtilLib.scrDPI(12));
			paintText.setTypeface(Typeface.DEFAULT_BOLD);
			paintText.setTextAlign(Paint.Align.CENTER);
			paintText.setColor(Color.rgb(255, 255, 255));

			// The baseline sits at hi - 24dp plus the ascent, which is negative, so the whole
			// label sits above the tick that runs from hi - 24dp down to hi - 4dp.
			Paint.FontMetrics fontMetrics = paintText.getFontMetrics();
			float fWid = paintText.measureText(maItemShortStringList.get(nIndex));
			
			float fDrawPos = wi/2.0f;
			// End labels are pulled inward so they stay inside the strip; with wi=40 and a 60-wide
			// label in the last cell the centre moves from 20 to 10, putting its right edge at 40.
			if (nIndex==nTotal-1 && (fDrawPos + fWid / 2) > wi) {
				fDrawPos = wi-fWid/2;
			}
			if (nIndex==0 && (fDrawPos - fWid / 2) < 0) {
				fDrawPos = fWid/2;
			}
			
			//描画
			c.drawText(maItemShortStringList.get(nIndex), px + fDrawPos,
					py+ hi - MyUtilLib.scrDPI(24) + fontMetrics.ascent, paintText);
		}
		//直線描画
		c.drawLine(wi/2 + px, py+hi - MyUtilLib.scrDPI(24), wi/2 + px, py+hi - MyUtilLib.scrDPI(4), paint);
	}
	
	
    //カメラの現在値を選択位置に反映する
    void refrectCameraProperty()
    {
        // If the camera's value is not in the list, mnSelect keeps its old value.
        for (int i = 0; i < mEOSProperty.getAvailList().size(); i++) {
            if (((Integer) mEOSProperty.getData()).intValue() == ((Integer) mEOSProperty.getAvailList().get(i)).intValue()) {
                mnSelect = i;
                break;
            }
        }

        // Unlike execAsyncPositionChange, this sets the text and the gallery directly, with no
        // debounce.
        updateSelectText();
        //GalleryのselectionをmnSelect位置に変更
        ((Gallery) findViewById(R.id.capture_property_slider_gallery)).setSelection(mnSelect);
    }

}
