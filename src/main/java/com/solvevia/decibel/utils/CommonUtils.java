/*
 * Stateless static helpers for the rest of the app: range mapping and dp conversion, reflective
 * resource lookup, bitmap capture, mirroring and text drawing, dot drawables for radio buttons,
 * duration text, background reverse geocoding, file writing, copying and zipping, and launching
 * email or app-settings screens. A few helpers feed one another. createDotDrawable supplies the
 * dots for applyRadioButtonStyle, copyPrivateFileToExternal stages the attachment for sendEmail,
 * and applyFont loads through FontCache. The only shared state is the static bufferSize that
 * zipFiles reads.
 */
package com.solvevia.decibel.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.solvevia.decibel10pro.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CommonUtils {

    public static double mapRange(double x, double in_min, double in_max, double out_min, double out_max)
    {
        // Linear interpolation with no clamping. x=5 in 0..10 mapped to 0..100 gives 50, and x=15
        // extrapolates to 150. When in_min equals in_max the double division gives infinity or NaN
        // instead of throwing.
        return (x - in_min) / (in_max - in_min) * (out_max - out_min) + out_min;
    }

    public static float dpToPx(float dp, Context context){
        // DENSITY_DEFAULT is 160, so a 480 dpi screen gives a factor of 3 and 10 dp becomes 30 px.
        // The float cast keeps 240/160 at 1.5 instead of the integer result 1.
        return dp * ((float)context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    public static int getResourceId(String name, Class<?> resourceClass)
    {
        try {
            // Reads a static int field by name, for example from an R class; for a static field
            // getInt ignores its argument. A missing name or a field of the wrong type is rethrown
            // as a RuntimeException, so callers crash instead of getting a default.
            Field idField = resourceClass.getDeclaredField(name);
            return idField.getInt(idField);
        }
        catch (Exception e) {
            throw new RuntimeException("No resource ID found for: "
                    + name + " / " + resourceClass, e);
        }
    }

    public static Bitmap captureScreen(Activity activity)
    {
        View decorView = activity.getWindow().getDecorView();
        View rootView = decorView.findViewById(android.R.id.content).getRootView();

        // The bitmap matches the root view's current size, so calling this before layout, while
        // the width or height is still zero, makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(rootView.getWidth(), rootView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        // The background is painted first, or white when there is none, so that transparent areas
        // of the view do not come out transparent in the capture.
        Drawable background = rootView.getBackground();

        if (background != null) {
            background.draw(canvas);
        }
        else {
            canvas.drawColor(Color.WHITE);
        }

        rootView.draw(canvas);

        return bitmap;
    }

    public static Bitmap mirror(Bitmap src) {
        Matrix matrix = new Matrix();
        // A negative x scale flips left to right, and the final true argument turns on filtering
        // for the transformed copy.
        matrix.preScale(-1.0f, 1.0f);

        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Returns a new drawable: a mutable copy of the resource bitmap with name drawn in its centre
     * in the bundled font. fontSize is in dp and is multiplied by the display density. The source
     * drawable has to be a BitmapDrawable for the cast to work.
     */
    public static BitmapDrawable drawTextOnImage(Context context, int srcImage, String name, int fontSize, int fontColor) {
        float density = context.getResources().getDisplayMetrics().density;

        Bitmap outBitmap;

        BitmapDrawable drawable = (BitmapDrawable) ContextCompat.getDrawable(context, srcImage);
        Bitmap thisBitmap = drawable.getBitmap();
        // getConfig can return null for some bitmap formats, and copy needs a concrete config, so
        // the code falls back to ARGB_8888.
        Bitmap.Config bitmapConfig =   thisBitmap.getConfig();
        // set default bitmap config if none
        if(bitmapConfig == null) {
            bitmapConfig = Bitmap.Config.ARGB_8888;
        }

        // resource bitmaps are imutable,
        // so we need to convert it to mutable one
        outBitmap = thisBitmap.copy(bitmapConfig, true);
        Canvas canvas = new Canvas(outBitmap);

        // new antialised Paint

        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Eurostile LT Demi.ttf");

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTypeface(typeface);
        paint.setColor(fontColor);

        // text size in pixels
        paint.setTextSize(fontSize * density);

        // draw text to the Canvas center
        Rect bounds = new Rect();
        paint.getTextBounds(name, 0, name.length(), bounds);
        // x centres the text's width, and y is the baseline that centres the text's height. For a
        // 200x100 bitmap and 80x20 text bounds, x=60 and y=60.
        int x = (outBitmap.getWidth() - bounds.width())/2;
        int y = (outBitmap.getHeight() + bounds.height())/2;

        canvas.drawText(name, x, y, paint);

        return new BitmapDrawable(context.getResources(), outBitmap);
    }

    public static GradientDrawable createDotDrawable(Context context, int color)
    {
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        // getDimension returns pixels as a float, and the cast truncates it, so 12.7 px becomes a
        // 12 px dot.
        int dotSize = (int) context.getResources().getDimension(R.dimen.DECIBEL_GRAPH_INDICATOR_DOT_SIZE);
        dot.setSize(dotSize, dotSize);

        return dot;
    }

    public static String formatDuration(float timeInSeconds)
    {
        // For 3725.4 s: hrs=1, min=(62.09 % 60)=2, and secs=3725.4-62*60=5.4, truncated to 5,
        // giving "1h:2m:5s". 59.9 s gives "59s".
        float timeInMinutes = timeInSeconds / 60.0f;
        int hrs = (int) (timeInSeconds / 3600.0f);
        int min = (int) (timeInMinutes % 60);
        int secs = (int) (timeInSeconds - Math.floor(timeInMinutes) * 60);
        String timeDisplay;

        // Under 60 s only seconds are shown, under 3600 s minutes and seconds, and above that all
        // three parts.
        if (timeInSeconds < 60)
        {
            timeDisplay = String.format(Locale.getDefault(), "%ds", secs);
        }
        else if (timeInSeconds < 3600)
        {
            timeDisplay = String.format(Locale.getDefault(),"%dm:%ds", min, secs);
        }
        else
        {
            timeDisplay = String.format(Locale.getDefault(),"%dh:%dm:%ds", hrs, min, secs);
        }

        return timeDisplay;
    }

    public static void reverseGeocode(final double latitude, final double longitude, final Context context, final Handler handler) {
        // The lookup blocks, so it runs on a new thread, and the result goes back through
        // handler's looper. Exactly one message is sent, always with what=1 and an "address"
        // entry.
        new Thread() {
            public void run() {
                Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                String result = null;

                try {
                    List<Address> addressList = geocoder.getFromLocation(latitude, longitude, 1);
                    if (addressList != null && addressList.size() > 0) {
                        Address address = addressList.get(0);
                        StringBuilder sb = new StringBuilder();

                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            sb.append(address.getAddressLine(i));

                            if (i != address.getMaxAddressLineIndex()) {
                                sb.append(", ");
                            }
                        }

                        result = sb.toString();
                    }
                } catch (IOException e) {
                    Log.e("Decibel X", "Unable connect to Geocoder", e);
                } finally {
                    Message msg = Message.obtain();
                    msg.setTarget(handler);

                    if (result != null) {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", result);
                        msg.setData(bundle);
                    } else {
                        msg.what = 1;
                        Bundle bundle = new Bundle();
                        bundle.putString("address", "Unknown location");
                        msg.setData(bundle);
                    }

                    msg.sendToTarget();
                }
            }
        }.start();
    }

    public static void applyRadioButtonStyle(Context context, RadioButton button)
    {
        try {
            GradientDrawable chkDot = createDotDrawable(context,
                    ContextCompat.getColor(context, R.color.DECIBEL_GRAPH_INDICATOR_CHECKED_COLOR));
            GradientDrawable defaultDot = createDotDrawable(context,
                    ContextCompat.getColor(context, R.color.DECIBEL_GRAPH_INDICATOR_UNCHECKED_COLOR));

            StateListDrawable states = new StateListDrawable();
            // A StateListDrawable uses the first entry whose states match. The checked and pressed
            // entries therefore come first, and the empty set, which matches any state, has to
            // stay last as the unchecked default.
            states.addState(new int[] { android.R.attr.state_checked }, chkDot);
            states.addState(new int[] { android.R.attr.state_pressed }, chkDot);

            states.addState(new int[] { android.R.attr.state_checked, android.R.attr.state_enabled }, chkDot);
            states.addState(new int[] { android.R.attr.state_checked, -android.R.attr.state_enabled }, chkDot);
            states.addState(new int[] { }, defaultDot);

            button.setButtonDrawable(states);
        }
        catch (Exception e) {
            // Do nothing
        }
    }

    public static void copyPrivateFileToExternal(Context context, String sourceFileName, String targetFileName) throws IOException {
        // Copies from the app's internal files directory to its app-specific external directory,
        // under possibly different names. IOExceptions from copyFile reach the caller.
        File source = new File(context.getFilesDir(), sourceFileName);
        File target = new File(context.getExternalFilesDir(null), targetFileName);

        // Copy file
        copyFile(source, target);
    }

    public static void sendEmail(Context context, String emailAddress, String subject, String body, String attachmentFileName) {
        // An attachment is first copied to the external files directory so that the file URI
        // points outside private storage. If that copy fails, the trace is printed and the mail
        // opens without an attachment. FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity
        // context, and a missing email client shows a toast instead of crashing.
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setType("message/rfc822");
        intent.setData(Uri.parse(emailAddress)); ////  to email address
        intent.putExtra(Intent.EXTRA_SUBJECT, subject); ////// subject line
        intent.putExtra(Intent.EXTRA_TEXT, body); //// body text
        if (attachmentFileName != null) {
            try {
                CommonUtils.copyPrivateFileToExternal(context, attachmentFileName, attachmentFileName);
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(context.getExternalFilesDir(null) + "/" + attachmentFileName))); //// attachment
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            context.startActivity(Intent.createChooser(intent, "Choose an email client ..."));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void writeTextFile(Context context, String fileName, String text, boolean append) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            // MODE_APPEND adds to an existing file, and MODE_PRIVATE replaces its contents. Errors
            // are printed, not thrown, so callers cannot tell whether the write happened.
            if (append) {
                outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_APPEND));
            }
            else {
                outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            }

            outputStreamWriter.write(text);
            outputStreamWriter.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException closeFailure) {
                    closeFailure.printStackTrace();
                }
            }
        }
    }

    public static void applyFont(TextView tv, String fontFilename, Context context) {
        // A null file name or a font that FontCache cannot load leaves the TextView's current
        // typeface unchanged.
        if (fontFilename != null) {
            Typeface typeface = FontCache.loadTypeface(fontFilename, context);
            if (typeface != null) {
                tv.setTypeface(typeface);
            }
        }
    }

    private static void copyFile(File source, File dest) throws IOException {
        // The input is opened first, so if opening the output fails the input is closed before the
        // exception is rethrown. The finally block below closes both channels and both streams
        // whether or not the transfer succeeds.
        FileInputStream fileInputStream = new FileInputStream(source);
        FileOutputStream fileOutputStream;
        try {
            fileOutputStream = new FileOutputStream(dest);
        } catch (IOException e) {
            fileInputStream.close();
            throw e;
        }
        FileChannel src = fileInputStream.getChannel();
        FileChannel dst = fileOutputStream.getChannel();
        try {
            src.transferTo(0, src.size(), dst);
        } finally {
            if (src != null)
                src.close();
            if (dst != null)
                dst.close();
            if (fileInputStream != null)
                fileInputStream.close();
            if (fileOutputStream != null)
                fileOutputStream.close();
        }
    }

    /**
     * Each entry is named by the text after the last "/" of its path, so directories are
     * flattened. Two inputs with the same file name produce a duplicate entry name, which
     * ZipOutputStream rejects with a ZipException. The outer finally closes the archive even if an
     * input fails to open.
     */
    public static void zipFiles(String[] files, String zipFileName) throws IOException {
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFileName)));

        try {
            byte data[] = new byte[bufferSize];

            for (int i = 0; i < files.length; i++) {
                FileInputStream fi = new FileInputStream(files[i]);
                BufferedInputStream origin = new BufferedInputStream(fi, bufferSize);

                try {
                    ZipEntry entry = new ZipEntry(files[i].substring(files[i].lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // Copies in chunks of up to bufferSize bytes until read returns -1 at end of
                    // stream, writing only the count actually read.
                    while ((count = origin.read(data, 0, bufferSize)) != -1) {
                        out.write(data, 0, count);
                    }
                }
                finally {
                    origin.close();
                }
            }
        }
        finally {
            out.close();
        }
    }

    public static void openAppSettings(Activity activity) {
        // Opens the system details screen for this app's own package, for example so the user can
        // grant permissions there. NEW_TASK starts the screen in its own task.
        Intent settingsIntent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));

        settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        activity.startActivity(settingsIntent);
    }

    /**
     * Used as both the read chunk size and the BufferedInputStream buffer size in zipFiles.
     */
    private static int bufferSize = 2048;
}
