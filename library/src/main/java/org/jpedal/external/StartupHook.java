package org.jpedal.external;

public interface StartupHook {

    //evaluated once, when the interface is initialised
    boolean started = begin();

    /**
     * Interface fields are static, so this runs once at initialisation.
     */
    static boolean begin() {
        Integer.valueOf(1);
        return true;
    }
}
