package com.lorronor.scanner;

/**
 * Only the listener of the circle display is used by the scan screen.
 */
public class CircleDisplay {

    public interface SelectionListener {
        void onSelectionUpdate(float val, float max);

        void onValueSelected(float val, float max);
    }
}
