/*
 * If the file does not decode, the activity returns cancelled at once and shows nothing. Otherwise
 * it crops, optionally scales, and displays the bitmap. OK compresses it as JPEG at quality 90,
 * and a failed write also returns cancelled.
 */
package co.nortevo.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;

import co.nortevo.R;

/**
 * Shows the picture "image-path" with a caption field. Cut to the aspect "aspectX":"aspectY" and,
 * with "scale", scaled to "outputX" by "outputY" when these extras are given. OK writes it as a
 * JPEG to "output-path" and returns that path with the caption as "TEXT".
 */
public class CropImageActivity extends Activity {
    private Bitmap bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        bitmap = BitmapFactory.decodeFile(in.getStringExtra("image-path"));
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int aspectX = in.getIntExtra("aspectX", 0);
        int aspectY = in.getIntExtra("aspectY", 0);
        // Both aspect extras must be positive; if either is missing or zero, the picture is not
        // cropped.
        if (aspectX > 0 && aspectY > 0) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            // Centre crop to the aspect: a 400x300 picture with 1:1 gives cw = min(400, 300) = 300
            // and ch = min(300, 400) = 300, cut from x = 50, y = 0.
            int cw = Math.min(w, h * aspectX / aspectY);
            int ch = Math.min(h, w * aspectY / aspectX);
            bitmap = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        }
        int outputX = in.getIntExtra("outputX", 0);
        int outputY = in.getIntExtra("outputY", 0);
        // Scaling needs "scale" set to true and both sizes positive, and it ignores the aspect, so
        // the picture can be stretched.
        if (in.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0)
            bitmap = Bitmap.createScaledBitmap(bitmap, outputX, outputY, true);

        setContentView(R.layout.crop_image);
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(bitmap);
        final EditText caption = (EditText) findViewById(R.id.crop_caption);
        findViewById(R.id.crop_cancel).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        findViewById(R.id.crop_ok).setOnClickListener(v -> {
            // The path is read again from the launching intent and returned unchanged in the
            // result.
            String outputPath = getIntent().getStringExtra("output-path");
            try (FileOutputStream out = new FileOutputStream(outputPath)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } catch (IOException e) {
                e.printStackTrace();
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("output-path", outputPath)
                    .putExtra("TEXT", caption.getText().toString()));
            finish();
        });
    }
}
