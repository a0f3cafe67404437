/*
 * Replaces PrintManager.print in tests whose config lists this shadow. The job name is saved in a
 * static field that tests read and reset.
 */
package com.welnonex.welnonex;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the print jobs that Robolectric, having no print spooler, would drop. */
@Implements(PrintManager.class)
public class PrintManagerShadow {
    public static String lastJobName;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        lastJobName = printJobName;
        // No job is created, so callers always receive null.
        return null;
    }
}
