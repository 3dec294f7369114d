package com.synomex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import com.synomex.model.MapLocationModel;

import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * Marks rectangles on an image before it is uploaded: drag to draw, "undo" drops the last one,
 * "save" writes the marked image as PNG to the output path and returns it as "save_file_path"
 * (with the "mapLocationModel" it was given, if any). Of the two texts it is given, a "#RRGGBB"
 * one colours the marks and the other is the title.
 */
public class IPRectangleAnnotationActivity extends BaseActivity2 {

    private static final int MENU_UNDO = 1;
    private static final int MENU_SAVE = 2;

    private AnnotationView annotationView;

    public static void start(Activity activity, String imagePath, String outputPath, String label, String config, int requestCode) {
        activity.startActivityForResult(newIntent(activity, imagePath, outputPath, label, config, null), requestCode);
    }

    public static void start(Fragment fragment, String imagePath, String outputPath, String label, String config, int requestCode) {
        start(fragment, imagePath, outputPath, label, config, null, requestCode);
    }

    public static void start(Fragment fragment, String imagePath, String outputPath, String label, String config, MapLocationModel mapLocationModel, int requestCode) {
        fragment.startActivityForResult(newIntent(fragment.getActivity(), imagePath, outputPath, label, config, mapLocationModel), requestCode);
    }

    private static Intent newIntent(Context context, String imagePath, String outputPath, String label, String config, MapLocationModel mapLocationModel) {
        Intent intent = new Intent(context, IPRectangleAnnotationActivity.class);
        intent.putExtra("imagePath", imagePath);
        intent.putExtra("outputPath", outputPath);
        intent.putExtra("label", label);
        intent.putExtra("config", config);
        intent.putExtra("mapLocationModel", mapLocationModel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bitmap image = BitmapFactory.decodeFile(getIntent().getStringExtra("imagePath"));
        if (image == null) {
            setResult(RESULT_CANCELED, getIntent());
            finish();
            return;
        }
        // Callers pass the page's title and colour in either order: the "#RRGGBB" one is the colour.
        String label = getIntent().getStringExtra("label");
        String config = getIntent().getStringExtra("config");
        if (label != null && label.startsWith("#")) {
            String title = config;
            config = label;
            label = title;
        }
        int color = Color.RED;
        if (config != null && config.startsWith("#")) {
            try {
                color = Color.parseColor(config);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (!TextUtils.isEmpty(label)) {
            setTitle(label);
        }
        annotationView = new AnnotationView(this, image, color);
        setContentView(annotationView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_UNDO, 0, "Undo");
        menu.add(0, MENU_SAVE, 1, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_UNDO) {
            annotationView.undo();
            return true;
        }
        if (item.getItemId() == MENU_SAVE) {
            String outputPath = getIntent().getStringExtra("outputPath");
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                annotationView.render().compress(Bitmap.CompressFormat.PNG, 100, out);
                Intent result = new Intent();
                result.putExtra("save_file_path", outputPath);
                result.putExtra("mapLocationModel", (MapLocationModel) getIntent().getParcelableExtra("mapLocationModel"));
                setResult(RESULT_OK, result);
            } catch (Exception e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED, getIntent());
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED, new Intent().putExtra("mapLocationModel", (MapLocationModel) getIntent().getParcelableExtra("mapLocationModel")));
        super.onBackPressed();
    }

    /** The image fitted to the view, with the rectangles kept in image coordinates. */
    static class AnnotationView extends View {

        private final Bitmap image;
        private final Paint paint = new Paint();
        private final ArrayList<RectF> marks = new ArrayList<>();
        private final Matrix toView = new Matrix();
        private final Matrix toImage = new Matrix();
        private float startX, startY;

        AnnotationView(Context context, Bitmap image, int color) {
            super(context);
            this.image = image;
            paint.setColor(color);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(Math.max(3, image.getWidth() / 200f));
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            toView.setRectToRect(new RectF(0, 0, image.getWidth(), image.getHeight()), new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
            toView.invert(toImage);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.save();
            canvas.concat(toView);
            canvas.drawBitmap(image, 0, 0, null);
            for (RectF mark : marks) {
                canvas.drawRect(mark, paint);
            }
            canvas.restore();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float[] p = {event.getX(), event.getY()};
            toImage.mapPoints(p);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    startX = p[0];
                    startY = p[1];
                    marks.add(new RectF(startX, startY, startX, startY));
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    marks.get(marks.size() - 1).set(Math.min(startX, p[0]), Math.min(startY, p[1]), Math.max(startX, p[0]), Math.max(startY, p[1]));
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }

        void undo() {
            if (!marks.isEmpty()) {
                marks.remove(marks.size() - 1);
                invalidate();
            }
        }

        Bitmap render() {
            Bitmap out = image.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(out);
            for (RectF mark : marks) {
                canvas.drawRect(mark, paint);
            }
            return out;
        }
    }
}
