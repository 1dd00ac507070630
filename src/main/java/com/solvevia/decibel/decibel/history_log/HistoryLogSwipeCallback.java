/*
 * Lets a list row be swiped left to uncover four action buttons instead of being removed, and
 * turns a tap on one of them into a listener call with the row's adapter position. A swipe is
 * tracked by replacing the RecyclerView's touch listener three times in turn. The first watches
 * for the finger lifting, the second waits for the next press, and the third handles the release
 * of that press. These listeners, the ItemTouchHelper overrides and drawButtons all share
 * swipeState, swipeBack, the button rectangles and swipedViewHolder. The buttons appear only when
 * drawSwipeButtons is given a canvas, and only while swipeState is RIGHT_VISIBLE.
 */
package com.solvevia.decibel.decibel.history_log;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import com.solvevia.decibel.MainApplication;
import com.solvevia.decibel10pro.R;

public class HistoryLogSwipeCallback extends ItemTouchHelper.Callback {

    /**
     * Set when a swiping finger lifts; convertToAbsoluteDirection reads it to stop ItemTouchHelper
     * from finishing the swipe.
     */
    private boolean swipeBack = false;

    enum SwipeState { GONE, LEFT_VISIBLE, RIGHT_VISIBLE };
    /**
     * RIGHT_VISIBLE means the row was dragged left far enough to expose the buttons at its right
     * side.
     */
    private SwipeState swipeState = SwipeState.GONE;

    /**
     * Button hit areas in RecyclerView coordinates; every drawButtons call rebuilds them, and they
     * stay null while the buttons are hidden.
     */
    private RectF trashRect = null;
    private RectF fullscreenRect = null;
    private RectF csvRect = null;
    private RectF graphRect = null;

    /**
     * The holder passed to the most recent onChildDraw; it is cleared after a button release.
     */
    private RecyclerView.ViewHolder swipedViewHolder = null;
    private SwipeActionListener listener = null;

    private Bitmap buttonBackground = null;
    private Bitmap trashIcon = null;
    private Bitmap fullscreenIcon = null;
    private Bitmap exportCsvIcon = null;
    private Bitmap exportGraphIcon = null;

    private float buttonSize;
    private float maxSwipeDistance;
    private float revealThreshold;


    // Constructor
    public HistoryLogSwipeCallback( SwipeActionListener listener) {

        this.listener = listener;

        // Initialize class members
        Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.button_square_rounded_medium_light)).getBitmap();
        // Keeps only the top half of the button image as the button face.
        buttonBackground = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight()/2);
        trashIcon = ((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.icon_trash)).getBitmap();
        fullscreenIcon = ((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.icon_fullscreen)).getBitmap();
        exportCsvIcon = ((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.icon_export_csv)).getBitmap();
        exportGraphIcon = ((BitmapDrawable) ContextCompat.getDrawable(MainApplication.getInstance().getApplicationContext(), R.drawable.icon_export_graph)).getBitmap();

        buttonSize = buttonBackground.getWidth();
        // With buttonSize 100, the buttons reach 530 pixels in from the row's right edge: a 100
        // margin, four buttons and three 10-pixel gaps. maxSwipeDistance is then 550 and
        // revealThreshold 200.
        maxSwipeDistance = (buttonSize + 4*buttonSize + 50.0F);
        revealThreshold = 2*buttonSize;
    }

    // region Private methods

    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {

        View itemView = viewHolder.itemView;
        Paint p = new Paint();
        // Clearing first means the hit areas exist only for buttons drawn in this very call.
        trashRect = fullscreenRect = csvRect = graphRect = null;

        // Rectangles are built from right to left. Trash sits one button size in from the row's
        // right and bottom edges, and each next button is one button width plus 10 pixels further
        // left.
        if( swipeState == SwipeState.RIGHT_VISIBLE ) {

            // Trash button
            trashRect = new RectF(itemView.getRight() - buttonSize - buttonSize, itemView.getBottom() - buttonSize - buttonSize, itemView.getRight() - buttonSize, itemView.getBottom() - buttonSize);

            // Fullscreen button
            fullscreenRect = new RectF(trashRect.left - buttonSize - 10.0f, trashRect.top, trashRect.left - 10.0f, trashRect.bottom);

            // CSV button
            csvRect = new RectF(fullscreenRect.left - buttonSize - 10.0f, fullscreenRect.top, fullscreenRect.left - 10.0f, fullscreenRect.bottom);

            // Graph button
            graphRect = new RectF(csvRect.left - buttonSize - 10.0f, csvRect.top, csvRect.left - 10.0f, csvRect.bottom);


            // Draw trash button
            c.drawBitmap(buttonBackground, trashRect.left, trashRect.top, p);
            // Icons are centred in the button square by offsetting half the size difference; a
            // 60-pixel icon on a 100-pixel button starts 20 pixels in.
            c.drawBitmap(trashIcon, trashRect.left + (buttonSize - trashIcon.getWidth())/2, trashRect.top + (buttonSize - trashIcon.getHeight())/2, p);

            // Draw fullscreen button
            c.drawBitmap(buttonBackground, fullscreenRect.left, fullscreenRect.top, p);
            c.drawBitmap(fullscreenIcon, fullscreenRect.left + (buttonSize - fullscreenIcon.getWidth())/2, fullscreenRect.top + (buttonSize - fullscreenIcon.getHeight())/2, p);

            // Draw CSV button
            c.drawBitmap(buttonBackground, csvRect.left, csvRect.top, p);
            c.drawBitmap(exportCsvIcon, csvRect.left + (buttonSize - exportCsvIcon.getWidth())/2, csvRect.top + (buttonSize - exportCsvIcon.getHeight())/2, p);

            // Draw graph button
            c.drawBitmap(buttonBackground, graphRect.left, graphRect.top, p);
            c.drawBitmap(exportGraphIcon, graphRect.left + (buttonSize - exportGraphIcon.getWidth())/2, graphRect.top + (buttonSize - exportGraphIcon.getHeight())/2, p);

        }
    }

    private void setChildrenClickable(RecyclerView r, boolean isClickable) {
        // Turning clickability off on every attached row keeps the rows' own click handlers from
        // firing while the buttons are shown.
        for ( int i=0; i<r.getChildCount(); i++ ) {
            r.getChildAt(i).setClickable(isClickable);
        }
    }

    private void attachSwipeListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {

                // Each listener captures the dX of the onChildDraw frame that installed it. Every
                // frame replaces the listener, so the last drag distance is the one tested on
                // release.
                swipeBack = e.getAction() == MotionEvent.ACTION_CANCEL || e.getAction() == MotionEvent.ACTION_UP;
                if ( swipeBack ) {

                    // dX is negative for a left drag, so with revealThreshold 200 a release at
                    // -250 shows the buttons and one at -150 does not.
                    if (dX < -revealThreshold) {
                        swipeState = SwipeState.RIGHT_VISIBLE;
                    }

                    if (swipeState != SwipeState.GONE) {
                        // The next press, wherever it lands, starts the button-tap handling; rows
                        // stay unclickable until its release.
                        attachDownListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        setChildrenClickable(recyclerView, false);
                    }
                }

                // Returning false lets the RecyclerView go on handling the event as usual.
                return false;
            }
        });
    }

    private void attachDownListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if ( e.getAction() == MotionEvent.ACTION_DOWN) {
                    // Only a fresh press arms the release handler, so the release that ended the
                    // swipe is never read as a tap.
                    attachUpListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                }
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    private void attachUpListener(final Canvas c, final RecyclerView recyclerView, final RecyclerView.ViewHolder viewHolder, final float dX, final float dY, final int actionState, final boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent e) {

                if ( e.getAction() == MotionEvent.ACTION_UP) {
                    // Redraws the row at dX 0 through the base class, moving it back to its
                    // resting place.
                    HistoryLogSwipeCallback.super.onChildDraw(c, recyclerView, viewHolder, 0F, dY, actionState, isCurrentlyActive);
                    // A no-op listener ends the chain until the next swipe installs a new one.
                    recyclerView.setOnTouchListener(new View.OnTouchListener() {
                        @Override public boolean onTouch(View v, MotionEvent event) { return false; }
                    });
                    setChildrenClickable(recyclerView, true);
                    swipeBack = false;

                    // Check what was pressed
                    if (listener != null  &&  swipeState == SwipeState.RIGHT_VISIBLE ) {

                        // Event coordinates are relative to the RecyclerView, as are the
                        // rectangles built from the item's edges. A release outside all four
                        // buttons just closes them.
                        if ( trashRect != null &&  trashRect.contains(e.getX(), e.getY()) ) {
                            listener.onDelete(viewHolder.getAdapterPosition());
                        }
                        else if ( fullscreenRect != null && fullscreenRect.contains(e.getX(), e.getY()) ) {
                            listener.onFullscreen(viewHolder.getAdapterPosition());
                        }
                        else if ( csvRect != null && csvRect.contains(e.getX(), e.getY()) ) {
                            listener.onExportCsv(viewHolder.getAdapterPosition());
                        }
                        else if ( graphRect != null && graphRect.contains(e.getX(), e.getY()) ) {
                            listener.onShare(viewHolder.getAdapterPosition());
                        }
                    }

                    // Resetting here lets the next onChildDraw start a fresh swipe.
                    swipeState = SwipeState.GONE;
                    swipedViewHolder = null;

                }
                return false;
            }
        });
    }

    // endregion

    // region Over-ridden methods

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if ( viewHolder.getItemViewType() == 1 ) {   // 1: top header
            return makeMovementFlags(0, 0);
        } else {
            // Swipes left and right, with no drag directions. The header can't move at all.
            return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder holder, RecyclerView.ViewHolder target) {
        // Returning false reports that no move took place; getMovementFlags gives no drag
        // directions in any case.
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Rows are never removed by swipeBack. Deletion goes through the trash button and the
        // listener.
        return;
    }

    @Override
    public int convertToAbsoluteDirection(int flags, int layoutDirection) {
        // Returning 0 leaves ItemTouchHelper no direction on release, so the row springs back and
        // onSwiped is never reached. swipeBack stays set while the buttons are shown, so later
        // calls keep blocking the swipe.
        if (swipeBack) {
            swipeBack = swipeState != SwipeState.GONE;
            return 0;
        }

        return super.convertToAbsoluteDirection(flags, layoutDirection);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if ( actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            if (swipeState != SwipeState.GONE) {

                // right/left must max stop at buttons position
                if (swipeState == SwipeState.RIGHT_VISIBLE) {
                    // dX is negative when swiped left. Math.min keeps it at or beyond
                    // -maxSwipeDistance, so a shorter drag still shows the full button strip.
                    dX = Math.min(dX, -maxSwipeDistance);
                }

                // we need to call onChildDraw on parent class to allow swipe to continue animation for user
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
            else {
                // Installed again on every frame so that the listener holds the latest dX.
                attachSwipeListener(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        // While the buttons are shown this is skipped, so the row is drawn only at the clamped
        // offset above; otherwise the row follows the finger.
        if (swipeState == SwipeState.GONE) {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        // Recorded on every call, even with no swipe active, so drawSwipeButtons targets the last
        // drawn row.
        swipedViewHolder = viewHolder;
    }


    // endregion


    // region Public methods

    public void drawSwipeButtons(Canvas c) {
        // Nothing is drawn before the first onChildDraw or right after a button release;
        // drawButtons itself draws only in the RIGHT_VISIBLE state.
        if ( swipedViewHolder != null ) {
            drawButtons(c, swipedViewHolder);
        }
    }

    // endregion
}
