/*
 * Callbacks through which background work updates a screen's spinner, controls and result.
 */
package com.velrotor.reader.activityhelper;

public interface ToggleInterface {
    void setSpinnerState(boolean enabled);

    void toggleInterfaceEnabled(boolean enabled);

    void toggleResult(boolean success);
}
