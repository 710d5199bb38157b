package com.velrotor.reader.activityhelper;

/**
 * A fragment whose views its activity enables or disables.
 */
public interface Activity2Fragment {
    /**
     * false disables the fragment's inputs; true enables them again.
     */
    void toggleInterfaceEnabled(boolean enabled);
}
