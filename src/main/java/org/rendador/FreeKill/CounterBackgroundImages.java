/*
 * Takes the result of a single-image pick, re-encodes the image on a background daemon thread into
 * app storage, and hands the caller a replacement intent that points at the new file. intercept
 * filters the result and queues the work on WORKER, which runs importImage. importImage opens the
 * source three times through open: once for bounds, once for EXIF orientation and once for the
 * full decode. sampleSize bounds the decode, and the bitmap is then oriented, scaled down, written
 * to a temporary file and renamed to its SHA-256 name. Success delivers RESULT_OK with the new
 * intent, and failure delivers RESULT_CANCELED with null, both on the UI thread.
 */
package org.rendador.FreeKill;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.system.Os;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CounterBackgroundImages {
    /**
     * Called on the UI thread with the final result code and intent, and only while the activity
     * is neither finishing nor destroyed.
     */
    public interface Result { void deliver(int code, Intent data); }
    /**
     * MAX_EDGE bounds the longest side of the output, MAX_DECODE_PIXELS bounds the sampled decode
     * and MAX_OUTPUT_PIXELS bounds the final area.
     */
    private static final int MAX_EDGE = 2560;
    private static final long MAX_DECODE_PIXELS = 8_000_000, MAX_OUTPUT_PIXELS = 4_000_000;
    /**
     * A single thread runs imports one at a time in submission order, and the daemon flag keeps it
     * from holding the process alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "BackgroundImageImport"); thread.setDaemon(true); return thread;
    });

    private CounterBackgroundImages() {}

    /**
     * Returns true once it has taken over the result, which is then delivered later through
     * delivery; false means the caller should handle the result as usual.
     */
    public static boolean intercept(Activity activity, int request, int result, Intent data, Result delivery) {
        // Accepts only request code 1305 with RESULT_OK and exactly one URI; a multi-item pick
        // carries clip data and is declined.
        if (request != 1305 || result != Activity.RESULT_OK || data == null || data.getData() == null ||
                data.getClipData() != null) return false;
        Uri uri = data.getData();
        String scheme = uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) return false;
        String mime = data.getType();
        // When the intent has no type, the resolver is asked; any failure leaves mime null, so the
        // extension check below decides.
        if (mime == null) {
            try {
                mime = activity.getContentResolver().getType(uri);
            } catch (Exception ignored) {
            }
        }
        // String.valueOf turns a null path into the text "null", so the suffix checks simply fail
        // instead of throwing.
        String path = String.valueOf(uri.getPath()).toLowerCase(Locale.ROOT);
        if ("image/gif".equals(mime) || path.endsWith(".gif")) return false;
        if ((mime == null || !mime.startsWith("image/")) &&
                !path.matches(".*\\.(png|jpe?g|webp|heic|heif|bmp|avif)$")) return false;
        // The copy keeps the original extras and flags for the replacement intent built on the
        // worker thread.
        Intent copy = new Intent(data);
        WORKER.execute(() -> {
            try {
                File root = activity.getExternalFilesDir(null);
                if (root == null) root = activity.getFilesDir();
                File file = importImage(activity.getContentResolver(), uri, root);
                Intent replacement = new Intent(copy);
                // The type follows the extension that importImage chose: .jpg for opaque images,
                // otherwise .png.
                replacement.setDataAndType(Uri.fromFile(file), file.getName().endsWith(".jpg") ?
                        "image/jpeg" : "image/png");
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        delivery.deliver(Activity.RESULT_OK, replacement);
                    }
                });
                Log.i("BackgroundImages", "Selected image normalized and stored in app files");
            } catch (Exception | OutOfMemoryError exception) {
                Log.w("BackgroundImages", "Image import failed; previous background retained: " +
                        exception.getClass().getSimpleName());
                activity.runOnUiThread(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        Toast.makeText(activity, "图片无法读取，已保留原背景；请换一张图片重试", Toast.LENGTH_LONG).show();
                        delivery.deliver(Activity.RESULT_CANCELED, null);
                    }
                });
            }
        });
        return true;
    }

    /**
     * file: URIs are read straight from their path and every other scheme goes through the
     * resolver; a null stream becomes an IOException so callers need no null check.
     */
    private static InputStream open(ContentResolver resolver, Uri uri) throws IOException {
        InputStream stream = "file".equals(uri.getScheme()) ? new FileInputStream(new File(uri.getPath())) :
                resolver.openInputStream(uri);
        if (stream == null) throw new IOException("Image stream unavailable");
        return stream;
    }

    /**
     * Doubles the sample size until the ceiling-divided dimensions fit MAX_DECODE_PIXELS, using
     * long arithmetic to avoid int overflow. For example, 6000x4000 is 24,000,000 pixels, so the
     * sample becomes 2, giving 3000x2000 = 6,000,000 pixels, which fits. Non-positive dimensions,
     * as from a failed bounds decode, are rejected.
     */
    static int sampleSize(int width, int height) throws IOException {
        if (width <= 0 || height <= 0) throw new IOException("Unsupported image");
        int sample = 1;
        while (((width + (long) sample - 1) / sample) * ((height + (long) sample - 1) / sample) > MAX_DECODE_PIXELS) {
            sample *= 2;
        }
        return sample;
    }

    static File importImage(ContentResolver resolver, Uri uri, File root) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = open(resolver, uri)) {
            BitmapFactory.decodeStream(input, null, options);
        }
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight);
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // Orientation is read from a separate stream; an IOException keeps ORIENTATION_NORMAL.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream input = open(resolver, uri)) {
            orientation = new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
        }
        Bitmap decoded = null, rotated = null, bounded = null;
        File temporary = null;
        try {
            try (InputStream input = open(resolver, uri)) {
                decoded = BitmapFactory.decodeStream(input, null, options);
            }
            if (decoded == null) throw new IOException("Image decode failed");
            Matrix matrix = new Matrix();
            // Any other orientation value leaves the identity matrix.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90 -> matrix.setRotate(90);
                case ExifInterface.ORIENTATION_ROTATE_180 -> matrix.setRotate(180);
                case ExifInterface.ORIENTATION_ROTATE_270 -> matrix.setRotate(270);
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.setScale(-1, 1);
                case ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.setScale(1, -1);
                // Transpose is a 90-degree rotation followed by a horizontal mirror, and
                // transverse uses 270 degrees in the same way.
                case ExifInterface.ORIENTATION_TRANSPOSE -> { matrix.setRotate(90); matrix.postScale(-1, 1); }
                case ExifInterface.ORIENTATION_TRANSVERSE -> { matrix.setRotate(270); matrix.postScale(-1, 1); }
            }
            // With an identity matrix, createBitmap may return decoded itself, which is why
            // finally checks rotated != decoded before recycling.
            rotated = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(),
                    matrix, true);
            // The scale is the smallest of 1, the edge bound and the area bound. For example,
            // 4000x3000 gives 2560/4000 = 0.64 and sqrt(4,000,000/12,000,000) ≈ 0.577, so the
            // output is 2309x1732.
            double scale = Math.min(1.0, (double) MAX_EDGE / Math.max(rotated.getWidth(), rotated.getHeight()));
            scale = Math.min(scale, Math.sqrt((double) MAX_OUTPUT_PIXELS /
                    ((long) rotated.getWidth() * rotated.getHeight())));
            // Math.max(1, ...) keeps both dimensions positive for extreme aspect ratios.
            int targetWidth = Math.max(1, (int) Math.floor(rotated.getWidth() * scale));
            int targetHeight = Math.max(1, (int) Math.floor(rotated.getHeight() * scale));
            bounded = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            // Copying the alpha flag lets a transparent source stay transparent in the PNG output.
            bounded.setHasAlpha(rotated.hasAlpha());
            new Canvas(bounded).drawBitmap(rotated, null, new Rect(0, 0, targetWidth, targetHeight),
                    new Paint(Paint.FILTER_BITMAP_FLAG));
            File base = root.getCanonicalFile();
            File directory = new File(base, "assets/backgrounds");
            // The directory must resolve strictly inside the canonical base and must not itself be
            // a symbolic link.
            if (!directory.getCanonicalPath().startsWith(base.getCanonicalPath() + File.separator) ||
                    Files.isSymbolicLink(directory.toPath())) throw new IOException("Invalid image directory");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Image directory unavailable");
            // Opaque images are written as JPEG at quality 90 and images with alpha as lossless
            // PNG.
            boolean opaque = !rotated.hasAlpha();
            String extension = opaque ? ".jpg" : ".png";
            // The .new suffix keeps the temporary file distinct from finished .jpg or .png files
            // in the same directory.
            temporary = new File(directory, "selected-" + UUID.randomUUID() + ".new");
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!bounded.compress(opaque ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG,
                        opaque ? 90 : 100, output)) throw new IOException("Image encode failed");
                // Syncing before hashing and renaming ensures the bytes are on disk before the
                // file appears under its final name.
                output.getFD().sync();
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(temporary)) {
                byte[] buffer = new byte[65536];
                for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                    digest.update(buffer, 0, count);
                }
            }
            // Each digest byte becomes two lowercase hex digits, giving a 64-character name, so
            // identical output maps to the same file.
            StringBuilder hash = new StringBuilder();
            for (byte value : digest.digest()) hash.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            File result = new File(directory, hash + extension);
            if (Files.isSymbolicLink(result.toPath())) throw new IOException("Invalid image target");
            // The rename stays within one directory and replaces any existing file with the same
            // hash name.
            Os.rename(temporary.getAbsolutePath(), result.getAbsolutePath());
            // Clearing temporary stops finally from deleting the file that was just renamed.
            temporary = null;
            return result;
        } finally {
            if (temporary != null) temporary.delete();
            if (bounded != null) bounded.recycle();
            if (rotated != null && rotated != decoded) rotated.recycle();
            if (decoded != null) decoded.recycle();
        }
    }
}
