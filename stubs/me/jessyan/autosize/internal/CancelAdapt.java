// Stand-in for AndroidAutoSize (not served): the marker interface that an activity implements to
// keep the system's own density instead of the adapted one.
package me.jessyan.autosize.internal;

public interface CancelAdapt {
}
