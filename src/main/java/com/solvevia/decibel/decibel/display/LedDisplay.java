package com.solvevia.decibel.decibel.display;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.solvevia.decibel10pro.R;

/**
 * A number display built from slices of one strip bitmap. The last position shows a single decimal
 * place, with a dot before it.
 */
public class LedDisplay extends RelativeLayout {

    final String tag = this.getClass().getSimpleName();

    private String styleName;

    private ImageView[] digitViews = null;
    private ImageView dotView = null;

    private Bitmap[] digitBitmaps = null;
    private Bitmap dotBitmap = null;
    private Bitmap blankBitmap = null;

    private int overlap = 0;
    private int dotSpace = 0;
    private int digitWidth = 0;

    private int digitCount = 0;

    public LedDisplay(Context context, int digitCount, String styleName){
        super(context);
        this.digitCount = digitCount;
        this.styleName = styleName;
        loadBitmaps();
        layoutDigits();
    }

    void loadBitmaps(){
        //main bitmap
        Bitmap fullBitmap = ((BitmapDrawable)this.getResources().getDrawable(this.styleName.equalsIgnoreCase("decibel_digits_red")? R.drawable.decibel_digits_red : R.drawable.decibel_digits_blue)).getBitmap();
        //single digit width
        int digitBitmapWidth = fullBitmap.getWidth()/16;
        int digitBitmapHeight = fullBitmap.getHeight();
        //slice individual digit bitmaps from main bitmap
        digitBitmaps = new Bitmap[10];
        // The strip is 16 equal cells. Cells 0 to 9 hold the digits, so digitBitmaps[n] draws n.
        // Cell 13 is the dot and cell 15 is blank.
        for (int i=0; i <10; i++){
            digitBitmaps[i] = Bitmap.createBitmap(fullBitmap, digitBitmapWidth * i, 0, digitBitmapWidth, digitBitmapHeight);
        }
        //get pixels where adjacent digits overlap
        overlap = (int)this.getResources().getDimension(this.styleName.equalsIgnoreCase("decibel_digits_red")? R.dimen.DECIBEL_LED_OVERLAP_SIZE: R.dimen.DECIBEL_LED_SMALL_OVERLAP_SIZE);
        dotSpace = (int)this.getResources().getDimension(R.dimen.DECIBEL_LED_DOT_SPACE);
        //cull dot decimal digit bitmap
        dotBitmap = Bitmap.createBitmap(fullBitmap, digitBitmapWidth*13, 0, digitBitmapWidth, digitBitmapHeight);
        // Digits advance by their cell width minus the overlap, so neighbouring images overlap by
        // that many pixels.
        digitWidth = digitBitmapWidth - overlap;
        //get blank digit bitmap
        blankBitmap = Bitmap.createBitmap(fullBitmap, digitBitmapWidth*15, 0, digitBitmapWidth, digitBitmapHeight);
    }

    void layoutDigits(){
        //create the digit views and set them up with the bitmaps we culled
        digitViews = new ImageView[digitCount];
        int leftMargin = digitWidth;
        for (int i=0; i < digitCount; i++) {
            int margin = leftMargin * i;
            if (i == digitCount-1){
                //puts a space between last digit and dot
                margin += dotSpace*2;
            }
            digitViews[i] = new ImageView(this.getContext());
            // The first position starts empty and the rest show the blank cell.
            digitViews[i].setImageBitmap(i==0? null : blankBitmap);//first digit placeholder will nix leading zeros
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.CENTER_VERTICAL);
            lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            lp.setMargins(margin, 0, 0, 0);
            digitViews[i].setLayoutParams(lp);
            this.addView(digitViews[i]);
        }
        //at end add dot view
        int margin = leftMargin * (digitCount-2) + digitWidth/2 + dotSpace;
        // The dot sits half a digit after the second-to-last digit, plus dotSpace. With 4 digits,
        // digitWidth 40 and dotSpace 5, the dot is at 105 and the last digit at 120+10=130.
        dotView = new ImageView(this.getContext());
        dotView.setImageBitmap(dotBitmap);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.setMargins(margin, 0, 0, 0);
        dotView.setLayoutParams(lp);
        this.addView(dotView);
    }

    public int getDigitWidth(){
        return digitWidth;
    }

    /**
     * Values at or below 0, or that round to 10^(digitCount-1) or more, are shown as 0.0. With 4 digits the
     * valid range is under 1000.
     */
    public void setNumber(double number){
        if(number <=0){
            Log.i(tag, "Number must be >0");
            number = 0;
        }
        if (Math.round(number * 10) >= Math.pow(10, digitCount -1) * 10){
            Log.i(tag, "Number must be <" + (int)Math.pow(10, digitCount -1));
            number = 0;
        }

        int[] digitVals = new int[digitCount];

        int intPart = (int) Math.floor(number);
        int decPart = (int) Math.round((number-intPart)*10);
        // Rounding the tenths can reach 10, e.g. 12.96 gives round(9.6)=10. That is carried into
        // the integer part, so it shows 13.0.
        if (decPart >= 10){
            intPart +=1;
            decPart = 0;
        }
        digitVals[digitCount-1] = decPart;

        // power starts at the place value of the first digit. With 4 digits it runs 100, 10, 1.
        int power = (int)Math.pow(10, digitCount-2);
        for (int i=0; i< digitCount-1; i++){
            digitVals[i] = intPart/power;
            intPart %= power;
            power /= 10;
        }

        boolean outputZeros = true;

        // Leading zeros stay empty until a nonzero digit appears. The last two positions always
        // show, so 0 displays as 0.0.
        for (int i=0; i<digitCount; i++){
            if (digitVals[i] !=0){
                outputZeros = false;
                this.digitViews[i].setImageBitmap(digitBitmaps[digitVals[i]]);
            }else{
                //in the case of a zero value we may need just bitmp 0
                if (i == digitCount-1 || i == digitCount-2){
                    // always show last two digits even if they are zero
                    this.digitViews[i].setImageBitmap(digitBitmaps[0]);
                    this.digitViews[i].setImageBitmap(digitBitmaps[digitVals[i]]);
                }else{
                    // else only show if a nonzero digit was already displayed before it
                    this.digitViews[i].setImageBitmap(outputZeros ? null : digitBitmaps[digitVals[i]]);
                }
            }
        }
    }
}
