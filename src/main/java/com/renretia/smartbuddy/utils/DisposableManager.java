package com.renretia.smartbuddy.utils;

import io.reactivex.b.b;

/**
 * Shared static container for subscriptions, so they can be disposed together.
 */
public class DisposableManager {

  private static io.reactivex.b.a_2 disposables;

  private static io.reactivex.b.a_2 getComposite() {
    // A new container is made when the old one reports disposed, so later additions are not
    // dropped.
    if (disposables == null || disposables.a()) {
      disposables = new io.reactivex.b.a_2();
    }
    return disposables;
  }

  public static void addDisposable(b disposable) {
    getComposite().a(disposable);
  }

  public static void disposeAll() {
    getComposite().dispose();
  }

}
