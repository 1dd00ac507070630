package com.solvevia.decibel.decibel.history_log;

/**
 * Receives the buttons of a history row swiped open in HistoryLogSwipeCallback. Each method gets
 * the row's adapter position.
 */
public interface SwipeActionListener {
    /**
     * Trash button.
     */
    void onDelete(int position);

    /**
     * Fullscreen button.
     */
    void onFullscreen(int position);

    /**
     * CSV button: exports the entry as CSV in a report.
     */
    void onExportCsv(int position);

    /**
     * Graph button: shares the entry's graph image.
     */
    void onShare(int position);
}
