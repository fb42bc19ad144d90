package jp.co.evrinor.ic.deos.eospho;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.fenrovex.eos.EOSCore;
import com.fenrovex.eos.EOSData;
import com.fenrovex.eos.EOSEventListener;
import com.fenrovex.eos.EOSProperty;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CaptureActivity extends Activity
        implements  EOSEventListener,
                    PictureViewSlideView.PictureViewSlideViewI,
                    CaptureReleaseButton.CaptureReleaseButtonI {


    /**
     * Touch mapping handles only 0, 90, 180 and 270. Drawing rotates by any value plus
     * mDrawAngleAdd.
     */
    int mLivePreviewAngle;

    class LivePreviewSurface extends SurfaceView implements SurfaceHolder.Callback, Runnable {

        private class EventRrcord {
            float x, y;
            long  time;

            private EventRrcord(float ix, float iy, long iTime) {
                set(ix,iy,iTime);
            }

            public void set(float ix, float iy, long iTime) {
                x = ix;
                y = iy;
                time  = iTime;
            }

            float getX() { return x; }
            float getY() { return y; }
            long  getEventTime() { return time; }

            /**
             * The check is inclusive: true when both axes differ by at most dist and the times by
             * at most nearTime.
             */
            boolean isNear(EventRrcord src,float dist, long nearTime) {
                if(Math.abs(src.getX() -getX()) > dist)
                    return false;
                if(Math.abs(src.getY() -getY()) > dist)
                    return false;
                if(Math.abs(src.getEventTime() -getEventTime()) > nearTime)
                    return false;
                return true;
            }
        }

        private final Lock drawLock = new ReentrantLock();
        private SurfaceHolder mSurfaceHolder;
        /**
         * This flag is written on the UI thread and read by the draw thread, hence volatile.
         */
        private volatile Boolean mfThreadLoop;
        private volatile Boolean fChanged = false;
        RectF   mBorderRect = new RectF();
        private Thread mMainThread;

        private float   mDrawAngleAdd = 0.0f;

        Bitmap mBitmap = null;
        EOSData.EOSFocusInfoData mFocusInfoData = null;
        RectF mrcCoordinate;
        RectF mrcDrawImage = new RectF();
        int mnZoom;
        Rect mrcZoomRect;
        Rect mrcClipRect;

        PictureViewSlideView.PictureViewSlideViewI mListener = null;

        final int PATH_SHADOW_BLACK = 0;
        final int PATH_SHADOW_GRAY  = 1;
        final int PATH_WHITE        = 2;
        final int PATH_GRAY         = 3;
        final int PATH_DARK_GRAY    = 4;
        final int PATH_BLUE         = 5;
        final int PATH_GREEN        = 6;
        final int PATH_ORANGE       = 7;
        final int PATH_MAX          = 8;

        private EventRrcord[] aEventRrcord = new EventRrcord[3];
        private volatile int mnMotionEventCount = 0;
        final int MODE_NONE   = 0;
        final int MODE_SINGLE = 1;
        final int MODE_DOUBLE = 2;
        int mnMode = MODE_NONE;
        MyMathVector baseVector = new MyMathVector();
        int first = 0;
        int second = 1;
        float speedX = 0.0F;
        float speedY = 0.0F;

        int mnZoomDrag = 0;
        float mdZoomDragX = 0.0F;
        float mdZoomDragY = 0.0F;

        public LivePreviewSurface(Context context) {
            super(context);

            mSurfaceHolder = getHolder();
            getHolder().addCallback(this);
            getHolder().setFormat(PixelFormat.RGBA_8888);

            // The context must implement PictureViewSlideViewI, otherwise the cast throws.
            mListener = (PictureViewSlideView.PictureViewSlideViewI) context;

            mBitmap = null;
            mFocusInfoData = null;
            // -1 matches none of the zoom branches, so no zoom-specific frames are drawn before
            // the first setLivePreview.
            mnZoom = -1;
            mrcZoomRect = null;
            mrcClipRect = null;
            mrcCoordinate = null;

            mnZoomDrag = 0;
            mdZoomDragX = 0.0F;
            mdZoomDragY = 0.0F;
        }

        @Override
        public void run() {
            while (mfThreadLoop) {
                // The flag is cleared before drawing, so a change flagged during the draw (for
                // example by surfaceChanged) causes one more pass.
                if(fChanged) {
                    fChanged = false;
                    // doDraw calls getConnectedCamera() without a null check, so drawing only
                    // happens while a camera is connected.
                    if (EOSCore.getInstance().getConnectedCamera() != null) {
                        drawLock.lock();
                        doDraw();
                        drawLock.unlock();
                    }
                }
                try {
                    // Changes are polled every 20 ms, so there are at most about 50 redraws per
                    // second.
                    Thread.sleep(20);
                } catch(Exception e) {}
            }
        }
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            mBorderRect = new RectF(0.0f,0.0f,width,height);
            fChanged = true;
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The loop flag is set before start so run() does not exit on its first test.
            mfThreadLoop = true;
            mMainThread = new Thread(this);
            mMainThread.start();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            mfThreadLoop = false;
            try {
                // Waiting for the thread ensures no draw reaches the holder after the surface is
                // gone.
                mMainThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mMainThread = null;
        }

        void setLivePreview(Bitmap iBitamp, RectF ircCoordinate, EOSData.EOSFocusInfoData iFocusInfoData, int inZoom, Rect ircZoomRect, Rect ircClipRect) {
            // tryLock never blocks the caller. While doDraw holds the lock, this update is dropped
            // rather than queued.
            if(drawLock.tryLock()) {
                // A null bitmap that arrives with focus info keeps the previous frame, so a
                // focus-only update redraws the frames over the last image. A null bitmap with
                // null focus info clears the image.
                if (iBitamp != null || (iBitamp == null && iFocusInfoData == null))
                    mBitmap = iBitamp;
                mrcCoordinate = ircCoordinate;
                mFocusInfoData  = iFocusInfoData;
                mnZoom = inZoom;
                mrcZoomRect = ircZoomRect;
                mrcClipRect = ircClipRect;
                fChanged = true;
                drawLock.unlock();
            }
        }

        void setFoucsPathColor(Paint paint, int nColor) {
            switch(nColor) {
                case PATH_SHADOW_BLACK:
                    paint.setColor(Color.BLACK);
                    break;
                case PATH_SHADOW_GRAY:
                    paint.setColor(Color.DKGRAY);
                    break;
                case PATH_WHITE:
                    paint.setColor(Color.WHITE);
                    break;
                case PATH_GRAY:
                    paint.setColor(Color.GRAY);
                    break;
                case PATH_DARK_GRAY:
                    paint.setColor(Color.DKGRAY);
                    break;
                case PATH_BLUE:
                    paint.setColor(Color.rgb(65,148,232));
                    break;
                case PATH_GREEN:
                    paint.setColor(Color.GREEN);
                    break;
                case PATH_ORANGE:
                    paint.setColor(Color.rgb(255,128,40));
                    break;

                default: break;
            }
        }

        /**
         * Only the outer third of each side is drawn at each corner, and the middle third is left
         * open. For example, a 90x60 rect gets brackets 30 wide and 20 tall.
         */
        void drawFaceFocusRect(Path path, RectF rc) {
            float spaceWi = rc.width()/3.0f;
            float spaceHi = rc.height()/3.0f;
            path.moveTo( rc.left,               rc.top +spaceHi     );
            path.lineTo( rc.left,               rc.top              );
            path.lineTo( rc.left  +spaceWi,     rc.top              );

            path.moveTo( rc.right -spaceWi,     rc.top              );
            path.lineTo( rc.right,              rc.top              );
            path.lineTo( rc.right,              rc.top  +spaceHi    );

            path.moveTo( rc.right,              rc.bottom -spaceHi  );
            path.lineTo( rc.right,              rc.bottom           );
            path.lineTo( rc.right -spaceWi,     rc.bottom           );

            path.moveTo( rc.left +spaceWi,      rc.bottom           );
            path.lineTo( rc.left,               rc.bottom           );
            path.lineTo( rc.left,               rc.bottom -spaceHi  );
        }

        void drawTrackingFocusRect(Canvas canvas, RectF rc, Paint paint, Matrix matrix, int nLineCol, int nShadowCol) {
            Path path = new Path();
            // The bracket path is built 2 units outside the rect, and the rect is restored
            // afterwards because the caller's rect is changed in place.
            rc.inset(-2.0f,-2.0f);
            drawFaceFocusRect(path, rc);
            rc.inset( 2.0f, 2.0f);
            path.transform(matrix);
            paint.setStyle(Paint.Style.STROKE);
            //影つき
            setFoucsPathColor(paint,nShadowCol);
            // A shadow is stroked 1dp down-right at 4dp width, then the line colour at the same
            // width in place, then a thin black 0.25dp core.
            path.offset(MyUtilLib.scrDPI(1.0f),MyUtilLib.scrDPI(1.0f));
            paint.setStrokeWidth(MyUtilLib.scrDPI(4.0f));
            canvas.drawPath(path,paint);
            //周辺黒
            path.offset(-MyUtilLib.scrDPI(1.0f),-MyUtilLib.scrDPI(1.0f));
            setFoucsPathColor(paint,nLineCol);
            canvas.drawPath(path, paint);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(MyUtilLib.scrDPI(0.25f));
            canvas.drawPath(path,paint);
        }

        private void doDraw() {
            Canvas canvas = null;

            try {
                canvas = mSurfaceHolder.lockCanvas();
                if(canvas != null) {
                    //背景色でクリア
                    canvas.drawColor(getResources().getColor(R.color.image_back));

                    if(mBitmap != null) {
                        try {
                            EOSProperty property;
                            int nEvfAfModeProperty = 0;
                            int nAfModeProperty = 0;

                            //AF_Mode
                            property = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
                            if(property != null && property.getData() != null) {
                                nEvfAfModeProperty = (int) property.getData();
                            }
                            //MF/AF
                            property = EOSCore.getInstance().getConnectedCamera().getAFMode();
                            if(property != null && property.getData() != null) {
                                nAfModeProperty = (int) property.getData();
                            }

                            //描画アスペクト取得
                            int nAspectModeProperty = 7;
                            property = EOSCore.getInstance().getConnectedCamera().getAspect();
                            if(property != null && property.getData() != null) {
                                nAspectModeProperty = (int) property.getData();
                            }

                            Paint paint = new Paint();
                            paint.setAntiAlias(true);

                            Matrix matrix = new Matrix();
                            RectF rcSrcBitmap = new RectF(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
                            if(mLivePreviewAngle == 90 || mLivePreviewAngle == 270) {
                                rcSrcBitmap.set(0.0f, 0.0f, mBitmap.getHeight(), mBitmap.getWidth());
                            }
                            // For 90 and 270 the source size is swapped so the fit uses the
                            // rotated shape. For example, a 640x480 bitmap at 90 is fitted as
                            // 480x640.
                            matrix.setRectToRect(rcSrcBitmap, mBorderRect, Matrix.ScaleToFit.CENTER);
                            //単純描画回転
                            matrix.postRotate(mLivePreviewAngle +mDrawAngleAdd);
                            //リサイズした領域を再取得
                            RectF rcc = new RectF(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
                            matrix.mapRect(rcc);
                            //ここからは現在の画面サイズを取得して中央へ
                            matrix.postTranslate(-rcc.centerX(), -rcc.centerY());
                            matrix.postTranslate(mBorderRect.width() / 2.0f, mBorderRect.height() / 2.0f);

                            // Focus and aspect rectangles are in unrotated bitmap space and go
                            // through matrix, so the source rect is reset to plain bitmap bounds
                            // here.
                            rcSrcBitmap.set(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
                            mrcDrawImage.set(0.0f, 0.0f, mBitmap.getWidth(), mBitmap.getHeight());
                            // These on-screen bounds are what eventToImagePoint measures touches
                            // against. They do not include the zoom drag offset.
                            matrix.mapRect(mrcDrawImage);
                            Matrix matrixBitmap = new Matrix(matrix);

                            // The drag offset is applied only to the bitmap. The focus and aspect
                            // overlays are still drawn with matrix.
                            if(mnZoomDrag != 0) {
                                matrixBitmap.postTranslate(mdZoomDragX,mdZoomDragY);
                            }
                            canvas.drawBitmap(mBitmap, matrixBitmap, null);

                            // フォーカス枠情報の描画
                            Path[] aPath = new Path[PATH_MAX];
                            int i = 0;
                            for (i = 0 ; i < PATH_MAX ; ++i) {
                                aPath[i] = new Path();
                            }
                            if (mnZoom == 1 && mrcZoomRect != null) {
                                // 枠サイズ変換
                                RectF rectF = new RectF(mrcZoomRect);
                                // This converts camera coordinates to bitmap pixels. For example,
                                // with a 6000-wide coordinate space and a 960-wide bitmap, left
                                // 3000 becomes 480. mrcCoordinate must be non-null here.
                                rectF.left = rcSrcBitmap.left+(rectF.left *rcSrcBitmap.width()/mrcCoordinate.width());
                                rectF.top  = rcSrcBitmap.top+(rectF.top*rcSrcBitmap.height()/mrcCoordinate.height());
                                rectF.right = rcSrcBitmap.left+(rectF.right*rcSrcBitmap.width()/mrcCoordinate.width());
                                rectF.bottom = rcSrcBitmap.top+(rectF.bottom*rcSrcBitmap.height()/mrcCoordinate.height());

                                if (nEvfAfModeProperty != 2) {
                                    // 白
                                    aPath[PATH_WHITE].addRect(rectF, Path.Direction.CW);
                                    //影つき
                                    rectF.offset(1.0f, 1.0f);
                                    aPath[PATH_SHADOW_GRAY].addRect(rectF, Path.Direction.CW);
                                }
                            }
                            // 測距結果のフォーカス枠表示
                            boolean fDisableDraw = (nEvfAfModeProperty == 0 && (mnZoom != 1 || nAfModeProperty == 3));
                            if (mFocusInfoData != null && !fDisableDraw) {
                                EOSData.EOSFocusInfoData.EOSFocusPointData data;
                                for (i = 0 ; i < mFocusInfoData.getFocusPoint().size() ; ++i) {
                                    data = (EOSData.EOSFocusInfoData.EOSFocusPointData) mFocusInfoData.getFocusPoint().get(i);
                                    //有効のみ
                                    if(data.mValid == 0x01) {
                                        int nLineCol   = PATH_WHITE;
                                        int nShadowCol = PATH_SHADOW_GRAY;
                                        // The low nibble of mJustFocus picks the line colour, and
                                        // the high nibble picks the frame shape further down.
                                        if ((data.mJustFocus & 0xf) == 1) {
                                            nLineCol   = PATH_GREEN;
                                        } else if ((data.mJustFocus & 0xf) == 2) {
                                            nLineCol   = PATH_ORANGE;
                                        } else if ((data.mJustFocus & 0xf) == 3) {
                                            nLineCol   = PATH_GRAY;
                                        } else if ((data.mJustFocus & 0xf) == 4) {
                                            nLineCol   = PATH_BLUE;
                                        } else if (data.mSelected != 1) {
                                            nLineCol   = PATH_DARK_GRAY;
                                            nShadowCol = PATH_SHADOW_BLACK;
                                        }
                                        Path pathLine   = aPath[nLineCol];
                                        Path pathShdw   = aPath[nShadowCol];

                                        // フォーカス枠描画
                                        RectF rectF = new RectF(data.mRect);
                                        if ((mnZoom == 5 || mnZoom == 10) && mrcClipRect != null) {
                                            // 拡大時はクリップ領域基準の座標へ変換
                                            int nClipMag = 1;
                                            if (mnZoom == 5) {
                                                nClipMag = 5;
                                            } else if (mnZoom == 10) {
                                                nClipMag = 5;
                                            }
                                            // When zoomed, the rect is made relative to the clip
                                            // origin and scaled up. For example, with clip left
                                            // 1000, x 1100 becomes 100, then 500 at 5x.
                                            rectF.offset(-mrcClipRect.left, -mrcClipRect.top);
                                            rectF.left   *= nClipMag;
                                            rectF.top    *= nClipMag;
                                            rectF.right  *= nClipMag;
                                            rectF.bottom *= nClipMag;
                                        }
                                        rectF.left   = rcSrcBitmap.left+(rectF.left  *rcSrcBitmap.width() /mrcCoordinate.width());
                                        rectF.top    = rcSrcBitmap.top +(rectF.top   *rcSrcBitmap.height()/mrcCoordinate.height());
                                        rectF.right  = rcSrcBitmap.left+(rectF.right *rcSrcBitmap.width() /mrcCoordinate.width());
                                        rectF.bottom = rcSrcBitmap.top +(rectF.bottom*rcSrcBitmap.height()/mrcCoordinate.height());

                                        // High nibble 32 draws corner brackets and 48 draws a
                                        // tracking frame. Any other value draws a full rectangle.
                                        if ((data.mJustFocus & 0xf0) == 32) {
                                            drawFaceFocusRect(pathLine, rectF);
                                            rectF.offset(1.0f,1.0f);
                                            drawFaceFocusRect(pathShdw, rectF);
                                        } else if ((data.mJustFocus & 0xf0) == 48) {
                                            // Tracking frames are stroked immediately with their
                                            // own widths, not collected in aPath.
                                            drawTrackingFocusRect(canvas,rectF, paint, matrix, nLineCol, nShadowCol);
                                        } else {
                                            pathLine.addRect(rectF, Path.Direction.CW);
                                            rectF.offset(1.0f,1.0f);
                                            pathShdw.addRect(rectF, Path.Direction.CW);
                                        }
                                    }
                                }
                            }

                            //追加フォーカス情報の描画
                            Path focusPath = new Path();
                            for (i = 0 ; i < PATH_MAX ; ++i) {
                                if(aPath[i].isEmpty() == false) {
                                    focusPath.reset();
                                    focusPath.addPath(aPath[i],matrix);
                                    setFoucsPathColor(paint,i);
                                    paint.setStyle(Paint.Style.STROKE);
                                    // This width is in raw pixels, not scaled by scrDPI like
                                    // tracking frames.
                                    paint.setStrokeWidth(2.0f);
                                    canvas.drawPath(focusPath, paint);
                                }
                            }

                            // アスペクト枠グレー表示
                            float dw = rcSrcBitmap.width();
                            float dh = rcSrcBitmap.height();
                            // The aspect mask is shown only at zoom 1. When the camera gives no
                            // aspect, 7 is used.
                            if (mnZoom == 1) {
                                if (nAspectModeProperty != 0) {
                                    switch (nAspectModeProperty) {
                                        // 1 makes the visible area square, 2 makes it 4:3 from the
                                        // height, and 7 makes it 16:9 from the width. For example,
                                        // a 960x720 bitmap at 7 gives dh 540, leaving 90-pixel
                                        // bars top and bottom.
                                        case 1:
                                            dw = dh;
                                            break;
                                        case 2:
                                            dw = (dh * 4) / 3;
                                            break;
                                        case 7:
                                            dh = (dw * 9) / 16;
                                            break;
                                        default:
                                            break;
                                    }
                                    RectF rc0 = new RectF(0,0,dw,dh);
                                    rc0.offset((rcSrcBitmap.width()-dw)/2.0f,(rcSrcBitmap.height()-dh)/2.0f);
                                    RectF rc1 = new RectF(rcSrcBitmap);
                                    RectF rc2 = new RectF(rcSrcBitmap);
                                    //左右画面外
                                    if (dw < rcSrcBitmap.width()) {
                                        // rc0 is widened by 1 so the bars stop at the line where
                                        // the frame is stroked. The bars also reach 1 beyond the
                                        // bitmap edge.
                                        rc0.inset(-1.0f,0.0f);

                                        rc1.left -= 1.0f;
                                        rc1.right = rc0.left;
                                        rc2.left = rc0.right;
                                        rc2.right += 1.0f;
                                    }
                                    //上下画面外
                                    if (dh < rcSrcBitmap.height()) {
                                        rc0.inset(0.0f,-1.0f);

                                        rc1.top -= 1.0f;
                                        rc1.bottom = rc0.top;
                                        rc2.top = rc0.bottom;
                                        rc2.bottom += 1.0f;
                                    }

                                    Path aspectPath = new Path();
                                    // 枠外を黒く
                                    Path pathBase = new Path();
                                    pathBase.addRect(rc1,Path.Direction.CW);
                                    pathBase.addRect(rc2,Path.Direction.CW);
                                    aspectPath.addPath(pathBase,matrix);
                                    paint.setStyle(Paint.Style.FILL);
                                    paint.setColor(Color.BLACK);
                                    canvas.drawPath(aspectPath,paint);

                                    //枠線
                                    aspectPath.reset();
                                    pathBase.reset();
                                    if (dw < rcSrcBitmap.width()) {
                                        rc0.inset(-0.0f,0.0f);
                                        pathBase.moveTo(rc0.left,rc0.top);
                                        pathBase.lineTo(rc0.left,rc0.bottom);

                                        pathBase.moveTo(rc0.right,rc0.top);
                                        pathBase.lineTo(rc0.right,rc0.bottom);
                                    }
                                    if (dh < rcSrcBitmap.height()) {
                                        rc0.inset(0.0f,-0.0f);
                                        pathBase.moveTo(rc0.left,rc0.top);
                                        pathBase.lineTo(rc0.right,rc0.top);

                                        pathBase.moveTo(rc0.left,rc0.bottom);
                                        pathBase.lineTo(rc0.right,rc0.bottom);
                                    }
                                    aspectPath.addPath(pathBase,matrix);
                                    paint.setColor(Color.rgb(0x40, 0x40, 0x40));
                                    paint.setStyle(Paint.Style.STROKE);
                                    paint.setStrokeWidth(2);
                                    canvas.drawPath(aspectPath,paint);
                                }
                            }
                        } catch(OutOfMemoryError e) {
                            System.gc();
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                // Posting happens only when lockCanvas returned a canvas.
                if(canvas != null && mSurfaceHolder != null)
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        /**
         * This returns (-1,-1) when there is no bitmap or the touch is outside the drawn image.
         * Otherwise it returns a point in camera coordinates.
         */
        PointF eventToImagePoint(MotionEvent event) {
            PointF retPoint = new PointF(-1.0f, -1.0f);
            if (mBitmap != null) {
                // These are fractions 0 to 1 across the on-screen bounds, which are the rotated,
                // axis-aligned image.
                float xx = (event.getX() - mrcDrawImage.left) / mrcDrawImage.width();
                float yy = (event.getY() - mrcDrawImage.top) / mrcDrawImage.height();
                if (0.0 <= xx && xx < 1.0 && 0.0 <= yy && yy < 1.0) {
                    // This undoes the rotation. For example, at 90 the fraction (0.25, 0.1)
                    // becomes (0.1, 0.75).
                    if (mLivePreviewAngle == 90) {
                        float tt = xx;
                        xx = yy;
                        yy = tt;
                        yy = 1.0f - yy;
                    } else if (mLivePreviewAngle == 180) {
                        xx = 1.0f - xx;
                        yy = 1.0f - yy;
                    } else if (mLivePreviewAngle == 270) {
                        float tt = xx;
                        xx = yy;
                        yy = tt;
                        xx = 1.0f - xx;
                    }

                    if (mrcZoomRect != null && mrcClipRect != null) {
                        float clipWidth = mrcClipRect.width();
                        float clipHeight = mrcClipRect.height();
                        // At zoom 10 the span is twice the zoom rect rather than the clip size.
                        if (mnZoom == 10) {
                            clipWidth = mrcZoomRect.width() * 2;
                            clipHeight = mrcZoomRect.height() * 2;
                        }
                        xx *= clipWidth;
                        yy *= clipHeight;
                    } else {
                        xx *= mrcCoordinate.width();
                        yy *= mrcCoordinate.height();
                    }

                    EOSProperty property = EOSCore.getInstance().getConnectedCamera().getEvfAfMode();
                    int nData = 0;
                    if (property != null && property.getData() != null) {
                        nData = (int) property.getData();
                    }
                    // Except in EvfAfMode 2 and 3, the point is moved by half the zoom rect so the
                    // rect is centred on the touch.
                    if (nData != 2 && nData != 3 && mrcZoomRect != null) {
                        xx -= (mrcZoomRect.width() / 2);
                        yy -= (mrcZoomRect.height() / 2);
                    }

                    if (mrcClipRect != null) {
                        xx += mrcClipRect.left;
                        yy += mrcClipRect.top;
                    }

                    // The result is clamped to 0 through size-1 of the coordinate space.
                    xx = Math.max(0,Math.min(mrcCoordinate.width()-1 ,xx));
                    yy = Math.max(0,Math.min(mrcCoordinate.height()-1,yy));
                    retPoint.set(xx, yy);
                }
            }
            return retPoint;
        }
    }//LivePreviewSurface
}
