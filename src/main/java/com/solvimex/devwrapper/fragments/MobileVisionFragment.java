/*
 * Shows a camera preview in a dialog, feeds its frames to a barcode detector and, by default,
 * draws each detected barcode's box and value on a transparent surface stacked above the preview.
 * onCreateView builds everything: it reads the display size, sets up the overlay holder, builds
 * the detector from code_type and the camera source around it, and picks the processor. So
 * setCodeType and setDetectorProcessor only take effect if called before the view is created. The
 * camera starts when the preview surface is created and stops when it is destroyed, and
 * onDestroyView releases the camera source. The host must implement OnFragmentInteractionListener
 * or onAttach throws.
 */
package com.solvimex.devwrapper.fragments;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.solvimex.devwrapper.R;

import java.io.IOException;

public class MobileVisionFragment extends DialogFragment implements SurfaceHolder.Callback {
    public static final String TAG = MobileVisionFragment.class.getSimpleName();

    SurfaceView cameraView, transparentView;
    SurfaceHolder holderTransparent;
    TextView barcodeInfo;
    Point windowsSize;
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    /**
     * Caller-supplied processor; when it is still null at view creation, overlayProcessor is used
     * instead.
     */
    Detector.Processor<Barcode> processor;
    /**
     * Bit mask of barcode formats handed to the detector builder; it defaults to every format.
     */
    int code_type = Barcode.ALL_FORMATS;

    /**
     * Default processor: for each batch of detections it clears the overlay, redraws four edge
     * labels, and draws a red rectangle plus the raw value and format for every barcode.
     */
    public Detector.Processor<Barcode> overlayProcessor = new Detector.Processor<Barcode>() {

        @Override
        public void release() {}

        @Override
        public void receiveDetections(Detector.Detections<Barcode> detections) {
            final SparseArray<Barcode> barcodes = detections.getDetectedItems();
            Paint myRectPaint = new Paint();
            myRectPaint.setStrokeWidth(5);
            myRectPaint.setColor(Color.RED);
            myRectPaint.setStyle(Paint.Style.STROKE);
            Paint mTextPaint = new Paint();
            mTextPaint.setColor(Color.RED);
            mTextPaint.setTextSize(36.0f);

            Float multiplicator = windowsSize.y / (float) holderTransparent.getSurfaceFrame().height();
            Log.d("multiplicator", holderTransparent.getSurfaceFrame().height() + " " + windowsSize.y + " " + multiplicator);

            Log.d("barcodedetection", "trans: " + holderTransparent.getSurfaceFrame().height() + "; " + windowsSize.y + " ; " + holderTransparent.getSurfaceFrame().width());
            Log.d("barcodedetection", "camera: " + cameraView.getHolder().getSurfaceFrame().height() + " ; " + cameraView.getHolder().getSurfaceFrame().width());
            // lockCanvas(null) locks the whole overlay surface; each successful lock is paired
            // with the unlockCanvasAndPost below, which puts the frame on screen.
            Canvas canvas = holderTransparent.lockCanvas(null);
            // There is no canvas while the overlay's surface is not there.
            if (canvas == null) return;
            // CLEAR mode wipes the previous frame's drawings to full transparency, so the camera
            // preview shows through everywhere nothing is drawn.
            canvas.drawColor(0, PorterDuff.Mode.CLEAR);

            // Edge labels are placed from the surface size: on a 1080x1920 surface "top" starts at
            // x 540, y 40, and "right" at x 1005, y 960.
            canvas.drawText("top", holderTransparent.getSurfaceFrame().width() / 2, 40, mTextPaint);
            canvas.drawText("bottom", holderTransparent.getSurfaceFrame().width() / 2, holderTransparent.getSurfaceFrame().height() , mTextPaint);
            canvas.drawText("left", 0, holderTransparent.getSurfaceFrame().height() / 2, mTextPaint);
            canvas.drawText("right", holderTransparent.getSurfaceFrame().width() - 75, holderTransparent.getSurfaceFrame().height() / 2, mTextPaint);
            for (int i = 0; i < barcodes.size(); i++) {
                Barcode barcode = barcodes.valueAt(i);
                Log.d("barcodedetection", barcode.rawValue + " : " + "left-> " + barcode.getBoundingBox().left + "; " + "bottom-> " + barcode.getBoundingBox().left);
                // Starts from the bounding box, then corner 0 overrides left and top and corner 2
                // overrides right and adjusts bottom.
                RectF rect = new RectF(barcode.getBoundingBox());
                for (int g = 0; g < barcode.cornerPoints.length; g++) {
                    Point point = barcode.cornerPoints[g];
                    Log.d("barcodedetection", "cornerpoint-> x: " + point.x + "; y: " + point.y);
                    if (g == 0) {
                        rect.left = point.x;
                        rect.top = point.y;
                    }
                    if (g == 2) {
                        rect.right = point.x;
                        rect.bottom -= (point.y - rect.bottom);
                    }
                }
                canvas.drawRect(rect, myRectPaint);
                // The label starts at the rectangle's left edge with its baseline on the
                // rectangle's bottom edge.
                canvas.drawText(barcode.rawValue + " " + barcode.format, rect.left, rect.bottom, mTextPaint);
            }
            holderTransparent.unlockCanvasAndPost(canvas);
            if (barcodes.size() != 0) {
                transparentView.post(new Runnable() {
                    @Override
                    public void run() {}
                });
            }
        }
    };

    private OnFragmentInteractionListener mListener;

    public MobileVisionFragment() {}

    public static MobileVisionFragment newInstance(String param1, String param2) {
        MobileVisionFragment fragment = new MobileVisionFragment();
        return fragment;
    }

    public void setDetectorProcessor(Detector.Processor<Barcode> processor) {
        this.processor = processor;
    }

    public void setCodeType(int type) {
        this.code_type = type;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mobile_vision, container, false);
        windowsSize = new Point();
        // Display size in pixels, read once per view creation and read again by the overlay
        // processor.
        getActivity().getWindowManager().getDefaultDisplay().getSize(windowsSize);
        cameraView = view.findViewById(R.id.camera_view);
        transparentView = view.findViewById(R.id.TransparentView);
        holderTransparent = transparentView.getHolder();
        holderTransparent.addCallback(this);
        // A transparent pixel format together with media-overlay z-order keeps this surface above
        // the camera surface while letting the preview show through.
        holderTransparent.setFormat(PixelFormat.TRANSPARENT);
        transparentView.setZOrderMediaOverlay(true);
        // The detector reads code_type at this point, so a later setCodeType call does not change
        // the detector of an existing view.
        barcodeDetector = new BarcodeDetector.Builder(getContext()).setBarcodeFormats(code_type).build();
        // The camera source pushes frames into barcodeDetector, which passes its results to the
        // processor set below.
        cameraSource = new CameraSource.Builder(getContext(), barcodeDetector).setAutoFocusEnabled(true).build();
        cameraView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                try {
                    // Without the CAMERA permission the preview stays empty; no permission is
                    // requested here.
                    if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraView.getHolder());
                    }
                } catch (IOException e) {
                    Log.e("CAMERA SOURCE", "camera failed to start", e);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {}

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // Stopping here frees the camera whenever the preview surface goes away;
                // surfaceCreated starts it again.
                cameraSource.stop();
            }
        });
        // Chosen once per view creation: a processor set earlier wins, otherwise the overlay
        // drawer is used.
        barcodeDetector.setProcessor((processor != null) ? processor : overlayProcessor);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Also releases the detector that the camera source feeds.
        cameraSource.release();
        super.onDestroyView();
    }

    /**
     * Forwards a URI to the host activity; it does nothing while no listener is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host context doesn't implement the listener.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment holds no reference to an activity it has left.
        mListener = null;
    }

    /**
     * These overlay-holder callbacks do nothing; all drawing on the overlay happens in the
     * processor.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }

    /**
     * Implemented by the host activity to receive URIs from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
