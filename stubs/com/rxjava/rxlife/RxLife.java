// Stands in for RxLife (com.rxjava.rxlife.RxLife): ties an Observable's subscription to a LifecycleOwner.
package com.rxjava.rxlife;

import androidx.lifecycle.LifecycleOwner;

import io.reactivex.ObservableConverter;

public final class RxLife {
    /** For Observable.as(...): the result delivers on the main thread and is disposed at ON_DESTROY. */
    public static <T> ObservableConverter<T, ObservableLife<T>> c(LifecycleOwner owner) {
        return upstream -> new ObservableLife<>(upstream, owner);
    }
}
