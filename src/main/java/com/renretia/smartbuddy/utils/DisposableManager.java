/*
 * Keeps one static CompositeDisposable to collect RxJava subscriptions from anywhere in the app
 * and dispose them together. After disposeAll, the next add starts a fresh group.
 */
package com.renretia.smartbuddy.utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

public class DisposableManager {

  private static CompositeDisposable disposables;

  private static CompositeDisposable getComposite() {
    // A disposed CompositeDisposable disposes anything added to it at once, so a new group is
    // created instead of reusing the old one.
    if (disposables == null || disposables.isDisposed()) {
      disposables = new CompositeDisposable();
    }
    return disposables;
  }

  public static void addDisposable(Disposable disposable) {
    getComposite().add(disposable);
  }

  public static void disposeAll() {
    // Calling this before any add creates an empty group and disposes it.
    getComposite().dispose();
  }

}
