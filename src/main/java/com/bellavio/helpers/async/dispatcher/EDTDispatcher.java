package com.bellavio.helpers.async.dispatcher;

import javax.swing.SwingUtilities;

/**
 * The dispatcher of Swing's event thread.
 */
public final class EDTDispatcher extends Dispatcher {

    private EDTDispatcher() {
    }

    /**
     * Creates the dispatcher on the first call; every call returns the same one.
     */
    public static synchronized Dispatcher initialize() {
        if (edtDispatcher == null) {
            edtDispatcher = new EDTDispatcher();
        }
        return edtDispatcher;
    }

    @Override
    protected void post(Runnable runnable) {
        SwingUtilities.invokeLater(runnable);
    }

    /**
     * Nothing to end: Swing's event thread stops by itself once no window and no work are left.
     */
    @Override
    public void dispose() {
    }
}
