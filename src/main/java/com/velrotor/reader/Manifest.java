package com.velrotor.reader;

/**
 * This class folds up all permissions in this package
 *
 */
public final class Manifest {

    /**
     * Inventory off all permissions used in this package (and in this app)
     */
    public static final class permission {

        /**
         * Notifications
         */
        public static final String C2D_MESSAGE = "example.customer.reader.permission.C2D_MESSAGE";
    }

}
